package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Playlist's index rules: valid indexes, and next/previous at the ends under each mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist list(Playlist.RepeatMode repeat, int current) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(Host.app());
		e.items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			AudioItem.Builder b = new AudioItem.Builder();
			b.uri = "track_" + i + ".wav";
			e.items.add(b.build());
		}
		e.repeatMode = repeat;
		Playlist p = e.build();
		p.setCurrentIndex(current);
		return p;
	}

	@Test
	public void validIndexes() {
		Playlist p = list(Playlist.RepeatMode.OFF, -1);
		assertFalse(p.isValidIndex(-1));
		assertTrue(p.isValidIndex(0) && p.isValidIndex(2));
		assertFalse(p.isValidIndex(3));
		assertNull(p.getItem(3));
		assertNull(p.getCurrentItem());
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		Playlist p = list(Playlist.RepeatMode.OFF, 2);
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
			p = list(mode, 2);
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(0, p.getCurrentIndex());
			assertTrue(p.previous());
			assertEquals(2, p.getCurrentIndex());
		}
		// A finished track plays again under ONE_TRACK, the next one under ALL_TRACKS.
		p = list(Playlist.RepeatMode.ONE_TRACK, 1);
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		p = list(Playlist.RepeatMode.ALL_TRACKS, 1);
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleOrderIsFollowed() {
		Playlist p = list(Playlist.RepeatMode.OFF, 2);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		ArrayList<Integer> order = new ArrayList<>(p.shuffleOrder);
		Integer[] sorted = order.toArray(new Integer[0]);
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(sorted));
		p.setCurrentIndex(order.get(0));
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(1).intValue(), p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(2).intValue(), p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.previous());
		assertEquals(order.get(1).intValue(), p.getCurrentIndex());
	}
}
