/*
 * Static helpers over android.net.Uri for deciding how a link is handled and how it is shown.
 * isAppLink, isWebUrl and normalize all look at the scheme, and getDisplayName and
 * formatForDisplay only produce text for messages.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Small checks and conversions for the links a page opens.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Schemes that the view loads or that Html131828 hands on through its own branches.
     */
    private static final List<String> HANDLED_SCHEMES = Arrays.asList("http", "https", "file",
            "about", "data", "javascript", "tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube");

    /**
     * True for a link meant for another app: one whose scheme neither the view nor one of
     * Html131828's own branches handles.
     */
    public static boolean isAppLink(Uri uri) {
        // A link without a scheme, such as a relative one, is never an app link; the list lookup
        // is case-sensitive, so a scheme in capitals counts as an app link unless normalize ran
        // first.
        return uri.getScheme() != null && !HANDLED_SCHEMES.contains(uri.getScheme());
    }

    /**
     * A short name for the link in messages: its host, or for links without one (tel:, mailto:,
     * ...) the part after the scheme.
     */
    public static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        // For tel:123 the host is null, so the result is "123".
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
        // Compares case-insensitively; a null scheme matches neither and gives false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The text with %-escapes decoded, for showing to the user.
     */
    public static String formatForDisplay(String text) {
        // Decodes escapes such as %20 into a space; the result is meant only for display.
        return Uri.decode(text);
    }
}
