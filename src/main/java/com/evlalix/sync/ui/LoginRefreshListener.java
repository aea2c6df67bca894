package com.evlalix.sync.ui;

import android.view.View;

class LoginRefreshListener implements View.OnClickListener {

	final Login login;

	LoginRefreshListener(Login l) {
		login = l;
	}

	@Override
	public void onClick(View v) {
		// Asks for a new captcha id, whose image then replaces the shown one.
		login.requestCaptcha();

	}

}
