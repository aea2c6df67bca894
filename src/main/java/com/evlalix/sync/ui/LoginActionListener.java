/*
 * Handles the OK, Cancel and Verify-OTP buttons of the Login screen by copying input fields into
 * Login's fields and starting the next step. OK checks username, password and captcha in that
 * order and stops at the first empty one with a toast. It then starts captcha verification and
 * shows the loading dialog. Verify-OTP needs a non-empty code and shows the loading dialog only
 * when verifyOtp returns true.
 */
package com.evlalix.sync.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ProductConfig;

/**
 * Click listener for the login buttons.
 */
class LoginActionListener implements View.OnClickListener {

    final Login login;

    LoginActionListener(Login l) {
        login = l;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                login.username = login.usernameInput.getText().toString();
                login.password = login.passwordInput.getText().toString();
                
                // The server address is parsed before any check, so it is taken even when the
                // login then stops on an empty field.
                if (ProductConfig.canSetServerAddress)
                	login.parseServerAddress();
                
                if (login.username == null || login.username.length() < 1) {
                	login.showToast(R.string.email_is_empty, Toast.LENGTH_SHORT);
                	break;
                }
                
                if (login.password == null || login.password.length() < 1) {
                	login.showToast(R.string.password_is_empty, Toast.LENGTH_SHORT);
                	break;
                }

                // The captcha is read only once username and password have passed.
                login.captchaValue = login.captchaInput.getText().toString();
                
                if (TextUtils.isEmpty(login.captchaValue)) {
                	login.showToast(R.string.captcha_is_empty, Toast.LENGTH_SHORT);
                	break;
                }
                
                // Remember-me is read only after every check passes; the captcha check then starts
                // with the captcha id and the typed value.
                login.rememberChecked = login.rememberMe.isChecked();

                login.verifyCaptcha(login.captchaId, login.captchaValue);
                
                login.showLoadingDialog();
                break;

            case R.id.cancel:
                // As the back key: a new Welcome when none runs, else back to the one underneath.
                if (!Welcome.running)
                	login.openWelcome();
                else
                	login.finish();
                break;

            case R.id.verify_otp:
                // Credentials are read again here so the OTP step uses whatever the fields hold
                // now, with no empty check of its own.
                login.username = login.usernameInput.getText().toString();
                login.password = login.passwordInput.getText().toString();
                
                login.otpCode = login.otpInput.getText().toString();
                
                if (TextUtils.isEmpty(login.otpCode)) {
                	login.showToast(R.string.otp_is_empty, Toast.LENGTH_SHORT);
                	break;
                }
                
                // A false result ends here without the loading dialog.
                if (!login.verifyOtp())
                	break;
                
                login.showLoadingDialog();
                
                break;
        }
    }
}
