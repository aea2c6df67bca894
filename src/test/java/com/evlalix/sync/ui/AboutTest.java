/*
 * Opens About and Help from the settings list and directly, and checks the version text, the
 * support line and the page each Help loads into its WebView. The second test sets ProductConfig
 * fields itself, after setUp has loaded the app's config, and checks that the screens follow them.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ProductConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTestBase {
	@Test
	public void aboutAndHelpFromSettings() {
		app.start(new Intent(app.app, PreferenceSetting.class));
		// preference finds the row by its key, so the test does not depend on the order of the
		// rows.
		preference("setting_information_about");
		assertTrue(app.current() instanceof About);
		assertTrue(((TextView) app.view(R.id.build_info)).getText().toString().contains(VersionInfo.getVersion()));
		TextView support = app.view(R.id.support);
		assertEquals(View.VISIBLE, support.getVisibility());
		assertTrue(support.getText().toString().contains(ProductConfig.supportUrl));
		// back returns to the settings list so the next preference can be tapped.
		app.back();
		preference("setting_information_help");
		assertTrue(app.current() instanceof Help);
		// Robolectric records the WebView's last loaded URL instead of rendering the page.
		assertEquals("file:///android_asset/TMSafeSync_Help.html", shadowOf((WebView) app.view(R.id.help)).getLastLoadedUrl());
	}

	@Test
	public void backupEditionHidesSupportAndHelpPrefersTheOnlinePage() {
		// With productName equal to defaultTitle, About hides the support line and shows the logo.
		ProductConfig.productName = ProductConfig.defaultTitle;
		app.start(new Intent(app.app, About.class));
		assertEquals(View.GONE, app.view(R.id.support).getVisibility());
		assertEquals(View.VISIBLE, app.view(R.id.logo).getVisibility());
		app.start(new Intent(app.app, Help.class));
		assertEquals("file:///android_asset/Private_Backup_Help.html", shadowOf((WebView) app.view(R.id.help)).getLastLoadedUrl());
		// Once onlineHelpUrl is set, a newly started Help loads it in place of the bundled asset
		// page.
		ProductConfig.onlineHelpUrl = "https://www.storage.example/help";
		app.start(new Intent(app.app, Help.class));
		assertEquals(ProductConfig.onlineHelpUrl, shadowOf((WebView) app.view(R.id.help)).getLastLoadedUrl());
	}
}
