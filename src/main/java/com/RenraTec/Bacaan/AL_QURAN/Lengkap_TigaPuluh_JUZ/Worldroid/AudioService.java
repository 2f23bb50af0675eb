/*
 * Playback state lives in state, playlist and currentItem, and setState is the one place that
 * changes state and broadcasts it. A PLAY either plays from the held playlist or sends the
 * playlist's load intent and waits in pendingPlaylistId. It waits until onPlaylistLoaded hands the
 * playlist over on the main thread. playCurrent builds a fresh MediaPlayer per track; onPrepared
 * starts it, onCompletion advances through the playlist, and onError ends in fail. The service
 * stops itself whenever it is Stopped with no play pending.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed with a MediaPlayer. Clients bind to reach it
 * and send the commands as started-service intents, so playback goes on after they unbind. Every
 * state change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // The names are sent as the STATE extra and read back with valueOf, so they stay mixed-case.
    enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The running instance. Written on the main thread, read by the PlaylistManager's worker,
     * which hands playlists over through this instance's main-thread handler.
     */
    private static volatile AudioService instance;

    public int retryCount;

    /**
     * Moves work from other threads onto the main thread, where onStartCommand and the player's
     * callbacks also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. getCurrentPosition, getDuration and seekTo touch
     * the player only while it is true.
     */
    private boolean prepared;
    // Volatile because the activity's cache sync task reads them on its worker thread.
    private volatile State state = State.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    // A PLAY for a playlist this service does not hold waits here until the playlist is loaded.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set; -1 means keep the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A new command replaces a play still waiting for its playlist.
        pendingPlaylistId = null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When the playlist refuses the move, the current track keeps playing untouched.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // Nothing to play and nothing awaited: only bound clients keep the service alive.
        if (state == State.Stopped && pendingPlaylistId == null) {
            // stopSelf(startId) stops only if no later start request has arrived since this one,
            // and bound clients still keep the service running.
            stopSelf(startId);
        }
        // After the process is killed, the service is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops any playPending posted by onPlaylistLoaded, so it never runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Cleared only while it still points here, so a newer instance is not unset.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Called on the PlaylistManager's worker thread after a LOAD. */
    static void onPlaylistLoaded(final Playlist newPlaylist) {
        // Read once. With no running service the playlist is dropped, and the next PLAY naming it
        // sends the load intent again.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(newPlaylist);
                }
            });
        }
    }

    /**
     * Called on the PlaylistManager's worker thread after an EXPAND, with the expanded playlist.
     * Like a loaded one, it only serves a play waiting for that playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** Plays the awaited track once a playlist with the awaited id that holds it arrives. */
    private void playPending(Playlist newPlaylist) {
        // A playlist with another id, or where isValidIndex rejects the awaited index, leaves the
        // wait in place. For example, while waiting for track 4 of "p1", a loaded "p1" of three
        // tracks is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)
                && newPlaylist.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrackIndex);
        }
    }

    /**
     * A PLAY naming a playlist this service does not hold sends the intent that loads it and
     * plays the track when the load hands the playlist over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is needed only when the intent names a playlist other than the one held. With no
        // id or no load intent, the held playlist is used as it is.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, so onStartCommand can then stop the
                // service.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index, or the current one when index is not valid (the first one when
     * there is none). The track already loaded resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with three tracks, index -1 keeps the current track. If the current index is
        // not valid either, playback starts at track 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getItem(playlist.getCurrentIndex());
        // For the same item, compared with equals, Preparing or Playing needs nothing; only Paused
        // resumes.
        if (state != State.Stopped && item != null && item.equals(currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // Not yet prepared: onPrepared starts the player because the state is
                    // Preparing again.
                    setState(State.Preparing);
                }
            }
            return;
        }
        playCurrent();
    }

    /** Starts the playlist's current track from the beginning. */
    private void playCurrent() {
        // The old player is released first, which also resets prepared before the new one is
        // built.
        releasePlayer();
        currentItem = playlist.getItem(playlist.getCurrentIndex());
        if (currentItem == null) {
            // An index with no item ends playback as a stop.
            stop();
            return;
        }
        player = new MediaPlayer();
        // Holds a partial wake lock while playing, so the CPU keeps running with the screen off;
        // this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, currentItem);
            // Asynchronous so a remote url does not block the main thread; onPrepared finishes the
            // start.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // fail runs before the broadcasts below, so a failed track sends Stopped and ERROR but
            // no TRACK_CHANGED.
            fail();
            return;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    /**
     * The one place a track's source is chosen: a file in the playlist's asset folder, or else the
     * item's uri (a remote url is streamed).
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Assets are opened under the playlist's folder: folder "p1" and uri "a.mp3" open
            // "p1/a.mp3".
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed right after setDataSource returns, and also when it throws.
                fd.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
            // True for REMOTE and LIVE_STREAM items; false for assets, set at the top.
            streaming = item.isRemote();
        }
    }

    /** A pause while preparing keeps the player from starting once it is prepared. */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // Paused before preparing finishes: onPrepared sees a state other than Preparing and
            // does not start the player.
            setState(State.Paused);
        }
    }

    private void stop() {
        // Released before Stopped is broadcast, so no player is still sounding when receivers hear
        // of the stop.
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        if (pendingPlaylistId == null) {
            // Unlike stopSelf(startId), this stops the service regardless of later start requests,
            // bound clients aside; a PLAY awaiting its playlist keeps it alive.
            stopSelf();
        }
    }

    /** Stopped goes out before ERROR, because the activity blanks the title on Stopped. */
    private void fail() {
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so prepared never outlives the player it describes.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist, so code holding only the playlist can read it.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set even while Paused, so a later play resumes with start instead of preparing again.
        prepared = true;
        if (state == State.Preparing) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    /**
     * The playlist picks the following track from its repeat and shuffle modes (ONE_TRACK stays
     * on the same track, which then plays again); at the end under OFF playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next returning false means there is no following track.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The screen always asks to stream (false); the track's source does not depend on it. */
    void setCaching(boolean caching) {
    }

    String getNowPlayingText() {
        AudioItem item = currentItem;
        // A missing or empty title falls back to the no_track string.
        return item != null && item.title != null && item.title.length() > 0
                ? item.title : getString(R.string.no_track);
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    int getCurrentPosition() {
        // -1 whenever no player is prepared, including after a stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        // The position is in milliseconds. A seek before preparing is ignored, and
        // POSITION_CHANGED goes out only for a seek that was made.
        if (prepared) {
            player.seekTo(ms);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }
}
