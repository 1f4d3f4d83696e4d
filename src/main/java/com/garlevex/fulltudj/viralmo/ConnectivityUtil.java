package com.garlevex.fulltudj.viralmo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache. The application context is given once by init(); without it
 * the checks answer true.
 */
public final class ConnectivityUtil {

    private static Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    /** True when the active network is connected. */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return context == null || (info != null && info.isConnected());
    }

    /** True when the active network is a connected Wi-Fi. */
    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return context == null || (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /** Queued downloads may resume on any network: there is no setting that forbids cellular. */
    static boolean isCellularAllowed() {
        return true;
    }

    private static NetworkInfo activeNetwork() {
        return context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
