/*
 * Tests the track info flow of Audio493199 end to end: a saved playlist file and a local HTTP
 * server feed the screen, a long press opens the wait dialog, and info() then runs the queued
 * loaders and reads the dialog's text views. The fields status and page are shared with the server
 * handler, so each test sets them before the loader runs. background and controller carry state
 * between the helper calls. Every test calls launch or launchStreams, then ask, then info, in that
 * order.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The track context menu's "track info": the wait dialog, the loader for the track's type, and
 * the info dialog. Loaders run when the test runs the background queue, as a worker thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Loader tasks handed to the AsyncTask executor wait here, so the wait dialog is still showing
	 * when ask checks it.
	 */
	private final List<Runnable> background = new ArrayList<>();
	private HttpServer server;
	/**
	 * status and page are read by the handler on every request, so changing them between loads (as
	 * the loop below does) changes the next answer.
	 */
	private int status;
	private String page;
	private ActivityController<Audio493199> controller;

	@Before
	public void setUp() throws Exception {
		// Tasks are queued instead of run, so nothing loads until info() runs them on the test
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Port 0 lets the system pick a free port, and launchStreams reads it back into the stream
		// URIs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served, so the live stream's status appears only if its loader
		// requests /7.html on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// For the empty 404 page the length is 0, which HttpServer treats as a chunked
			// response of any size.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once, freeing the port before the next test.
		server.stop(0);
	}

	/** Starts the screen; non-null items make the saved playlist file that the manager loads. */
	private Audio493199 launch(String items) throws Exception {
		// With null, no file is written and the screen uses its own playlist, whose first track
		// the asset test expects to be "Track 1".
		if (items != null) {
			// Mode 0 is MODE_PRIVATE, which overwrites any earlier file.
			try (FileOutputStream out = Host.app().openFileOutput("Audio493199_playlist.json", 0)) {
				out.write(("{\"id\":\"p\",\"folder\":\"Audio493199/playlist_0\",\"items\":[" + items + "]}").getBytes("UTF-8"));
			}
		}
		controller = Host.launch(Audio493199.class, new Intent(Host.app(), Audio493199.class));
		return controller.get();
	}

	private Audio493199 launchStreams() throws Exception {
		String host = "\"http://127.0.0.1:" + server.getAddress().getPort();
		return launch("{\"uri\":\"missing.wav\",\"title\":\"Lost\",\"type\":\"ASSET\"},"
				+ "{\"uri\":" + host + "/a.mp3\",\"title\":\"Remote\",\"description\":\"Far away.\",\"type\":\"REMOTE\"},"
				+ "{\"uri\":" + host + "/live\",\"title\":\"Radio\",\"type\":\"LIVE_STREAM\"}");
	}

	/** Long-presses the track, picks "Track info" and returns the wait dialog. */
	private Dialog ask(Audio493199 activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Returns null for a row that is not laid out, so positions 0 to 2 must be on screen.
		list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		return wait;
	}

	/** Lets the loaders finish and returns the dialog shown last. */
	private Dialog info() {
		// The first idle settles pending main-thread work. The tasks then run here, and the second
		// idle delivers the results they posted back to the main thread.
		Host.idle();
		for (Runnable task : background) {
			task.run();
		}
		// Clearing lets a later ask in the same test start with no finished tasks left to run
		// again.
		background.clear();
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a section, or null when it is hidden. */
	private static String text(Dialog dialog, int id) {
		assertTrue(dialog.isShowing());
		TextView view = (TextView) dialog.findViewById(id);
		// INVISIBLE and GONE both count as hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsTitleAndDescription() throws Exception {
		ask(launch(null), 0);
		Dialog dialog = info();
		assertEquals("Track 1", text(dialog, R.id.title_text));
		assertEquals("The first track.", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void missingAssetStillGivesDialog() throws Exception {
		ask(launchStreams(), 0);
		Dialog dialog = info();
		assertEquals("Lost", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.description_text));
	}

	@Test
	public void remoteTrackShowsTitleAndDescription() throws Exception {
		ask(launchStreams(), 1);
		Dialog dialog = info();
		assertEquals("Remote", text(dialog, R.id.title_text));
		assertEquals("Far away.", text(dialog, R.id.description_text));
	}

	/**
	 * From page fields 12,1,30,100,9,128: 12 listeners with 9 unique, peak 30, max 100 and bitrate
	 * 128, while 1 gives the online line.
	 */
	private static final String LIVE_STATUS = "Stream is online\nListeners: 12 (9 unique)\n"
			+ "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps";

	@Test
	public void liveStreamShowsShoutcastStatus() throws Exception {
		status = 200;
		page = "<html><body>12,1,30,100,9,128,Song, live</body></html>";
		ask(launchStreams(), 2);
		Dialog dialog = info();
		// The title, a blank line, then everything after the sixth comma, so the comma inside
		// "Song, live" is kept.
		assertEquals("Radio\n\nSong, live", text(dialog, R.id.title_text));
		assertEquals(LIVE_STATUS, text(dialog, R.id.shoutcast_text));

		// Rotation: Android shows the managed dialog again (Robolectric leaves that to the test),
		// and the activity fills it from the state it saved.
		int id = shadowOf(controller.get()).getLastShownDialogId();
		// Recreation saves and restores instance state. The queue is empty, so no loader runs
		// again.
		controller.recreate();
		controller.get().showDialog(id);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Radio\n\nSong, live", text(dialog, R.id.title_text));
		assertEquals(LIVE_STATUS, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void failingOrNonShoutcastServerGivesPlainDialog() throws Exception {
		Audio493199 activity = launchStreams();
		// a server error, a page of too few fields, a page whose fields are not numbers
		String[][] answers = { { "404", "" }, { "200", "<body>12,1,30</body>" }, { "200", "not here" } };
		// One activity serves all three answers, each through a fresh long press and load.
		for (String[] answer : answers) {
			status = Integer.parseInt(answer[0]);
			page = answer[1];
			ask(activity, 2);
			Dialog dialog = info();
			assertEquals("Radio", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
		}
	}

	@Test
	public void cancellingWaitDialogCancelsLoader() throws Exception {
		Dialog wait = ask(launchStreams(), 1);
		// Cancelling before the queued loader runs means info() finds no newer dialog and returns
		// the wait dialog.
		wait.cancel();
		assertSame(wait, info());
		assertTrue(!wait.isShowing());
	}
}
