/*
 * Drives the ringtone feature end to end: the Audio493199 screen's context menu and share menu,
 * the permission and settings prompts it shows, and SetRingtoneService copying a file to public
 * storage, inserting a row into the Media provider and writing the system setting. setUp mounts
 * storage, grants storage writes, registers Media under the media authority, adds a receiver that
 * keeps the last RINGTONE_SET or ERROR action and then launches the screen. Each test removes what
 * it needs to remove. Services the screen starts are read back with started(), and tests that need
 * the copy done run pending work through Host.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Prefix of the service's action and extra names.
	 */
	static final String S = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.";
	Audio493199 a;
	Media media;
	/**
	 * Only the last action received is kept; it stays null until a broadcast arrives.
	 */
	String broadcast;

	/** The media store: keeps the row it is given and answers its type. */
	public static class Media extends ContentProvider {
		/**
		 * Only the latest insert is kept.
		 */
		ContentValues row;
		public boolean onCreate() { return true; }
		/**
		 * The returned URI ends in id 7, so the setting written afterwards is the external audio
		 * URI ending in /7.
		 */
		public Uri insert(Uri uri, ContentValues values) { row = values; return ContentUris.withAppendedId(uri, 7); }
		/**
		 * The answer comes from the last inserted row, so it is meaningful only after an insert.
		 */
		public String getType(Uri uri) { return row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		public int delete(Uri uri, String s, String[] args) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] args) { return 0; }
		public Cursor query(Uri uri, String[] p, String s, String[] args, String o) { return null; }
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The media authority is the one MediaStore URIs use, so the service's inserts reach this
		// provider.
		media = Robolectric.setupContentProvider(Media.class, "media");
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { broadcast = i.getAction(); }
		}, filter);
		a = Host.launch(Audio493199.class, new Intent(Host.app(), Audio493199.class)).get();
	}

	/** Long-presses a track and picks the entry with that label from its context menu. */
	void pick(int position, int label) {
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position).showContextMenu();
		// The context menu appears as a framework AlertDialog whose list holds the entries.
		// Matching by label keeps the test independent of entry order, and every matching entry is
		// clicked.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (a.getString(label).equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
		}
		Host.idle();
	}

	/**
	 * The screen's own prompts are support AlertDialogs, unlike the framework dialog of the
	 * context menu.
	 */
	android.support.v7.app.AlertDialog dialog() {
		return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	Intent started() {
		// getNextStartedService removes the intent it returns; null means no service was started
		// since the last call.
		return shadowOf(Host.app()).getNextStartedService();
	}

	/** Writing settings then needs the WRITE_SETTINGS grant. */
	void noWriteSettings() {
		// With MODE_DEFAULT, the outcome depends on the WRITE_SETTINGS permission, which setUp
		// does not grant.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), a.getPackageName(), AppOpsManager.MODE_DEFAULT);
	}

	@Test
	public void assetTrackBecomesTheRingtone() throws Exception {
		// With storage and settings access in place, no prompt appears and the service is queued;
		// Host.run then performs the copy.
		pick(0, R.string.audio_context_menu_ringtone);
		Host.run();
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_1.wav");
		// Row 0 is track_1.wav in the Audio493199/playlist_0 asset folder. Equal lengths show that
		// the whole asset was copied.
		assertEquals(a.getAssets().openFd("Audio493199/playlist_0/track_1.wav").getLength(), file.length());
		assertEquals(file.getAbsolutePath(), media.row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals("content://media/external/audio/media/7",
				Settings.System.getString(a.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(S + "RINGTONE_SET", broadcast);
	}

	@Test
	public void remoteTrackBecomesTheAlarmAndAFailedCopyIsAnError() throws Exception {
		// Port 0 lets the system pick a free port. The handler answers 200 only for /a.mp3 and 404
		// for anything else, always with a 3-byte body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/a.mp3") ? 200 : 404, 3);
			x.getResponseBody().write(new byte[]{1, 2, 3});
			x.close();
		});
		server.start();
		AudioItem item = new AudioItem();
		item.type = AudioItem.Type.REMOTE;
		item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		Intent intent = new Intent(a, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
				.putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		// The service is started directly, without the screen and its permission prompts.
		Host.start(intent);
		Host.idle();
		// The file is named after the URL's last path segment and placed in the public alarms
		// directory; its 3 bytes match the response body.
		assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "a.mp3").length());
		assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertNotNull(Settings.System.getString(a.getContentResolver(), Settings.System.ALARM_ALERT));
		assertEquals(S + "RINGTONE_SET", broadcast);

		// The URL now ends in /a.mp3x, which gets a 404, so the copy fails and ERROR is broadcast.
		item.uri += "x";
		Host.start(intent.putExtra(S + "AUDIO_ITEM", item));
		Host.idle();
		// The server is stopped only after idle, so the request has already been served.
		server.stop(0);
		assertEquals(S + "ERROR", broadcast);
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenLeadsOnToTheSound() {
		noWriteSettings();
		pick(0, R.string.audio_context_menu_notification_sound);
		// Confirming the explanation dialog opens the system screen that manages write settings
		// for this package, and no service starts yet.
		ok();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + a.getPackageName(), settings.getDataString());
		assertNull(started());
		shadowOf(Host.app()).grantPermissions(WRITE_SETTINGS);
		// With the grant in place and RESULT_OK returned, the screen starts the service. It passes
		// the menu's ringtone type, the playlist folder and the picked item.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		Intent sound = started();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, sound.getIntExtra(S + "RINGTONE_TYPE", -1));
		assertEquals("Audio493199/playlist_0", sound.getStringExtra(S + "AUDIO_FOLDER"));
		assertEquals("track_1.wav", sound.<AudioItem>getParcelableExtra(S + "AUDIO_ITEM").uri);
	}

	@Test
	public void writeSettingsRefusedOrDialogCancelledSetsNothing() {
		noWriteSettings();
		pick(0, R.string.audio_context_menu_alarm_sound);
		ok();
		// The screen's answer to the canceled result is checked at the end: no service is started.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		pick(0, R.string.audio_context_menu_alarm_sound);
		dialog().cancel();
		Host.idle();
		// The earlier request was already taken off the queue, so null shows that cancelling the
		// dialog opened no settings screen.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertNull(started());
	}

	@Test
	public void storageRationaleThenGrantLeadsOnToTheSound() {
		shadowOf(Host.app()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		// Because the rationale must be shown, the pick shows a dialog and requests nothing until
		// OK is pressed.
		pick(1, R.string.audio_context_menu_alarm_sound);
		assertNull(shadowOf(a).getLastRequestedPermission());
		ok();
		int code = shadowOf(a).getLastRequestedPermission().requestCode;
		shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		// Row 1 is track_2.wav, and the alarm type chosen from the menu is carried through the
		// permission round trip.
		Intent sound = started();
		assertEquals(RingtoneManager.TYPE_ALARM, sound.getIntExtra(S + "RINGTONE_TYPE", -1));
		assertEquals("track_2.wav", sound.<AudioItem>getParcelableExtra(S + "AUDIO_ITEM").uri);
	}

	@Test
	public void storageRefusedOrRationaleCancelledSetsNothing() {
		shadowOf(Host.app()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		pick(0, R.string.audio_context_menu_alarm_sound);
		// Cancelling the rationale dialog means the permission is never requested.
		dialog().cancel();
		Host.idle();
		assertNull(shadowOf(a).getLastRequestedPermission());
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		// Without a rationale, the pick requests the permission at once; a denial then starts
		// nothing.
		pick(0, R.string.audio_context_menu_alarm_sound);
		int code = shadowOf(a).getLastRequestedPermission().requestCode;
		a.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(started());
	}

	@Test
	public void liveStreamNoStorageOrNoTelephonyGiveAToastAndSetNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// A storage state other than MEDIA_MOUNTED stops the pick with a toast before any prompt
		// appears.
		pick(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio493199_PlaylistManager.getLoadedPlaylist().getItem(1).type = AudioItem.Type.LIVE_STREAM;
		// A live stream is refused for any sound type with its own toast.
		pick(1, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be used as the notification sound", ShadowToast.getTextOfLatestToast());
		noWriteSettings();
		pick(0, R.string.audio_context_menu_ringtone);
		ok();
		// The phone type is changed after the settings screen was opened, so the missing telephony
		// is noticed when the result comes back.
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		shadowOf(Host.app()).grantPermissions(WRITE_SETTINGS);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	String shared() {
		// getNextStartedActivity removes the intent it returns, so each share is read once.
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void contextShareSendsTheTrackText() {
		AudioItem item = Audio493199_PlaylistManager.getLoadedPlaylist().getItem(2);
		item.album = "Album";
		item.artist = "Artist";
		item.year = "2001";
		item.type = AudioItem.Type.REMOTE;
		item.uri = "http://h/a.mp3";
		pick(2, R.string.audio_context_menu_share);
		// The text is built as "Listening to", the title, then album, artist and year in
		// parentheses, then the URI.
		assertEquals("Listening to Track 3 (Album, Artist, 2001) http://h/a.mp3", shared());
	}

	@Test
	public void menuShareNamesTheAppUntilATrackPlays() {
		shadowOf(a).clickMenuItem(R.id.share);
		// Before any track plays, the menu share names the app.
		assertEquals("Listening to Reader", shared());
		// Every source reports 5000 ms, so tapping row 1 can play Track 2 once Host.run has
		// processed the start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Host.run();
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Track 2", shared());
	}
}
