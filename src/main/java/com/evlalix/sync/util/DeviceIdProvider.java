/*
 * Produces a 15-character device id. It prefers the value cached in PrefsStore, then the telephony
 * device id, then an id built from the Wi-Fi MAC address. A newly computed id is normalized to 15
 * characters and written back to PrefsStore, so later calls return the cached value.
 */
package com.evlalix.sync.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Provides the IMEI number as device identifier, or a 15-character id built
 * from the Wi-Fi MAC address when there is no IMEI.
 *
 */
class DeviceIdProvider {

  public static String getDeviceId2(Context context) {
    String deviceId = null;
    PrefsStore.init(context);
    deviceId = PrefsStore.getPhoneImei();

    // A cached value shorter than 2 characters is treated as absent.
    if (deviceId == null || deviceId.length() < 2) {
      TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = telMgr.getDeviceId();

      ValueUtils.SafeLog.d("SafeSync.GetPhoneInfo", "Device Id(IMEI) : " + deviceId);

      // If IMEI here is not exists , use phone local network wifi mac address.
      if (deviceId == null) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        String mac = wifiInfo == null ? null : wifiInfo.getMacAddress();
        // When there is no MAC address, nothing is cached and null is returned, so the next call
        // tries again.
        if (mac != null) {
          deviceId = macToImei(mac);
          PrefsStore.setPhoneImei(deviceId);
        }
      } else {
        deviceId = formatImei(deviceId);
        PrefsStore.setPhoneImei(deviceId);
      }
    }

    return deviceId;
  }

  /**
   * Pads a shorter id with leading zeros to 15 characters and cuts an id of
   * 16 or more characters to 15.
   *
   * @param deviceId the original id
   * @return checked id
   */
  public static String formatImei(String deviceId) {
    String checkedDeviceID = null;
    StringBuffer imeiStr = new StringBuffer();
    if (deviceId != null && !deviceId.equals("")) {
      if (deviceId.length() < 15) {
        for (int j = 0; j < 15 - deviceId.length(); j++) {
          imeiStr.append('0');
        }
        ValueUtils.SafeLog.d("SafeSync.GetPhoneInfo", "imei = " + deviceId + " imeiStr = " + imeiStr);
        deviceId = imeiStr.append(sanitizeImei(deviceId)).toString();
      } else if (deviceId.length() >= 16) {
        ValueUtils.SafeLog.d("SafeSync.GetPhoneInfo", "imei = " + deviceId);
        // Sanitizes before cutting, so only the first 15 sanitized characters remain.
        deviceId = sanitizeImei(deviceId);
        deviceId = deviceId.substring(0, 15);

      }
      checkedDeviceID = deviceId;
    }

    // Log the final ID
    ValueUtils.SafeLog.d("SafeSync.GetPhoneInfo", "checkedDeviceID = " + checkedDeviceID);

    return checkedDeviceID;
  }

  /**
   * Joins the MAC address parts in reverse order and the characters "000" to form the IMEI number.
   *
   * @param macAddress the network card's MAC address.
   * @return the IMEI number.
   */
  private static String macToImei(String macAddress) {
    String imei = null;

    if (macAddress != null && !macAddress.equals("")) {
      String splitStr = ":";
      String[] addressSplit = null;
      if (macAddress.contains(splitStr)) {
        addressSplit = macAddress.split(splitStr);
      } else {
        splitStr = ".";
        if (macAddress.contains(splitStr)) {
          addressSplit = macAddress.split("\\.");
        }
      }
      if (addressSplit != null) {
        StringBuffer imeiStr = new StringBuffer();
        String address2 = "";
        for (int i = 0; i < addressSplit.length; i++) {
          address2 = addressSplit[i] + address2;
        }
        address2 = address2.trim();
        imei = address2 + "000";

        // A shorter result is left-padded with zeros. For example, "A.B.C" gives "CBA000", which
        // becomes "000000000CBA000".
        if (imei.length() < 15) {
          for (int j = 0; j < 15 - imei.length(); j++) {
            imeiStr.append('0');
          }
          imei = imeiStr.append(sanitizeImei(imei)).toString();
        } else if (imei.length() >= 16) {
          imei = sanitizeImei(imei).substring(0, 15);
        }

        ValueUtils.SafeLog.d("SafeSync.GetPhoneInfo", "asseble imei : " + imei);
      }
    }

    return imei;
  }

  /**
   * Replaces the letters g–z and G–Z with '0' and keeps digits, hex letters and other characters.
   * For example, "12gZ" becomes "1200".
   */
  private static String sanitizeImei(String imei) {
    String newImei = "";
    newImei = imei.replaceAll("[g-z]", "0");
    newImei = newImei.replaceAll("[G-Z]", "0");
    ValueUtils.SafeLog.d("SafeSync.GetPhoneInfo", "newImei = " + newImei);
    return newImei;
  }


}
