/*
 * Answers STREAM for every context; the context argument is not read.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;

/** The player settings. No setting chooses another player type, so the player streams. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
