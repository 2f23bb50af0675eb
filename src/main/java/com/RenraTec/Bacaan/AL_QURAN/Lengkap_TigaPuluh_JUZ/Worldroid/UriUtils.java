package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.net.Uri;

/**
 * Small checks and conversions for the links a page opens.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * True for a web link that belongs to an app rather than to the page: a link to the app
     * store's web site, which the store app opens.
     */
    public static boolean isAppLink(Uri uri) {
        return isWebUrl(uri) && "play.google.com".equalsIgnoreCase(uri.getHost());
    }

    /**
     * A short name for the link in messages: its host, or for links without one (tel:, mailto:,
     * ...) the part after the scheme.
     */
    public static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        return host != null ? host : uri.getSchemeSpecificPart();
    }

    /**
     * The link with its scheme in lower case, as intent filters match it.
     */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }

    /**
     * True for http and https links.
     */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The text with %-escapes decoded, for showing to the user.
     */
    public static String formatForDisplay(String text) {
        return Uri.decode(text);
    }
}
