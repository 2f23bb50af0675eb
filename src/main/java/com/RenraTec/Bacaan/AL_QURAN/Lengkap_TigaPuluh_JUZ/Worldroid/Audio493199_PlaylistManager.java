/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step's status in private SharedPreferences and reports outcomes through local broadcasts.
 * onHandleIntent dispatches on the action: load reads a file through Playlist.PlaylistLoader and
 * hands the result to AudioService, expand rebuilds the loaded playlist with tracks from four
 * string-array resources, and save writes the loaded playlist back through a loader. The current
 * playlist sits in a static field shared with the static query methods, which read the persisted
 * status so code outside the service can ask whether it is busy. Cancel intents are acted on in
 * onStartCommand on the main thread, so they can flag the running loader or expander without
 * waiting behind queued work.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493199_PlaylistManager extends IntentService {

    // Actions this service can perform
    private static final String ACTION_LOAD =
            "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.action.CANCEL";

    // Broadcasts this service can send
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.ERROR";

    // Extras used in the intents and broadcasts
    private static final String EXTRA_FILENAME
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the shared preferences holding the status
    private static final String PREFERENCES_NAME
            = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager";

    /**
     * Reused for both loading and saving, so it holds whichever loader ran last; onStartCommand
     * and onDestroy inspect its state to cancel it.
     */
    private Playlist.PlaylistLoader loader;
    private Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing here resets it, so once set it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written to preferences; the error and not-loaded
     * broadcasts read its name from here.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance and is visible to the static accessors;
     * replaced after a successful load and after a successful expansion.
     */
    private static Playlist loadedPlaylist;

    /**
     * Creates an Intent that starts this service to load the playlist
     * associated with the specified filename, without checking its age.
     *
     * @param context A context to create the Intent with.
     * @param filename The filename of the playlist to be loaded.
     * @return The Intent to start this service with.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493199_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist; without this extra onHandleIntent would
        // fall back to one day (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio493199_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio493199_PlaylistManager");
    }

    /**
     * Loads the playlist associated with the specified filename.
     * @param filename The filename associated with the playlist to load.
     * @param maxAgeMilliseconds Sets the maximum age of the playlist.  If it
     *                           is older than this time, it is marked as
     *                           stale.  Values of 0 or less disable the check.
     * @return If successful, the loaded Playlist; {@code null} otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        // Stays null on stale, cancelled, failed or throwing loads, so the caller can only tell
        // these cases apart by the status set below.
        Playlist playlist = null;

        // loader is a strong reference to PlaylistLoader
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            // Pass the loader this service as its context
            try {
                // Taken before load runs, so the age is measured from when loading began rather
                // than when it finished.
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Skip a loader that was cancelled or failed.
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoadState.ERROR) {
                    // Determine the age in milliseconds of the loaded playlist,
                    // compared to when we started the method.
                    long age = startTime - loader.lastModified;

                    // If the playlist is older than the maximum age, mark it
                    // as stale and return null.
                    if (maxAgeMilliseconds > 0
                            && (age < 0 || age > maxAgeMilliseconds)) {
                        // Example: with maxAge 86,400,000 and lastModified 90,000,000 ms before
                        // startTime, age 90,000,000 exceeds the limit and the playlist is STALE. A
                        // negative age, a lastModified after startTime, counts as stale too.
                        // Returning here skips FRESH and the AudioService hand-off, and
                        // onHandleIntent then sends the not-loaded broadcast with STALE.
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }

                    // The Playlist is built from the loader's contents only after the age check
                    // has passed. A cancelled loader sets no status in this method, leaving
                    // LOADING until onHandleIntent records CANCELLED_LOADING.
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistManagerStatus.FRESH);

                    // Hand the loaded playlist to the AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.state == Playlist.PlaylistLoader.LoadState.ERROR) {
                    // A loader that failed without throwing.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // Error opening the playlist file
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (final IOException e) {
                // Reading the playlist failed.
                e.printStackTrace();
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other read failures reach this branch.
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any ContextWrapper because it reads the persisted value, not a service instance;
     * it returns UNKNOWN when the key is absent. Stored values come only from saveStatus via
     * name(), so valueOf gets an enum name back.
     */
    static PlaylistManagerStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(
                    preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferenceName() {
        return "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Every status change goes through here, keeping the field and the preference in step so the
     * static queries see the same value.
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistManagerStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable on the worker thread and means
                // the status is stored before the next step starts.
                editor.commit();
            }
        }
    }

    /**
     * Wraps the playlist in a loader to reuse its save. A null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                saved = true;
                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both when the inputs were rejected and when save threw, so both cases report the
        // same error.
        if (!saved) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Because status is persisted, these checks reflect the last status written, even one written
     * by an earlier service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING ||
               status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING ||
               status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean hasPlaylist(final ContextWrapper contextWrapper) {
        return loadedPlaylist != null;
    }

    static boolean isBusy(final ContextWrapper contextWrapper) {
        // EXPANDING satisfies both helpers; for example SAVING fails isLoadingOrExpanding but
        // passes isSavingOrExpanding, so isBusy is true.
        return isLoadingOrExpanding(contextWrapper) || isSavingOrExpanding(contextWrapper);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so the broadcast helpers can use it without a null
        // check.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Put the loader and expander in a cancelled state, if they were
        // working.
        if (this.status != PlaylistManagerStatus.SAVING && this.loader != null) {
            // The outer condition leaves the loader alone while saving, so a save in progress is
            // not marked cancelled when the service is destroyed.
            if (this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                this.loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                // The expander is cancelled through its method, while the loader's state field is
                // set directly.
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    private void broadcastPlaylistSaved(final String filename) {
        // Sent through LocalBroadcastManager, so only receivers in this app process get it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the status name so receivers can tell which step failed; the filename and
        // playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent The intent with the action and its extras, e.g. the
     *               filename of the playlist and, for loading, the maximum
     *               age in milliseconds before the playlist counts as stale.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so isBusy reports busy for
                // the whole load.
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always supplies 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Runs on the worker thread; a cancel can arrive on the main thread while this
                // call is in progress.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // If load was cancelled, update the status and send a broadcast
                if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                    // Cancellation outranks the result: even a loaded playlist is dropped here,
                    // neither stored nor broadcast, though loadPlaylist may already have passed it
                    // to AudioService.
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getLoadedPlaylist see
                    // the new playlist.
                    setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding true for the
                // duration.
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlist = null;
                Playlist loadedPlaylist = getLoadedPlaylist();

                // Nothing to expand without a loaded playlist
                if (loadedPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String loadedPlaylistId = loadedPlaylist != null ? loadedPlaylist.playlistId : null;
                // All four ids default to 0, which is never a valid resource id, so callers must
                // supply them or getStringArray below throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only for a non-empty filename. A null filename still passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                        false;

                if (this.cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist != null ? loadedPlaylist.playlistId : null);
                } else {
                    if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the loaded playlist's id and name, and the
                            // next lines copy its description, author, version and base URL.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.expander.description = loadedPlaylist.description;
                                this.expander.author = loadedPlaylist.author;
                                this.expander.version = loadedPlaylist.version;
                                this.expander.baseUrl = loadedPlaylist.baseUrl;
                                // The four arrays are passed in the same order to addTracks, and
                                // its result is built into the new playlist.
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // If expand was cancelled, update the status and send a broadcast
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // AudioService receives the expanded playlist, which also replaces the loaded
                    // one in the static slot below.
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // Notify the AudioService with the playlist that was expanded.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static slot is replaced before the broadcast, so receivers read the
                    // expanded playlist.
                    setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs after the expanded broadcast, so receivers see EXPANDED before the SAVED or
                // error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; setting it here also
                // covers the case where they are not.
                setStatus(PlaylistManagerStatus.SAVING);

                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in the static slot; with nothing loaded this ends in
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread before super enqueues the intent, so the flags are set at
            // once; super still queues the cancel intent, which onHandleIntent ignores.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf with no start id stops the service regardless of queued intents, and
                // onDestroy then cancels anything still pending or running.
                stopSelf();
            }
        }
        // super enqueues the intent for onHandleIntent and returns IntentService's redelivery
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
