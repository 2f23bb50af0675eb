/*
 * Keeps an in-memory map from audio URIs to cached files for the current cache file, and drives
 * separate loader, saver, updater and downloader services through intents, hearing their results
 * as LocalBroadcastManager broadcasts. A static registry maps cache file names to AudioCacheMap
 * instances, so the receivers here and the services started from here can reach the same map by
 * name. Every status change stamps lastChangeTime and every successful save records its start
 * time; saveCurrent and the ONLY_IF_CHANGED save request compare the two. Downloads join a pending
 * set and an active count behind one shared foreground notification, and when the last one settles
 * the current map is saved and the service leaves the foreground.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager over the map held in cache. The accessors fall back to an empty
 * result when cache is null, but after unloadCache the field holds AudioCacheMap.EMPTY rather than
 * null, so calls then go to that map.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Static, so it outlives any one service instance. It is created on the first putCacheMap, and
     * until then getCacheMap returns null. A ConcurrentHashMap rejects null keys and values, which
     * is why putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Counts downloads started behind the foreground notification that have not yet been released
     * by a DOWNLOADED, CANCELLED or ERROR result. Each decrement clamps it at 0, and reaching 0
     * saves the current map if it changed and removes the notification.
     */
    private int activeDownloads;
    /**
     * The map that every AudioCacheManager method reads and writes. It is set by the constructor,
     * onCreate, setCurrentFile and the loader merge path, replaced by AudioCacheMap.EMPTY in
     * unloadCache and cleared in onDestroy.
     */
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra observer. When it is non-null, it is told of each status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheManager.CacheStatusListener listener;
    /**
     * Attached to whichever map is current. Each status change first stamps lastChangeTime, which
     * makes hasChangedSinceSave true, then broadcasts STATUS_CHANGE, then notifies listener.
     */
    private AudioCacheManager.CacheStatusListener statusCallback = new AudioCacheManager.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Reports deletions done by the map itself. Success broadcasts DELETED with the URI and path;
     * failure broadcasts ERROR with a localized message that names the path.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Name of the cache file the current map belongs to; empty means none. SAVE_CACHE and
     * LOAD_CACHE fall back to it when they carry no name, and each download is tagged with it so
     * that its results can be matched back.
     */
    String currentFileName = "";
    /**
     * Name of the load in progress. startLoader skips a name equal to it, and CANCELLED,
     * FILE_NOT_FOUND and ERROR results for any other name are ignored. Those handlers and a plain
     * LOADED for the current file reset it to empty.
     */
    private String loadingFileName;
    /**
     * A name waiting for a load. After a save ends, whatever the outcome, a non-empty value is
     * handed to startLoader and cleared. startLoader also clears it when it starts that same name
     * directly.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in progress. startSaver refuses a second save of the same name, and saver
     * broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Time of the latest status change, or of the latest completed load or merge.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED. hasChangedSinceSave stays true while
     * lastChangeTime is later than this.
     */
    private long lastSaveTime;
    /**
     * Set when a save starts and copied to lastSaveTime on SAVED. Example: a save begins at 1000
     * and a change is stamped at 1005; after SAVED, lastSaveTime is 1000, and since 1005 > 1000
     * the map still counts as changed.
     */
    private long saveStartTime;
    /**
     * URIs with a download in flight. The set is created lazily, and every release path sets it
     * back to null once its last entry is removed, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Size argument passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Registers audioCacheMap under fileName, replacing any earlier map registered there, or
     * removes the entry when the map is null. A null or empty name changes nothing, and neither
     * creates the registry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (audioCacheMap != null) {
                        cacheMaps.put(fileName, audioCacheMap);
                    } else {
                        cacheMaps.remove(fileName);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName == null || fileName.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(fileName);
    }

    public AudioCacheService() {
        // A map exists from construction, before onCreate runs, but its status callback is
        // attached only in onCreate.
        this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered and before
        // any broadcast method is called.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker is given the context here, before download() asks it whether the network
        // is available.
        NetworkChecker.init(this);
        AudioCacheMap.init(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O on. The id "audio_cache" must match the
		// channel id that getNotificationBuilder passes to the builder. The channel has low
		// importance, is hidden from the lock screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		
        // The constructor already made a map, but a new one is created here if the field was
        // cleared or holds EMPTY. Then the status callback is attached, so that changes are
        // stamped and broadcast.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
        }
        this.cache.statusCallback = this.statusCallback;
        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering, so a receiver is never registered twice. Each filter lists every
        // action its receiver handles.
        if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Registration starts with no save in progress, so the first startSaver for any
                // name is accepted.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise no load is in progress, so the first startLoader for any name is
                // accepted.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save below, so this service no longer acts on
        // the result of that save.
        if (this.downloaderReceiver != null) {
           this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
           this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the name here keeps an older unfinished save of the current file from
            // blocking the saveCurrent call below.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
           this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a save of the current map only if something changed since the last save.
        // startSaver registers the map by name, so it stays reachable through the static registry
        // after cache is cleared below.
        saveCurrent();
        // The callbacks are detached because the map may stay in the static registry and must no
        // longer call into this destroyed service.
        if (this.cache != null) {
            this.cache.statusCallback = null;
             this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it to reclaim
        // memory.
        String action = intent.getAction();
        // START and SET_ITEM have no handling of their own; delivering the intent creates the
        // service if needed, which runs onCreate.
        if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.START")) {
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
            // Without a FILENAME extra the current file name is used; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when a
            // change came after the start of the last successful save.
            if (!intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                startSave(fileName);
            }
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
            // The same fallback as for saving. startLoader then ignores an empty name, or a name
            // that is already loading.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.DOWNLOAD")) {
            // The flags are passed on as given, and the boolean result is dropped. A refused
            // request, for example one made with no network, produces no broadcast at all.
            download(intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI"), intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.OVERWRITE", false), intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", false), intent.getParcelableExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.DELETE")) {
            // The result is dropped here too, so a URI that is not cached gives the caller no
            // feedback.
            deleteCached(intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * With no map registered for fileName, an empty map becomes current and is registered under
     * fileName, and a load is requested. With an existing map, its callbacks are moved to this
     * service and, when merge is set, the old current entries are merged into it before it takes
     * over. A null name still becomes currentFileName.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
            this.cache.statusCallback = this.statusCallback;
            // putCacheMap ignores a null or empty name, so a map made for such a name stays
            // unregistered, and startLoader below ignores that name as well.
            putCacheMap(fileName, this.cache);
            startLoader(fileName);
        } else {
            cacheMap.deleteCallback = this.cacheCallback;
            cacheMap.statusCallback = this.statusCallback;
            // A map is never merged into itself: mergeFrom runs only when the registered map is a
            // different object from the old current one.
            if (merge && !(this.cache == null || cacheMap == this.cache)) {
                cacheMap.mergeFrom(this.cache);
            }
            this.cache = cacheMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * Releases the map of the named file when it is the current one: its callbacks are detached
     * and AudioCacheMap.EMPTY stands in until the next setCurrentFile. The map stays registered
     * under the name, because a saver started for it (startSave) fetches it from there.
     */
    final void unloadCache(String fileName) {
        // fileName must not be null. A name other than the current one leaves everything
        // unchanged.
        if (fileName.equals(this.currentFileName)) {
            // The callbacks are detached first, so the released map no longer stamps
            // lastChangeTime or sends broadcasts through this service.
            this.cache.statusCallback = null;
            this.cache.deleteCallback = null;
            this.cache = AudioCacheMap.EMPTY;
            this.currentFileName = "";
        }
    }

    public final String getCacheDirectory() {
        // Returns an empty string when there is no map. After unloadCache, the directory comes
        // from AudioCacheMap.EMPTY.
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /**
     * Sent when the load or save in progress for fileName reports CANCELLED.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", fileName);
       this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a transfer when the entry is flagged cached and its
     * file still exists.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", uri);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", path);
       this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for completed downloads, both from the downloader receiver and from the updater
     * receiver.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", uri);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", path);
      this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful deletion, whether deleteCached removed the file or the map reported
     * it through cacheCallback.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", uri);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", path);
      this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure with an empty FILE extra and no message. It is used when a loader, saver
     * or downloader reports an error without any text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILE", "");
       this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, so receivers tell the two apart by whether
     * ERROR_MESSAGE is present. file holds a URI or a path.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILE", file);
       this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load finishes for the current file, and after a merge-and-delete load has been
     * folded into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict. Example: a change stamped at 1000 and a save that started at
        // 1000 give false, so that change counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    final void startLoader(String fileName) {
        // Ignores a null or empty name and the name already loading, so repeated LOAD_CACHE
        // requests start one loader. loadingFileName is set before startService, so results for
        // the previous name are ignored from then on.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            // A name started directly no longer needs to wait in the queue.
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * Saves the current map under currentFileName, but only when it changed since the last save.
     * An empty currentFileName makes startSaver do nothing.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything changed. If the name
     * differs from currentFileName, the current map gets registered under that name as well.
     */
    final void startSave(String fileName) {
        startSaver(fileName, this.cache);
    }

    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        // Refused for a null or empty name, a null map, or a name whose save has not yet reported
        // back.
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under fileName before the saver starts, so getCacheMap(fileName)
            // returns it for the duration of the save.
            putCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // Recorded before the saver starts, so a change stamped during the save has a later
            // time and still counts as unsaved afterwards.
            this.saveStartTime = System.currentTimeMillis();
            // On Android O and later the platform expects a service started this way to call
            // startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * fileName must not be null. The flag key is "notfound_" followed by the name, so "x" is stored
     * as "notfound_x". A name with no flag reads as false.
     */
    static boolean isNotFound(Context context, String fileName) {
        SharedPreferences sharedPreferences;
        // An empty name returns false without reading the preferences.
        return fileName.length() > 0 && (sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null && sharedPreferences.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Sets the same "notfound_" flag that isNotFound reads, in the "AudioCacheService"
     * preferences; a null or empty name is ignored. apply() updates the in-memory preferences at
     * once and writes to disk later, so an isNotFound right after this already sees true.
     */
    private static void markNotFound(Context context, String fileName) {
        SharedPreferences.Editor edit;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null && (edit = sharedPreferences.edit()) != null) {
                edit.putBoolean("notfound_" + fileName, true);
                edit.apply();
            }
        }
    }

    /**
     * Like the setters below, this does nothing when cache is null and otherwise forwards to the
     * current map. Calls made after onDestroy are therefore dropped.
     */
    public final void setItemFlag(String uri, boolean cached) {
        if (this.cache != null) {
            this.cache.setItemFlag(uri, cached);
        }
    }

    public final void setPriority(String uri, int priority) {
        if (this.cache != null) {
            this.cache.setPriority(uri, priority);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setStatus(uri, cacheStatus);
        }
    }

    public final void setPriorityAndStatus(String uri, int priority, CacheItem.CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setPriorityAndStatus(uri, priority, cacheStatus);
        }
    }

    /**
     * Resets the entry's position, its priority slot, e.g. to 0 after a rewind.
     */
    public final void refresh(String uri, int priority) {
        // Only changes the priority; the status is left as it is.
        setPriority(uri, priority);
    }

    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers need no null
        // check.
        return this.cache != null ? this.cache.getCacheItem(uri) : CacheItem.empty();
    }

    public final boolean hasCacheEntry(String uri) {
        // Returns false when there is no map.
        return this.cache != null && this.cache.hasEntry(uri);
    }

    public final boolean isCached(String uri) {
        // Reflects the map's cached flag only; download() is the method that also checks whether
        // the file exists on disk.
        return this.cache != null && this.cache.isCached(uri);
    }

    public final String getFilePath(String uri) {
        // Returns an empty string when there is no map; deleteCached treats an empty path as
        // nothing to delete.
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    public final String getCacheFileName(String uri) {
        return this.cache != null ? this.cache.getCacheFileName(uri) : "";
    }

    final boolean isPending(String uri) {
        // Null-safe: with a null set or a null URI, the URI is not pending.
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    private void addPending(String uri) {
        // The set is created on first use. Adding a URI that is already present leaves a single
        // entry, so one removal releases it.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    private void startForegroundNotification(Notification notification) {
        // Every started download adds one and reposts the same notification id, so several
        // downloads share one foreground notification.
        this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused. Progress updates change this same builder, so the progress bar
		// from the last update carries over to later notifications until it is set again;
		// download() resets only the text.
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	public final boolean queueDownload(String uri)
	{
		// A plain queue request: no overwrite, no autoplay and no autoplay intent.
		return download(uri, false, false, null);
	}
    /**
     * Returns true when the URI is already pending, already on disk or now downloading. It returns
     * false for no map, a null or empty URI, or no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
        // A second request for a URI in flight returns early, so it neither restarts the transfer
        // nor adds to activeDownloads again.
        if (isPending(uri))
		{
            return true;
        }

        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A cached flag counts only if the file still exists. A flagged entry whose file is gone
        // falls through to a fresh download; overwrite skips this check altogether.
        if (!overwrite && this.cache.isCached(uri)) {
            String filePath = this.cache.getFilePath(uri);
            if (new File(filePath).exists()) {
                this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(uri, filePath);
                return true;
            }
        }
        // Without network nothing changes, the status included, and the caller gets false.
        if (NetworkChecker.isAvailable()) {
            this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
            // The cache directory is created on demand before the downloader writes into it.
            new File(this.cache.getDirectory()).mkdirs();
            // The entry's file name is switched to the temp path first, and TO_PATH below is then
            // read back through getFilePath.
            String tempPath = this.cache.getTempPath(uri);
            this.cache.setFileName(uri, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", uri);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", this.cache.getFilePath(uri));
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", autoplay);
			// Tags the download with the cache file that is current now. When results arrive, this
			// tag is compared with currentFileName to choose between updating this map and passing
			// the result to the updater.
			intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The downloader is always told not to overwrite, whatever the overwrite argument was;
            // overwrite here only bypasses the already-cached check above.
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.OVERWRITE", false);
            // ACCEPT_HEADER asks for audio, and text/html is listed as an unacceptable response
            // type.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Only a started download adds one to activeDownloads and shows the shared
            // notification, since only its broadcasts settle the count again.
            startForegroundNotification(this.getNotificationBuilder()
									.setContentText("")
									.build());
            startService(intent);
            // The URI becomes pending only after the downloader has been started; the DOWNLOADING
            // broadcast adds it again, which leaves one entry.
            addPending(uri);
            return true;
        }
        return false;
    }

    public final boolean deleteCached(final String uri)
	{
        // Returns false when there is no map, the URI is empty or the URI is not cached. Otherwise
        // it returns true, even when the stored path is empty and nothing is done.
        if (this.cache == null || uri == null || uri.length() <= 0 || !this.cache.isCached(uri)) {
            return false;
        }
        final String filePath = this.cache.getFilePath(uri);
        if (filePath != null && filePath.length() > 0) {
            // The file is deleted by FileDeleteTask. The flag and status change only in its
            // listener, and only once deleted is true; a failure broadcasts ERROR naming the path.
            if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cache.setItemFlag(uri, false);
                            AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(uri, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(filePath);
            } else {
                // A file that is already gone is treated as deleted: the entry is uncached and set
                // to READY, but no DELETED broadcast is sent.
                this.cache.setItemFlag(uri, false);
                this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Handles AudioCacheLoader results. Without MERGE_AND_DELETE, a LOADED result is used only for
     * the current file. With it, the map registered for another file is folded into the current
     * one, and that file is deleted and flagged not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean merged = false;
                        // A file is never merged into itself: when the name is the current file,
                        // the whole block is skipped and no LOADED is sent.
                        if (!(fileName == null || fileName.length() <= 0 || fileName.equals(AudioCacheService.this.currentFileName))) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The loaded map takes over as current. It gets this service's
                                    // callbacks and absorbs the entries of the previous current
                                    // map.
                                    cacheMap.deleteCallback = AudioCacheService.this.cacheCallback;
                                    cacheMap.statusCallback = AudioCacheService.this.statusCallback;
                                    if (!(cacheMap == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cacheMap;
                                    // Registered under the current name, so the registry entry for
                                    // currentFileName now points at the merged map; an empty
                                    // current name registers nothing.
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The listener below ignores whether the delete
                                // worked.
                                File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // The merged file is flagged so that isNotFound reports it from
                                // now on, and its registry entry is dropped.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change makes hasChangedSinceSave true, so the next
                            // saveCurrent writes the merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // setCurrentFile with merge set adopts the map registered under this name
                        // and merges the previous current entries into it when the two differ.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                // Only the load in progress is reported; a cancel for any other name is ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                // For a merge candidate, a missing file is only flagged not found and no error is
                // broadcast. A null name is ignored by markNotFound.
                if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE", false)) {
                String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in progress. Every outcome clears
     * savingFileName and then starts any queued load, so a queued load never starts while that
     * save is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is when the save began, so a status change stamped while it ran
                    // still counts as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    // The SAVED broadcast goes out before savingFileName is cleared and any queued
                    // load is started.
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so
                    // hasChangedSinceSave stays true and the next saveCurrent tries again.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent after the saver confirms the save in progress.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", fileName);
       this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is sent as the enum constant's name, so receivers can map it back with
     * CacheStatus.valueOf.
     */
    void broadcastStatusChange(String uri, CacheItem.CacheStatus cacheStatus) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILE", uri);
       this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a transfer for the current map has begun.
     */
    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", uri);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies FileDownloader results to the current map and releases the download bookkeeping.
     * Completions update pending and activeDownloads; when the count reaches 0, the current map is
     * saved if it changed and the foreground notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPending;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = false;
            // forCurrentFile is true only when the download was tagged with the cache file that is
            // current now. Events for other files are still handled when the current map happens to
            // hold an entry for the same URI.
            if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName)) {
                forCurrentFile = true;
            }
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                // The URI is marked pending here as well, so a download this service did not start
                // itself is still seen as pending.
                if (uri != null && uri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(uri))) {
                    String path = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPending(uri);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            }
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // cache is dereferenced without a null check. This relies on cache being set
                    // while the receiver is registered, and onDestroy unregisters before it clears
                    // the field.
                    if (forCurrentFile || AudioCacheService.this.cache.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                        // The entry is flagged cached and marked DOWNLOADED before the autoplay
                        // intent is sent.
                        AudioCacheService.this.cache.setItemFlag(uri, true);
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // wasPending is read before the URI leaves the pending set, and it decides
                        // whether this completion counts against activeDownloads.
                        if (forCurrentFile || AudioCacheService.this.isPending(uri)) {
                            wasPending = true;
                        } else {
                            wasPending = false;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        // Example: two downloads started give activeDownloads 2. The first
                        // completion leaves 1; the second reaches 0, which saves the current map
                        // if it changed and stops the foreground notification.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
								AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map was already updated above through its
                    // own entry, so the tagged file is updated too.
                    if (!forCurrentFile) {
                        // Downloaded for another cache file: let the updater record it there.
                        String path = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                        // The result is forwarded only when the tag, URI and path are all
                        // non-empty; an untagged download is handled only above.
                        if (cacheFileName != null && cacheFileName.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, AUTOPLAY and AUTOPLAY_INTENT included, go
                                // to the updater. The extras put after this line replace any value
                                // with the same key.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY", uri);
                            updaterIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(uri))) {
                    // Byte counts default to 0 when an extra is absent.
                    long progressBytes = intent.getLongExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                    // File name part of the target path.
                    String fileName = "";
                    // Example: "/sdcard/q/a.mp3" gives "a.mp3". A path with no separator is used
                    // whole, and a null path leaves the text empty.
                    if(path != null)
                    {
                        int slashIndex = path.lastIndexOf('/');
                        // A backslash is searched for only when the path has no forward slash.
                        if(slashIndex < 0)
                        {
                            slashIndex = path.lastIndexOf('\\');
                        }

                        if(slashIndex >= 0)
                        {
                            fileName = path.substring(slashIndex + 1);
                        }
                        else
                        {
                            fileName = path;
                        }
                    }
					
					// setProgress takes ints, so the long counts are narrowed, and values past
					// Integer.MAX_VALUE lose their meaning. A total and progress of 0 with
					// indeterminate false removes the bar.
					Notification notification = AudioCacheService.this.getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
						
					// Uses the same id as the foreground notification, so its text and progress
					// are replaced in place.
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(uri))) {
                    // The entry is marked CANCELLED and then released like a completion, but
                    // without a DOWNLOADED broadcast.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    // For the current file the count goes down even when the URI is no longer
                    // pending; the clamp at 0 keeps activeDownloads from going negative.
                    if (forCurrentFile || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
							AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.hasEntry(uri))) {
                    // The message extra is passed on when present; otherwise the generic error is
                    // broadcast.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    }
                    // Released the same way as a cancel, so a failed download still lets the
                    // foreground notification end.
                    if (forCurrentFile || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
							AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. A SAVED
     * result is always announced as DOWNLOADED, but it releases the pending set and
     * activeDownloads only while the URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PATH");
                    // Autoplay is sent from the extras of the updater's broadcast; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // Example: a download tagged with a file that is no longer current, for a URI
                    // the current map has no entry for, skips the local update, so its URI stays
                    // pending until this SAVED releases it.
                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
							AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // When the downloader receiver already released the URI, this only
                        // announces DOWNLOADED and leaves the count alone.
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY");
                // Only the bookkeeping is released; no broadcast is sent for a cancelled updater
                // run.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
						AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY");
                // An updater error is not broadcast either; it only releases the pending entry and
                // the count.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
						AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
