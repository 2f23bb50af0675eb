// Plain stand-in for the outside ad service, which is not rebuilt here. Nothing is loaded or shown
// and no network is used.
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    }

    public static void refresh() {
    }
}
