/*
 * On confirmation, builds a UserRequest from the values the click listener stored in
 * CreateAccount, plus the subscribe flag and the device locale. It passes the request to
 * dataStore.createUser and then shows a progress dialog.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.util.Log;

import com.evlalix.sync.api.UserRequest;

import java.util.Locale;

class CreateAccountConfirmListener implements DialogInterface.OnClickListener {

	final CreateAccount account;

	CreateAccountConfirmListener(CreateAccount a) {
		account = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String subscribe = "";

		if (account.subscribeCheckBox.isChecked())
			subscribe = "Y";
		else
			subscribe = "N";

		// Language and country are joined by a hyphen, e.g. en-US; a locale without a country
		// gives en-.
		String locale = Locale.getDefault().getLanguage() + "-"+ Locale.getDefault().getCountry();
		Log.d("SafeSync.UI.CreateAccount", "locale:" + locale);

		account.userName = account.email;
		account.password = account.newPassword;
		
		UserRequest request = new UserRequest(account.email, account.newPassword, account.firstName,
				account.lastName, account.country, locale, subscribe);
		account.dataStore.createUser(request);
		account.showProgressDialog();

	}
}
