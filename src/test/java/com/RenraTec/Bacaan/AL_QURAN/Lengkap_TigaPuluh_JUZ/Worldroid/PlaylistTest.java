/*
 * Builds a three-item playlist directly through the expander and checks index validity and
 * navigation through the shuffle order; no service or screen is involved.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Playlist's index rules: valid indexes, and next/previous through the shuffle order, stopping at
 * its ends under OFF. The ends under the other repeat modes run through the service in
 * AudioServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/** Three tracks, repeat OFF. */
	private static Playlist list(int current) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(Host.app());
		e.items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			AudioItem.Builder b = new AudioItem.Builder();
			b.uri = "track_" + i + ".wav";
			e.items.add(b.build());
		}
		Playlist p = e.build();
		// An index of -1 means there is no current item.
		p.setCurrentIndex(current);
		return p;
	}

	@Test
	public void validIndexes() {
		Playlist p = list(-1);
		assertFalse(p.isValidIndex(-1));
		assertTrue(p.isValidIndex(0) && p.isValidIndex(2));
		assertFalse(p.isValidIndex(3));
		// An out-of-range index returns null instead of throwing; with no current index,
		// getCurrentItem is null as well.
		assertNull(p.getItem(3));
		assertNull(p.getCurrentItem());
	}

	@Test
	public void shuffleOrderIsFollowedToItsEnds() {
		Playlist p = list(2);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle() is called explicitly after SHUFFLE is set. The sorted copy must be exactly 0,
		// 1, 2, so the order is a permutation.
		p.shuffle();
		ArrayList<Integer> order = new ArrayList<>(p.shuffleOrder);
		Integer[] sorted = order.toArray(new Integer[0]);
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(sorted));
		// The walk starts at the first shuffle position. Two next calls reach order[2], and a
		// third returns false under OFF.
		p.setCurrentIndex(order.get(0));
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(1).intValue(), p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(2).intValue(), p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.previous());
		assertEquals(order.get(1).intValue(), p.getCurrentIndex());
		assertTrue(p.previous());
		// previous at the first position returns false and leaves the index on order[0].
		assertFalse(p.previous());
		assertEquals(order.get(0).intValue(), p.getCurrentIndex());
	}
}
