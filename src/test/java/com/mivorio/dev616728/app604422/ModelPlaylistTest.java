/*
 * Checks the playlist model directly, without any service: which resource track lists need
 * expanding by a manager, how next and previous move under each repeat mode, and how lookups,
 * comparisons and shuffle treat the current track. The playlist helper builds the same three-track
 * list each time, an asset, a downloadable file and a stream, so two calls give separate playlists
 * with equal content.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelPlaylistTest {
	/**
	 * The type strings asset, file and stream give tracks 0, 1 and 2 the sources checked in
	 * lookupsAndShuffleKeepTheCurrentTrack.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist playlist = new Playlist.PlaylistExpander("Audio142707/playlist_604422_616728_142707", null)
				.expand(new String[] {"a.wav", "http://localhost/b.mp3", "http://localhost/live"},
						new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "file", "stream"})
				.build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void onlyPodcastEntriesNeedTheManager() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(context, R.array.Audio142707_track_types, R.array.Audio142707_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio142708_track_types, R.array.Audio142708_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.cacheKey = "Audio142708/playlist_604422_616728_142708";
		// Without expansion, building from resources keeps one track per file entry.
		Playlist playlist = expander.fromResources(context, R.array.Audio142708_track_files, R.array.Audio142708_track_titles,
				R.array.Audio142708_track_descriptions, R.array.Audio142708_track_types).build();
		assertEquals(context.getResources().getStringArray(R.array.Audio142708_track_files).length, playlist.size());
		assertEquals("Audio142708", playlist.folder);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// With OFF, previous at the first track and next at the last both stay put.
		Playlist off = playlist(Playlist.RepeatMode.OFF);
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, off.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and completing 2 goes back to 0.
		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.previous();
		assertEquals(2, all.getCurrentIndex());
		all.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, all.getCurrentIndex());

		// ONE_TRACK repeats only on COMPLETED; a MANUAL next still moves from 0 to 1.
		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
		one.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, one.getCurrentIndex());
	}

	@Test
	public void lookupsAndShuffleKeepTheCurrentTrack() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		Playlist other = playlist(Playlist.RepeatMode.OFF);
		assertEquals("Audio142707", playlist.folder);
		assertTrue(playlist.isSamePlaylist(other));
		assertFalse(playlist.isSamePlaylist(null));
		// Two separately built playlists with the same id count as the same playlist and share
		// their order, yet do not match.
		assertFalse(playlist.matches(other));
		assertTrue(playlist.sharesOrderWith(other));
		assertFalse(playlist.isValidIndex(-1));
		// Index 3 is one past the end and gives null rather than throwing.
		assertNull(playlist.getItem(3));
		assertEquals(1, playlist.indexOf(other.getItem(1)));
		assertEquals(2, playlist.indexOfUri("http://localhost/live"));
		assertEquals(-1, playlist.indexOfUri("http://localhost/none"));
		assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(1).isDownloadable() && playlist.getItem(2).source.isLiveStream());

		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		// Each of twenty shuffles must keep the track that was current at index 1 as the current
		// item, wherever it moves.
		for (int i = 0; i < 20; i++) {
			playlist.shuffle();
			assertTrue(AudioItem.areSame(current, playlist.getCurrentItem()));
		}
		assertTrue(playlist.isCurrentIndex(playlist.indexOf(current)));
	}
}
