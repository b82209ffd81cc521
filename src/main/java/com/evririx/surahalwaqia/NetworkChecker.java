package com.evririx.surahalwaqia;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network questions asked where no Context is at hand. AudioCacheService, which all cache work
 * goes through, hands it the application context when it is created.
 */
public final class NetworkChecker {
    /**
     * This is null until AudioCacheService sets it, and every method here needs it set.
     */
    static Context context;

    /**
     * Whether the app holds the INTERNET permission downloads need.
     */
    public static boolean hasPermission() {
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the active network is Wi-Fi.
     */
    public static boolean isOnWifi() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is connected, which counts as not on Wi-Fi.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
