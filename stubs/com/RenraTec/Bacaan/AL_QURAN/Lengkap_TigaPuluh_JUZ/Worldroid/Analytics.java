// Plain stand-in for the outside analytics service, which is not rebuilt here. Events are dropped
// and no network is used.
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

public final class Analytics {

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
    }
}
