/*
 * Exercises the playlist manager service by starting it with action intents built from the
 * package-prefixed names below, and records each local broadcast it sends as its action suffix
 * plus an optional STATUS extra. run() clears the record, starts the service and runs pending work
 * through Host, so a test reads exactly the broadcasts of one request. The loaded playlist and the
 * status are read back through the manager's static getters, and HostApplication clears the
 * playlist before each test.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.*;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio493199_PlaylistManager's jobs, started by the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.";
	/**
	 * Actions are named M + "action." + verb and broadcasts M + "broadcast." + kind; the receiver
	 * relies on this layout.
	 */
	private static final String M = P + "Audio493199.PlaylistManager.";
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * Holds the received broadcasts in arrival order. The receiver is registered again in every
	 * test because HostApplication drops the broadcast manager.
	 */
	private final List<String> got = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// Every category of an intent must be in the filter, so adding DEFAULT lets broadcasts
		// that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(M + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				// The substring drops M plus "broadcast." (10 characters). For example, M +
				// "broadcast.ERROR" with STATUS ERROR_LOADING is recorded as "ERROR
				// ERROR_LOADING".
				got.add(intent.getAction().substring(M.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private static Intent intent(String action, String file) {
		// The explicit component makes startService reach the manager. FILENAME may be null, as it
		// is for CANCEL.
		return new Intent(M + "action." + action, null, Host.app(), Audio493199_PlaylistManager.class)
				.putExtra(X + "FILENAME", file);
	}

	private List<String> run(Intent intent) {
		got.clear();
		Host.app().startService(intent);
		Host.run();
		return got;
	}

	private static PlaylistManagerStatus status() {
		return Audio493199_PlaylistManager.getStatus(Host.app());
	}

	@Test
	public void expandSaveAndLoadGiveBackTheSamePlaylist() {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(Host.app());
		seed.folder = "Audio493199/playlist_0";
		seed.trigger = Playlist.ExpandTrigger.AUTOMATIC;
		seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		seed.id = Audio493199.class.getName();
		// The seed becomes the loaded playlist, which the EXPAND request below fills from the
		// resource arrays.
		Audio493199_PlaylistManager.setLoadedPlaylist(seed.build());
		// A play of the third track waits for this playlist, whose file is not there yet.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.onStartCommand(new Intent(service.getPlayAction(), null, Host.app(), AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", seed.id)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 7, intent("LOAD", "none.json"), 0)), 0, 1);
		Host.run();
		Intent expand = intent("EXPAND", "a.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", R.array.Audio493199_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio493199_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio493199_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio493199_track_types);
		// SAVE_AFTER_EXPANDING makes one request send both broadcasts, EXPANDED first.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand).toString());
		assertEquals(PlaylistManagerStatus.SAVED, status());
		Playlist expanded = Audio493199_PlaylistManager.getLoadedPlaylist();
		assertEquals("Track 3", expanded.getItem(2).title);
		assertEquals(AudioItem.Type.ASSET, expanded.getItem(2).type);
		// The shuffle order covers all three items because the seed asked for SHUFFLE.
		assertEquals(3, expanded.shuffleOrder.size());
		// The waiting play request resumes once expansion finishes and plays index 2, which is
		// Track 3.
		assertEquals("Track 3", service.getNowPlayingText());

		// A change made after expansion is kept only through the SAVE to b.json that follows.
		expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals("[PLAYLIST_SAVED]", run(intent("SAVE", "b.json")).toString());
		// With the static playlist cleared, whatever the LOAD returns must come from the file.
		Audio493199_PlaylistManager.setLoadedPlaylist(null);
		assertEquals("[PLAYLIST_LOADED]", run(Audio493199_PlaylistManager.createLoadIntent(Host.app(), "b.json")).toString());
		assertEquals(PlaylistManagerStatus.FRESH, status());
		assertFalse(Audio493199_PlaylistManager.isBusy(Host.app()));
		Playlist loaded = Audio493199_PlaylistManager.getLoadedPlaylist();
		assertEquals(expanded.items, loaded.items);
		assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
		assertEquals(seed.folder, loaded.folder);
		assertEquals(seed.id, loaded.id);
		// After a load, playlistId equals the saved id.
		assertEquals(seed.id, loaded.playlistId);
		assertEquals(seed.trigger, loaded.trigger);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
	}

	@Test
	public void errorPaths() throws Exception {
		// A missing file gives NOT_LOADED with NOT_FOUND, not an ERROR broadcast.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(intent("LOAD", "none.json")).toString());
		File file = Host.app().getFileStreamPath("old.json");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write("{\"items\":[]}".getBytes("UTF-8"));
		}
		// The modification time is set 2 × 86400000 ms (48 hours) in the past. The manager reports
		// STALE for this file and leaves nothing loaded.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(intent("LOAD", "old.json")).toString());
		assertNull(Audio493199_PlaylistManager.getLoadedPlaylist());
		try (OutputStream out = new FileOutputStream(file)) {
			out.write("no json".getBytes("UTF-8"));
		}
		// Unparseable contents still give NOT_LOADED. An empty file name, on the next line, gives
		// an ERROR broadcast instead.
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(intent("LOAD", "old.json")).toString());
		assertEquals("[ERROR ERROR_LOADING]", run(intent("LOAD", "")).toString());
		// By this point the failed loads have left nothing loaded, and this request carries no
		// resource ids; it ends in ERROR_EXPANDING. SAVE likewise ends in ERROR_SAVING, and the
		// status keeps that last error.
		assertEquals("[ERROR ERROR_EXPANDING]", run(intent("EXPAND", "a.json")).toString());
		assertEquals("[ERROR ERROR_SAVING]", run(intent("SAVE", "a.json")).toString());
		assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
	}

	/** CANCEL reaches onStartCommand while the worker is still reading the file (a pipe here). */
	@Test
	public void cancelStopsARunningLoad() throws Exception {
		final File file = Host.app().getFileStreamPath("p.json");
		file.getParentFile().mkdirs();
		// A named pipe makes the worker's read block until the writer writes, which keeps the load
		// running while CANCEL arrives. The test needs a system that provides mkfifo.
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		final CountDownLatch opened = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Opening a FIFO for writing blocks until a reader opens it, so the countdown means the
		// load has already opened the file.
		Thread writer = new Thread() {
			@Override
			public void run() {
				try (OutputStream out = new FileOutputStream(file)) {
					opened.countDown();
					// The writer writes only after CANCEL has been delivered, so the read cannot
					// finish first.
					cancelled.await();
					out.write("{\"id\":\"x\",\"items\":[]}".getBytes("UTF-8"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// As a daemon, a stuck writer cannot keep the JVM alive.
		writer.setDaemon(true);
		writer.start();
		ServiceController<Audio493199_PlaylistManager> service =
				Robolectric.buildService(Audio493199_PlaylistManager.class).create();
		// onStartCommand is called on the real IntentService, which queues the intent to its own
		// worker thread and not to the main looper.
		service.get().onStartCommand(Audio493199_PlaylistManager.createLoadIntent(Host.app(), "p.json"), 0, 1);
		assertTrue(opened.await(20, TimeUnit.SECONDS));
		assertEquals(PlaylistManagerStatus.LOADING, status());
		assertTrue(Audio493199_PlaylistManager.isLoadingOrExpanding(Host.app()));
		assertTrue(Audio493199_PlaylistManager.isBusy(Host.app()));

		service.get().onStartCommand(intent("CANCEL", null), 0, 2);
		cancelled.countDown();
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		// The worker thread is taken from the IntentService's private looper field so that it can
		// be joined.
		Thread worker = ((Looper) looper.get(service.get())).getThread();
		service.destroy();
		// Joining with a 20 s bound and then checking isAlive turns a hung worker into a test
		// failure.
		worker.join(20000);
		assertFalse(worker.isAlive());
		// Local broadcasts are delivered on the main looper, so they reach got only after this
		// call.
		Host.idle();
		// got is not cleared in this test, so the list shows that the cancelled load sent only
		// this one broadcast and never LOADED.
		assertEquals("[ERROR CANCELLED_LOADING]", got.toString());
		assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
		assertNull(Audio493199_PlaylistManager.getLoadedPlaylist());
	}
}
