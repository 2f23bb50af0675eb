/*
 * Exercises the audio cache service end to end under Robolectric, against a local HTTP server that
 * answers every path with a 3 MiB audio body. Each test gets the shared service from service(),
 * which also registers a receiver that fills heard with status names and copies the download
 * notification's progress into progress. It then points the service at a cache file and sends
 * action intents through send(), whose Host.run lets the started downloader and every broadcast
 * finish before the checks. The server's two latches start at zero, so requests pass at once; the
 * track-menu test swaps in fresh latches to hold one download open while a cancel arrives.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix shared by every action, extra and broadcast name the app uses.
	 */
	private static final String W = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.";
	private static final String DAT = "audio_cache.dat";
	/**
	 * 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes; the server sends exactly this many zero bytes,
	 * and the first test checks the cached file's length against it.
	 */
	private static final int SIZE = 3 << 20;
	private HttpServer server;
	private String url;
	/**
	 * Broadcasts in arrival order: a STATUS_CHANGE adds its status extra, and any other action
	 * adds the last segment of its name.
	 */
	private final List<String> heard = new ArrayList<>();
	private int progress;
	/**
	 * A latch with count zero lets await return at once. Both are volatile because server threads
	 * read them while the test thread may replace them.
	 */
	private volatile CountDownLatch arrived = new CountDownLatch(0);
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler counts down arrived, then blocks on gate before sending headers and body. An
		// InterruptedException is wrapped because a handler may only throw IOException.
		server.createContext("/", exchange -> {
			arrived.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[SIZE]);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.mp3";
		// Runs every AsyncTask inline on the calling thread, so cache loads and saves are finished
		// when the call that started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The MediaPlayer shadow treats url as a 60,000 ms track with no preparation delay, so
		// playing it from the cache menu starts at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Records the cache service's broadcasts, and the download notification's progress. */
	private AudioCacheService service() {
		// Host.service hands back the one shared instance, so the service that send later reaches
		// is the same one this receiver observes.
		AudioCacheService service = Host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"STATUS_CHANGE", "DELETED", "ALREADY_IN_CACHE", "SAVED"}) {
			filter.addAction(W + "AudioCache.broadcast." + action);
		}
		filter.addAction(W + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				if (action.equals("PROGRESS")) {
					// Progress comes from the notification rather than the broadcast, so the
					// assertion shows that the notification itself was updated.
					Notification n = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
					progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
				} else {
					// A STATUS_CHANGE is recorded by its status extra, such as QUEUED or
					// DOWNLOADED; the other actions are recorded by name.
					heard.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(W + "extra.STATUS") : action);
				}
			}
		}, filter);
		return service;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Starts AudioCacheService with the action and one extra. Host.run then runs anything that
	 * start queued, such as the FileDownloader, and delivers the broadcasts.
	 */
	private void send(String action, String extra, String value) {
		Host.app().startService(new Intent(W + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
				.putExtra(W + "extra." + extra, value));
		Host.run();
	}

	@Test
	public void downloadIsCachedSavedAndLoadedBackAfterRestart() throws Exception {
		AudioCacheService service = service();
		service.setCurrentFile(DAT, false);
		// Lets the load of the cache file finish before the download is requested.
		Host.run();
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "SAVED"), heard);
		assertTrue(progress > 0);
		File file = new File(service.getFilePath(url));
		assertEquals(SIZE, file.length());
		assertEquals(service.getCacheDirectory(), file.getParent());
		// Deleting the saved file first shows that the SAVE_CACHE request writes it again.
		assertTrue(Host.app().getFileStreamPath(DAT).delete());
		send("SAVE_CACHE", "FILENAME", DAT);
		assertTrue(Host.app().getFileStreamPath(DAT).exists());

		service.onDestroy();
		// The static entry for DAT is set to null, so the restarted instance's answers rest on
		// what the save wrote to disk.
		AudioCacheService.putCacheMap(DAT, null);
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.setCurrentFile(DAT, false);
		Host.run();
		assertTrue(restarted.isCached(url));
		assertEquals(file.getPath(), restarted.getFilePath(url));
	}

	@Test
	public void deleteRemovesTheCachedFileOnce() {
		AudioCacheService service = service();
		service.setCurrentFile(DAT, false);
		send("DOWNLOAD", "FROM_URI", url);
		File file = new File(service.getFilePath(url));
		// Drops the download's broadcasts, so only what the two deletes send is compared.
		heard.clear();
		send("DELETE", "FROM_URI", url);
		send("DELETE", "FROM_URI", url);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// Only one READY and one DELETED arrive: the second delete of an entry that is already
		// gone broadcasts nothing.
		assertEquals(Arrays.asList("READY", "DELETED"), heard);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService service = service();
		service.setCurrentFile(DAT, false);
		Host.run();
		// The download is queued but not yet run; Host.run below runs it only after the service
		// has moved to other.dat.
		service.queueDownload(url);
		// The screen switches the service to another cache file while the download is queued.
		service.startSave(DAT);
		service.unloadCache(DAT);
		service.setCurrentFile("other.dat", false);
		Host.run();
		assertFalse(service.isCached(url));
		// The result must land in DAT's map on disk, read back here, and not in the map of the
		// file that is current.
		assertTrue(AudioCacheMap.read(Host.app().getFileStreamPath(DAT), 8).isCached(url));
	}

	@Test
	public void downloadThatStartsNothingLeavesNoDownloadNotification() {
		AudioCacheService service = service();
		service.setCurrentFile(DAT, false);
		send("DOWNLOAD", "FROM_URI", url);
		send("DOWNLOAD", "FROM_URI", url);
		// A second request for a url that is already cached answers ALREADY_IN_CACHE instead of
		// downloading again.
		assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, a request for a new url must add no entry, start no service and
		// post no notification.
		send("DOWNLOAD", "FROM_URI", url + "?2");
		assertFalse(service.hasCacheEntry(url + "?2"));
		// Host.run emptied the started-service queue, so any entry here would be something this
		// last request started.
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	/**
	 * Long-clicks the first row and reads the items of the dialog that opens, keeping those with a
	 * group id above 10 by title in display order. The dialog is dismissed, but the returned items
	 * stay usable, which the cancel check at the end relies on.
	 */
	private static Map<String, MenuItem> menu(Audio493199 activity) {
		activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		Map<String, MenuItem> items = new LinkedHashMap<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			MenuItem item = (MenuItem) adapter.getItem(i);
			if (item.getGroupId() > 10) {
				items.put(item.getTitle().toString(), item);
			}
		}
		dialog.dismiss();
		return items;
	}

	private static void select(Audio493199 activity, String title) {
		activity.onContextItemSelected(menu(activity).get(title));
	}

	@Test
	public void trackMenuCachesPlaysAndDeletes() throws Exception {
		// One REMOTE track at url is written in the playlist file the screen loads, and an older
		// cache file holds a DOWNLOADED entry "old".
		try (OutputStream out = Host.app().openFileOutput("Audio493199_playlist.json", 0)) {
			out.write(("{\"id\":\"" + W + "Audio493199\",\"folder\":\"Audio493199/playlist_0\",\"created\":"
					+ System.currentTimeMillis() + ",\"items\":[{\"uri\":\"" + url + "\",\"title\":\"R\",\"type\":\"REMOTE\"}]}").getBytes());
		}
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setStatus("old", CacheItem.CacheStatus.DOWNLOADED);
		old.write(Host.app().getFileStreamPath("Audio493199_cache.dat"));
		ActivityController<Audio493199> controller = Host.launch(Audio493199.class, new Intent());
		Audio493199 activity = controller.get();
		AudioCacheService cache = service();
		AudioService audio = Host.service(AudioService.class);
		assertEquals(DAT, cache.currentFileName);
		assertTrue(cache.hasCacheEntry("old"));
		// Launching moves the old entry into the current cache file and deletes the old file.
		assertFalse(Host.app().getFileStreamPath("Audio493199_cache.dat").exists());
		assertEquals(Arrays.asList("Cache and play", "Copy to cache", "Play", "Rewind"), new ArrayList<>(menu(activity).keySet()));

		select(activity, "Cache and play");
		Host.run();
		assertTrue(cache.isCached(url));
		assertTrue(audio.isPlaying());
		// Five seconds of playback let Rewind show an effect: the position must then drop below
		// 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		select(activity, "Rewind");
		Host.run();
		assertTrue(audio.getCurrentPosition() < 1000);
		select(activity, "Pause");
		Host.run();
		assertTrue(audio.isPaused());
		select(activity, "Resume");
		Host.run();
		assertTrue(audio.isPlaying());
		select(activity, "Stop");
		Host.run();
		assertTrue(audio.isStopped());
		select(activity, "Play");
		Host.run();
		assertTrue(audio.isPlaying());

		// After a stop and restart the screen reads the cache again, and the menu now offers
		// Delete from cache in place of the caching entries.
		controller.pause().stop();
		controller.restart().resume();
		Host.run();
		File file = new File(cache.getFilePath(url));
		assertEquals(Arrays.asList("Play", "Rewind", "Delete from cache"), new ArrayList<>(menu(activity).keySet()));
		select(activity, "Delete from cache");
		Host.run();
		assertFalse(file.exists());
		assertEquals(Arrays.asList("Cache and play", "Copy to cache", "Play", "Rewind"), new ArrayList<>(menu(activity).keySet()));

		select(activity, "Copy to cache");
		MenuItem cancel = menu(activity).get("Cancel caching");
		// The downloader's worker runs the download as on a phone, held by the server until the
		// cancel request has reached the downloader.
		arrived = new CountDownLatch(1);
		gate = new CountDownLatch(1);
		// Taking the downloader's start intent off the queue keeps Host.run from running it
		// inline, so it can run on its own thread.
		Intent download = shadowOf(Host.app()).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// Blocks until the server has the request, so the cancel below arrives while the download
		// is in flight.
		arrived.await();
		activity.onContextItemSelected(cancel);
		// The cancel goes through onStartCommand, as the system would deliver it. The service
		// looper is then idled so anything the cancel posted there is handled before the server is
		// released.
		downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		gate.countDown();
		worker.join();
		// Delivers the downloader's CANCELLED broadcast, which the cache service records.
		Host.run();
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.cache.getStatus(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
		// A cancel picked from a menu opened before the download ended is stale.
		activity.onContextItemSelected(cancel);
		assertNull(shadowOf(Host.app()).peekNextStartedService());
	}
}
