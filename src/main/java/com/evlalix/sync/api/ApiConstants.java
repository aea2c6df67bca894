/*
 * Holds the client's shared settings as mutable statics: login error messages with int codes, a
 * table of permission bits, and endpoint paths and full URLs. Full URLs are built once at class
 * load from the scheme given by ValueUtils.SchemeHolder and the host read from PrefsStore. Later
 * changes to host or defaultScheme have no effect until refreshUrls is called, and a change to
 * uniServiceBase needs refreshUniServiceUrls. Several strings contain %s placeholders and are
 * meant to be filled with String.format.
 */
package com.evlalix.sync.api;

import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils;

import java.net.URLEncoder;
import java.util.HashMap;

public class ApiConstants {
	/**
	 * Each constant pairs a message, which toString returns, with an int code; codes repeat (7 of
	 * the 12 use 75), so a code alone does not identify the constant.
	 */
	enum LoginError {
		NO_LOGIN_NAME("NO_LOGIN_NAME", 75), NO_REALM(
				"NO_REALM", 75), NO_SERVICE("NO_SERVICE",
				75), NO_PASSWORD("NO_PASSWORD",
				75), NO_EMAIL("NO_EMAIL",
				75), LOGIN_INVALID("LOGIN_INVALID",
				44), NO_MOBILE("NO MOBILE",
				73), NOT_ACTIVATED("NOT_ACTIVATED",
				75), OTP_PASSWORD_EXPIRED(
				"otp password expired", 70), OTP_ERROR(
				"otp is error", 71), OTP_NULL(
				"otp is null", 72), UNKNOWN("unknown",
				75);

		String message;

		int code;

		LoginError(String msg, int code) {
			this.message = msg;
			this.code = code;
		}

		@Override
		public String toString() {
			return this.message;
		}
	}

	/**
	 * Maps a permission name to its bit; every value is a distinct power of two, so values can be
	 * ORed into one int and tested one at a time as FileFlags does. FileFlags unboxes its lookups,
	 * so removing a key it queries would make that check throw.
	 */
	public static final HashMap<String, Integer> permissionFlags = new HashMap<String, Integer>();

	static {
		permissionFlags.put("createTeamspace", 0x4000000);
		permissionFlags.put("download", 2);
		permissionFlags.put("downloadMulti", 4);
		permissionFlags.put("editTeamspace", 0x8000000);
		permissionFlags.put("embed", 64);
		permissionFlags.put("erase", 0x80000);
		permissionFlags.put("link", 256);
		permissionFlags.put("empty", 0x400);
		permissionFlags.put("listDir", 1);
		permissionFlags.put("listVersions", 128);
		permissionFlags.put("moveCopy", 131072);
		permissionFlags.put("newFolder", 65536);
		permissionFlags.put("open", 8);
		permissionFlags.put("play", 32);
		permissionFlags.put("rename", 262144);
		permissionFlags.put("view", 16);
		permissionFlags.put("newFile", 0x100000);
		permissionFlags.put("restore", 0x400000);

	}

	/**
	 * API paths
	 **/
	public static String recyclebinPath = "/api/v1/recyclebin";
	public static String recyclebinV2Path = "/api/v1/recyclebinv2";

	/**
	 * Service name for user lookups.
	 **/
	public static String clientName = "mobileclient";

	/**
	 * API paths.
	 **/
	public static String sessionTokenPath = "/api/v1/sessiontoken";
	public static String otpStatusPath = "/api/v1/isorgotp";
	public static String otpTokenPath = "/api/v1/otptoken";
	public static String otpVerifyPath = "/api/v1/otpverify";
	public static String httpScheme = "http://";
	/**
	 * Static initialisers run in textual order, so baseScheme and defaultScheme are set before
	 * baseUrl below reads defaultScheme.
	 */
	public static String baseScheme = ValueUtils.SchemeHolder
			.getPrimaryScheme() + "://";
	public static String defaultScheme = baseScheme;
	/**
	 * Server URLs.
	 **/
	public static String host = PrefsStore.getServerAddress();
	public static String baseUrl = defaultScheme + host;
	public static String verifyImgUrl = defaultScheme
			+ "s.storage.example/verifyImg/";
	public static String urlsForUserFormat = "/api/v1/urlsforuser?loginname=%s&realm=%s&service=";
	/**
	 * The service name is URL-encoded and each % is doubled to %%, so when the whole string is
	 * used as a String.format pattern the two %s take loginname and realm and any escape in the
	 * service name comes out as a literal %.
	 */
	public static String urlsForUserUrl = baseUrl + urlsForUserFormat
			+ URLEncoder.encode(clientName).replaceAll("%", "%%");
	public static String mePath = "/api/v1/me?Columns=http_host,spaceUsage,spaceQuota";
	public static String meUrl = baseUrl + mePath;
	public static String versionUrl = baseUrl + "/api/version";
	public static String hostForUserFormat = "/api/v1/hostforuser?loginname=%s&realm=%s&service=";

	public static String hostForUserUrl = baseUrl + hostForUserFormat
			+ URLEncoder.encode(clientName).replaceAll("%", "%%");

	public static final String passwordPara = ValueUtils.LabelHolder.getPrimaryLabel();
	/**
	 * The %s takes an item path, giving baseUrl + path + "?action=Delete".
	 */
	public static String deleteUrlFormat = baseUrl + "%s?action=Delete";

	public static String productCode = "USZ1001001";
	public static String grUrl = ValueUtils.SchemeHolder.getPrimaryScheme()
			+ "://gr.vendor.example";
	public static String uniServiceBase = ValueUtils.SchemeHolder
			.getPrimaryScheme() + "://uniservice.vendor.example";
	public static String getTokenUrl = uniServiceBase
			+ "/UniService/SAAS/GetToken";
	public static String createUserUrl = uniServiceBase
			+ "/UniService/SAAS/CreateUser";
	public static String getAuthKeyUrl = uniServiceBase
			+ "/UniService/SafeSync_XSP/GetAuthKey";
	public static String registerWithExistAccountUrl = uniServiceBase
			+ "/UniService/SafeSync_XSP/RegisterWithExistAccount";
	public static String setLicenseUrl = uniServiceBase
			+ "/UniService/SafeSync_XSP/SetLicense";
	public static String getLicenseUrl = uniServiceBase
			+ "/UniService/SafeSync_XSP/GetLicense";
	/**
	 * %1$s is a positional String.format argument that takes the language code.
	 */
	public static String forgotPasswordUrl = "https://sso1.vendor.example/sso_utility/account/forgot_password?LANG=%1$s";
	public static String homeUrl = "https://www.storage.example/";
	public static String appName = "safesync";

	/**
	 * Rebuilds only baseUrl, hostForUserUrl, urlsForUserUrl, meUrl and deleteUrlFormat from the
	 * current defaultScheme and host; versionUrl and verifyImgUrl keep the values computed at
	 * class load. Call it after changing either field.
	 */
	public static void refreshUrls() {
		baseUrl = defaultScheme + host;
		hostForUserUrl = baseUrl + hostForUserFormat
				+ URLEncoder.encode(clientName).replaceAll("%", "%%");
		urlsForUserUrl = baseUrl + urlsForUserFormat
				+ URLEncoder.encode(clientName).replaceAll("%", "%%");
		meUrl = baseUrl + mePath;
		deleteUrlFormat = baseUrl + "%s?action=Delete";
	}

	/**
	 * Recomputes the six endpoints from uniServiceBase but leaves uniServiceBase and grUrl as they
	 * are, so assign uniServiceBase first and then call this.
	 */
	public static void refreshUniServiceUrls() {
		getAuthKeyUrl = uniServiceBase
				+ "/UniService/SafeSync_XSP/GetAuthKey";
		registerWithExistAccountUrl = uniServiceBase
				+ "/UniService/SafeSync_XSP/RegisterWithExistAccount";
		setLicenseUrl = uniServiceBase + "/UniService/SafeSync_XSP/SetLicense";
		getLicenseUrl = uniServiceBase + "/UniService/SafeSync_XSP/GetLicense";
		getTokenUrl = uniServiceBase + "/UniService/SAAS/GetToken";
		createUserUrl = uniServiceBase + "/UniService/SAAS/CreateUser";
	}
}
