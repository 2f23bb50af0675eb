/*
 * Each intent takes three steps on the worker thread. It finds the map (registered, read from the
 * file, or new and empty), sets the entry for KEY, and writes the map back unless the service was
 * stopped. The result word appended to BROADCAST names the outcome. KEY is added to every
 * broadcast so the receiver can match the result to its download.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Started with action SET_DOWNLOADED by AudioCacheService for a download that finished for a cache
 * file other than its current one. It records the download in that file: KEY (the uri)
 * is marked cached and DOWNLOADED with the file at PATH, in the map registered under
 * AUDIO_CACHE_FILENAME or else the one read from that file, and the map is saved to the file.
 * Broadcasts SAVED with KEY and PATH, echoing AUTOPLAY and AUTOPLAY_INTENT, or CANCELLED (the
 * service was stopped before writing) or ERROR with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    /**
     * One string serves both as the cache file's name in the app's files directory and as the
     * map's registration key in AudioCacheService.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY";
    private static final String EXTRA_PATH = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcastIntent;
        try {
            File file = getFileStreamPath(fileName);
            // A registered map is updated in place, so a later save of it keeps this download.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A missing file starts a new empty map, so the first recorded download creates
                // the file. A file that exists but cannot be read ends in ERROR.
                map = file.exists()
                        ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file's name is kept, so the file at PATH must lie in the shared cache
            // directory for getFilePath to find it. For example, ".../audio_cache/x_1.mp3" stores
            // "x_1.mp3".
            map.setFileName(key, new File(path).getName());
            map.setItemFlag(key, true);
            // Set last, so a status listener told of DOWNLOADED finds the file name and flag
            // already in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The entry is already changed here, so a registered map keeps the download even when
            // the service was stopped; only the write is skipped.
            if (this.cancelled) {
                broadcastIntent = new Intent(BROADCAST + "CANCELLED");
            } else {
                map.write(file);
                broadcastIntent = new Intent(BROADCAST + "SAVED")
                        .putExtra(EXTRA_PATH, path)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        } catch (IOException e) {
            // Only read and write failures land here; the ERROR broadcast carries KEY but no PATH.
            broadcastIntent = new Intent(BROADCAST + "ERROR");
        }
        broadcast(broadcastIntent.putExtra(EXTRA_KEY, key));
    }
}
