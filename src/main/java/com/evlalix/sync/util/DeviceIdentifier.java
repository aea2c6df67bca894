/*
 * Returns the MD5 digest, computed by HashUtil.digest, of the id from DeviceIdProvider, or null
 * when no id could be found.
 */
package com.evlalix.sync.util;

import android.content.Context;

/**
 * Provides the MD5 hash of the device id.
 */
public class DeviceIdentifier {

    public static String getHashedDeviceId(Context context) {
        String deviceId2 = DeviceIdProvider.getDeviceId2(context);
        if (deviceId2 != null) {
            return HashUtil.digest(deviceId2, "MD5");
        }
        return null;
    }
}
