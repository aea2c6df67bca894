/*
 * Checks under Robolectric that ProductConfig.loadProductConfig succeeds with the application
 * context, sets productName and leaves onlineHelpUrl null, and that formatText turns the
 * account_expired string into text with the product name and the renewal address and no "{{" left.
 */
package com.evlalix.sync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlalix.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductConfigTest {

	@Test
	public void shippedConfigFillsThePlaceholders() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(ProductConfig.loadProductConfig(context));
		assertEquals("Evlalix Sync", ProductConfig.productName);
		assertNull(ProductConfig.onlineHelpUrl);

		String expired = ProductConfig.formatText(context.getString(R.string.account_expired));
		assertTrue(expired.contains("Evlalix Sync") && expired.contains("https://www.storage.example/renew"));
		assertTrue(!expired.contains("{{"));
	}
}
