package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.net.Uri;

/**
 * Small checks and conversions for the links a page opens.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The scheme of the app's own links: Html131828 lists it first among the schemes it hands on
     * after about:blank, beside those of its tel:, sms:, mailto:, ... branches.
     */
    static final String APP_LINK_SCHEME = "andromo";

    /**
     * True for a link in the app's own scheme.
     */
    public static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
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
