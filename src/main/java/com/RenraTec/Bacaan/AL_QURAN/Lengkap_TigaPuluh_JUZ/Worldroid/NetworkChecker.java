/*
 * Asks the ConnectivityManager for the active network on each call and reports whether it is
 * available or connected. The only stored state is the application Context set by init, which
 * keeps any Activity passed in from being held.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the active network is available or connected. init must be called once with any
 * Context before use; the application Context is kept.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // appContext is null until init runs, so a check made before init throws
        // NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // When there is no active network, both checks give false.
        return info != null && info.isAvailable();
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
