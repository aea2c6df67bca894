/*
 * Handles the Play Store install-referrer broadcast. It parses the query-style referrer string
 * into key/value pairs and stores any of the five UTM fields it finds in the private
 * "share_preference" preferences file. Broadcasts with any other action are ignored.
 */
package com.evlalix.sync.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsReceiver extends BroadcastReceiver {

	private static final String TAG = "AnalyticsReceiver";

	public static final String[] utmKeys = new String[] { "utm_source",
			"utm_medium", "utm_term", "utm_content", "utm_campaign" };

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive = " + intent.getAction());
		try {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Unparcels the extras so that a malformed bundle fails here
				bundle.containsKey(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the extras fail to unparcel, handling stops here.
			return;
		}
		String action = intent.getAction();
		if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
			return;
		}
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0) {
			Log.d(TAG, "referrer == null");
			return;
		}
		Log.d(TAG, "referrer=" + referrer);
		Map<String, String> map = parseReferrer(referrer);
		saveUtmParams(context, map);

	}

	/**
	 * A referrer without '=' is accepted only in URL-encoded form containing "%3D", which is
	 * decoded once. For example, "utm_source%3Dad%26utm_medium%3Dcpc" becomes
	 * "utm_source=ad&utm_medium=cpc", which yields {utm_source=ad, utm_medium=cpc}. A string that
	 * already contains '=' is used without decoding.
	 */
	static Map<String, String> parseReferrer(String referrer) {
		if (referrer == null) {
			return null;
		}
		if (!referrer.contains("=")) {
			if (!referrer.contains("%3D")) {
				return null;
			}
			try {
				referrer = URLDecoder.decode(referrer, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		HashMap<String, String> map = new HashMap<String, String>();
		String[] pairs = referrer.split("&");
		int length = pairs.length;
		Log.d(TAG, "length = " + length);
		for (int i = 0; i < length; i++) {
			String[] pair = pairs[i].split("=");
			// split drops everything after a second '=', so "a=b=c" stores "b". Because trailing
			// empty strings are removed, "a=" stores null. A repeated key keeps its last value.
			if (pair.length > 1) {
				map.put(pair[0], pair[1]);
				Log.d(TAG, "pair[0] = " + pair[0] + ", pair[1] = " + pair[1]);
			} else if (pair.length == 1) {
				map.put(pair[0], null);
			}
		}
		return map;
	}


	public static void saveUtmParams(Context context, Map<String, String> map) {
		if (map == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE)
				.edit();
		// Only the listed keys with non-null values are written, so a missing field keeps any
		// value saved earlier. commit writes synchronously.
		for (String key : utmKeys) {
			String value = map.get(key);
			if (value != null) {
				editor.putString(key, value);
			}
		}
		editor.commit();
	}
}
