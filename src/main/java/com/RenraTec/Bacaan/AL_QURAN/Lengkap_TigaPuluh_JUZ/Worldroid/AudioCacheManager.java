/*
 * Defines the callback through which AudioCacheMap reports status changes of cache entries.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

/**
 * Implemented by the service that owns the audio download cache.
 */
public interface AudioCacheManager {

    /**
     * Told of every status change of a cache entry, keyed by the entry's uri.
     */
    interface CacheStatusListener {
        /**
         * AudioCacheMap calls it outside its lock, and only when the status really changed.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
