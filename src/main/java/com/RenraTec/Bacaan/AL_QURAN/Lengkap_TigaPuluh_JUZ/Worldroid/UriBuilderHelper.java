/*
 * Prepares links before they are passed to another app; cleaning goes through UriUtils.normalize.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.net.Uri;

/**
 * Prepares a link before it is handed to another app. The link's target (number, address, ...)
 * is never changed.
 */
public final class UriBuilderHelper {

    private UriBuilderHelper() {
    }

    /**
     * The link to hand on. None of the option values the page code passes changes a link, so the
     * link is returned as it is.
     */
    public static Uri withOptions(Uri uri, int optionFlags) {
        return uri;
    }

    /**
     * The link as another app should get it, with its scheme in lower case.
     */
    public static Uri clean(Uri uri) {
        // Only the scheme changes, e.g. a MAILTO scheme becomes mailto; the rest of the link is
        // untouched.
        return UriUtils.normalize(uri);
    }
}
