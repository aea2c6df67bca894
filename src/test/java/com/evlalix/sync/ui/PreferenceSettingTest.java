/*
 * Drives the settings screen through its toggles and list choices, then reopens it to prove each
 * value was stored and is shown again from storage. The last step clicks the privacy row and
 * expects a view intent. The helpers cast the current activity to PreferenceActivity, so they only
 * work while the settings screen is on top.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.SizeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingTest extends AppTestBase {
	@Test
	public void settingsAreStoredAndReadBack() throws Exception {
		signedIn();
		PrefsStore.setSpaceUsage(512L << 20);
		PrefsStore.setSpaceQuota(2L << 30);
		app.start(new Intent(app.app, PreferenceSetting.class));
		// 2L << 30 is 2147483648 bytes, and the account row's summary must contain that quota
		// formatted as the app formats sizes.
		assertTrue(summary("setting_account_usage").contains(SizeFormatter.formatSize(app.app, 2L << 30)));
		preference("setting_network_wifi");
		preference("setting_advanced_dir_download");
		preference("setting_advanced_image");
		choose(1);
		preference("setting_advanced_cache");
		choose(3);
		assertTrue(PrefsStore.isWifiOnly());
		assertFalse(PrefsStore.isAdvanceDirDownload());
		// This value is read straight from the shared preferences file with a default of 0, so
		// reading 1 proves that choice 1 was written.
		assertEquals(1, app.app.getSharedPreferences("share_preference", Context.MODE_PRIVATE).getInt("picture_quality", 0));
		assertEquals(500, PrefsStore.getCacheSize());

		app.back();
		app.start(new Intent(app.app, PreferenceSetting.class));
		assertTrue(((CheckBoxPreference) settings().findPreference("setting_network_wifi")).isChecked());
		assertFalse(((CheckBoxPreference) settings().findPreference("setting_advanced_dir_download")).isChecked());
		assertEquals("Quality: High", summary("setting_advanced_image"));
		assertEquals("500 MB", summary("setting_advanced_cache"));
		ListView list = app.view(android.R.id.list);
		// Rows are matched to the preference object by identity, and the click passes a null view
		// with the position as its id.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == settings().findPreference("setting_information_privacy"))
				list.performItemClick(null, i, i);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app.app).getNextStartedActivity().getAction());
	}

	PreferenceActivity settings() {
		return (PreferenceActivity) app.current();
	}

	String summary(String key) {
		// Throws if the preference has no summary, so only keys that show one may be passed.
		return settings().findPreference(key).getSummary().toString();
	}
}
