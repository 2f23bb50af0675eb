/*
 * Base of the IntentServices that read and write cache files. onHandleIntent runs on the
 * IntentService worker thread while onDestroy runs on the main thread, which is why cancelled is
 * volatile. Subclasses check cancelled before committing their work and report the outcome through
 * broadcast.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The part AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: stopping the service
 * marks the running job cancelled, and each job ends in one local broadcast of its result.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME";

    /**
     * Set only by onDestroy; a job already running is not interrupted and sees it only where it
     * checks the flag.
     */
    volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
    }

    /**
     * For a service started as a foreground service: goes to the foreground at once with a small
     * notification on the "audio_cache" channel that AudioCacheService creates.
     */
    void startForeground(int id) {
        // A service started with startForegroundService must call startForeground soon after it
        // starts; id is the notification's id.
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends the result with the DEFAULT category AudioCacheService's receivers ask for.
     */
    void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers it only to receivers inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
