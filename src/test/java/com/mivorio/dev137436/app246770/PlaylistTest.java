/*
 * Checks how Playlist picks the next and previous track index under each playback order and repeat
 * mode. threeTracks builds a playlist of three items, so the valid indexes are 0 to 2. The tests
 * then call next with a trigger, and previous, many times in a row on the same playlist. Each
 * index returned is checked, and where it matters so is the current index afterwards; -1 means
 * there is no track to move to.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Track order rules that AudioService and the screen rely on for next and previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final Playlist.TriggerType MANUAL = Playlist.TriggerType.MANUAL;
	/**
	 * ENDED stands for the AUTOMATIC trigger, which is a track finishing by itself rather than a
	 * skip by the user.
	 */
	private static final Playlist.TriggerType ENDED = Playlist.TriggerType.AUTOMATIC;

	/**
	 * Each item gets its own URI, so the three items stay distinct and the indexes returned by the
	 * playlist map one to one onto them.
	 */
	private Playlist threeTracks(Playlist.PlaybackOrder order) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = Radio22800.class.getName();
		builder.items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			final AudioItem.Builder item = new AudioItem.Builder();
			item.uri = "http://localhost/" + i;
			builder.items.add(item.build());
		}
		builder.playbackOrder = order;
		return builder.build();
	}

	@Test
	public void sequentialOrderFollowsTheRepeatMode() {
		final Playlist playlist = threeTracks(Playlist.PlaybackOrder.SEQUENTIAL);
		// OFF: stops at either end and keeps the current track
		assertEquals(0, playlist.next(MANUAL));
		assertEquals(1, playlist.next(ENDED));
		assertEquals(2, playlist.next(MANUAL));
		// At the last track with repeat off, next returns -1, and the following line shows that
		// the current index stays at 2.
		assertEquals(-1, playlist.next(ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(1, playlist.previous());
		playlist.setCurrentIndex(0);
		// Index 0 is set by hand so that previous starts at the first track, where it returns -1
		// with repeat off.
		assertEquals(-1, playlist.previous());

		// ALL_TRACKS wraps both ways
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Wrapping in both directions: previous from 0 gives 2, then next from 2 gives 0.
		assertEquals(2, playlist.previous());
		assertEquals(0, playlist.next(ENDED));

		// ONE_TRACK repeats a track that ended, but a manual skip moves on and wraps
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(2);
		assertEquals(2, playlist.next(ENDED));
		assertEquals(0, playlist.next(MANUAL));
		assertTrue(playlist.isCurrent(0));
	}

	@Test
	public void shuffleAlwaysPicksAnotherTrack() {
		final Playlist playlist = threeTracks(Playlist.PlaybackOrder.SHUFFLE);
		playlist.setCurrentIndex(0);
		// Calls alternate: even passes call next and odd passes call previous. Each call must land
		// on a different, valid index and make that index the current one.
		for (int i = 0; i < 30; i++) {
			final int before = playlist.getCurrentIndex();
			final int after = i % 2 == 0 ? playlist.next(ENDED) : playlist.previous();
			assertNotEquals(before, after);
			assertTrue(playlist.isValidIndex(after));
			assertEquals(after, playlist.getCurrentIndex());
		}
	}
}
