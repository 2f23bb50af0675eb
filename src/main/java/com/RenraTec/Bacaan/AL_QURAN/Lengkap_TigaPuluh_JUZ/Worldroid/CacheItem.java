/*
 * Holds one cache entry's flags, file name, status and priority. empty gives a fresh entry, and
 * copy gives a separate one with the same four values, so a caller can change the copy and leave
 * the stored entry as it is.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

/**
 * One entry of the download cache: whether the track is held in the cache, the name of its file
 * inside the cache directory, its status, and an int slot (the priority, which a rewind resets to
 * 0).
 */
public class CacheItem {
    boolean cached;
    String fileName = "";
    CacheStatus status = CacheStatus.NONE;
    int priority;

    /**
     * A fresh entry: not cached, no file, status NONE.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        // A field-by-field copy is enough: the fields are a boolean, an int, an immutable String
        // and an enum.
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.priority = priority;
        return item;
    }

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }
}
