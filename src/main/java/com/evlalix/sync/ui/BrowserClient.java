/*
 * WebViewClient for CreateAccount_Web. When any page finishes loading, it hides the screen's
 * progress dialog and stops its countdown.
 */
package com.evlalix.sync.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Once the sign-up page has loaded, the progress dialog and the time-out end.
 */
class BrowserClient extends WebViewClient {

	final CreateAccount_Web web;

	BrowserClient(CreateAccount_Web w) {
		web = w;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		web.dismissProgress();
		web.cancelCountdown();
	}
}
