/*
 * Sends an install-referrer broadcast and checks that its utm_campaign value is stored in
 * PrefsStore and, once CreateAccount opens, becomes ApiConstants.productCode. The finally block
 * puts productCode back for later tests.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReceiverTest extends AppTestBase {
	@Test
	public void installReferrerCampaignIsTheSignUpProductCode() {
		String productCode = ApiConstants.productCode;
		try {
			app.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
					.putExtra("referrer", "utm_source%3Dstore%26utm_campaign%3DSPRING24"));
			// settle lets the receiver run before the stored campaign is read.
			app.settle();
			assertEquals("SPRING24", PrefsStore.getUtmCampaign());
			app.start(new Intent(app.app, CreateAccount.class));
			assertEquals("SPRING24", ApiConstants.productCode);
		} finally {
			ApiConstants.productCode = productCode;
		}
	}
}
