/*
 * Turns one load request into an AudioCacheMap registered with AudioCacheService. It picks one
 * result word that is appended to BROADCAST to form the action of the single broadcast it sends.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files directory into an AudioCacheMap and registers it with
 * AudioCacheService under the file name before broadcasting LOADED. Broadcasts FILE_NOT_FOUND,
 * CANCELLED (the service was stopped while loading) or ERROR otherwise. Every broadcast carries
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE";
    /**
     * The result word is appended, so receivers listen for actions such as BROADCAST + "LOADED".
     */
    private static final String BROADCAST = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is capped at AudioCacheService.defaultCacheSize. A file holding more entries
            // than that has its eldest entries dropped, and their files deleted, while it is read.
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.defaultCacheSize());
            // Checked after the read, so a stopped service still reads the file but never
            // registers the map.
            if (this.cancelled) {
                result = "CANCELLED";
            } else {
                // Registered first: the service looks the map up by name when LOADED arrives.
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(new Intent(BROADCAST + result)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
