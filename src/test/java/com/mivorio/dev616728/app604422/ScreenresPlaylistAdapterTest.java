/*
 * Checks how PlaylistAdapter renders Audio142806's three-track playlist in a RecyclerView and
 * which context-menu groups each row offers as the current index, playback state and cache state
 * change. The test class is itself the click and menu listener: clicks are recorded in order, and
 * every menu opens with a group-6 item whose id is the row. menuGroups checks that every item id
 * is the row and returns the groups in order.
 */
package com.mivorio.dev616728.app604422;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev616728.app604422.AudioService.PlaybackState;
import com.mivorio.dev616728.app604422.CacheItem.ItemStatus;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenresPlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Row positions passed to onItemClick, in click order.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private RecyclerView recycler;

    @Override
    public void onItemClick(int position) {
        clicks.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // This group-6 item comes first in every expected group list.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Before
    public void setUp() {
        // Audio142806's tracks: two assets, then a downloadable file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.cacheKey = "Audio142806/playlist_604422_616728_142806";
        playlist = expander.fromResources(context, R.array.Audio142806_track_files, R.array.Audio142806_track_titles,
                R.array.Audio142806_track_descriptions, R.array.Audio142806_track_types).build();
        adapter = new PlaylistAdapter(context, this, this, null, R.layout.audio_list_row_audio142806);
        recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        // Children exist only after measure and layout, so rows are laid out before any test reads
        // them.
        layOut();
    }

    /**
     * An exact 480 by 800 leaves room for all three rows, so child index equals adapter position.
     */
    private void layOut() {
        recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private List<Integer> menuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(context);
        // Only laid-out rows can be asked; position 2 works because all three rows fit.
        recycler.getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsShowTitlesAndStateAndClicksReachListener() {
        // Row 1 is current and playing, so only its state view is VISIBLE; row 0's is INVISIBLE,
        // not GONE.
        playlist.setCurrentIndex(1);
        playlist.playbackState = PlaybackState.Playing;
        // Re-laying out after notifyDataSetChanged rebinds the rows with the new state.
        adapter.notifyDataSetChanged();
        layOut();

        assertEquals(3, recycler.getChildCount());
        assertEquals("Ding", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Long Track", ((TextView) recycler.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.row_state).getVisibility());

        recycler.getChildAt(2).performClick();
        assertEquals(asList(2), clicks);
    }

    @Test
    public void menuPlayActionsFollowPlaybackState() {
        playlist.setCurrentIndex(0);
        playlist.playbackState = PlaybackState.Playing;
        // With row 0 current, Playing gives 16, 17 and 18 on it and only 14 on row 1; Paused swaps
        // 16 for 15; Stopped drops the current row back to 14 like any other.
        assertEquals(asList(6, 16, 17, 18), menuGroups(0));
        assertEquals(asList(6, 14), menuGroups(1));

        playlist.playbackState = PlaybackState.Paused;
        assertEquals(asList(6, 15, 17, 18), menuGroups(0));

        playlist.playbackState = PlaybackState.Stopped;
        assertEquals(asList(6, 14), menuGroups(0));
    }

    @Test
    public void menuCacheActionsFollowKindAndCacheState() {
        playlist.setCurrentIndex(0);
        // This cache service is only handed to the adapter, not bound.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        adapter.setCacheManager(cache);
        String uri = playlist.uriAt(2);

        // Row 1, an asset, gets no cache groups; the downloadable row 2 gets 11 and 12 with no
        // status, 13 while DOWNLOADING, and 19 and 18 once available, DOWNLOADED and at progress
        // 5000.
        assertEquals(asList(6, 14), menuGroups(1));
        assertEquals(asList(6, 14, 11, 12), menuGroups(2));

        cache.setStatus(uri, ItemStatus.DOWNLOADING);
        assertEquals(asList(6, 14, 13), menuGroups(2));

        cache.setAvailable(uri, true);
        cache.setStatus(uri, ItemStatus.DOWNLOADED);
        cache.setProgress(uri, 5000);
        assertEquals(asList(6, 14, 19, 18), menuGroups(2));
    }
}
