/*
 * CountDownTimer bound to CreateAccount_Web. The caller supplies the duration and tick interval
 * and must start the timer. It must also cancel the timer once the page has loaded, or onFinish
 * still closes the screen.
 */
package com.evlalix.sync.ui;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.evlalix.sync.R;

/**
 * Time-out of the sign-up page: if it has not finished loading when the time is up, the screen
 * closes with the network error.
 */
class SignUpPageTimeout extends CountDownTimer {

	final CreateAccount_Web web;

	SignUpPageTimeout(CreateAccount_Web w, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		web = w;
	}

	/**
	 * Ticks do nothing; only the final expiry has an effect.
	 */
	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		web.dismissProgress();
		Toast.makeText(web.getApplicationContext(), R.string.net_error, Toast.LENGTH_LONG).show();
		web.finish();
	}
}
