/*
 * Drives Login against StandInServer through a plain sign-in, an empty and a wrong captcha, a
 * wrong password, an account with a one-time password, a carrier-edition sign-in and the
 * forgot-password link. Each test adds its account first, then uses openLogin and signIn from
 * AppTestBase, and reads errors from the latest toast.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
	@Test
	public void signInReachesMainTab() throws Exception {
		account("ann@example.com", false);
		openLogin();
		app.click(R.id.rememberme); // off: the session alone counts as signed in
		signIn("ann@example.com", PASSWORD, null);
		waitForHome();
		assertTrue(PrefsStore.isLoggedIn());
		assertEquals("ann@example.com", PrefsStore.getAccount());
		// the daily licence check
		assertNotNull(shadowOf((AlarmManager) app.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	@Test
	public void wrongCaptchaShowsItsErrorAndStays() throws Exception {
		account("ann@example.com", false);
		openLogin();
		// The empty-captcha toast is checked right after signIn, with no wait, unlike the errors
		// the server answers.
		signIn("ann@example.com", PASSWORD, "");
		assertEquals(text(R.string.captcha_is_empty), toast());
		String code = server.lastCaptchaCode();
		// Picks a code sure to differ from the server's: 1111 when the real one is 0000, else
		// 0000.
		signIn("ann@example.com", PASSWORD, code.equals("0000") ? "1111" : "0000");
		// A wrong code is known only from the server's answer, so the toast is waited for.
		app.waitFor(() -> text(R.string.captcha_is_error).equals(toast()), 10000);
		assertTrue(app.current() instanceof Login);
	}

	@Test
	public void wrongPasswordShowsItsErrorAndStays() throws Exception {
		account("ann@example.com", false);
		openLogin();
		signIn("ann@example.com", "wrong123", null);
		app.waitFor(() -> text(R.string.invalid_account_or_password).equals(toast()), 10000);
		assertTrue(app.current() instanceof Login);
	}

	@Test
	public void oneTimePasswordRequestedThenVerified() throws Exception {
		account("otp@example.com", true);
		openLogin();
		signIn("otp@example.com", PASSWORD, null);
		// The OTP field becomes visible only after the server has sent a code, which lastOtp then
		// returns.
		app.waitFor(() -> app.view(R.id.otp_container).getVisibility() == View.VISIBLE, 10000);
		assertEquals(text(R.string.otp_send_success), toast());
		app.type(R.id.otp_code, server.lastOtp());
		app.click(R.id.verify_otp);
		waitForHome();
	}

	@Test
	public void carrierSignInRegistersTheDevice() throws Exception {
		account("ann@example.com", false);
		openLogin();
		ProductConfig.carrierEdition = true; // after the start, which reads the shipped config
		signIn("ann@example.com", PASSWORD, null);
		waitForHome();
		// An expiry date is stored only by the carrier edition's registration during sign-in.
		assertNotNull(PrefsStore.getExpireDate());
	}

	@Test
	public void forgotPasswordShowsTheResetLink() {
		openLogin();
		app.click(R.id.forget_password);
		Spanned link = (Spanned) ((TextView) app.view(R.id.link)).getText();
		// The reset link is the first URLSpan of the text and carries a lang query.
		assertTrue(link.getSpans(0, link.length(), URLSpan.class)[0].getURL().startsWith("https://www.storage.example/forgot?lang="));
	}
}
