/*
 * Gives each list a default entry, writes the summaries and seeds the shared preferences from
 * PrefsStore on creation. On each resume it refreshes the storage summary and shows the account
 * section only for a logged-in user. Clicks on about, help and privacy open other screens.
 * Sign-out asks for confirmation, then clears session, sync and account state before restarting
 * Main.
 */
package com.evlalix.sync.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;

import com.evlalix.sync.R;
import com.evlalix.sync.service.BackupService;
import com.evlalix.sync.service.FileService;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.SizeFormatter;

/**
 * Settings screen built from R.xml.menu_setting. While resumed, it copies each change into
 * PrefsStore, and also into the cache (Main.syncManager) for cache size.
 */
@SuppressWarnings("deprecation")
public class PreferenceSetting extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPreferenceClickListener {
	/**
	 * Root screen found by the key "Settings"; onResume adds accountCategory to it or removes it.
	 */
	private PreferenceScreen screen;

	// Settings
	private ListPreference imageQuality;
	/**
	 * Its entry text, not its stored value, decides the cache size in onSharedPreferenceChanged.
	 */
	private ListPreference cacheSize;

	// Information
	private Preference aboutPref;
	private Preference helpPref;
	private Preference privacyPref;
	/**
	 * Shows external storage use, refreshed in onCreate and on every onResume.
	 */
	private Preference sdPref;

	// Account
	private PreferenceCategory accountCategory;
	private Preference emailPref;
	private Preference usagePref;
	private Preference expirationPref;
	/**
	 * Clicking it opens the sign-out confirmation dialog.
	 */
	private Preference signOutPref;

	// String Key
	private String screenKey;

	// Network
	private String wifiKey;

	// Settings
	private String imageKey;
	private String cacheKey;
	/**
	 * Key of a check box mirrored into PrefsStore.setAdvanceDirDownload.
	 */
	private String dirDownloadKey;

	// Information
	private String aboutKey;
	private String helpKey;
	private String privacyKey;
	private String sdKey;

	// Account
	private String accountKey;
	private String emailKey;
	private String usageKey;
	private String expirationKey;
	private String signOutKey;

	/**
	 * Reports external storage as used, percent and total. Used blocks are total minus available
	 * blocks. Byte counts are multiplied by the long block size, so large cards do not overflow
	 * int. Example: block size 4096, 1000 blocks and 250 free give 750 used blocks, 3072000 of
	 * 4096000 bytes, and a percent from 750 of 1000. States other than mounted, unmounted and
	 * read-only yield the no-SD-card text.
	 */
	protected String getStorageSummary() {
		// Also keeps the state in the storageState field.
		storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)
				|| storageState.equals(Environment.MEDIA_UNMOUNTED)
				|| storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long iBlockSize = statFs.getBlockSize();
			int availableBlocks = statFs.getAvailableBlocks();
			int totalBlocks = statFs.getBlockCount();
			int usedBlocks = totalBlocks - availableBlocks;
			return String.format(getString(R.string.setting_account_usage_subtitle),
					SizeFormatter.formatSize(getApplicationContext(), usedBlocks * iBlockSize),
					SizeFormatter.formatPercent(usedBlocks, totalBlocks),
					SizeFormatter.formatSize(getApplicationContext(), totalBlocks * iBlockSize));
		} else {
			return getString(R.string.sdinfo_no_sdcard);
		}
	}

	/**
	 * A quota of zero or less is shown as unlimited with only the usage; otherwise the usage, its
	 * percentage of the quota and the quota fill the usage subtitle.
	 */
	protected void updateUsageSummary() {
		if (PrefsStore.getSpaceQuota() <= 0) {
			usagePref.setSummary(String.format(getString(R.string.setting_account_unlimited_subtitle),
					SizeFormatter.formatSize(getApplicationContext(), PrefsStore.getSpaceUsage())));
		} else {
			usagePref.setSummary(String.format(getString(R.string.setting_account_usage_subtitle),
					SizeFormatter.formatSize(getApplicationContext(), PrefsStore.getSpaceUsage()),
					SizeFormatter.formatPercent(PrefsStore.getSpaceUsage(), PrefsStore.getSpaceQuota()),
					SizeFormatter.formatSize(getApplicationContext(), PrefsStore.getSpaceQuota())));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, hence before
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
	
		addPreferencesFromResource(R.xml.menu_setting);
		// Same SharedPreferences the screen's preferences write to; used below to store the list
		// values.
		prefs = getPreferenceScreen().getSharedPreferences();
    
		// String Key
		// Network
		screenKey = "Settings";
		wifiKey = "setting_network_wifi";
	
		// Settings
		imageKey = "setting_advanced_image";
		cacheKey = "setting_advanced_cache";
		dirDownloadKey = "setting_advanced_dir_download";
	
		// Information
		aboutKey = "setting_information_about";
		helpKey = "setting_information_help";
		privacyKey = "setting_information_privacy";
		sdKey = "setting_SD_Information";
	
		// Account
		accountKey = "Account";
		emailKey = "setting_account_email";
		usageKey = "setting_account_usage";
		expirationKey = "setting_account_expiration";
		signOutKey = "setting_account_signout";
	
		// Get all preferences
		screen = (PreferenceScreen) findPreference(screenKey);
	
		// These lookups depend on the keys matching R.xml.menu_setting; a missing key gives null,
		// which fails at its first use below.
		imageQuality = (ListPreference) findPreference(imageKey);
		cacheSize = (ListPreference) findPreference(cacheKey);
	
		aboutPref = findPreference(aboutKey);
		helpPref = findPreference(helpKey);
		privacyPref = findPreference(privacyKey);
		sdPref = findPreference(sdKey);
	
		accountCategory = (PreferenceCategory) findPreference(accountKey);
		emailPref = findPreference(emailKey);
		usagePref = findPreference(usageKey);
		expirationPref = (Preference) findPreference(expirationKey);
		signOutPref = findPreference(signOutKey);
	
		// getEntry is null when the stored value matches no entry, as when nothing is stored yet.
		// The defaults are entry 0 for image quality and entry 2 for cache size, which also keeps
		// the getEntry().toString() calls below from failing.
		if (imageQuality.getEntry() == null) {
			imageQuality.setValueIndex(0);
		}
	
		if (cacheSize.getEntry() == null) {
			cacheSize.setValueIndex(2);
		}
	
		// Set on preference click listeners
		aboutPref.setOnPreferenceClickListener(this);
		helpPref.setOnPreferenceClickListener(this);
		privacyPref.setOnPreferenceClickListener(this);
		signOutPref.setOnPreferenceClickListener(this);
	
		imageQuality.setSummary(String.format(
				getString(R.string.setting_advanced_image_subtitle),
				imageQuality.getEntry().toString()));
		cacheSize.setSummary(cacheSize.getEntry().toString());
		aboutPref.setSummary(ProductConfig.applyProductName(getString(R.string.setting_information_about_subtitle)));
		helpPref.setSummary(ProductConfig.applyProductName(getString(R.string.setting_information_help_subtitle)));
		emailPref.setSummary(PrefsStore.getAccount());
		expirationPref.setSummary(PrefsStore.getExpireDate());
	
		// The expiration summary is set, but the row is then taken out of the account category, so
		// it is not listed.
		accountCategory.removePreference(expirationPref);
	
		sdPref.setSummary(getStorageSummary());
	
		// Writes the current values into the shared preferences and the check boxes. This runs
		// before onResume registers the change listener, so these writes do not reach
		// onSharedPreferenceChanged.
		((CheckBoxPreference) findPreference(dirDownloadKey)).setChecked(PrefsStore.isAdvanceDirDownload());
		((CheckBoxPreference) findPreference(wifiKey)).setChecked(PrefsStore.isWifiOnly());
		Editor e = prefs.edit();
		e.putString(imageKey, imageQuality.getValue());
		e.putString(cacheKey, cacheSize.getValue());
		e.commit();
		
		// Built once and reused for each help click.
		helpIntent = new Intent(getApplicationContext(), Help.class);
	}

	private SharedPreferences prefs;
	private StatFs statFs;
	private String storageState;
	private Intent helpIntent;

	/*
	 * @see android.preference.PreferenceActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so changes made while paused are not handled
		// here.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/*
	 * @see
	 * android.preference.Preference.OnPreferenceClickListener#onPreferenceClick
	 * (android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returns false in every case, leaving the click to default preference handling; only
		// about, help and privacy start an activity, and sign-out only shows a dialog.
		String key = preference.getKey();
		Log.d("SafeSync.PreferenceSetting", "Click on the preference item: " + key);

		Intent intent = null;

		if (key.equals(aboutKey)) {
			intent = new Intent(getApplication(), About.class);
		} else if (key.equals(helpKey)) {
			intent = helpIntent;
		} else if (key.equals(privacyKey)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.provider.example/privacy.html"));
		} else if (key.equals(signOutKey)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.logout)
					.setMessage(R.string.setting_account_signout_message)
					.setPositiveButton(R.string.ok, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Nothing happens if the user is no longer logged in. Otherwise
							// cookies and pending requests are cleared first, then stored
							// preferences, session token, password and host. After that
							// BackupService is told through message 72 and FileService is stopped
							// before the sync flags are reset.
							if (PrefsStore.isLoggedIn()) {
								HttpManager.clearCookies();
								if (Main.syncManager != null) {
									Main.syncManager.cancelAllRequests();
								}
								PrefsStore.setWidgetLogin(false);
								PrefsStore.resetUserPreferences();
								Main.syncManager.saveSessionToken(null);
								PrefsStore.resetPassword();
								
								Main.resetCurrentHost();
								// BackupService.handler is never null, whether the service runs or not.
								Message msg = Message.obtain(null, 72);
								BackupService.handler.sendMessage(msg);

								Main.sessionLoggedIn = false;
								
								stopService(new Intent(getApplicationContext(), FileService.class));

								// isAutoSync is set to be false
								PrefsStore.setAutoSync(false);

								PrefsStore.setSafeSyncActive(false);
								Main.setCompressEnabled(true);
								Main.setEncryptEnabled(false);
								Main.setSyncEnabled(false);

								// Together with the flags above, this puts sync back to one-way,
								// compressed, unencrypted and disabled.
								Main.syncMode = Main.SYNC_MODE_ONEWAY;

								// With quota 0, updateUsageSummary picks the unlimited form until
								// a new quota is stored.
								PrefsStore.setSpaceQuota(0);
								PrefsStore.setSpaceUsage(0);
								
								Main.setTerraIdEnable(false);
								
								SafeSyncService.invisible = false;
								PrefsStore.setTerraVisibEnable(false);
								
								PrefsStore.logout();
								
								// Main is started with "logout" set, and this screen finishes with the
								// result "logout" 1 that the downloads tab (request 263) acts on.
								Intent intent = new Intent(PreferenceSetting.this, Main.class);
								intent.putExtra("logout", true);
								startActivity(intent);
								setResult(RESULT_OK, new Intent().putExtra("logout", 1));
								PreferenceSetting.this.finish();
							}
						}
					})
					.setNegativeButton(R.string.cancel,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}

							}).show();

			// The dialog's buttons do the work, so the click itself starts nothing.
			return false;
		}

		if (intent != null) {
			startActivity(intent);
		}

		return false;
	}

	/*
	 * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.
	 * preference.PreferenceScreen, android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Only defers to PreferenceActivity; the clicks handled here arrive through
		// onPreferenceClick.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Storage can change while the screen is away, so the summary is read again.
		sdPref.setSummary(getStorageSummary());

		// The account section appears only when logged in; the findPreference checks keep it from
		// being added twice or removed when already absent.
		if (PrefsStore.isLoggedIn()) {
			if (screen.findPreference(accountKey) == null) {
				// Add account menu item
				screen.addPreference(accountCategory);
			}
			updateUsageSummary();
		} else {
			if (screen.findPreference(accountKey) != null) {
				// Remove account menu item
				screen.removePreference(accountCategory);
			}
		}
	}

	/*
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener
	 * #onSharedPreferenceChanged(android.content.SharedPreferences,
	 * java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys other than the four handled here are ignored.
		if (key.equals(wifiKey)) {
			Log.d("SafeSync.PreferenceSetting", "Wifi preference changed to: "
					+ prefs.getBoolean(wifiKey, false));
			Boolean bwritewifionly = prefs.getBoolean(wifiKey, false);
			Log.d("SafeSync.PreferenceSetting", "WriteWIFIONLY changed to: "
					+ bwritewifionly);
			PrefsStore.setWifiOnly(bwritewifionly);
		} else if (key.equals(imageKey)) {
			// The stored value is tested for containing "0", then "1", then "2", and the first
			// match wins, so "2" gives quality 2. A missing value reads as "empty", matches none,
			// logs an error and falls back to 0.
			int iImagequality = 0;
			String shiImagequality = prefs.getString(imageKey, "empty");

			if (shiImagequality.trim().contains("0")) {

				iImagequality = 0;
			} else if (shiImagequality.trim().contains("1")) {

				iImagequality = 1;
			} else if (shiImagequality.trim().contains("2")) {

				iImagequality = 2;
			} else {
				Log.d("SafeSync.PreferenceSetting", "iImagequality error");
				iImagequality = 0;
			}

			PrefsStore.setPictureQuality(iImagequality);

			imageQuality.setSummary(String.format(
					getString(R.string.setting_advanced_image_subtitle),
					imageQuality.getEntry().toString()));
		} else if (key.equals(cacheKey)) {
			// The cache size in MB comes from the entry text. No cache gives 0 and turns cache
			// mode off; 10 MB, 100 MB and 500 MB give those numbers, and 1 GB gives 1000. Any
			// other text logs an error and uses 100 with cache mode left on.
			int iCachesize = 0;
			boolean useCacheMode = true;
			String shiCachesize = cacheSize.getEntry().toString();

			if (shiCachesize.trim().contains("No cache")) {

				iCachesize = 0;
				useCacheMode = false;
			} else if (shiCachesize.trim().contains("10 MB")) {

				iCachesize = 10;
			} else if (shiCachesize.trim().contains("100 MB")) {

				iCachesize = 100;
			} else if (shiCachesize.trim().contains("500 MB")) {

				iCachesize = 500;
			} else if (shiCachesize.trim().contains("1 GB")) {

				iCachesize = 1000;
			} else {
				Log.d("SafeSync.PreferenceSetting", "ICachsize error");
				iCachesize = 100;
			}

			Log.d("SafeSync.PreferenceSetting", "Cache size preference changed to:" + shiCachesize.trim()
					+ "iCachesize=" + iCachesize + " useCacheMode=" + useCacheMode);
			// Cache mode, the live cache and PrefsStore are updated in that order, each with the
			// same size.
			PrefsStore.setCacheModeOpened(useCacheMode);
			Main.syncManager.setCacheSizeMb(iCachesize);
			PrefsStore.setCacheSize(iCachesize);

			cacheSize.setSummary(cacheSize.getEntry().toString());
		} else if (key.equals(dirDownloadKey)) {
			// A missing value counts as true here, while the Wi-Fi setting defaults to false.
			Boolean bdirDownload = prefs.getBoolean(dirDownloadKey, true);
			Log.d("SafeSync.PreferenceSetting",
					"Download directory preference changed to: " + bdirDownload);
			PrefsStore.setAdvanceDirDownload(bdirDownload);
		}
    }
}
