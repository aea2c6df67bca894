/*
 * Opens a web sign-up page. onCreate builds one URL from the hashed device id, the mapped locale,
 * the URL-encoded device model, the app version and fixed query pieces from string resources, then
 * loads it in a JavaScript-enabled WebView driven by BrowserClient. A SignUpPageTimeout countdown
 * starts before the load and a cancelable progress dialog after it; onDestroy cancels the
 * countdown.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.evlalix.sync.R;
import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.util.DeviceIdentifier;
import com.evlalix.sync.util.LocaleMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreateAccount_Web extends Activity {

	ProgressDialog progressDialog;

	/**
	 * Exceptions are swallowed, so this does nothing when onCreate returned before startCountdown
	 * and countdownTimer is still null.
	 */
	void cancelCountdown() {
		try {
			countdownTimer.cancel();
		} catch (Exception e) {
		}
	}

	void dismissProgress() {
		// The field is cleared only after dismiss succeeds; if dismiss throws, it still points at
		// the old dialog.
		if (progressDialog != null && progressDialog.isShowing())
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}
	}

	CountDownTimer countdownTimer = null;

	private void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		try {
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	private void startCountdown() {
		countdownTimer = new SignUpPageTimeout(this, 60000L, 1000L).start();
	}

	class CallbackBridge {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_account_web);

		final String guid = DeviceIdentifier
				.getHashedDeviceId(getApplicationContext());
		// Without a device id no URL can be built, so the activity closes before any timer or
		// dialog exists.
		if (guid == null) {
			Log.e("CreateAccount_Web", "can not get guid");
			finish();
			return;
		}
		final String locale = LocaleMapper.mapLocale(getResources()
				.getConfiguration().locale.toString());
		final String model = Build.MODEL;
		WebView webView = (WebView) findViewById(R.id.browser);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.addJavascriptInterface(new CallbackBridge(), "CallbackObj");

		webView.setWebViewClient(new BrowserClient(this));

		// If encoding fails, modelE stays null and the raw Build.MODEL goes into the URL instead.
		String modelE = null;
		Log.d("CreateAccount_Web", "model:" + model);
		try {
			modelE = URLEncoder.encode(model, "utf-8");
			Log.d("CreateAccount_Web", "encode model:" + modelE);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		startCountdown();

		// Pieces are joined in fixed order with no separators added here; only the model is
		// URL-encoded.
		String url = ApiConstants.grUrl
				+ "/TERRA/MOSA?"
				+ getString(R.string.url_parameter_SN)
				+ getString(R.string.url_parameter_SN_value)
				+ getString(R.string.url_parameter_PID)
				+ getString(R.string.url_parameter_PID_value)
				+ getString(R.string.url_parameter_LOCALE)
				+ locale
				+ getString(R.string.url_parameter_VID)
				+ getString(R.string.url_parameter_VID_value)
				+ getString(R.string.url_parameter_UID)
				+ guid
				+ getString(R.string.url_parameter_MODEL)
				+ (modelE == null ? model : modelE)
				+ getString(R.string.url_parameter_APPVER)
				+ VersionInfo.getVersion();
		Log.d("CreateAccount_Web", "url:" + url);
		webView.loadUrl(url);
		// The dialog can be closed with Back, which goes to ProgressCancelListener, but not by
		// touching outside it.
		showProgress();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelCountdown();
	}
}
