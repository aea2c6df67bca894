/*
 * Goes from Welcome through the sign-up form to MainTab and checks that the new account is stored
 * as signed in. Its home folder is made before launch so that waitForHome finds Photos; afterwards
 * HumyoApi.uiHandler must be null.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.evlalix.sync.R;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends AppTestBase {
	@Test
	public void createAccountThenSignedIn() throws Exception {
		homeFolder("new@example.com");
		app.launch();
		app.click(R.id.create_newer);
		app.type(R.id.username, "new@example.com");
		app.type(R.id.password, PASSWORD);
		app.type(R.id.confirm_password, PASSWORD);
		app.type(R.id.first_name, "Ann");
		app.type(R.id.last_name, "Lee");
		app.click(R.id.ok);
		// Confirms the dialog shown after OK; the home listing follows.
		app.button(AlertDialog.BUTTON_POSITIVE);
		waitForHome();
		assertTrue(PrefsStore.isLoggedIn());
		assertEquals("new@example.com", PrefsStore.getAccount());
		assertNull(HumyoApi.uiHandler); // the closed sign-up screen's handler is let go
	}
}
