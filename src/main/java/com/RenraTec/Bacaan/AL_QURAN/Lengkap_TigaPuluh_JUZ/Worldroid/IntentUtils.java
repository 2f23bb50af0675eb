/*
 * Builds and starts ACTION_VIEW or ACTION_SENDTO intents for links. openExternalUrl lets a missing
 * handler throw, while openAppLink catches that case and returns false.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the URL in whatever app views it. Throws ActivityNotFoundException when there is none.
     */
    public static void openExternalUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent for a link of the given scheme: sms: and smsto: links start a new message to the
     * number in the link; other links are viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // equals is called on the literal, so a null scheme does not throw and falls through to
        // ACTION_VIEW.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the link in the app that handles it; false when no app took it.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        try {
            // Only ActivityNotFoundException is caught; any other exception from startActivity
            // still reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
