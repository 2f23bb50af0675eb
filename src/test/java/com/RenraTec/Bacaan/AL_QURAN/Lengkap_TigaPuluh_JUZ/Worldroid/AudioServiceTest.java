/*
 * Drives the audio screen's controls and AudioService through Robolectric's MediaPlayer shadow.
 * The media-info provider builds each source's MediaInfo from duration and preparationDelay at the
 * moment it is asked, so a test can change them before acting. It also records every source in
 * sources, and the create listener keeps the newest player shadow. click, tap and menu each end in
 * Host.run, so started services and broadcasts settle. idle advances the main looper's clock,
 * which moves playback position, track completion and the paused-time blinking.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio screen's controls and the AudioService behind them, as Robolectric runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String W = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.";
	/**
	 * 65,000 ms is shown as "1:05" in the total-time field.
	 */
	private static final int DURATION = 65000;

	private Audio493199 activity;
	private AudioService service;
	// What the service broadcasts: each State name, and "ERROR:" + the message.
	private final List<String> sent = new ArrayList<>();
	/**
	 * Data source of each player in the order it asked for media info, so a test can see what was
	 * actually played.
	 */
	private final List<DataSource> sources = new ArrayList<>();
	/**
	 * Shadow of the newest player, kept so a test can fire its error listener.
	 */
	private ShadowMediaPlayer lastPlayer;
	/**
	 * Tests idle 200 ms to get past these 100 ms of preparation. The failing-source test sets -1,
	 * after which the player stays in Preparing until the test fires the error itself.
	 */
	private int preparationDelay = 100;
	private int duration = DURATION;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(duration, preparationDelay);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		IntentFilter filter = new IntentFilter(W + "broadcast.STATE_CHANGED");
		filter.addAction(W + "broadcast.ERROR");
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(W + "extra.STATE");
				sent.add(state != null ? state : "ERROR:" + intent.getStringExtra(W + "extra.ERROR_MESSAGE"));
			}
		}, filter);
		activity = Host.launch(Audio493199.class, new Intent()).get();
		service = Host.service(AudioService.class);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.run();
	}

	private void tap(int row) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		Host.run();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		Host.run();
	}

	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private int current() {
		return service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() {
		tap(1);
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		// Idling 200 ms gets past the 100 ms preparation, so the seek bar now holds the full
		// duration.
		idle(200);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());
		assertEquals("1:05", text(R.id.time_total));
		int before = seekBar.getProgress();
		idle(2000);
		// Two seconds of clock must move the seek bar by about 2000 ms, within 100 ms.
		assertEquals(before + 2000, seekBar.getProgress(), 100);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

		click(R.id.pause);
		int paused = service.getCurrentPosition();
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// While paused, the current-time field turns invisible after 500 ms and visible again
		// after another 500 ms, and the position stays put.
		idle(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		idle(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(paused, service.getCurrentPosition());

		click(R.id.play);
		assertEquals(1, current());
		// Play after pause resumes the same track and position rather than starting over.
		assertEquals(paused, service.getCurrentPosition(), 100);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), sent);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		click(R.id.play);
		idle(200);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		long t = SystemClock.uptimeMillis();
		// Touching at three quarters of the width must land past half of 65,000 ms, that is above
		// 32,500.
		float x = seekBar.getWidth() * 0.75f;
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
		Host.run();
		assertTrue(seekBar.getProgress() > DURATION / 2);
		assertEquals(seekBar.getProgress(), service.getCurrentPosition());
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void stopButtonAndMenuItemStop() {
		click(R.id.play);
		idle(200);
		assertEquals(0, current());
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		// Stopped reports -1 for both position and duration, and the time field resets to "0:00".
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// A pause while stopped changes nothing.
		Host.start(new Intent(service.getPauseAction(), null, activity, AudioService.class));
		Host.run();
		assertEquals(AudioService.State.Stopped, service.getState());

		click(R.id.play);
		menu(R.id.stop);
		// The second play was stopped by the menu before 100 ms of preparation passed, so it sent
		// Preparing then Stopped with no Playing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Preparing", "Stopped"), sent);
	}

	@Test
	public void prevAndNextFollowRepeatAndShuffle() {
		click(R.id.play);
		click(R.id.prev);
		// Prev on the first track stays at 0, and with repeat off two nexts from index 1 stop at
		// the last index, 2.
		assertEquals(0, current());
		click(R.id.next);
		assertEquals(1, current());
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.next);
		click(R.id.next);
		assertEquals(2, current());
		menu(R.id.repeat_mode_all);
		click(R.id.next);
		assertEquals(0, current());
		click(R.id.prev);
		assertEquals(2, current());

		click(R.id.indicator_shuffle);
		List<Integer> order = service.getPlaylist().shuffleOrder;
		click(R.id.next);
		// With three tracks, next follows the shuffle order and wraps around it. For an order [1,
		// 2, 0], 2 sits at position 1, so next picks order[2] = 0.
		assertEquals(order.get((order.indexOf(2) + 1) % 3).intValue(), current());
		idle(200);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aFinishedTrackGoesOnAsTheRepeatModeSays() {
		// A 1500 ms track plus 100 ms of preparation ends within each 1700 ms idle, firing
		// completion once per step.
		duration = 1500;
		tap(1);
		idle(1700);
		assertEquals(2, current());
		menu(R.id.repeat_mode_single);
		idle(1700);
		// Repeat single replays index 2 instead of moving on.
		assertEquals(2, current());
		menu(R.id.repeat_mode_all);
		idle(1700);
		// Repeat all wraps from the last index, 2, back to 0. Each of the four tracks started sent
		// one Preparing and one Playing.
		assertEquals(0, current());
		assertTrue(service.isPlaying());
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
				"Preparing", "Playing"), sent);

		menu(R.id.repeat_mode_off);
		tap(2);
		idle(1700);
		// With repeat off, the end of the last track stops playback and leaves the index on it.
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(2, current());
	}

	@Test
	public void playIntentLoadsTheNamedPlaylistFirst() {
		// A service started anew by the cache-and-play path's intent holds no playlist.
		AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
		// The load intent is wrapped in a PendingIntent so the fresh service can fire it to load
		// the playlist before it plays index 2, "Track 3".
		Intent load = Audio493199_PlaylistManager.createLoadIntent(activity, "Audio493199_playlist.json");
		fresh.onStartCommand(new Intent(W + "audio.action.PLAY", null, activity, AudioService.class)
				.putExtra(W + "extra.TRACK_INDEX", 2)
				.putExtra(W + "extra.PLAYER_TYPE", 0)
				.putExtra(W + "extra.PLAYLIST_ID", activity.getClass().getName())
				.putExtra(W + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7, load, 0)), 0, 1);
		Host.run();
		assertEquals(activity.getClass().getName(), fresh.getPlaylist().id);
		assertEquals("Track 3", fresh.getNowPlayingText());
		idle(200);
		assertTrue(fresh.isPlaying());
	}

	@Test
	public void aRemoteTrackStreamsFromItsUrl() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.id = "remote";
		// A one-track REMOTE playlist, so the player must be given the URL itself and report that
		// it is streaming.
		expander.addTracks(new String[]{"http://127.0.0.1/a.mp3"}, new String[]{"A"}, new String[]{""},
				new String[]{"REMOTE"});
		service.setPlaylist(expander.build());
		Host.start(new Intent(service.getPlayAction(), null, activity, AudioService.class)
				.putExtra(W + "extra.TRACK_INDEX", 0));
		idle(200);
		assertEquals(DataSource.toDataSource("http://127.0.0.1/a.mp3"), sources.get(0));
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
	}

	@Test
	public void aSourceThatFailsToPrepareBroadcastsError() {
		preparationDelay = -1;
		click(R.id.play);
		assertEquals(AudioService.State.Preparing, service.getState());
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		Host.run();
		String message = activity.getString(R.string.error_playing_track);
		// The error leaves Preparing for Stopped and broadcasts the screen's error string, which
		// also replaces the track title.
		assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR:" + message), sent);
		assertEquals(message, text(R.id.track_title));
		assertEquals(-1, service.getDuration());
	}
}
