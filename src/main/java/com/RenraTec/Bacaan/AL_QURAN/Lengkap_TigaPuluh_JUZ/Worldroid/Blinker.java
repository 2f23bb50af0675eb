/*
 * Runs the toggle on the main thread every delay ms for as long as running is true. The task
 * re-posts itself after each toggle, and stop clears the flag and removes any post still pending.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every delay milliseconds on the main thread. The owner posts task once and sets
 * running; task then re-posts itself until stop is called.
 */
class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    long delay = 500;
    boolean running;

    Blinker(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    toggle.run();
                    // delay is read again at each post, so a change takes effect from the next
                    // tick.
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
