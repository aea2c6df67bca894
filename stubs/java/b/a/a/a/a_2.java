// Stand-in for the analytics SDK singleton (obfuscated name) that AnalyticsApplication keeps;
// it only holds the context it is given.
package b.a.a.a;

import android.content.Context;

public class a_2 {

	private final Context context;

	private a_2(Context context) {
		this.context = context;
	}

	public static a_2 a(Context context) {
		return new a_2(context);
	}
}
