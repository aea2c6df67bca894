// Stand-in for the analytics tracker (obfuscated name); it only holds what it is given.
package com.google.android.gms.b;

public class k {

	private final int configRes;
	private boolean enabled;
	private String appId, appName, appVersion;

	k(int configRes) {
		this.configRes = configRes;
	}

	public void a(boolean enabled) {
		this.enabled = enabled;
	}

	public void f(String appId) {
		this.appId = appId;
	}

	public void g(String appName) {
		this.appName = appName;
	}

	public void h(String appVersion) {
		this.appVersion = appVersion;
	}
}
