/*
 * Each test queues jobs through send(), which calls onStartCommand directly with a rising start
 * id. It then idles the worker looper, read from the IntentService by reflection, so every queued
 * job runs to the end. A cancel is sent while requested shows the first MiB has gone out and the
 * server is still holding the rest, so it races nothing. Tests without a cancel count down release
 * first, letting the whole body flow. received() delivers pending broadcasts and flattens them
 * into "ACTION file;" pairs, so a single string comparison checks order and targets together.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader as Android runs it: each job on the IntentService's worker thread, a CANCEL through
 * onStartCommand on the main thread, against an HTTP server on 127.0.0.1 whose answers stop after
 * the first MiB until the test releases them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String W = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.";
	private static final String X = W + "extra.";
	/**
	 * One MiB is 1,048,576 bytes, so SIZE is 5,242,880 bytes.
	 */
	private static final int MIB = 1024 * 1024, SIZE = 5 * MIB;
	/**
	 * Shared by the server and the assertions; setUp fills it with a repeating byte pattern so any
	 * dropped or misplaced chunk fails the byte comparison.
	 */
	private static final byte[] BODY = new byte[SIZE];

	/**
	 * requested opens once a response has flushed its first MiB; release lets the held responses
	 * send the rest.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	/**
	 * Accept header of the latest request; volatile because a server thread writes it.
	 */
	private volatile String accept;
	private HttpServer server;
	private ServiceController<FileDownloader> controller;
	private int startId;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < SIZE; i++)
			BODY[i] = (byte) (i % 251);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// missing.mp3 gets a 404 with no body, since -1 means no response body. A .html path is
		// answered as text/html, anything else as audio/mpeg. A write that fails because the
		// client has gone ends the handler quietly, and the exchange is closed either way.
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			accept = ex.getRequestHeaders().getFirst("Accept");
			try {
				if (path.endsWith("missing.mp3")) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				ex.sendResponseHeaders(200, SIZE);
				OutputStream out = ex.getResponseBody();
				out.write(BODY, 0, MIB);
				out.flush();
				requested.countDown();
				release.await();
				out.write(BODY, MIB, SIZE - MIB);
			} catch (IOException | InterruptedException e) {
				// the client went away
			} finally {
				ex.close();
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
			filter.addAction(W + "FileDownloader.broadcast." + action);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(FileDownloader.class).create();
	}

	@After
	public void tearDown() {
		// Releasing first lets any handler still waiting finish before the server stops.
		release.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
	}

	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private File file(String name) {
		// Downloads land in the app's cache directory as name.tmp.
		return new File(Host.app().getCacheDir(), name + ".tmp");
	}

	/** The intent AudioCacheService.download sends. */
	private void download(String name, long timestamp) {
		ArrayList<String> refused = new ArrayList<>(Collections.singletonList("text/html"));
		send(new Intent(Host.app(), FileDownloader.class)
				.putExtra(X + "FROM_URI", uri(name))
				.putExtra(X + "TO_PATH", file(name).getPath())
				.putExtra(X + "ACCEPT_HEADER", "audio/*")
				.putExtra(X + "AUTOPLAY", false)
				.putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat")
				.putExtra(X + "TIMESTAMP", timestamp)
				.putExtra(X + "OVERWRITE", false)
				.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", refused));
	}

	/** The intent the screen's cancel entry sends. */
	private void cancel(String name, long timestamp) {
		send(new Intent(W + "FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class)
				.putExtra(X + "FROM_URI", uri(name))
				.putExtra(X + "TIMESTAMP", timestamp)
				.putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat"));
	}

	private void send(Intent intent) {
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	private Looper worker() {
		// The IntentService's looper, which runs the queued jobs one at a time.
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	/** Names of the broadcasts received, each with its uri's file name. */
	private String received() {
		// Idling the main looper first delivers any local broadcasts still pending.
		Host.idle();
		StringBuilder text = new StringBuilder();
		for (Intent intent : got) {
			String from = intent.getStringExtra(X + "FROM_URI");
			text.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
					.append(' ').append(from.substring(from.lastIndexOf('/') + 1)).append(';');
		}
		return text.toString();
	}

	@Test
	public void downloadsToThePathWithProgressEveryChunk() throws Exception {
		// With the server released, the whole 5 MiB goes through, giving two PROGRESS broadcasts.
		release.countDown();
		download("a.mp3", 200);
		shadowOf(worker()).idle();

		assertEquals("DOWNLOADING a.mp3;PROGRESS a.mp3;PROGRESS a.mp3;DOWNLOADED a.mp3;", received());
		assertEquals("audio/*", accept);
		assertArrayEquals(BODY, Files.readAllBytes(file("a.mp3").toPath()));
		Intent done = got.get(3);
		assertEquals(file("a.mp3").getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
		assertEquals("audio_cache.dat", done.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
		long first = got.get(1).getLongExtra(X + "PROGRESS_BYTES", 0), second = got.get(2).getLongExtra(X + "PROGRESS_BYTES", 0);
		// Progress is reported at least every 2 MiB: the first is at 2 MiB or more and the second
		// at 4 MiB or more, out of a 5 MiB total.
		assertTrue(first >= 2 * MIB && second >= first + 2 * MIB);
		assertEquals(SIZE, got.get(2).getLongExtra(X + "TOTAL_BYTES", 0));
	}

	@Test
	public void refusedTypeAndHttpErrorAreErrors() throws Exception {
		release.countDown();
		// page.html is refused by its content type and missing.mp3 by its 404. Each still
		// broadcasts DOWNLOADING first, and neither leaves a file.
		download("page.html", 200);
		download("missing.mp3", 300);
		shadowOf(worker()).idle();

		assertEquals("DOWNLOADING page.html;ERROR page.html;DOWNLOADING missing.mp3;ERROR missing.mp3;", received());
		assertNotNull(got.get(1).getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(got.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		assertFalse(file("page.html").exists() || file("missing.mp3").exists());
	}

	@Test
	public void aBareCancelStopsNothingQueuedAndABareRequestIsAnError() {
		send(new Intent(W + "FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class));
		send(new Intent(Host.app(), FileDownloader.class));
		shadowOf(worker()).idle();
		Host.idle();

		// The cancel that names nothing broadcasts nothing. The request with no extras gives
		// exactly one ERROR carrying the invalid-parameters text.
		assertEquals(1, got.size());
		assertEquals(W + "FileDownloader.broadcast.ERROR", got.get(0).getAction());
		assertEquals(Host.app().getString(R.string.error_invalid_parameters), got.get(0).getStringExtra(X + "ERROR_MESSAGE"));
	}

	@Test
	public void cancelStopsTheRunningDownloadAndTheQueueGoesOn() throws Exception {
		download("a.mp3", 200);
		download("b.mp3", 250);
		assertTrue(requested.await(60, TimeUnit.SECONDS));
		// The cancel's 300 is later than a's 200, so the running download stops, its partial file
		// is removed and b then runs in full.
		cancel("a.mp3", 300);
		release.countDown();
		shadowOf(worker()).idle();

		assertEquals("DOWNLOADING a.mp3;CANCELLED a.mp3;DOWNLOADING b.mp3;PROGRESS b.mp3;PROGRESS b.mp3;DOWNLOADED b.mp3;", received());
		assertFalse(file("a.mp3").exists());
		assertArrayEquals(BODY, Files.readAllBytes(file("b.mp3").toPath()));
	}

	@Test
	public void cancelDropsAQueuedDownloadAndAStaleCancelNothing() throws Exception {
		download("a.mp3", 200);
		download("b.mp3", 250);
		assertTrue(requested.await(60, TimeUnit.SECONDS));
		// b's 300 is later than its 250, so b is dropped. Its CANCELLED comes only when the worker
		// reaches b's job, after a is done. a's cancel at 100 predates a's 200 and changes
		// nothing.
		cancel("b.mp3", 300);
		cancel("a.mp3", 100);
		release.countDown();
		shadowOf(worker()).idle();

		assertEquals("DOWNLOADING a.mp3;PROGRESS a.mp3;PROGRESS a.mp3;DOWNLOADED a.mp3;CANCELLED b.mp3;", received());
		assertFalse(file("b.mp3").exists());
	}
}
