/*
 * Dialog button handler owned by Login. Whichever button it is attached to starts an ACTION_VIEW
 * intent for ApiConstants.homeUrl, and the system picks the app; the value of which is ignored.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evlalix.sync.api.ApiConstants;

/**
 * "Open web site": the account's mobile number is added on the web site, opened in the browser.
 */
class AccountNoMobileListener implements DialogInterface.OnClickListener {

	final Login login;

	AccountNoMobileListener(Login l) {
		login = l;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		login.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConstants.homeUrl)));
	}
}
