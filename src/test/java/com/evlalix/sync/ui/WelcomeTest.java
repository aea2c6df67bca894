/*
 * Drives the app under Robolectric through AppTestBase's app helper and expects Welcome to stay
 * current when the dialog after enter gets its negative button, Login to open after the positive
 * button, and Welcome to come back after cancel, both from Login and after create_newer.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.evlalix.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTestBase {
	@Test
	public void logInOpensLoginOnceTheAgreementIsAccepted() {
		app.launch();
		app.click(R.id.enter);
		app.button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.current() instanceof Welcome);
		app.click(R.id.enter);
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.current() instanceof Login);
		app.click(R.id.cancel);
		assertTrue(app.current() instanceof Welcome);
		app.click(R.id.create_newer);
		app.click(R.id.cancel);
		assertTrue(app.current() instanceof Welcome);
	}
}
