/*
 * Shows a playlist of audio tracks with a control bar and a track context menu, and drives
 * playback through a bound AudioService and track caching through a bound AudioCacheService. The
 * playlist comes from resource arrays or from Audio493199_PlaylistManager, which service intents
 * ask to load, expand or save it; it answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new mPlaylist, handed to the player through swapPlaylist. Playback state comes back
 * through AudioServiceReceiver broadcasts and a seek-bar poller that reposts itself every 1000 ms
 * while playing, and most control updates are gated on isPlayingCurrentPlaylist, so a service busy
 * with another playlist leaves this screen showing no track. onStart binds both services and
 * registers the receivers; onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters. Shuffle and repeat modes live in a SharedPreferences file that takes precedence
 * over the playlist's own values.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio493199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean trackingEnabled = true;

    /**
     * One checker is shared by every instance of this class; isParentReachable asks it, with the
     * key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* keys for savedInstanceState Bundle */
    private static final String STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
    private static final String NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys for the track-info dialog state; onSaveInstanceState writes these values and onCreate
     * reads them back, so an open dialog, or a fetch still in progress, survives recreation of the
     * activity.
     */
    private static final String SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String LASTBAD7HTML = "LastBad7Html";
    private static final String GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String TRACKINFOTITLE = "TrackInfoTitle";
    private static final String TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String TRACKINFOARTIST = "TrackInfoArtist";
    private static final String TRACKINFOYEAR = "TrackInfoYear";
    private static final String TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFODESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFOSCROLLY = "TrackInfoScrollY";

    /**
     * Key for the last title passed to setTrackTitle; onCreate puts it back on screen before any
     * service broadcast arrives.
     */
    private static final String STATUSTEXT = "StatusText";

    /* keys for SharedPreferences file */
    private static final String APP_PREFS_NAME = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioActivity";
    /**
     * PLAYLIST_MODE holds a ShuffleMode name and REPEAT_MODE a RepeatMode name, both written with
     * commit by setShuffleMode and setRepeatMode and parsed back with valueOf by
     * getSavedShuffleMode and getSavedRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request codes for the storage permission, one per sound type; setSoundWithPermission and
     * onRequestPermissionsResult switch on them to choose the RingtoneManager type, and they are
     * kept in pendingRequestCode across the write-settings detour.
     */
    private static final int FILE_PERMISSION_RINGTONE_REQUEST = 1;
    private static final int FILE_PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int FILE_PERMISSION_ALARM_REQUEST = 3;

    /* group ids for context menu */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Context menu group ids; the item id of each entry carries the list position and
     * onContextItemSelected dispatches on the group, so these values must stay distinct from each
     * other and from the groups 11 to 19 added in onCreateTrackContextMenu.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_NO_FLAGS = 0;

    /* id's for dialogs */
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened, and
     * matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, then used as the
     * control bar background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether a title may be overwritten or cleared.
     */
    private String mStatusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null before use.
     */
    private AudioService mAudioService;
    private boolean mCacheServiceBound;
    private AudioCacheService mAudioCacheService;
    /**
     * Non-null once a sync has been started in this start cycle, which stops startCacheSync from
     * launching a second one; onStop cancels it and resets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * mBindRequested is raised as soon as bindService is called, before the connection arrives, so
     * onStart and playTrack do not bind twice and onStop knows to unbind even if the connection
     * never came.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share entries; onCreateTrackContextMenu adds
     * an entry only when its flag is true, and onContextItemSelected checks the same flag again.
     */
    private boolean mRingtoneAllowed = true;
    private boolean mNotificationAllowed = true;
    private boolean mAlarmAllowed = true;
    private boolean mShareAllowed = true;
    private boolean mShareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it, so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs when AudioService binds: refreshes the controls, reconciles the service's playlist
        // with mPlaylist, starts any auto-play the launching intent asked for and repaints the
        // mode icons.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; the result of get() is checked for null
            // below before the service is used.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            mServiceBound = true;
            updateControls();
            // A service already paused on this playlist gets the blinking time display back.
            if (mAudioService != null && isPlayingCurrentPlaylist()
                    && mAudioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty playlist that isSameAs mPlaylist, the activity
            // adopts the service's instance, so both share one current index and shuffle order; if
            // the service holds nothing, it receives mPlaylist; a different non-empty playlist in
            // the service is left alone.
            if (mPlaylist != null && mAudioService != null) {
                Playlist playlist = mAudioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (mPlaylist.isSameAs(playlist)) {
                        mPlaylist = playlist;
                        mAudioService.retryCount = 0;
                        mAudioService.setCaching(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    mAudioService.setCaching(false);
                }
                // An index from the AutoPlayTrack intent extra wins and is played once, then both
                // pending values are cleared so a later reconnect does not restart playback;
                // pendingAutoPlay alone would play the first track.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mAudioService keeps its last value until onDestroy.
            mServiceBound = false;
        }
    };

    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        // Runs when AudioCacheService binds: points the service at this activity's cache file,
        // merges a leftover per-activity cache file into it and then starts the cache sync.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            mCacheServiceBound = true;

            // Switch the cache service to this activity's cache file.
            AudioCacheService cacheService = mAudioCacheService;
            // The service keeps one current cache file. With no cache loaded the name is set
            // directly; with a different, named file loaded, the old file is saved before it is
            // unloaded and only then does the service switch, so entries of the old file are
            // written out first.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFileName.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.setCurrentFile(cacheFileName, true);
                        } else {
                            cacheService.startSave(cacheService.currentFileName);
                            cacheService.unloadCache(cacheService.currentFileName);
                            cacheService.setCurrentFile(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            AudioCacheService mergeService = mAudioCacheService;
            String mergeFileName = "Audio493199_cache.dat";
            // A merge runs at most once per file, as tracked by isNotFound, and never merges the
            // active cache file into itself. The loader is asked to delete the merged file
            // afterwards.
            if (mergeFileName.length() > 0 && !AudioCacheService.isNotFound(mergeService, mergeFileName)
                    && !mergeFileName.equals(mergeService.currentFileName)) {
                // The loader receives the file name and the merge-and-delete flag as extras and is
                // started through the cache service's own context.
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FILENAME",
                        mergeFileName);
                intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.MERGE_AND_DELETE",
                        true);
                mergeService.startService(intent);
            }
            // Runs only if mPlaylist is already set; otherwise updatePlaylistView starts the sync
            // once a playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mCacheServiceBound = false;
            serviceTask = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Does nothing until currentTimeView has been found by setCurrentTimeText; startBlinking
        // schedules this task and stopBlinking makes the text visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
     * save it as JSON afterwards, and shows refresh progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio493199_PlaylistManager.class);

        // A playlist carrying only the folder, trigger, effective modes and id is stored in the
        // manager first, so getLoadedPlaylist already returns these while the expansion runs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio493199/playlist_0";
        expander.trigger = Playlist.ExpandTrigger.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.id = getClass().getName();

        Audio493199_PlaylistManager.setLoadedPlaylist(expander.build());

        // The resource ids of the file, title, description and type arrays, the JSON file name and
        // the save flag travel as extras; onCreate reads the same arrays directly when the
        // playlist is not expandable.
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493199_track_files);
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493199_track_titles);
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493199_track_descriptions);
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493199_track_types);
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.FILENAME",
                "Audio493199_playlist.json");
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);

        // Expands the refresh item now or, if the options menu is not built yet, leaves
        // startProgressWhenReady set so onCreateOptionsMenu starts it.
        this.startRefreshing();
    }

    private Toast toast = null;

    /**
     * Mirrors the audio service's local broadcasts on the control bar: state changes switch the
     * play/pause buttons, blinking and reset times, position updates move the seek bar, and text
     * changes or errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, leaving this screen in the no-track
            // state that updateControls set.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a State name.
                AudioService.State audioState = AudioService.State.valueOf(state);

                switch (audioState) {
                    case Preparing:
                        // Preparing resets the position to 0 and shows the pause button before
                        // playback actually begins.
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        // Playing refreshes all controls, which also starts the seek-bar poller.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the time blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // onStop nulls mSeekBar, so it is looked up again before being reset.
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared to an empty string, while the no_track text
                        // stays on screen.
                        if (mStatusText != null
                                && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the list reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped until the seek bar has been found; the same value sets the bar and,
                // formatted, the time text.
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track; with the service stopped, any
                // other text is replaced by an empty string unless no_track is showing, so a stale
                // title does not appear.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (mAudioService != null &&
                        mAudioService.getState() == AudioService.State.Stopped) {
                        // Do not show a title while nothing is playing.
                        if (mStatusText != null
                                && !mStatusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE");
                // Errors without a message leave the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        /* Analytics */
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio493199");
    }

    /**
     * Starts the track at position through a PLAY service intent. The index is written into
     * mPlaylist first, so the playlist handed to the service already points at the chosen track;
     * nothing else happens unless the adapter has an item there and the service is connected.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.retryCount = 0;
            mAudioService.setCaching(false);
            // Going through startService, not only the binding, keeps the service running after
            // this activity unbinds in onStop.
            Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Dropped so that the next setTrackTitle looks the view up again.
            titleView = null;

            // If the binding was lost, it is requested again and the control refresh waits for
            // onServiceConnected.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Any mode other than SHUFFLE falls through to the SEQUENTIAL case, which also resets the
     * drawable and uses the dim colour; SHUFFLE keeps the current drawable and uses the theme
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's playlist, keeping
     * their orders in step, then repaints the icon, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (mAudioService != null) {
            playlist = mAudioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service reuses mPlaylist's freshly shuffled order only when it fits: the
                // service list is null or empty, or both lengths match. Example: 30 items and a
                // 30-entry order are copied; a 29-item service list shuffles on its own instead.
                // When both references are the same playlist, the copy replaces its order with an
                // equal list.
                boolean copied = false;

                if (mPlaylist != null) {
                    // Copy the shuffle order from mPlaylist only if it is valid
                    // for the service's playlist.
                    if (mPlaylist != null && mPlaylist.shuffleOrder != null) {
                        if (playlist.items == null ||
                            playlist.items.size() == 0 ||
                            mPlaylist.shuffleOrder.size() == playlist.items.size()) {
                            copied = true;
                            playlist.shuffleOrder = new ArrayList<>(mPlaylist.shuffleOrder);
                        }
                    }
                }

                if (!copied) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save shuffle mode in shared preferences file.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in the dim colour; ONE_TRACK swaps to
     * the repeat-one icon and ALL_TRACKS to the plain icon, both in the theme colour applied at
     * the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = themeColor;
                    break;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told before the playlist, then the icon is repainted and the mode stored, so
     * getEffectiveRepeatMode returns the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save repeat mode in shared preferences file.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Uses the effective modes, which come from the preferences file before the playlist or
     * service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for
     * the file inside the service's cache directory.
     */
    private boolean cacheFileExists(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Runs CacheSyncTask once per start, when both the cache service and a playlist are there.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && mAudioCacheService != null && mPlaylist != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so it holds the activity until it
            // finishes or is cancelled.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass that brings the cache entries of the playlist's items in line with the files
     * on storage and with what the audio service is doing, and redraws the list if anything
     * changed.
     */
    private static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio493199 activity;

        // Background thread
        @Override
        protected Boolean doInBackground(Void... params) {
            // Playlist and services are read from the background thread without locking; a null
            // playlist or unbound cache service makes the pass return false.
            Playlist playlist = activity.mPlaylist;
            boolean updated = false;

            if (playlist != null && activity.mAudioCacheService != null) {
                // A read-only mount still counts here, since the pass only checks that cached
                // files exist.
                String state = Environment.getExternalStorageState();
                boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isNetworkAvailable = NetworkChecker.isConnected();

                // With the audio service bound, statuses are also matched to playback; without it,
                // only the cached flags are checked against the files.
                if (activity.mAudioService != null) {
                    // currentAudioItem is AudioItem.empty() when the service plays another
                    // playlist, so no row is treated as current.
                    boolean playingCurrentPlaylist = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (playingCurrentPlaylist) {
                        currentAudioItem = activity.mAudioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        boolean isCurrentAudioItem = false;
                        // Uris are normalized and compared ignoring case, so two spellings of the
                        // same address match.
                        if (currentAudioItem != null && audioItem.uri != null
                                && currentAudioItem.uri != null) {
                            // Compare the normalized uris.
                            String normalizedUri = AudioItem.normalizeUri(audioItem.uri);
                            String currentNormalizedUri = AudioItem.normalizeUri(currentAudioItem.uri);
                            isCurrentAudioItem = normalizedUri.equalsIgnoreCase(currentNormalizedUri);
                        }
                        // Items with no cache entry skip this reconciliation but can still be
                        // marked as playing below.
                        if (activity.mAudioCacheService.hasCacheEntry(fromUri)) {
                            CacheItem cacheItem = activity.mAudioCacheService.getCacheItem(fromUri);

                            // A cached entry whose file is gone, or whose storage is unmounted,
                            // loses its cached flag; an uncached DOWNLOADED entry gains the flag
                            // if its file is there and otherwise falls back to NONE.
                            if (cacheItem.cached) {
                                if (!(isExternalStorageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                    // File removed or cache drive unmounted.
                                    activity.mAudioCacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isExternalStorageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.mAudioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Entries left QUEUED are queued again only with a network connection
                            // and only for cacheable, non-live items.
                            if (isNetworkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.mAudioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                       (!playingCurrentPlaylist || !isCurrentAudioItem)) {
                                // Playback of this item has already ended.
                                activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                updated = true;
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED to match the service;
                        // a current item that is neither playing nor paused keeps its status and
                        // does not count as a change.
                        if (playingCurrentPlaylist && isCurrentAudioItem) {
                            if (activity.mAudioService.isPlaying()) {
                                if (activity.mAudioService.isStreaming()) {
                                    activity.mAudioCacheService.setStatus(fromUri,
                                            CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.mAudioCacheService.setStatus(fromUri,
                                            CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                if (!activity.mAudioService.isPaused()) {
                                    continue;
                                }
                                activity.mAudioCacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        if (activity.mAudioCacheService.hasCacheEntry(fromUri)) {
                            CacheItem cacheItem = activity.mAudioCacheService.getCacheItem(fromUri);

                            // Without the audio service only files are checked: a cached entry
                            // whose file still exists is left as is, and an uncached one is
                            // touched only when DOWNLOADED.
                            if (cacheItem.cached) {
                                if (isExternalStorageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                // File removed or cache drive unmounted.
                                activity.mAudioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (isExternalStorageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.mAudioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.mAudioCacheService;
            }
            // True when any entry was changed, which tells onPostExecute to redraw the list.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        // UI thread
        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, as onStop leaves it, does not touch the list.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved from the live dialog and reapplied by a
     * posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the please-wait dialog is up; it is saved with
     * the instance state, and showTrackInfo or a cancel clears it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata loader; cancelled when the please-wait dialog is cancelled and in
     * onDestroy.
     */
    LoaderTaskHolder trackInfoTask;
    /**
     * Compared with a live stream's uri before its stream info is requested; a match shows the
     * dialog without that info. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is built by the manager; decides whether onStop saves it and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed; saved with the
     * instance state so the progress resumes after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is shown; cleared by its OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; after onServiceConnected or a swap it may be the very
     * instance the service plays.
     */
    private Playlist mPlaylist;
    private LoaderTask serviceTask;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the content ad layout after the base class has run its delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Applies a track as ringtone, notification or alarm sound once storage write permission is
     * held. The request is kept in pendingRequestCode and pendingTrackIndex so
     * onRequestPermissionsResult knows which track and type to apply; e.g. ringtone for track 4
     * stores 1 and 4, and a later grant calls setAsRingtoneOrSound(4, TYPE_RINGTONE).
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first; only OK requests
            // the permission, while Cancel, other buttons or dismissal clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio493199.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the sound is set at once and the pending request cleared.
            switch (requestCode) {
                case FILE_PERMISSION_RINGTONE_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_PERMISSION_NOTIFICATION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_PERMISSION_ALARM_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    // Hands the new playlist to the audio service, keeping its current track.
    private void swapPlaylist(Playlist playlist) {
        // Nothing happens without a bound service and a new playlist. When the service has no
        // playlist, the new one is handed over directly.
        if (mAudioService != null && playlist != null) {
            Playlist oldPlaylist = mAudioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // Callers replace mPlaylist with the new playlist before calling, so this checks
                // field by field whether the service's playlist already matches it; any difference
                // starts the path that moves the service's current track into the new playlist.
                boolean isSamePlaylist = true;
                if (mPlaylist != oldPlaylist) {
                    if (mPlaylist != null) {
                        isSamePlaylist =
                                ObjectUtils.equal(oldPlaylist.name, mPlaylist.name) &&
                                        ObjectUtils.equal(oldPlaylist.id, mPlaylist.id) &&
                                        ObjectUtils.equal(oldPlaylist.trigger, mPlaylist.trigger) &&
                                        ObjectUtils.equal(oldPlaylist.folder, mPlaylist.folder) &&
                                        ObjectUtils.equal(oldPlaylist.shuffleMode, mPlaylist.shuffleMode) &&
                                        ObjectUtils.equal(oldPlaylist.created, mPlaylist.created) &&
                                        ObjectUtils.equal(oldPlaylist.repeatMode, mPlaylist.repeatMode) &&
                                        ObjectUtils.equal(oldPlaylist.source, mPlaylist.source) &&
                                        ObjectUtils.equal(oldPlaylist.items, mPlaylist.items) &&
                                        ObjectUtils.equal(oldPlaylist.shuffleOrder, mPlaylist.shuffleOrder);
                    } else {
                        isSamePlaylist = false;
                    }
                }
                if (!isSamePlaylist) {
                    // A service playlist that is not isSameAs the new one belongs to something
                    // else and is left untouched.
                    if (!oldPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The old index is kept when it still points at the track the service is
                    // playing. Otherwise the track is looked up in the new items, first by equals
                    // and then by uri ignoring case; e.g. a current uri "Track.mp3" matches an
                    // item with uri "track.mp3" at index 2, giving 2. The index is set only if
                    // valid in the new playlist.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.isSame(
                            oldPlaylist.getItem(oldIndex),
                            mAudioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem currentTrack = mAudioService.getCurrentItem();
                        oldIndex = -1;
                        if (currentTrack != null) {
                            if (playlist.items != null && currentTrack != null) {
                                int count = playlist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentTrack.equals(playlist.items.get(i))) {
                                        oldIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (oldIndex == -1) {
                                String currentUri = currentTrack.uri;
                                if (playlist.items != null && currentUri != null) {
                                    int count = playlist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (currentUri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            oldIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (playlist.isValidIndex(oldIndex)) {
                        playlist.setCurrentIndex(oldIndex);
                    }
                }

                // The new playlist carries over the service's player state before the handover.
                playlist.playerState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces mPlaylist
     * and reaches the service, a missing one triggers an expansion, and expansion errors end the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before mPlaylist is replaced: true when the service is bound and
                // either holds no playlist or holds one isSameAs the old mPlaylist. It lets the
                // service get the new playlist even when swapPlaylist returned early because the
                // old and new playlists are not isSameAs.
                boolean updateService = !(mAudioService == null ||
                        (mAudioService.getPlaylist() != null &&
                                !mAudioService.getPlaylist().isSameAs(mPlaylist)));
                // Read before the swap, because the effective modes fall back to mPlaylist when no
                // preference is returned.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio493199_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist == null) {
                    return;
                }

                mPlaylist = newPlaylist;

                // Playlist manager can have stale repeat and shuffle modes.
                // Set them from our internal variables.
                mPlaylist.repeatMode = repeatMode;
                mPlaylist.shuffleMode = shuffleMode;

                // Order matters: the service gets the new playlist and keeps its track first, then
                // the list, icons and saved file follow; savePlaylist also stores mPlaylist back
                // into the manager.
                swapPlaylist(mPlaylist);
                updatePlaylistView();
                updateModeIcons();
                savePlaylist();

                if (updateService) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                }

                updateControls();

                // Blinking resumes if the service is paused on this playlist.
                if (mAudioService != null && isPlayingCurrentPlaylist()
                        && mAudioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for a loaded playlist but without savePlaylist, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean updateService = !(mAudioService == null ||
                        (mAudioService.getPlaylist() != null &&
                                !mAudioService.getPlaylist().isSameAs(mPlaylist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio493199_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    // Playlist manager can have stale repeat and shuffle modes.
                    // Set them from our internal variables.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    swapPlaylist(mPlaylist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                }

                // The 'refresh' menu item is present.
                stopRefreshing();
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing.
            } else if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A missing STATUS extra is skipped and valueOf throws for a name that is not a
                // PlaylistManagerStatus; only ERROR_EXPANDING has an effect.
                String statusCodeString = intent.getStringExtra(
                        "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    PlaylistManagerStatus statusCode = PlaylistManagerStatus
                            .valueOf(statusCodeString);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            // The 'refresh' action is present, stop
                            // refreshProgress.
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * -1 in both means no request is pending; they carry the chosen sound type and track across
     * the permission dialogs and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the control bar and list, restores saved dialog and refresh state, takes the playlist
     * from the manager, a file load or the resource arrays, and applies the theme colours; binding
     * to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493199_activity_title);

        // The control bar layout is inflated into its stub; an inflated id of -1 lets the inflated
        // root keep the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; ConfigResolver.getName uses it later for the fallback share text.
        if (fallbackIconRes == -1) {
            fallbackIconRes = ConfigResolver.resolve(this);
        }

        boolean startLoadingPlaylist = false;
        // startLoadingPlaylist is raised when a track-info dialog or fetch was in progress; it
        // makes the playlist load below use a max age of 0 instead of a day.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWINGTRACKINFO);
            startLoadingPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString(LASTBAD7HTML);
            gettingTrackInfoItem =
                    savedInstanceState.getParcelable(GETTINGTRACKINFO);
            if (gettingTrackInfoItem != null) {
                startLoadingPlaylist = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACKINFOTITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACKINFOALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(TRACKINFOARTIST);
            trackInfoYear =
                    savedInstanceState.getString(TRACKINFOYEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACKINFOSHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACKINFODESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACKINFOSCROLLY, 0);

            mStatusText = savedInstanceState.getString(STATUSTEXT);

            if (mStatusText != null) {
                // Shows the saved title straight away so the bar is not blank until the service
                // reports.
                setTrackTitle(mStatusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(STARTPROGRESSWHENACTIONREADY);
            needRefreshAction = savedInstanceState.getBoolean(NEEDREFRESHACTION);

            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLISTISEXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; an index is played once the service and playlist are both
            // ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A playlist already held by the manager is reused as is; in this branch the expandable
        // flag is worked out only on a fresh start, and refresh progress resumes if the manager is
        // still expanding.
        if (Audio493199_PlaylistManager.hasPlaylist(this)) {
            mPlaylist = Audio493199_PlaylistManager.getLoadedPlaylist();
            updatePlaylistView();
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio493199_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the manager receives the value as the maximum age of
                // the saved playlist file.
                long maxAge = !showingTrackInfo && !startLoadingPlaylist ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here on the main thread from the four
                // resource arrays, one item per index.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio493199/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;
                String[] paths = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] typeStrings = null;

                Resources resources = getResources();
                paths = resources.getStringArray(R.array.Audio493199_track_files);
                titles =
                        resources.getStringArray(R.array.Audio493199_track_titles);
                descriptions =
                        resources.getStringArray(R.array.Audio493199_track_descriptions);
                typeStrings =
                        resources.getStringArray(R.array.Audio493199_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;
                boolean cancelled = false;
                // All four arrays must exist and have the same length; e.g. 30 paths with 29
                // descriptions leaves items null and builds a playlist without items.
                if (paths != null && titles != null && descriptions != null
                        && typeStrings != null && paths.length == titles.length
                        && paths.length == descriptions.length
                        && paths.length == typeStrings.length) {
                    expander.items = new ArrayList<>(paths.length);
                    for (int i = 0, count = paths.length; i < count; ++i) {
                        if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String path = paths[i];
                        String typeString = typeStrings[i];

                        // valueOf throws if a type string is not an AudioItem.Type name.
                        AudioItem.Type type = AudioItem.Type.valueOf(typeString);

                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = path;
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        AudioItem audioItem = builder.build();

                        expander.items.add(audioItem);
                    }
                }
                // Only a complete build gets a timestamp and the FINISHED state.
                if (!cancelled) {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.FINISHED;
                }
                // Trigger, modes and id are set as in expandPlaylist, with the modes taken from
                // the effective values.
                expander.trigger = Playlist.ExpandTrigger.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.id = getClass().getName();
                mPlaylist = expander.build();
                updatePlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; it answers with PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent(
                "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.action.LOAD", null,
                this, Audio493199_PlaylistManager.class);
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.FILENAME",
                "Audio493199_playlist.json");
        serviceIntent.putExtra(
                "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Track index from the AutoPlayTrack extra; -1 once played or when none was given.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Starting colours, replaced when applyThemeColors runs at the end of onCreate.
     */
    private int themeColor = -536870913;
    private int dimColor = -536870913;

    /**
     * With -1 the theme colour comes from the toolbar theme and stays unchanged if that attribute
     * is missing; any other value is taken as is. The dim colour derives from the theme and falls
     * back to the theme colour. Buttons, title and times take the theme colour; the shuffle and
     * repeat indicators take the dim one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        dimColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getDimColor(ThemeUtils.obtainStyle(this, toolbarTheme), themeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick taps replace its text rather than queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // Options menu-related

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its icon when enabled; the refresh item is kept
        // only when needRefreshAction, and a deferred progress request is started now that the
        // item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // repeat_mode_off stays selected for any mode not listed.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a track's context menu; each entry uses the position as its item id, so
     * onContextItemSelected gets it back from getItemId. A missing playlist or invalid position
     * adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (mPlaylist == null) {
            return;
        }

        if (!mPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = mPlaylist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(CONTEXT_MENU_TRACK_INFO, position, CONTEXT_MENU_NO_FLAGS,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; hasTelephony also returns true when no telephony
        // manager is found.
        if (mRingtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, CONTEXT_MENU_NO_FLAGS,
                    R.string.audio_context_menu_ringtone);
        }

        if (mNotificationAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, CONTEXT_MENU_NO_FLAGS,
                    R.string.audio_context_menu_notification_sound);
        }

        if (mAlarmAllowed) {
            menu.add(CONTEXT_MENU_ALARM, position, CONTEXT_MENU_NO_FLAGS,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (mShareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, position, CONTEXT_MENU_NO_FLAGS,
                    R.string.audio_context_menu_share);
        }

        // Groups 11 to 19, each offered where its handler in onContextItemSelected applies.
        if (audioItem != null) {
            // Cache-and-play and copy are offered for cacheable, non-live items that are not
            // cached yet.
            boolean cached = mAudioCacheService != null && mAudioCacheService.isCached(audioItem.uri);
            if (audioItem.isCacheable() && !audioItem.type.isLiveStream() && !cached) {
                menu.add(11, position, CONTEXT_MENU_NO_FLAGS, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, CONTEXT_MENU_NO_FLAGS, R.string.audio_context_menu_copy_to_cache);
            }
            // Without a loaded cache the status counts as NONE; cancel appears only for QUEUED or
            // DOWNLOADING.
            CacheItem.CacheStatus cacheStatus = mAudioCacheService != null && mAudioCacheService.cache != null
                    ? mAudioCacheService.cache.getStatus(audioItem.uri) : CacheItem.CacheStatus.NONE;
            if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, position, CONTEXT_MENU_NO_FLAGS, R.string.audio_context_menu_cancel_caching);
            }
            // A row is current when this playlist is the service's and the row is its current
            // index; a current paused row offers Resume (15), any other row Play (14).
            boolean current = mAudioService != null && mPlaylist.isSameAs(mAudioService.getPlaylist())
                    && mPlaylist.isCurrentIndex(position);
            boolean paused = current && mAudioService.isPaused();
            menu.add(paused ? 15 : 14, position, CONTEXT_MENU_NO_FLAGS,
                    paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
            if (current) {
                menu.add(16, position, CONTEXT_MENU_NO_FLAGS, R.string.audio_context_menu_pause);
                menu.add(17, position, CONTEXT_MENU_NO_FLAGS, R.string.audio_context_menu_stop);
            }
            // Rewind appears for the current row, or for any row while both services are bound.
            if (current || mAudioService != null && mAudioCacheService != null) {
                menu.add(18, position, CONTEXT_MENU_NO_FLAGS, R.string.audio_context_menu_rewind);
            }
            if (cached) {
                menu.add(19, position, CONTEXT_MENU_NO_FLAGS, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * View references found lazily; playTrack and onStop null some of them so they are looked up
     * again.
     */
    private TextView titleView;
    private SeekBar mSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTrackTitle(String text) {
        // Kept even when the view is missing, so onSaveInstanceState still saves it.
        mStatusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Checks in order: storage mounted read-write, a playlist, a valid index, not a live stream,
     * and telephony for ringtones; each failure shows a long toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type, and reports back with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.folder);
                        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager's loaded playlist is set to mPlaylist before SAVE starts, so the service writes
     * what this screen shows.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.action.SAVE", null,
                this, Audio493199_PlaylistManager.class);
        serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.PlaylistManager.extra.FILENAME",
                "Audio493199_playlist.json");
        Audio493199_PlaylistManager.setLoadedPlaylist(mPlaylist);
        startService(serviceIntent);
    }

    /**
     * Reads the position once, updates bar and time, and posts itself again after 1000 ms only
     * while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService == null) {
                return;
            }

            if (mSeekBar == null) {
                return;
            }

            int currentPosition = mAudioService.getCurrentPosition();
            if (currentPosition != -1) {
                mSeekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                // The bar clamps the -1 progress to its minimum of 0, and the time shows 0:00.
                mSeekBar.setProgress(currentPosition);  // -1
                setCurrentTimeText("0:00");
            }

            if (mAudioService.isPlaying()) {
                mSeekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when playing is true
     * and the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean updatePlaying =
                playing &&
                isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!updatePlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the whole control bar in line with the service. Without a seek bar it does nothing;
     * when the service is unbound or plays another playlist, everything resets to the no-track
     * state.
     */
    private void updateControls() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar == null) {
            return;
        }

        int currentPosition;
        if (mAudioService == null ||
            !isPlayingCurrentPlaylist()) {
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        mSeekBar.setEnabled(true);
        // A prepared player sets the bar's range to the duration and the times from position and
        // duration, each -1 shown as 0:00; the title is replaced only when none, or no_track, is
        // shown.
        if (mAudioService.isPrepared()) {
            mSeekBar.setMax(mAudioService.getDuration());

            boolean getTrackTitle =
                    titleView == null ||
                            mStatusText == null ||
                            mStatusText
                                    .equals(getString(R.string.no_track));
            if (getTrackTitle) {
                setTrackTitle(mAudioService.getNowPlayingText());
            }

            currentPosition = mAudioService.getCurrentPosition();
            String currentTimeString = "0:00";
            if (currentPosition != -1) {
                mSeekBar.setProgress(currentPosition);
                currentTimeString = TimeFormatter.format(currentPosition);
            } else {
                mSeekBar.setProgress(0);
            }
            setCurrentTimeText(currentTimeString);

            int totalDuration = mAudioService.getDuration();
            String totalDurationString = "0:00";
            if (totalDuration != -1) {
                totalDurationString = TimeFormatter.format(totalDuration);
            }
            setTotalTimeText(totalDurationString);

            // Starts the seek-bar poller while playing.
            if (mAudioService.isPlaying()) {
                mSeekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            // An unprepared player only resets the progress; the range and times keep their old
            // values.
            mSeekBar.setProgress(0);
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on this playlist; the time text follows the thumb
                // either way.
                if (fromUser && mAudioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        mAudioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        updatePlayPauseButtons(mAudioService.isPlaying());
    }

    /**
     * The running flag stops repeated Paused broadcasts from posting the blink task more than
     * once.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView is known; otherwise stops the blinker and leaves the time
     * visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start progress as soon as the refresh menu item exists.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Points the list at mPlaylist, creating the adapter on first use, restores the scroll
     * position, starts the cache sync and runs a pending auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreListPosition();
        startCacheSync();
        // Without a playlist or bound service the auto-play request is kept for
        // onServiceConnected.
        if (mPlaylist != null && mAudioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; a pause on this same playlist is kept. Either way the request is used
                // up.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file, separate from the getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode yields OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks apply only if it returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence for shuffle: the stored mode, which defaults to SEQUENTIAL, then the
     * playlist, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        // valueOf throws if the stored string is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no fully visible row, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current track are stored with the index when a playlist
                    // exists.
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service's playlist isSameAs mPlaylist; gates most control updates
     * and the seek, previous and next forwarding.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    /**
     * Fills the dialogs each time they are shown: the info dialog shows only the sections that
     * have text, and the please-wait dialog starts the loader that fetches the item's details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title; the artist, album, year, shoutcast
                    // and description sections hide heading, line and text when their value is
                    // empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview
                                );
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            // Live streams fetch ShoutcastInfo unless their uri is null or equals lastBadHtml;
            // assets read file metadata; other items read stream metadata. Each loader's listener
            // calls showTrackInfo.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        ShoutcastInfoTask loaderTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(audioItem, shoutcastInfo);
                            }
                        });
                        trackInfoTask = loaderTask;
                        loaderTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Display dialog without stream info.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                gettingTrackInfoItem = audioItem;
                LoaderTaskListener listener = new LoaderTaskListener() {
                    @Override
                    public void onStop(String html) {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMetadataTask fileTask = new AssetMetadataTask(listener);
                    trackInfoTask = fileTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = mPlaylist.folder;
                        // The asset path joins the playlist folder and the item uri; e.g. folder
                        // "Audio493199/playlist_0" and uri "a.mp3" give
                        // "Audio493199/playlist_0/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item pending, the please-wait dialog is removed through a posted call
            // instead of inside this callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACKINFO);
                    }
                });
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String content) {
        return content != null && !content.equals(lastBadHtml);
    }

    /**
     * Control bar clicks: play, pause and stop go to the service; previous and next go to the
     * service only when it plays this playlist and otherwise move the list's own index; the
     * indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (mAudioService != null) {
                // Play hands the service mPlaylist and starts its current index, or 0 without a
                // playlist.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.retryCount = 0;
                Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                /* Analytics */
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio493199");
            }
        } else if (id == R.id.pause) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
            } else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
            } else if (mPlaylist != null) {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            switch (getEffectiveRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the list position set in onCreateTrackContextMenu; -1 and unknown groups go
     * to the base class, handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO: {
                if (mPlaylist == null) {
                    break;
                }

                AudioItem audioItem = mPlaylist.getItem(listPosition);
                if (audioItem == null) {
                    break;
                }

                // Showing the please-wait dialog makes onPrepareDialog start the fetch for this
                // item.
                gettingTrackInfoItem = audioItem;

                showDialog(DIALOG_GETTING_TRACKINFO);
            }
            break;

            case CONTEXT_MENU_RINGTONE: {
                if (mRingtoneAllowed) {
                    // Ringtone, notification and alarm first need write-settings access from API
                    // level M on, then storage permission in setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(FILE_PERMISSION_RINGTONE_REQUEST, listPosition);
                    } else {
                        requestWriteSettingsPermission(FILE_PERMISSION_RINGTONE_REQUEST, listPosition);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                if (mNotificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(FILE_PERMISSION_NOTIFICATION_REQUEST, listPosition);
                    } else {
                        requestWriteSettingsPermission(FILE_PERMISSION_NOTIFICATION_REQUEST, listPosition);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                if (mAlarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(FILE_PERMISSION_ALARM_REQUEST, listPosition);
                    } else {
                        requestWriteSettingsPermission(FILE_PERMISSION_ALARM_REQUEST, listPosition);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SHARE: {
                if (mShareAllowed) {
                    String nowPlayingText;
                    AudioItem audioItem;
                    int errorMessageId = 0;
                    Intent result = null;
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(listPosition);
                        if (audioItem == null) {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        } else {
                            // buildNowPlayingText wraps the text in listening_to; the
                            // ConfigResolver name fallback covers an empty result.
                            nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ConfigResolver.getName(this, fallbackIconRes));
                            }
                            // Shared as plain text through ACTION_SEND.
                            result = new Intent(Intent.ACTION_SEND);
                            result.setType("text/plain");
                            result.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (result != null) {
                        startActivity(result);
                    }
                }
                break;
            }

            case 11: {
                // Cache the track and play it when downloaded.
                if (mPlaylist == null) {
                    break;
                }

                AudioItem audioItem = mPlaylist.getItem(listPosition);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets its own request code from RequestCodeGenerator, so the
                // play and load intents do not match an earlier PendingIntent with the same code.
                int requestCode = RequestCodeGenerator.next();
                Playlist playlist = mPlaylist;
                String title = audioItem.title;
                // The play intent carries the track index, player type, playlist id, manager
                // prefix, title and a pending LOAD intent for the playlist file, and is handed to
                // the cache service as the auto-play intent for the download.
                Intent playIntent = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TRACK_INDEX",
                        listPosition);
                playIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PLAYLIST_ID",
                            playlist.id);
                }
                playIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio493199_PlaylistManager.getPreferenceName());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TITLE", title);
                }
                Intent loadIntent = Audio493199_PlaylistManager.createLoadIntent(this, "Audio493199_playlist.json");
                playIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null pending intent ends the action with an error toast.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent with the
                // uri, AUTOPLAY true and the pending play intent starts it.
                if (mAudioCacheService != null) {
                    mAudioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI",
                            audioItem.uri);
                    downloadIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY_INTENT",
                            playPendingIntent);
                    startService(downloadIntent);
                }

                /* Analytics */
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio493199");
            }
            break;

            case 12: {
                // Copy the track to the cache.
                if (mPlaylist == null) {
                    break;
                }

                AudioItem audioItem = mPlaylist.getItem(listPosition);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // Copy only: an unbound cache service is started with AUTOPLAY false, a bound one
                // queues the download.
                if (mAudioCacheService == null) {
                    Intent intent = new Intent(
                            "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI",
                            audioItem.uri);
                    intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    mAudioCacheService.queueDownload(audioItem.uri);
                }
            }
            break;

            case 13: {
                // Cancel caching of a queued or downloading track.
                if (mPlaylist == null || mAudioCacheService == null) {
                    break;
                }

                AudioItem audioItem = mPlaylist.getItem(listPosition);
                if (audioItem == null) {
                    break;
                }

                AudioCacheService service = mAudioCacheService;
                String fromUri = audioItem.uri;
                // The status is checked again, since it may have changed after the menu was built;
                // the cancel goes to FileDownloader with the uri, a timestamp and the current
                // cache file name.
                if (service.cache != null && fromUri != null && fromUri.length() > 0) {
                    CacheItem.CacheStatus status = service.cache.getStatus(fromUri);
                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.action.CANCEL",
                                null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI",
                                fromUri);
                        cancelIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        cancelIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.AUDIO_CACHE_FILENAME",
                                service.currentFileName);
                        service.startService(cancelIntent);
                    }
                }
            }
            break;

            case 14:
            case 15: {
                playTrack(listPosition);

                /* Analytics */
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio493199");
            }
            break;

            // Pause acts only if the row is still the service's current track; retries and caching
            // are reset first.
            case 16: {
                // Pause the selected track if it is the current one.
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(listPosition)) {
                    mAudioService.retryCount = 0;
                    mAudioService.setCaching(false);
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            }
            break;

            // Stop acts only if the row is still the service's current track; retries and caching
            // are reset first.
            case 17: {
                // Stop the selected track if it is the current one.
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(listPosition)) {
                    mAudioService.retryCount = 0;
                    mAudioService.setCaching(false);
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            }
            break;

            case 18: {
                // Rewind the selected track.
                if (mAudioService != null && mPlaylist != null) {
                    // On the current track the player seeks to 0 and the cache entry is refreshed
                    // with 0; on other rows only the cache entry is refreshed. The list is redrawn
                    // if either ran.
                    boolean updated = false;
                    if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(listPosition)) {
                        mAudioService.retryCount = 0;
                        mAudioService.setCaching(false);
                        mAudioService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.refresh(mPlaylist.getUri(listPosition), 0);
                        }
                        updated = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.refresh(mPlaylist.getUri(listPosition), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                // Delete the track from the cache.
                if (mPlaylist == null) {
                    break;
                }

                AudioItem audioItem = mPlaylist.getItem(listPosition);
                if (audioItem == null) {
                    break;
                }

                // Deletion goes through the bound service, or a DELETE intent starts it.
                if (mAudioCacheService == null) {
                    Intent serviceIntent = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class
                    );
                    serviceIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI",
                            audioItem.uri);
                    startService(serviceIntent);
                } else {
                    mAudioCacheService.deleteCached(audioItem.uri);
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share line: the title, with album, artist and year in brackets when present, plus
     * the uri for remote items; without a title, the uri. Example: title "Track 1", no album,
     * artist "A", year "2001" gives "Track 1 (A, 2001)" inside the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            } else {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearString = audioItem.year;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                if (hasAlbumName || hasArtistName || hasYear) {
                    trackTitle += " (";
                    if (hasAlbumName) {
                        trackTitle += albumName;
                        if (hasArtistName) {
                            trackTitle += ", " + artistName;
                        }
                        if (hasYear) {
                            trackTitle += ", " + yearString;
                        }
                    } else if (hasArtistName) {
                        trackTitle += artistName;
                        if (hasYear) {
                            trackTitle += ", " + yearString;
                        }
                    } else if (hasYear) {
                        trackTitle += yearString;
                    }
                    trackTitle += ")";
                }
                title = trackTitle;
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private boolean canWriteSettings() {
        // Below API level M there is no write-settings permission to check, so the answer is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request and, after the user confirms, opens the system write-settings
     * screen for this package; onActivityResult resumes the request, while Cancel or dismissal
     * clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid"));
                                startActivityForResult(i,
                                        WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE means
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs a writable mount; a read-only card fails here, unlike in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition bring back the scroll after recreation.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on return: besides refreshing the ad, EXPANDED
        // re-expands from the arrays, SAVED reloads the file with the 24-hour max age, and other
        // statuses do nothing more.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistManagerStatus status = Audio493199_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACKINFO: // We're getting track info - show
                // "Please wait" dialog.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the please-wait dialog cancels a running loader, clears the pending
                // item and removes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                break;

            // The info dialog inflates its view once here and onPrepareDialog fills it; OK and
            // cancel both clear showingTrackInfo.
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called through the loaders' listeners: clears the fetch state at once, then on the handler's
     * thread swaps the please-wait dialog for the info dialog and fills the fields onPrepareDialog
     * reads.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    // ShoutcastInfo.empty() is compared by reference; with it, or null, only the
                    // item title is shown. Otherwise a non-empty song title follows the item title
                    // after two line breaks, and a status other than 0 reads as online.
                    if (shoutcastInfo == null ||
                        shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                audioItem.title +
                                        newline +
                                        newline +
                                        shoutcastInfo.getSongTitle() :
                                audioItem.title;
                        trackInfoShoutcast =
                                getString(shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners,
                                                shoutcastInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACKINFO);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTINGTRACKINFO, gettingTrackInfoItem);
        }

        outState.putString(LASTBAD7HTML, lastBadHtml);
        outState.putBoolean(SHOWINGTRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFOTITLE, trackInfoTitle);
        outState.putString(TRACKINFOALBUM, trackInfoAlbum);
        outState.putString(TRACKINFOARTIST, trackInfoArtist);
        outState.putString(TRACKINFOYEAR, trackInfoYear);
        outState.putString(TRACKINFOSHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACKINFODESCRIPTION, trackInfoDescription);

        outState.putBoolean(STARTPROGRESSWHENACTIONREADY, startProgressWhenReady);
        outState.putBoolean(NEEDREFRESHACTION, needRefreshAction);

        outState.putBoolean(PLAYLISTISEXPANDABLE, playlistExpandable);

        outState.putString(STATUSTEXT, mStatusText);
    }

    /**
     * goto_current_track only shows a toast; refresh saves the list position before expanding so
     * the list can return to the same row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                /* Analytics */
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio493199");
                handled = true;
                break;

            // Repeat choices from the menu need a playlist and change the mode without a toast.
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // A prepared player shares its own now-playing text, unless that is no_track, plus
                // the uri for a remote item; otherwise the playlist's current item is described;
                // an empty result falls back to the ConfigResolver name.
                if (mAudioService != null &&
                    mAudioService.isPrepared()) {
                    String trackTitle = mAudioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Streaming audio - append uri.
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(mPlaylist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ConfigResolver.getName(this, fallbackIconRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (mAudioService != null) {
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493199_activity_title);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 keeps the control bar background; the foreground colour goes to applyThemeColors either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int optimalForegroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(optimalForegroundColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed, the pending request continues
        // into the storage permission step; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the service reference dropped before the base
        // class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Applies the sound to pendingTrackIndex only on a grant; the pending request is cleared
        // after any result, including codes passed to the base class.
        switch (requestCode) {
            case FILE_PERMISSION_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_PERMISSION_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_PERMISSION_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // AudioService is bound with the START action once per start cycle; the flags are reset in
        // onStop.
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;
            Intent intent = new Intent("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if onStop cleared it, so one registration of each
        // exists per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.STATE_CHANGED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.POSITION_CHANGED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.TRACK_CHANGED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.Audio493199.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are refreshed now; onServiceConnected refreshes them again once the service
        // arrives.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager reports it is busy.
        if (playlistExpandable && !Audio493199_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // Cancelling and clearing the sync lets the next start run a fresh one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when a bind was only requested; the flags reset so onStart binds again.
        if (mServiceBound || mBindRequested) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        unbindService(mCacheServiceConnection);
        mCacheServiceBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after a restart, and refresh
        // progress is collapsed.
        titleView = null;
        mSeekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used for this screen; onCreate then finds its views.
        setContentView(R.layout.audio_main);
    }
}
