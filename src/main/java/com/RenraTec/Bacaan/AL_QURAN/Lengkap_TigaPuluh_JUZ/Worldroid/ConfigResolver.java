/*
 * Reads the app's icon resource and label from its ApplicationInfo, so every caller gets the same
 * answer whatever screen asks.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;

/**
 * The app's own icon and name, used where a screen has nothing more specific to show.
 */
public final class ConfigResolver {

    private ConfigResolver() {
    }

    /**
     * The fallback icon: the app's icon resource.
     */
    public static int resolve(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The name that goes with the fallback icon: the app's label.
     */
    public static String getName(Context context, int iconRes) {
        // loadLabel resolves the label through the package manager and returns a CharSequence,
        // which toString turns into plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
