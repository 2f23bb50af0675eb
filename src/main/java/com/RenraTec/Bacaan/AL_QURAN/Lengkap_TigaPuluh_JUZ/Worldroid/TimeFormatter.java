/*
 * Truncates to whole seconds and prints minutes:seconds, e.g. 125999 ms is 125 s, shown as 2:05;
 * minutes are not wrapped into hours, so 3725000 ms shows 62:05.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import java.util.Locale;

/** Formats a time in milliseconds as minutes and seconds, "m:ss". */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
