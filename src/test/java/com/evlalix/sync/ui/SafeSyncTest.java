/*
 * Checks how the launcher entry routes. Remembered, signed-in credentials go straight to the home
 * screen. A file shared while signed out is held through the login screen and uploaded once the
 * user signs in.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.evlalix.sync.R;
import com.evlalix.sync.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SafeSyncTest extends AppTestBase {
	@Test
	public void startRoutesToMainTabWhenRemembered() throws Exception {
		account("ann@example.com", false);
		PrefsStore.setAccount("ann@example.com");
		PrefsStore.setPassword(PASSWORD);
		PrefsStore.setRememberMe(true);
		PrefsStore.setLoggedIn(true);
		app.launch();
		waitForHome();
	}

	@Test
	public void fileSharedWhileSignedOutIsUploadedAfterSigningIn() throws Exception {
		account("ann@example.com", false);
		File photo = new File(app.app.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// The app's own launch intent is reused with ACTION_SEND and a file URI, as a share from
		// another app would arrive.
		app.start(app.app.getPackageManager().getLaunchIntentForPackage(app.app.getPackageName())
				.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		assertTrue(app.current() instanceof Login);
		assertEquals(text(R.string.no_login_hint), toast());
		signIn("ann@example.com", PASSWORD, null);
		// Success is seen on the server side, where the file lands under the account's folder in
		// the test data.
		app.waitFor(() -> Files.exists(data.resolve("files/ann@example.com/photo.jpg")), 20000);
	}
}
