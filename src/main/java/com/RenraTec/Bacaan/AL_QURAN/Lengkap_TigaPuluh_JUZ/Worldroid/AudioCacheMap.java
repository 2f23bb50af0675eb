/*
 * Wraps an access-ordered LinkedHashMap behind this object's lock. Setters create missing entries;
 * getters return plain values or a copy. write and read store the entries in that order in a small
 * binary format. Eviction runs inside put, so files are deleted while the lock is held. Callbacks
 * are read from volatile fields.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file: uri -> CacheItem, kept in least recently used order. When the map
 * grows past its capacity, the eldest entry is dropped and its file deleted; the deletion is
 * reported through deleteCallback with the entry's uri. Every status change is reported through
 * statusCallback. The files of all maps live in one cache directory, set by init.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, any entry put into it is evicted at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static and shared by every map, so file names from any map resolve against the same
     * directory set by init.
     */
    private static volatile String directory = "";

    volatile AudioCacheManager.CacheStatusListener statusCallback;
    volatile DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument true orders iteration from least to most recently accessed. get and
        // put count as access but containsKey does not. So getStatus, isCached, getFilePath,
        // getCacheFileName and getCacheItem move a key to the youngest end, while hasEntry leaves
        // the order alone.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. Example: at capacity 2 holding a then b, putting c makes
                // size 3, so a is removed and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Sets the cache directory: "audio_cache" in the app's external files directory.
     */
    static void init(Context context) {
        directory = new File(context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    public String getDirectory() {
        return directory;
    }

    private void deleteFile(String key, CacheItem item) {
        // An entry without a file name has nothing on disk, so only the map entry goes. The
        // callback hears only of files that existed, with the delete's result.
        if (item.fileName.length() > 0) {
            File file = new File(directory, item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = this.deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(key, file.getPath(), success);
                }
            }
        }
    }

    /**
     * Returns the entry for key, adding a fresh one if there is none. The caller holds the lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries into this one; on the same key the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are taken under its own lock before this lock is taken, so the
        // two locks are never held together. Evictions caused by putAll follow this map's
        // capacity.
        Map<String, CacheItem> copied = other.copyItems();
        synchronized (this) {
            this.items.putAll(copied);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copied = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            copied.put(e.getKey(), e.getValue().copy());
        }
        return copied;
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setPriority(String key, int priority) {
        entry(key).priority = priority;
    }

    /**
     * The two calls take the lock separately, so another thread can act between setting the
     * priority and the status.
     */
    public void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    /**
     * Adds the entry if there is none. The status callback is told when the status changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Compared before writing, so setting the same status again notifies no one.
            changed = item.status != status;
            item.status = status;
        }
        // Read once into a local so the field cannot change between the null check and the call,
        // which runs outside the lock.
        AudioCacheManager.CacheStatusListener callback = this.statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = this.items.get(key);
        // A missing key reads as NONE and is not added.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns a copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.cached;
    }

    /**
     * The path of the entry's file in the cache directory, or "" when it has no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        // Entries store only a name; the full path is built from the shared directory on each
        // call.
        return item != null && item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    public synchronized String getCacheFileName(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A new file name for downloading key: a hash of the uri and the current time, with the uri's
     * file extension. No file is created.
     */
    public String getTempPath(String key) {
        // getFileExtensionFromUrl gives "" when the uri has no extension, and then no dot is
        // added. For a uri ending in "a.mp3", the name is the uri's hash in hex, "_", the current
        // milliseconds and ".mp3". Not synchronized, as it reads no map state.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis()
                + (extension.length() > 0 ? "." + extension : "");
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * Writes the entries, eldest first, to file.
     */
    public synchronized void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // The count comes first so read knows how many records follow. Each record is key,
            // file name, cached flag, status name, priority, and read must use the same order.
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                // Stored by constant name, so reading back depends on the CacheStatus names
                // staying the same.
                out.writeUTF(item.status.name());
                out.writeInt(item.priority);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write. Throws FileNotFoundException when the file does not exist.
     */
    public static AudioCacheMap read(File file, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // No delete callback is set, so evictions during the read delete files without
            // reporting them.
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.priority = in.readInt();
                // Put in file order, eldest first, which restores the access order write saved.
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * Told of the outcome of each file deletion the map makes itself.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }
}
