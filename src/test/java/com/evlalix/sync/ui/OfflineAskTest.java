/*
 * Checks the prompt the app shows when it starts without a network: a signed-in launch loses its
 * network and is relaunched, and the prompt must appear and lead back home. A second test drives
 * the prompt's handler directly to show an unlisted cache size being reset.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineAskTest extends AppTestBase {
	@Test
	public void withoutNetworkTheAppAsksAndGoesOn() throws Exception {
		account(USER, false);
		signedIn();
		app.launch();
		waitForHome();
		app.network(false);
		app.relaunch();
		app.waitFor(() -> app.current() instanceof OfflineAsk, 5000);
		assertEquals(ProductConfig.applyProductName(app.app.getString(R.string.offline_ask)),
				((TextView) app.view(R.id.ask)).getText().toString());
		// The prompt has not been answered yet, so the offline flag must still be false.
		assertFalse(Main.offline);
		app.click(R.id.ok);
		// the home listing stored at the start, found again offline
		waitForHome();
	}

	@Test
	public void cacheSizeOutsideTheListFallsBackTo100() {
		app.network(false);
		// 250 is not one of the offered sizes, so after the handler runs the stored size must read
		// 100.
		PrefsStore.setCacheSize(250);
		OfflineAsk ask = (OfflineAsk) app.start(new Intent(app.app, OfflineAsk.class));
		ask.resultHandler.sendEmptyMessage(45);
		app.settle();
		assertEquals(100, PrefsStore.getCacheSize());
	}
}
