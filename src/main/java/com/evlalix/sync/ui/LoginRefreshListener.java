package com.evlalix.sync.ui;

import android.view.View;

class LoginRefreshListener implements View.OnClickListener {

	final Login login;

	LoginRefreshListener(Login l) {
		login = l;
	}

	@Override
	public void onClick(View v) {
		// Only cancels the pending request; nothing else changes on this click.
		login.cancelPendingRequest();

	}

}
