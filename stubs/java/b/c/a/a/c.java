// Stand-in for the carrier licence client (obfuscated name). It always refuses: every query
// answers 50, licence expired, never 0 or 1 (valid).
package b.c.a.a;

import android.content.Context;

public class c {

	private final Context context;

	public c(Context context) {
		this.context = context;
	}

	/** The licence status of the named application: always 50, expired. */
	public int a(String appName) {
		return 50;
	}

	/** The same query with a test code to simulate; the code is ignored: always 50, expired. */
	public int a(String appName, int testCode) {
		return 50;
	}
}
