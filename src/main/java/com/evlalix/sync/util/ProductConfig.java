/*
 * Loads the edition's JSON settings from the assets into public static fields and keeps the parsed
 * object, which the placeholder methods read to fill text. loadProductConfig has to run first:
 * applyProductName reads productName and applyUrlPlaceholders reads the kept object, and both
 * throw on null before a load. Every part of the app sees this one copy, and a second load
 * overwrites it.
 */
package com.evlalix.sync.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The edition's settings, read from the asset product.json. String resources name them as
 * placeholders: {{productName}}, and {{key}} for any other string key of the file.
 */
public class ProductConfig {

	public static String productName, defaultTitle, downloadFolder, supportUrl, onlineHelpUrl;
	public static boolean canCreateAccount, canSetServerAddress, carrierEdition, hostForUser,
			pairFoldersEnabled, separateRecycleBin, recycleV1, useImagoView, showForgetPassword,
			popupMode, verizon, verizonTestMode, enableCertificateCheck;
	public static int aboutPageTextColor;

	/**
	 * Kept after loading so applyUrlPlaceholders can fill keys that have no field of their own. It
	 * is set before any field is read, so a load that fails on a missing field still leaves it
	 * parsed.
	 */
	private static JSONObject config;

	/** Returns false if the file cannot be read or lacks a field. */
	public static boolean loadProductConfig(Context context) {
		try {
			InputStream in = context.getAssets().open("product.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 at the end of the asset; the whole text is gathered
			// first because JSONObject parses it in one piece.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// product.json is taken as UTF-8 text whatever the platform's default charset.
			config = new JSONObject(out.toString("UTF-8"));
			// Each get throws JSONException when its key is absent or of the wrong type. The catch
			// below turns that into false, leaving the fields before it set and the ones after it
			// at their old values.
			productName = config.getString("productName");
			defaultTitle = config.getString("defaultTitle");
			downloadFolder = config.getString("downloadFolder");
			// JSON null reads as the text "null", which About checks for
			supportUrl = config.getString("supportUrl");
			// Unlike supportUrl, a JSON null here becomes a real null.
			onlineHelpUrl = config.isNull("onlineHelpUrl") ? null : config.getString("onlineHelpUrl");
			canCreateAccount = config.getBoolean("canCreateAccount");
			canSetServerAddress = config.getBoolean("canSetServerAddress");
			carrierEdition = config.getBoolean("carrierEdition");
			hostForUser = config.getBoolean("hostForUser");
			pairFoldersEnabled = config.getBoolean("pairFoldersEnabled");
			separateRecycleBin = config.getBoolean("separateRecycleBin");
			recycleV1 = config.getBoolean("recycleV1");
			useImagoView = config.getBoolean("useImagoView");
			showForgetPassword = config.getBoolean("showForgetPassword");
			popupMode = config.getBoolean("popupMode");
			verizon = config.getBoolean("verizon");
			verizonTestMode = config.getBoolean("verizonTestMode");
			enableCertificateCheck = config.getBoolean("enableCertificateCheck");
			aboutPageTextColor = config.getInt("aboutPageTextColor");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String applyProductName(String s) {
		// replace swaps every occurrence: with productName "Foo", "Welcome to {{productName}}"
		// becomes "Welcome to Foo".
		return s.replace("{{productName}}", productName);
	}

	/** Fills {{key}} for every other string key; a "%s" in a value stays for the caller. */
	public static String applyUrlPlaceholders(String s) {
		for (Iterator<String> keys = config.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = config.opt(key);
			// Only string values fill a placeholder. Booleans, numbers and JSON null never do, so
			// "{{canCreateAccount}}", or "{{onlineHelpUrl}}" when that key is null, stays in the
			// text unchanged.
			if (value instanceof String && !key.equals("productName")) {
				s = s.replace("{{" + key + "}}", (String) value);
			}
		}
		return s;
	}

	public static String formatText(String s) {
		// productName is filled first and applyUrlPlaceholders skips that key, so each placeholder
		// is filled by exactly one of the two.
		return applyUrlPlaceholders(applyProductName(s));
	}
}
