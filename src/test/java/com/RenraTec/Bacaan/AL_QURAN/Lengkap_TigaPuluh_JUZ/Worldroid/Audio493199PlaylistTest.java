/*
 * Robolectric tests that launch Audio493199 from a launcher intent and check its track list, row
 * tap and long press, shuffle and repeat controls and refresh. newProcess clears the static loaded
 * playlist to act like a fresh process, so the next launch must read the playlist again; the
 * helpers force a RecyclerView layout to read its rows and rebuild the toolbar menu to read its
 * checked items. Rows are compared as one string in the ROWS format.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The audio screen's track list, shuffle/repeat and refresh, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio493199PlaylistTest {
	/**
	 * Expected output of rows(): each row's title and description joined by a slash, each row
	 * ended by a semicolon, for three tracks.
	 */
	private static final String ROWS = "Track 1/The first track.;Track 2/The second track.;Track 3/The third track.;";

	private static void newProcess() {
		// The playlist manager keeps the loaded playlist in a static field; clearing it makes the
		// next launch load the playlist from storage.
		Audio493199_PlaylistManager.setLoadedPlaylist(null);
	}

	private static ActivityController<Audio493199> open() {
		return Host.launch(Audio493199.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private static RecyclerView list(Audio493199 a) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		// The RecyclerView only creates row views during layout, so it is measured and laid out at
		// a fixed 720x1280 before its children are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list;
	}

	private static String rows(Audio493199 a) {
		RecyclerView list = list(a);
		StringBuilder s = new StringBuilder();
		// Only the laid-out children are read, in screen order; three short rows all fit in 1280
		// pixels.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(((TextView) row.findViewById(R.id.track_item_title)).getText()).append('/')
					.append(((TextView) row.findViewById(R.id.track_item_description)).getText()).append(';');
		}
		return s.toString();
	}

	private static Menu menu(Audio493199 a) {
		// The menu is invalidated first so its checked items are rebuilt from the current modes
		// before the toolbar's menu is read.
		a.invalidateOptionsMenu();
		Host.idle();
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	private static boolean checked(Menu m, int sub, int id) {
		// Looks up the item inside the submenu of the item sub, since the mode choices live in
		// submenus.
		return m.findItem(sub).getSubMenu().findItem(id).isChecked();
	}

	@Test
	public void tracksShowOnLaunchReopenRotationAndNewProcess() {
		ActivityController<Audio493199> c = open();
		// No saved file: load, not found, expand, save.
		assertEquals(ROWS, rows(c.get()));
		assertEquals(PlaylistManagerStatus.SAVED, Audio493199_PlaylistManager.getStatus(c.get()));
		// Destroying and relaunching in the same process reuses the static playlist, while
		// recreate below covers rotation.
		c.pause().stop().destroy();
		Host.run();
		c = open();
		assertEquals(ROWS, rows(c.get()));
		c.recreate();
		Host.run();
		assertEquals(ROWS, rows(c.get()));
		c.pause().stop().destroy();
		Host.run();
		newProcess();
		// After newProcess the rows must come from the saved file written on the first launch.
		assertEquals(ROWS, rows(open().get()));
	}

	@Test
	public void rowTapPlaysItsTrackAndLongPressOpensItsMenu() {
		Audio493199 a = open().get();
		// Taps the second row, index 1, which should start the service with the play action and
		// that track index.
		list(a).getChildAt(1).performClick();
		Intent play = shadowOf(a).getNextStartedService();
		assertEquals(Host.service(AudioService.class).getPlayAction(), play.getAction());
		assertEquals(1, play.getIntExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TRACK_INDEX", -1));
		assertEquals(1, Host.service(AudioService.class).getPlaylist().getCurrentIndex());

		// The long press opens the row's context menu, which Robolectric shows as a dialog titled
		// with the third row's track.
		assertTrue(list(a).getChildAt(2).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track 3", shadowOf(menu).getTitle());
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void shuffleAndRepeatStepWithToastsAndIconsAndComeBackAfterRestart() {
		ActivityController<Audio493199> c = open();
		Audio493199 a = c.get();
		ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
		// The indicators are tinted with SRC_IN: the full toolbar foreground colour means on, the
		// dim colour means off.
		PorterDuffColorFilter on = new PorterDuffColorFilter(ContextCompat.getColor(a, R.color.toolbarForeground), PorterDuff.Mode.SRC_IN);
		PorterDuffColorFilter off = new PorterDuffColorFilter(ContextCompat.getColor(a, R.color.toolbarForegroundDim), PorterDuff.Mode.SRC_IN);
		assertEquals(off, shuffle.getColorFilter());
		assertEquals(off, repeat.getColorFilter());

		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(on, shuffle.getColorFilter());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, shuffle.getColorFilter());

		// Repeat steps through one track, all tracks, then off; off keeps the all-tracks icon and
		// shows it dimmed.
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			repeat.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(i < 2 ? on : off, repeat.getColorFilter());
		}

		Menu m = menu(a);
		// The menu must match the state left by the indicator clicks, both modes off.
		assertTrue(checked(m, R.id.shuffle_mode, R.id.shuffle_mode_off));
		assertTrue(checked(m, R.id.repeat_mode, R.id.repeat_mode_off));
		// Setting the modes through the menu must also update the indicator tints.
		m.performIdentifierAction(R.id.shuffle_mode_on, 0);
		m.performIdentifierAction(R.id.repeat_mode_all, 0);
		m = menu(a);
		assertTrue(checked(m, R.id.shuffle_mode, R.id.shuffle_mode_on));
		assertTrue(checked(m, R.id.repeat_mode, R.id.repeat_mode_all));
		assertEquals(on, shuffle.getColorFilter());
		assertEquals(on, repeat.getColorFilter());

		// Restart in a new process: the playlist comes from the saved file, the modes from the prefs.
		c.pause().stop().destroy();
		Host.run();
		newProcess();
		a = open().get();
		m = menu(a);
		assertTrue(checked(m, R.id.shuffle_mode, R.id.shuffle_mode_on));
		assertTrue(checked(m, R.id.repeat_mode, R.id.repeat_mode_all));
		assertEquals(on, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(on, ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
		Playlist p = Audio493199_PlaylistManager.getLoadedPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
		// The shuffle order has one entry per track.
		assertEquals(3, p.shuffleOrder.size());
	}

	@Test
	public void refreshShowsProgressUntilExpandedOrError() {
		Audio493199 a = open().get();
		Playlist before = Audio493199_PlaylistManager.getLoadedPlaylist();
		Menu m = menu(a);
		// While the playlist is being expanded, the refresh item shows its expanded action view as
		// progress.
		m.performIdentifierAction(R.id.refresh, 0);
		assertTrue(m.findItem(R.id.refresh).isActionViewExpanded());
		Host.run();
		assertFalse(m.findItem(R.id.refresh).isActionViewExpanded());
		// A completed refresh replaces the loaded playlist object but shows the same three rows.
		assertNotSame(before, Audio493199_PlaylistManager.getLoadedPlaylist());
		assertEquals(ROWS, rows(a));

		m.performIdentifierAction(R.id.refresh, 0);
		assertTrue(m.findItem(R.id.refresh).isActionViewExpanded());
		newProcess(); // nothing left to expand: ERROR_EXPANDING
		Host.run();
		assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio493199_PlaylistManager.getStatus(a));
		// The progress view also collapses when expanding fails.
		assertFalse(m.findItem(R.id.refresh).isActionViewExpanded());
	}
}
