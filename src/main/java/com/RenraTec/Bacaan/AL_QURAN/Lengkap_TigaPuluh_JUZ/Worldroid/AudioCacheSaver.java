/*
 * Saves one registered cache map per intent on the worker thread. It answers ERROR when
 * AudioCacheService holds no map under the name, so the map must be registered before the save is
 * started.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * directory. Broadcasts SAVED, CANCELLED (the service was stopped before writing) or ERROR, each
 * with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    private static final String BROADCAST = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, to meet the platform's deadline for a
        // service started in the foreground.
        startForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (this.cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // getFileStreamPath resolves the name in the app's private files directory, the
                // same place AudioCacheLoader reads from.
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast(new Intent(BROADCAST + result).putExtra(EXTRA_FILENAME, fileName));
    }
}
