/*
 * Handler built on the constructing thread's looper that keeps a reference to Welcome.
 */
package com.evlalix.sync.ui;

import android.os.Handler;

/**
 * Welcome's handler; no request of Welcome reports to it.
 */
class WelcomeHandler extends Handler {

	final Welcome welcome;

	WelcomeHandler(Welcome w) {
		welcome = w;
	}
}
