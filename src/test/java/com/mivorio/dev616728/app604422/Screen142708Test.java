/*
 * Robolectric tests for the shuffle and repeat controls of Audio142708, checking the player's
 * modes, the toasts, the checked menu items and the indicators' colours. No HTTP server runs: the
 * stream URL only gets a MediaInfo, so the shadow player can prepare it if shuffle picks it. The
 * cache and player binders are registered for the screen's bind intents, and runServices hands
 * only the player's starts to the player instance; other starts are dropped. start() returns the
 * controller so a test can take the screen down and build a new one against the same player.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Screen142708Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;

    @Before
    public void setUp() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file-descriptor source maps to "asset", so this one 1000 ms MediaInfo covers all
        // bundled tracks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
        // Shuffled, any track (the live stream too) may be the first one played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/Audio142708/stream"), new MediaInfo(1000, 0));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(AudioCacheService.class, "com.mivorio.dev616728.app604422.AudioCache.action.START", cache.onBind(null));
        player = Robolectric.buildService(AudioService.class).create().get();
        bind(AudioService.class, "com.mivorio.dev616728.app604422.audio.action.START", player.onBind(null));
    }

    /**
     * Makes bindService with an intent of this action and class return this binder, under the
     * service's component name.
     */
    private void bind(Class<?> service, String action, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private void runServices() {
        // Idles first so the screen's posted work queues its starts, then again after each start
        // so replies reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returning the controller rather than the activity lets a test run pause, stop and destroy
     * before building a new screen.
     */
    private ActivityController<Audio142708> start() {
        ActivityController<Audio142708> controller = Robolectric.buildActivity(Audio142708.class).setup();
        runServices();
        return controller;
    }

    /** The options menu as the screen prepares it when the user opens it. */
    private Menu openMenu(Audio142708 activity) {
        // PopupMenu supplies a real Menu to inflate into, so onPrepareOptionsMenu can set the
        // checked states on actual items.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreKeptAcrossRestarts() {
        ActivityController<Audio142708> controller = start();
        Audio142708 activity = controller.get();
        // Each indicator click changes the player's mode and shows a toast naming the new mode.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The menu sets repeat-all directly, here from one-track.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The player instance outlives the screen, so the new screen must read the modes back and
        // show them.
        controller.pause().stop().destroy();

        Audio142708 restarted = start().get();
        Menu menu = openMenu(restarted);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // An active mode is drawn in the controls' colour, an inactive one dimmed.
        ImageView play = (ImageView) restarted.findViewById(R.id.play);
        // The indicators' ColorFilter is compared with the play button's, so an active mode must
        // use exactly the same filter.
        assertEquals(play.getColorFilter(), ((ImageView) restarted.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(play.getColorFilter(), ((ImageView) restarted.findViewById(R.id.indicator_repeat)).getColorFilter());

        shadowOf(restarted).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // A new menu is prepared for each check, because checked states are only set when the menu
        // is prepared.
        assertTrue(openMenu(restarted).findItem(R.id.shuffle_mode_off).isChecked());
        assertNotEquals(play.getColorFilter(), ((ImageView) restarted.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void repeatIndicatorCyclesOffOneAllOff() {
        Audio142708 activity = start().get();
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Starting from off, two clicks go off, one track, all tracks; the third click goes back
        // to off.
        repeat.performClick();
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio142708 activity = start().get();
        // Nothing has been played in this test, so there is no current track to go to.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
