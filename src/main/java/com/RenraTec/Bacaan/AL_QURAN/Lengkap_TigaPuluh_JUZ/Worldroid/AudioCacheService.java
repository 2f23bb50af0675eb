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
 * Service that owns the current audio cache map. It starts the downloader, loader, saver and
 * updater services, tracks their results through local broadcasts, and stays in the foreground
 * while downloads are counted.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Shared by every instance and kept after onDestroy. Maps are keyed by cache file name and are
     * handed from here to the saver and the loader receiver by name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Number of foreground requests not yet settled. Foreground mode ends when it drops to zero.
     */
    private int activeDownloads;
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheManager.CacheStatusListener listener;
    private AudioCacheManager.CacheStatusListener statusCallback = new AudioCacheManager.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String str, CacheItem.CacheStatus status) {
            // Every status change in the current map stamps lastChangeTime. This makes
            // hasChangedSinceSave true and lets saveCurrent and ONLY_IF_CHANGED saves go ahead.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(str, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(str, status);
            }
        }
    };
    /**
     * Reports the outcome of deletions made by the cache map, either as DELETED or as an error
     * carrying the path.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String fileName, String str, boolean z) {
            if (z) {
                AudioCacheService.this.broadcastDeleted(fileName, str);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, str));
            }
        }
    };
    String currentFileName = "";
    private String loadingFileName;
    private String queuedFileName = "";
    private String savingFileName;
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private Set<String> pendingDownloads;

    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(String str, AudioCacheMap audioCacheMap) {
        if (str != null) {
            if (str.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (audioCacheMap != null) {
                        cacheMaps.put(str, audioCacheMap);
                    } else {
                        cacheMaps.remove(str);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String str) {
        return (str == null || str.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(str);
    }

    public AudioCacheService() {
        this.cache = new AudioCacheMap(1024, this.cacheCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        AudioCacheMap.init(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels are required from Android 8. The id must match the one used in
			// getNotificationBuilder. Low importance, no lights, no vibration and lock screen
			// hiding keep download progress quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		
        // Makes sure a usable map exists before callbacks are attached, since onDestroy sets cache
        // to null.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.cacheCallback);
        }
        this.cache.statusCallback = this.statusCallback;
        if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.ERROR");
			// The broadcasts sent by this class also carry the DEFAULT category.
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
                // Starts with no save in flight, so the first startSaver is not blocked.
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
                // Starts with no load in flight.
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
        // Receivers are unregistered first, so results that arrive after this point are no longer
        // handled here.
        if (this.downloaderReceiver != null) {
           this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
           this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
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
        // Must run while cache is still set, because saveCurrent passes this.cache to the saver.
        saveCurrent();
        // The map may stay registered in cacheMaps after this service is gone, so its callbacks
        // are detached from it.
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
    public int onStartCommand(Intent intent, int i, int i2) {
        // 2 is START_NOT_STICKY: the system does not recreate the service after killing it to
        // reclaim memory.
        String action = intent.getAction();
        // START and SET_ITEM only bring the service up.
        if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.START")) {
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If both are empty,
            // startSaver does nothing.
            if ((stringExtra == null || stringExtra.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                stringExtra = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status changed after the last
            // completed save.
            if (!intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                startSave(stringExtra);
            }
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.LOAD_CACHE")) {
            String stringExtra2 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
            if ((stringExtra2 == null || stringExtra2.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                stringExtra2 = this.currentFileName;
            }
            startLoader(stringExtra2);
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI"), intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.OVERWRITE", false), intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI"));
        }
        return 2;
    }

    /**
     * With no map registered for str, an empty map becomes current and is registered under str,
     * and a load is requested. With an existing map, its callbacks are moved to this service and,
     * when z is set, the old current entries are merged into it before it takes over. A null name
     * still becomes currentFileName.
     */
    final void setCurrentFile(String str, boolean z) {
        AudioCacheMap cacheMap = getCacheMap(str);
        if (cacheMap == null) {
            this.cache = new AudioCacheMap(1024, this.cacheCallback);
            this.cache.statusCallback = this.statusCallback;
            putCacheMap(str, this.cache);
            startLoader(str);
        } else {
            cacheMap.deleteCallback = this.cacheCallback;
            cacheMap.statusCallback = this.statusCallback;
            if (z && !(this.cache == null || cacheMap == this.cache)) {
                cacheMap.mergeFrom(this.cache);
            }
            this.cache = cacheMap;
        }
        this.currentFileName = str;
    }

    /**
     * Releases the map of the named file when it is the current one: its callbacks are detached
     * and AudioCacheMap.EMPTY stands in until the next setCurrentFile. The map stays registered
     * under the name, because a saver started for it (startSave) fetches it from there.
     */
    final void unloadCache(String str) {
        if (str.equals(this.currentFileName)) {
            this.cache.statusCallback = null;
            this.cache.deleteCallback = null;
            this.cache = AudioCacheMap.EMPTY;
            this.currentFileName = "";
        }
    }

    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", str);
       this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", str);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", str2);
       this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", str);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", str2);
      this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", str);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", str2);
      this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILE", "");
       this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE", str2);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILE", str);
       this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a fresh service reports no change until a status callback
        // fires. For example, a change at 1000 ms followed by a save at 1500 ms gives 1000 > 1500,
        // which is false, so nothing is pending.
        return this.lastChangeTime > this.lastSaveTime;
    }

    final void startLoader(String str) {
        // A second request for the file already loading is dropped. loadingFileName is cleared
        // again by the loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
        if (str != null && str.length() > 0 && !str.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", str);
            this.loadingFileName = str;
            startService(intent);
            // A load started directly satisfies any queued request for the same file, so the queue
            // is cleared to avoid loading it twice.
            if (str.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(this.currentFileName, this.cache);
        }
    }

    final void startSave(String str) {
        startSaver(str, this.cache);
    }

    private void startSaver(String str, AudioCacheMap audioCacheMap) {
        // Only one save per file name runs at a time. savingFileName is cleared again by the
        // SAVED, CANCELLED and ERROR broadcasts. An empty name or a null map makes this a no-op.
        if (str != null && str.length() > 0 && audioCacheMap != null && !str.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under str before the saver starts, so getCacheMap(str) returns
            // it for the duration of the save.
            putCacheMap(str, audioCacheMap);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", str);
            this.savingFileName = str;
            this.saveStartTime = System.currentTimeMillis();
            // On Android 8 and later, a service started this way must call startForeground
            // promptly or the system stops the app.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * str must not be null. The flag key is "notfound_" followed by the name, so "x" is stored as
     * "notfound_x". A name with no flag reads as false.
     */
    static boolean isNotFound(Context context, String str) {
        SharedPreferences sharedPreferences;
        return str.length() > 0 && (sharedPreferences = context.getSharedPreferences("AudioCacheService", 0)) != null && sharedPreferences.getBoolean("notfound_" + str, false);
    }

    /**
     * The flag is persisted with apply, which writes asynchronously. A null or empty name is
     * ignored.
     */
    private static void markNotFound(Context context, String str) {
        SharedPreferences.Editor edit;
        if (str != null && str.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null && (edit = sharedPreferences.edit()) != null) {
                edit.putBoolean("notfound_" + str, true);
                edit.apply();
            }
        }
    }

    public final void setItemFlag(String str, boolean z) {
        if (this.cache != null) {
            this.cache.setItemFlag(str, z);
        }
    }

    public final void setPriority(String str, int i) {
        if (this.cache != null) {
            this.cache.setPriority(str, i);
        }
    }

    public final void setStatus(String str, CacheItem.CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setStatus(str, cacheStatus);
        }
    }

    public final void setPriorityAndStatus(String str, int i, CacheItem.CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setPriorityAndStatus(str, i, cacheStatus);
        }
    }

    /**
     * Resets the entry's position, its priority slot, e.g. to 0 after a rewind.
     */
    public final void refresh(String str, int i) {
        setPriority(str, i);
    }

    public final CacheItem getCacheItem(String str) {
        return this.cache != null ? this.cache.getCacheItem(str) : CacheItem.empty();
    }

    public final boolean hasCacheEntry(String str) {
        return this.cache != null && this.cache.hasEntry(str);
    }

    public final boolean isCached(String str) {
        return this.cache != null && this.cache.isCached(str);
    }

    public final String getFilePath(String str) {
        return this.cache != null ? this.cache.getFilePath(str) : "";
    }

    public final String getCacheFileName(String str) {
        return this.cache != null ? this.cache.getCacheFileName(str) : "";
    }

    final boolean isPending(String str) {
        return this.pendingDownloads != null && str != null && this.pendingDownloads.contains(str);
    }

    private void addPending(String str) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(str);
    }

    /**
     * All downloads share one notification id, so each call replaces the visible notification
     * while the count tracks how many requests are outstanding.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. Content text and progress set on it persist into every later build
     * until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder()
	{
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

	public final boolean queueDownload(String str)
	{
		return download(str, false, false, null);
	}
    public final boolean download(String str, boolean z, boolean z2, PendingIntent pendingIntent)
	{
        // A URI already pending returns at once and starts no second download.
        if (isPending(str))
		{
            return true;
        }

        if (this.cache == null || str == null || str.length() <= 0) {
            return false;
        }
        // Unless overwrite is requested, an entry whose file is still on disk is reported as
        // already cached. An entry whose file has vanished falls through and is downloaded again.
        if (!z && this.cache.isCached(str)) {
            String filePath = this.cache.getFilePath(str);
            if (new File(filePath).exists()) {
                this.cache.setStatus(str, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(str, filePath);
                return true;
            }
        }
        // Without network, the method returns false after the entry keeps its previous status.
        if (NetworkChecker.isAvailable()) {
            this.cache.setStatus(str, CacheItem.CacheStatus.QUEUED);
            new File(this.cache.getDirectory()).mkdirs();
            String tempPath = this.cache.getTempPath(str);
            // The entry gets its temp file name before TO_PATH is read back from the cache; keep
            // this order.
            this.cache.setFileName(str, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", str);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", this.cache.getFilePath(str));
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", z2);
			// Tags the download with the owning cache file. FileDownloaderReceiver compares this
			// tag with currentFileName to decide where the result belongs.
			intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.OVERWRITE", false);
            // An HTML response is not accepted as the downloaded file, even if the server sends it
            // instead of audio.
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add("text/html");
            intent.putStringArrayListExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
            // Only a started download adds one to activeDownloads and shows the shared
            // notification, since only its broadcasts settle the count again.
            startForegroundNotification(this.getNotificationBuilder()
									.setContentText("")
									.build());
            startService(intent);
            // Marked pending only after the downloader has been asked to start. The DOWNLOADING
            // broadcast adds it again, which the set tolerates.
            addPending(str);
            return true;
        }
        return false;
    }

    public final boolean deleteCached(final String str)
	{
        // Returns false when there is no map, the URI is empty or the URI is not cached. Otherwise
        // it returns true, even when the stored path is empty and nothing is done.
        if (this.cache == null || str == null || str.length() <= 0 || !this.cache.isCached(str)) {
            return false;
        }
        final String filePath = this.cache.getFilePath(str);
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public final void onDeleted(boolean z) {
                        if (z) {
                            AudioCacheService.this.cache.setItemFlag(str, false);
                            AudioCacheService.this.cache.setStatus(str, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(str, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(new String[]{filePath});
            } else {
                this.cache.setItemFlag(str, false);
                this.cache.setStatus(str, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (stringExtra != null && stringExtra.length() > 0) {
                    if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean z2 = false;
                        // Only a file other than the current one can be merged. A map must already
                        // be registered under that name, or the broadcast is ignored.
                        if (!(stringExtra == null || stringExtra.length() <= 0 || stringExtra.equals(AudioCacheService.this.currentFileName))) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(stringExtra);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = AudioCacheService.this.cacheCallback;
                                    cacheMap.statusCallback = AudioCacheService.this.statusCallback;
                                    if (!(cacheMap == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                        // Entries of the old current map are merged into the
                                        // loaded map, which then becomes current and is registered
                                        // under the current file name.
                                        cacheMap.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cacheMap;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }
                                // The loaded file lives in the app's private files directory.
                                // After merging, it is deleted and flagged not found, and its own
                                // map registration is dropped so only the merged copy remains.
                                File fileStreamPath = AudioCacheService.this.getFileStreamPath(stringExtra);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean z) {
                                        }
                                    }).execute(new String[]{absolutePath});
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, stringExtra);
                                if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(stringExtra);
                                }
                                z2 = true;
                            }
                        }
                        if (z2) {
                            // Stamping a change makes the merged result eligible for the next
                            // saveCurrent.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(stringExtra);
                        }
                    } else if (stringExtra.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.setCurrentFile(stringExtra, true);
                        if (stringExtra.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(stringExtra);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                // In merge mode a missing file is only remembered in preferences. No error is
                // broadcast and the loading slot is left as it is.
                if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, stringExtra3);
                } else if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE", false)) {
                String stringExtra4 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (stringExtra4 != null && stringExtra4.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is when the save began, so a status change stamped while it ran
                    // still counts as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(stringExtra);
                    AudioCacheService.this.savingFileName = "";
                    // A load queued behind this save starts once the save ends, whatever the
                    // outcome: SAVED, CANCELLED and ERROR all do this.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.savingFileName)) {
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

    void broadcastSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME", str);
       this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String str, CacheItem.CacheStatus cacheStatus) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILE", str);
       this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", str);
        intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", str2);
        this.broadcastManager.sendBroadcast(intent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean z;
            String action = intent.getAction();
            String stringExtra = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME");
            boolean z2 = false;
            // z2 is true only when the download was tagged with the cache file that is current
            // now. Events for other files are still handled when the current map happens to hold
            // an entry for the same URI.
            if (stringExtra != null && stringExtra.equals(AudioCacheService.this.currentFileName)) {
                z2 = true;
            }
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && (z2 || AudioCacheService.this.cache.hasEntry(stringExtra2))) {
                    String stringExtra3 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(stringExtra2, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPending(stringExtra2);
                    AudioCacheService.this.broadcastDownloading(stringExtra2, stringExtra3);
                }
            }
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Marks the item flagged and DOWNLOADED, then fires autoplay if requested. A
                // cancelled PendingIntent is ignored.
                String stringExtra4 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    if (z2 || AudioCacheService.this.cache.hasEntry(stringExtra4)) {
                        String stringExtra5 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                        AudioCacheService.this.cache.setItemFlag(stringExtra4, true);
                        AudioCacheService.this.cache.setStatus(stringExtra4, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // Read the pending state before the removal below. Once the URI leaves
                        // pendingDownloads, isPending reports false and the foreground counter
                        // would not be decremented.
                        if (z2 || AudioCacheService.this.isPending(stringExtra4)) {
                            z = true;
                        } else {
                            z = false;
                        }
                        // The set is dropped to null once it is empty. isPending and addPending
                        // both accept a null set, so "no pending downloads" has a single
                        // representation.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5);
                        if (z) {
                            AudioCacheService audioCacheService = AudioCacheService.this;
                            // Each completed request settles one startForegroundNotification call.
                            // At zero the count is clamped, the current map is saved if it
                            // changed, and the shared notification is removed along with the
                            // foreground state.
                            audioCacheService.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
								AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!z2) {
                        // Downloaded for another cache file: let the updater record it there.
                        String stringExtra6 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                        // Nothing is forwarded unless the owning cache file, the URI and the
                        // target path are all non-empty.
                        if (stringExtra != null && stringExtra.length() > 0 && stringExtra4 != null && stringExtra4.length() > 0 && stringExtra6 != null && stringExtra6.length() > 0) {
                            Intent intent2 = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first so the updater can fire autoplay. The puts below
                                // then win on any key they share.
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME", stringExtra);
                            intent2.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY", stringExtra4);
                            intent2.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PATH", stringExtra6);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String stringExtra7 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (stringExtra7 != null && stringExtra7.length() > 0 && (z2 || AudioCacheService.this.cache.hasEntry(stringExtra7))) {
                    long longExtra = intent.getLongExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PROGRESS_BYTES", 0);
                    long longExtra2 = intent.getLongExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TOTAL_BYTES", 0);
                    String stringExtra8 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
                    // File name part of the target path.
                    String str = "";
                    if(stringExtra8 != null)
                    {
                        int slashIndex = stringExtra8.lastIndexOf('/');
                        if(slashIndex < 0)
                        {
                            slashIndex = stringExtra8.lastIndexOf('\\');
                        }

                        if(slashIndex >= 0)
                        {
                            str = stringExtra8.substring(slashIndex + 1);
                        }
                        else
                        {
                            str = stringExtra8;
                        }
                    }
					
					Notification notification = AudioCacheService.this.getNotificationBuilder()
						.setContentText(str)
						.setProgress((int)longExtra2, (int)longExtra, false)
						.build();
						
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String stringExtra9 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (stringExtra9 != null && stringExtra9.length() > 0 && (z2 || AudioCacheService.this.cache.hasEntry(stringExtra9))) {
                    // Status changes to CANCELLED for any accepted event. The counter moves only
                    // for this cache file's own or pending downloads.
                    AudioCacheService.this.cache.setStatus(stringExtra9, CacheItem.CacheStatus.CANCELLED);
                    if (z2 || AudioCacheService.this.isPending(stringExtra9)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra9);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService audioCacheService2 = AudioCacheService.this;
                        audioCacheService2.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
							AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.ERROR".equals(action)) {
                String stringExtra10 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                if (stringExtra10 != null && stringExtra10.length() > 0 && (z2 || AudioCacheService.this.cache.hasEntry(stringExtra10))) {
                    // The entry is marked ERROR for any accepted event, before the error is
                    // broadcast and the counter is settled.
                    AudioCacheService.this.cache.setStatus(stringExtra10, CacheItem.CacheStatus.ERROR);
                    String stringExtra11 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE");
                    if (stringExtra11 == null || stringExtra11.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE", stringExtra11);
                        errorIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILE", stringExtra10);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    if (z2 || AudioCacheService.this.isPending(stringExtra10)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra10);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService audioCacheService3 = AudioCacheService.this;
                        audioCacheService3.activeDownloads--;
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

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // SAVED here means the updater recorded a download into another cache file's map.
            String action = intent.getAction();
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY");
                if (stringExtra != null && stringExtra.length() > 0) {
                    String stringExtra2 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PATH");
                    if (intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // Only a download counted as pending here settles the foreground counter.
                    // DOWNLOADED is broadcast in either case.
                    if (AudioCacheService.this.isPending(stringExtra)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                        AudioCacheService audioCacheService = AudioCacheService.this;
                        audioCacheService.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
							AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY");
                // Cancellations and errors only settle the counter for pending downloads. Nothing
                // is broadcast for them.
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.isPending(stringExtra3)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra3);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService audioCacheService2 = AudioCacheService.this;
                    audioCacheService2.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
						AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.KEY");
                if (stringExtra4 != null && stringExtra4.length() > 0 && AudioCacheService.this.isPending(stringExtra4)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService audioCacheService3 = AudioCacheService.this;
                    audioCacheService3.activeDownloads--;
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
