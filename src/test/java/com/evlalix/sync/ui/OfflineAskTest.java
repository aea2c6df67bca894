package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineAskTest extends AppTestBase {
	@Before
	public void noNetwork() {
		shadowOf((ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void withoutNetworkTheAppAsksAndGoesOn() throws Exception {
		signedIn();
		app.launch();
		app.waitFor(() -> app.current() instanceof OfflineAsk, 5000);
		assertEquals(ProductConfig.applyProductName(app.app.getString(R.string.offline_ask)),
				((TextView) app.view(R.id.ask)).getText().toString());
		assertFalse(Main.offline);
		app.click(R.id.ok);
		app.waitFor(() -> app.current() instanceof MainTab, 5000);
	}

	@Test
	public void cacheSizeOutsideTheListFallsBackTo100() {
		PrefsStore.setCacheSize(250);
		OfflineAsk ask = (OfflineAsk) app.start(new Intent(app.app, OfflineAsk.class));
		ask.resultHandler.sendEmptyMessage(45);
		app.settle();
		assertEquals(100, PrefsStore.getCacheSize());
	}
}
