/*
 * Activity that shows one page in a WebView. The layout resource, the WebView id and the URL come
 * from the starting intent's "layout", "id" and "url" extras. Links load inside the same view, and
 * Back steps through the page history before closing the activity.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SimpleWebView extends Activity {

	private WebView webView;
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = this.getIntent();
		setContentView(intent.getIntExtra("layout", -1));
		webView = (WebView) findViewById(intent.getIntExtra("id", -1));
		webView.setWebViewClient(new UrlOverrideClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loading in onStart reloads the URL each time the activity comes back to the foreground.
		webView.loadUrl(intent.getStringExtra("url"));
	}

	private class UrlOverrideClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
