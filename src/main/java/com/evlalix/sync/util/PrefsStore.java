/*
 * Static, process-wide access to one SharedPreferences file. init must run before any other call,
 * because every accessor except getServerAddress dereferences prefs. Each setter opens its own
 * editor and commits with apply, so the disk write is asynchronous but getters in this process see
 * the change at once. Credentials pass through AesCipherUtil with a key chosen on every call by
 * currentKey, so setSeed and setCachedKey change how later account and password reads decrypt.
 * Several getters return fixed values and never read the file.
 */
package com.evlalix.sync.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and account state, kept in the "share_preference" file that
 * AnalyticsReceiver also writes. The account and its password are stored encrypted with
 * AesCipherUtil under the current key: the KeyStoreHelper seed once one is stored, else the key
 * cached from the native library.
 */
public class PrefsStore {

	/**
	 * Always the application context taken in init, so this static field holds no Activity;
	 * KeyStoreHelper is also built from it.
	 */
	private static Context context;
	/**
	 * Null until init, and most accessors throw a NullPointerException if they are called earlier.
	 */
	private static SharedPreferences prefs;
	/**
	 * In-memory only and null until setCachedKey. currentKey uses it when no seed is stored, and
	 * the WithDefaultKey getters always use it.
	 */
	private static String cachedKey;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		// MODE_PRIVATE limits the file to this app.
		prefs = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor edit() {
		// Returns a fresh editor on every call, so each setter applies only its own change.
		// Chaining on one editor, as clearAccount does, puts several keys in one apply.
		return prefs.edit();
	}

	public static void setCachedKey(String key) {
		cachedKey = key;
	}

	public static void setSeed(String seed) {
		// The seed is stored as given, and currentKey passes it to KeyStoreHelper.decrypt, so it
		// must be in the form that helper unwraps.
		edit().putString("seed", seed).apply();
	}

	/** The seed unwrapped by KeyStoreHelper when one is stored, else the cached key. */
	private static String currentKey() {
		// The seed is checked on every call, so once one is stored all later encrypt and decrypt
		// calls use the key unwrapped from it.
		String seed = prefs.getString("seed", null);
		if (seed == null) {
			return cachedKey;
		}
		// A seed that fails to unwrap yields a null key instead of falling back to cachedKey; the
		// exception is printed and swallowed.
		try {
			return new KeyStoreHelper(context).decrypt(seed);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getAccount() {
		// A missing entry passes null to AesCipherUtil.decrypt along with the current key.
		return AesCipherUtil.decrypt(currentKey(), prefs.getString("account", null));
	}

	public static void setAccount(String account) {
		// Encrypts under the key in force now. Reads use whatever key is current at read time, so
		// a value written before setSeed is read back with the seed key, not with the key that
		// wrote it.
		edit().putString("account", AesCipherUtil.encrypt(currentKey(), account)).apply();
	}

	public static String getAccountWithDefaultKey() {
		// Ignores any seed and always uses cachedKey, so an account written before setSeed can
		// still be read with the key that wrote it.
		return AesCipherUtil.decrypt(cachedKey, prefs.getString("account", null));
	}

	public static String getPassword() {
		return AesCipherUtil.decrypt(currentKey(), prefs.getString("password", null));
	}

	public static void setPassword(String password) {
		edit().putString("password", AesCipherUtil.encrypt(currentKey(), password)).apply();
	}

	public static String getPasswordWithDefaultKey() {
		return AesCipherUtil.decrypt(cachedKey, prefs.getString("password", null));
	}

	public static void clearAccount() {
		// Both credentials go in one apply; account_id and auth_key stay, since only
		// resetUserPreferences drops those.
		edit().remove("account").remove("password").apply();
	}

	public static void resetPassword() {
		// Removes only the password; the account and logged_in stay as they are.
		edit().remove("password").apply();
	}

	public static void logout() {
		// Clears logged_in and the password in one edit but keeps the encrypted account.
		edit().putBoolean("logged_in", false).remove("password").apply();
	}

	public static String getAccountId() {
		return prefs.getString("account_id", null);
	}

	public static void setAccountId(String accountId) {
		edit().putString("account_id", accountId).apply();
	}

	public static String getAuthKey() {
		return prefs.getString("auth_key", null);
	}

	public static void setAuthKey(String authKey) {
		edit().putString("auth_key", authKey).apply();
	}

	public static int getLastVersion() {
		// 0 when nothing has been stored.
		return prefs.getInt("last_version", 0);
	}

	public static void setLastVersion(int version) {
		edit().putInt("last_version", version).apply();
	}

	public static boolean isLoggedIn() {
		return prefs.getBoolean("logged_in", false);
	}

	public static void setLoggedIn(boolean loggedIn) {
		edit().putBoolean("logged_in", loggedIn).apply();
	}

	public static boolean isRememberMe() {
		return prefs.getBoolean("remember_me", false);
	}

	public static void setRememberMe(boolean rememberMe) {
		edit().putBoolean("remember_me", rememberMe).apply();
	}

	public static void setWidgetLogin(boolean widgetLogin) {
		edit().putBoolean("widget_login", widgetLogin).apply();
	}

	public static boolean isAutoSync() {
		return prefs.getBoolean("auto_sync", false);
	}

	public static void setAutoSync(boolean autoSync) {
		edit().putBoolean("auto_sync", autoSync).apply();
	}

	public static boolean isSafeSyncActive() {
		return prefs.getBoolean("safesync_active", false);
	}

	public static void setSafeSyncActive(boolean active) {
		edit().putBoolean("safesync_active", active).apply();
	}

	public static void setTerraVisibEnable(boolean enable) {
		edit().putBoolean("terra_visib_enable", enable).apply();
	}

	/** Read by a static initializer, so it answers before init too. */
	public static String getServerAddress() {
		// The null check lets this answer before init; both then and when the key is absent, the
		// default host is returned.
		return prefs == null ? "www.storage.example" : prefs.getString("server_address", "www.storage.example");
	}

	public static void setServerAddress(String address) {
		edit().putString("server_address", address).apply();
	}

	public static void setProtocol(String protocol) {
		edit().putString("protocol", protocol).apply();
	}

	public static void setHostUrl(String hostUrl) {
		edit().putString("host_url", hostUrl).apply();
	}

	public static String getHomeName() {
		return prefs.getString("home_name", null);
	}

	public static void setHomeName(String homeName) {
		edit().putString("home_name", homeName).apply();
	}

	public static long getSpaceUsage() {
		return prefs.getLong("space_usage", 0);
	}

	public static void setSpaceUsage(long usage) {
		edit().putLong("space_usage", usage).apply();
	}

	public static long getSpaceQuota() {
		return prefs.getLong("space_quota", 0);
	}

	public static void setSpaceQuota(long quota) {
		edit().putLong("space_quota", quota).apply();
	}

	/** The home folder Main lists; the one Main sets on its first listing until then. */
	public static String getUserHome() {
		return prefs.getString("user_home", "/api/v1/nobinroot/");
	}

	public static void setUserHome(String userHome) {
		edit().putString("user_home", userHome).apply();
	}

	/** The user's files URI, the home the "me" request names. */
	public static String getMyFilesUrl() {
		// Reads the same home_name entry; there is no separate key for it.
		return getHomeName();
	}

	public static String getObfId() {
		// Always null; nothing is read.
		return null;
	}

	public static boolean isBusiness() {
		return prefs.getBoolean("business", false);
	}

	public static void setBusiness(boolean business) {
		edit().putBoolean("business", business).apply();
	}

	public static void setBizType(String bizType) {
		edit().putString("biz_type", bizType).apply();
	}

	public static void setLicenseStatus(String status) {
		edit().putString("license_status", status).apply();
	}

	public static void setServiceId(String serviceId) {
		edit().putString("service_id", serviceId).apply();
	}

	public static String getExpireDate() {
		return prefs.getString("expire_date", null);
	}

	public static void setExpireDate(String expireDate) {
		edit().putString("expire_date", expireDate).apply();
	}

	public static int getTerraLicenseStatus() {
		// -1 when nothing has been stored; getVcastLicenseStatus uses the same default.
		return prefs.getInt("terra_license_status", -1);
	}

	public static void setTerraLicenseStatus(int status) {
		edit().putInt("terra_license_status", status).apply();
	}

	public static int getVcastLicenseStatus() {
		return prefs.getInt("vcast_license_status", -1);
	}

	public static void setVcastLicenseStatus(int status) {
		edit().putInt("vcast_license_status", status).apply();
	}

	/** Nothing stores a test code, so test mode gets 50: licence expired. */
	public static int getVcastTestLicense() {
		return 50;
	}

	public static String getUtmCampaign() {
		return prefs.getString("utm_campaign", null);
	}

	public static void setEulaAccepted(boolean accepted) {
		edit().putBoolean("eula_accepted", accepted).apply();
	}

	public static String getPhoneImei() {
		return prefs.getString("phone_imei", null);
	}

	public static void setPhoneImei(String imei) {
		edit().putString("phone_imei", imei).apply();
	}

	public static int getRandomHour() {
		// -1 means no hour has been stored yet; getRandomMinute uses the same default.
		return prefs.getInt("random_hour", -1);
	}

	public static void setRandomHour(int hour) {
		edit().putInt("random_hour", hour).apply();
	}

	public static int getRandomMinute() {
		return prefs.getInt("random_minute", -1);
	}

	public static void setRandomMinute(int minute) {
		edit().putInt("random_minute", minute).apply();
	}

	public static boolean isCacheModeOpened() {
		// Defaults to true, so cache mode is on until it is explicitly turned off.
		return prefs.getBoolean("cache_mode", true);
	}

	public static void setCacheModeOpened(boolean opened) {
		edit().putBoolean("cache_mode", opened).apply();
	}

	/** In MB. */
	public static int getCacheSize() {
		// 100 when never set.
		return prefs.getInt("cache_size", 100);
	}

	public static void setCacheSize(int size) {
		edit().putInt("cache_size", size).apply();
	}

	public static boolean isAdvanceDirDownload() {
		// Defaults to true, like cache_mode.
		return prefs.getBoolean("advance_dir_download", true);
	}

	public static void setAdvanceDirDownload(boolean advance) {
		edit().putBoolean("advance_dir_download", advance).apply();
	}

	public static boolean isWifiOnly() {
		return prefs.getBoolean("wifi_only", false);
	}

	public static void setWifiOnly(boolean wifiOnly) {
		edit().putBoolean("wifi_only", wifiOnly).apply();
	}

	public static int getPictureQuality() {
		return prefs.getInt("picture_quality", 0);
	}

	public static void setPictureQuality(int quality) {
		edit().putInt("picture_quality", quality).apply();
	}

	/** Drops what sign-in stored about the signed-in user, so the next account starts clean. */
	public static void resetUserPreferences() {
		// Keeps the account, password, logged_in, seed, server address and device settings such as
		// cache and Wi-Fi options. Pair it with clearAccount to remove the credentials too.
		edit().remove("account_id").remove("auth_key").remove("host_url").remove("home_name").remove("user_home")
				.remove("business").remove("biz_type").remove("license_status").remove("service_id")
				.remove("expire_date").apply();
	}

	public static void setSevSupport(boolean support) {
		edit().putBoolean("sev_support", support).apply();
	}

	public static void setLastFolderUri(String uri) {
		edit().putString("last_folder_uri", uri).apply();
	}

	public static int getAuthType() {
		// This getter and the three boolean checks below return fixed values without reading
		// prefs.
		return 0;
	}

	public static boolean haveOAuthCredential() {
		return false;
	}

	public static boolean haveSecureIdCredential() {
		return false;
	}

	public static boolean wasReminded() {
		return false;
	}
}
