/*
 * Click handler on the Welcome screen that opens the Help activity, building the intent with the
 * application context.
 */
package com.evlalix.sync.ui;

import android.content.Intent;
import android.view.View;

/**
 * "How to create a new account": the help page tells it.
 */
class CreateAccountLinkListener implements View.OnClickListener {

	final Welcome welcome;

	CreateAccountLinkListener(Welcome w) {
		welcome = w;
	}

	@Override
	public void onClick(View v) {
		welcome.startActivity(new Intent(welcome.getApplicationContext(), Help.class));
	}
}
