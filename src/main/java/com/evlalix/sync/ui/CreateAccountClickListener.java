package com.evlalix.sync.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evlalix.sync.R;

class CreateAccountClickListener implements View.OnClickListener {

	final CreateAccount account;

	CreateAccountClickListener(CreateAccount a) {
		account = a;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Values are copied into the account before the checks, so they stay set even when a check
		// fails.
		case R.id.ok:
			account.firstName = account.usernameField.getText().toString();
			account.lastName = account.passwordField.getText().toString();
			account.location = account.confirmPasswordField.getText().toString();
			account.email = account.firstNameField.getText().toString();
			account.confirmedPassword = account.lastNameField.getText().toString();
			account.subscribeFlag = account.accountManager.getCountryValue(account.locationSpinner.getSelectedItem().toString());
			Log.d("SafeSync.UI.CreateAccount", "country ID:" + account.subscribeFlag);
			// All five values must be non-empty, and validateInput must pass, before dialog 1 is
			// shown.
			if (account.firstName == null || account.firstName.length() <= 0
					|| account.lastName == null || account.lastName.length() <= 0
					|| account.location == null || account.location.length() <= 0
					|| account.email == null || account.email.length() <= 0
					|| account.confirmedPassword == null || account.confirmedPassword.length() <= 0) {
				account.showToast(R.string.all_info_needed, Toast.LENGTH_SHORT);
				return;
			}
			if (!account.validateInput(account.firstName, account.lastName, account.location, account.email, account.confirmedPassword))
				return;
			account.showDialog(1);
			break;

		case R.id.cancel:
			// As the back key: a new Welcome when none runs, else back to the one underneath.
			if (!Welcome.running)
				account.goToWelcome();
			else
				account.finish();
			break;

		default:
			break;
		}
	}
}
