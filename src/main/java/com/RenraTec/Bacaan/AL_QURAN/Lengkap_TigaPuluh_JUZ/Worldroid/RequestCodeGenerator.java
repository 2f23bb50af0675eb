/*
 * Hands out distinct, increasing request codes for the whole process.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives each PendingIntent its own request code, so equal intents do not share one token. */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /**
     * The first call returns 1, then 2, and so on; the atomic increment keeps concurrent callers
     * from getting the same code.
     */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
