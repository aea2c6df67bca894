/*
 * Starts CreateAccount_Web, sees its dialog, moves AppDriver's clock forward by 60000, and expects
 * the screen to be closing with the net_error toast.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evlalix.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAccount_WebTest extends AppTestBase {
	@Test
	public void webSignUpTimesOut() {
		Activity web = app.start(new Intent(app.app, CreateAccount_Web.class));
		assertTrue(app.dialog() != null);
		app.advance(60000);
		assertTrue(web.isFinishing() || web.isDestroyed());
		assertEquals(text(R.string.net_error), toast());
	}
}
