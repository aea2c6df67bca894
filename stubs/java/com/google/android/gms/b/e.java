// Stand-in for the analytics client (obfuscated name) that AnalyticsApplication asks for a
// tracker; it only holds the context and the tracker configuration id it is given.
package com.google.android.gms.b;

import android.content.Context;

public class e {

	private final Context context;

	private e(Context context) {
		this.context = context;
	}

	public static e a(Context context) {
		return new e(context);
	}

	/** A tracker for the given XML configuration resource. */
	public k a(int configRes) {
		return new k(configRes);
	}
}
