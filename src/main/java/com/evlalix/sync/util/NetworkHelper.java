/*
 * Answers whether the device's active network can be used, honoring a Wi-Fi-only preference read
 * from PrefsStore. Each query fetches the active NetworkInfo again from ConnectivityManager.
 */
package com.evlalix.sync.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    private Context context;

    public NetworkHelper(Context ctx) {
        context = ctx;
    }

    /**
     * Returns null when there is no context, no connectivity service or no active network.
     */
    public NetworkInfo getActiveNetworkInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return null;
        } else {
            return activeNetInfo;
        }
    }

    public boolean isNetworkAvailable() {
        NetworkInfo networkInfo = this.getActiveNetworkInfo();
        if (networkInfo != null) {

            // In Wi-Fi-only mode any network other than Wi-Fi counts as unavailable, e.g. an
            // available mobile connection gives false.
            if (PrefsStore.isWifiOnly()) {

                if (this.isWifi()) {
                    return networkInfo.isAvailable();
                } else {
                    return false;
                }
            } else {
                return networkInfo.isAvailable();
            }

        } else {
            return false;
        }
    }

    public boolean isWifi() {
        NetworkInfo networkInfo = this.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            // The type name is compared with WIFI ignoring case.
            return networkInfo.getTypeName().equalsIgnoreCase("WIFI");
        }
    }
}
