/*
 * Handles the OK and Cancel buttons of the create-account form. OK copies the five text fields and
 * the country code into CreateAccount's fields and rejects any empty field with a toast. It then
 * runs validateInput and opens dialog 1 only when both checks pass. Cancel leaves the screen.
 */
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
		case R.id.ok:
			account.email = account.usernameField.getText().toString();
			account.newPassword = account.passwordField.getText().toString();
			account.confirmedPassword = account.confirmPasswordField.getText().toString();
			account.firstName = account.firstNameField.getText().toString();
			account.lastName = account.lastNameField.getText().toString();
			// countryList maps the spinner's shown label to a country value; the label itself is
			// not stored.
			account.country = account.countryList.getCountryValue(account.locationSpinner.getSelectedItem().toString());
			Log.d("SafeSync.UI.CreateAccount", "country ID:" + account.country);
			// Country is not part of this check; only the five text fields must be non-empty.
			if (account.email == null || account.email.length() <= 0
					|| account.newPassword == null || account.newPassword.length() <= 0
					|| account.confirmedPassword == null || account.confirmedPassword.length() <= 0
					|| account.firstName == null || account.firstName.length() <= 0
					|| account.lastName == null || account.lastName.length() <= 0) {
				account.showToast(R.string.all_info_needed, Toast.LENGTH_SHORT);
				return;
			}
			if (!account.validateInput(account.email, account.newPassword, account.confirmedPassword, account.firstName, account.lastName))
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
