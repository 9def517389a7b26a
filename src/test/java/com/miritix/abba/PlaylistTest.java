/*
 * Checks Playlist navigation on the four-track list built from Audio549704's resource arrays:
 * moveNext for TRACK_END and MANUAL, and movePrevious, under each repeat mode, then the shuffle
 * order and isExpandable. Each test, and each shuffle run, builds a new list through expanded(),
 * so repeat and shuffle settings never carry from one check to the next.
 */
package com.miritix.abba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist rules the screens' prev / next (while the service holds another list) and the
 * service's track end rest on, on the four-track list the manager expands for Audio549704.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Audio549704's list, expanded as its manager does it. */
	private Playlist expanded() {
		new Playlist.PlaylistBuilder(app);
		// These are the same four arrays the EXPAND intent names in PlaylistManagerTest, so the
		// list has the same four tracks.
		String[] files = app.getResources().getStringArray(R.array.Audio549704_track_files);
		String[] titles = app.getResources().getStringArray(R.array.Audio549704_track_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.Audio549704_track_descriptions);
		String[] types = app.getResources().getStringArray(R.array.Audio549704_track_types);
		return new Playlist.PlaylistBuilder("Audio549704/playlist_1", "Audio549704/playlist_1")
				.addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void movesFollowTheRepeatMode() {
		Playlist playlist = expanded();
		assertEquals(4, playlist.size());
		// With repeat off, neither reason moves past index 3 and movePrevious does not go below 0;
		// both return false and leave the index unchanged.
		playlist.setCurrentIndex(3);
		// repeat off: nothing after the last track, nothing before the first
		assertFalse(playlist.moveNext(Playlist.AdvanceReason.TRACK_END));
		assertFalse(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.movePrevious());
		assertEquals(0, playlist.getCurrentIndex());
		// one track: its end plays it again, a manual next moves on
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_END));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		// all tracks: past the last comes the first, before the first the last
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_END));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.movePrevious());
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.isCurrent(3) && !playlist.isCurrent(0));
	}

	@Test
	public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
		// The shuffle order is random, so five runs make a repeated or skipped track more likely
		// to show up.
		for (int run = 0; run < 5; run++) {
			Playlist playlist = expanded();
			playlist.setCurrentIndex(2);
			// set as the screens set it after a load, without shuffle()
			playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			List<Integer> played = new ArrayList<>(Arrays.asList(2));
			// Repeat is off, so the loop stops once every track has played: four indices in all,
			// each different.
			while (playlist.moveNext(Playlist.AdvanceReason.TRACK_END)) {
				played.add(playlist.getCurrentIndex());
			}
			assertEquals(4, played.size());
			assertEquals(4, new HashSet<>(played).size());
			// previous walks the same order back
			for (int i = 2; i >= 0; i--) {
				playlist.movePrevious();
				assertEquals(played.get(i), Integer.valueOf(playlist.getCurrentIndex()));
			}
			// a new shuffle keeps the current track first
			playlist.setCurrentIndex(1);
			// After shuffling from index 1, exactly three more moves remain, so the current track
			// comes first in the new order.
			playlist.shuffle();
			int steps = 0;
			while (playlist.moveNext(Playlist.AdvanceReason.TRACK_END)) {
				steps++;
			}
			assertEquals(3, steps);
		}
	}

	@Test
	public void aListWithAPlaylistFileIsExpandable() {
		// True for Audio549704's arrays, whose expansion produces the remote and live items, and
		// false for Audio549481's fixed list.
		assertTrue(Playlist.isExpandable(app, R.array.Audio549704_track_types, R.array.Audio549704_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio549481_track_types, R.array.Audio549481_track_files));
	}
}
