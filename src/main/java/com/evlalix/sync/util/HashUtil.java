/*
 * Hashes a string with a MessageDigest algorithm chosen by name and returns the digest as
 * lowercase hex; a null input, an empty or null algorithm name, or an unknown algorithm is logged
 * and gives null.
 */
package com.evlalix.sync.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * helper class to hash data
 *
 */
public class HashUtil {

    public static String digest(String src, String encName) {
        String err = "";

        if (src == null) {
            err = "src is null";
            Log.e("SafeSync.HashUtil", err);
            return null;
        }
        // Bytes come from the platform default charset, so non-ASCII input hashes as that charset
        // encodes it.
        byte[] plainText = src.getBytes();

        try {
            if (encName == null || encName.equals("")) {
                err = "encName is null";
                Log.e("SafeSync.HashUtil", err);
                return null;
            }
            MessageDigest md = MessageDigest.getInstance(encName);
            md.update(plainText);
            String mdResult = toHex(md.digest());

            if (mdResult == null || mdResult.length() == 0) {
                Log.e("SafeSync.HashUtil", "result is null");
            }
            return mdResult;
        } catch (NoSuchAlgorithmException e) {
            err += e;
        }
        Log.e("SafeSync.HashUtil", err);
        return null;

    }

    /**
     * Writes two lowercase hex digits per byte; masking with 0xFF turns negative bytes into 0 to
     * 255, e.g. {0x0A, -1} gives "0aff".
     */
    public static String toHex(byte[] data) {
        String hex = "";
        for (int i = 0; i < data.length; i++) {
            String append = Integer.toHexString(0xFF & data[i]);
            if (append.length() == 1) {
                hex += "0";
            }
            hex += append;
        }
        return hex;
    }
}
