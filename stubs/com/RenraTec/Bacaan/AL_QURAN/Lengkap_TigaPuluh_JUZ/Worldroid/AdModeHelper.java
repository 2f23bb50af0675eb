// Plain stand-in for the ad mode lookup of the outside ad service, which is not rebuilt here.
// It always answers 0.
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;

public final class AdModeHelper {

    private AdModeHelper() {
    }

    public static int getAdMode(Context context) {
        return 0;
    }
}
