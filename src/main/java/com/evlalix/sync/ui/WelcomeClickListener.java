/*
 * One click listener shared by Welcome's buttons, which it tells apart by view id; any id not
 * matched is ignored.
 */
package com.evlalix.sync.ui;

import android.content.Intent;
import android.view.View;

import com.evlalix.sync.R;

/**
 * The log-in button and the agreement text show the agreement (dialog 100); the create button
 * opens the sign-up screen, the web one when verizon is set.
 */
class WelcomeClickListener implements View.OnClickListener {

	final Welcome welcome;

	WelcomeClickListener(Welcome w) {
		welcome = w;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter:
		case R.id.cookie_description:
			welcome.showDialog(100);
			break;
		case R.id.create_newer:
			// welcome.verizon is read at click time, so changing it later changes which sign-up
			// activity the next click opens.
			welcome.startActivity(new Intent(welcome, welcome.verizon ? CreateAccount_Web.class : CreateAccount.class));
			break;
		}
	}
}
