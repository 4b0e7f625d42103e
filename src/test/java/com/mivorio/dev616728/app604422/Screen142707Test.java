/*
 * Robolectric tests for the Audio142707 screen, run against real AudioService, AudioCacheService
 * and playlist-manager instances and a local HTTP server that serves a one-item podcast feed.
 * setUp registers the cache and player binders for the exact intents the screen binds with, so
 * bindService hands the screen these same instances. runServices then delivers each service start
 * the screen queued to the matching instance by hand, idling the main looper between starts. Each
 * test builds the screen with start(), acts on rows, buttons or menus, and checks both the
 * player's state and the text the screen shows.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Screen142707Test {
	/**
	 * The feed has a single item, so the expanded list gains exactly one podcast row, which the
	 * first test expects as the fourth and last row. Its enclosure URL must stay on the server's
	 * port and path prefix.
	 */
	private static final String FEED = "<rss><channel><title>Cast</title>"
			+ "<item><title>Episode One</title><enclosure url=\"http://localhost:8765/Audio142707/one.wav\"/></item>"
			+ "</channel></rss>";

	/**
	 * URL of a track the screen plays from the server. Tests that reach it register a MediaInfo
	 * for it so the shadow player can prepare it.
	 */
	private static final String FILE_URL = "http://localhost:8765/Audio142707/episode.wav";
	/**
	 * Prefix of the action strings the screen's bind intents carry; the registered intents must
	 * match them.
	 */
	private static final String P = "com.mivorio.dev616728.app604422.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * One player instance serves both the bind and the started commands, so whatever the screen
	 * does through either path lands on the object the assertions read.
	 */
	private AudioService player;
	/**
	 * Never bound: runServices calls its onHandleIntent directly on the test thread, so its work
	 * finishes before the next idle.
	 */
	private Audio142707_PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		// Other screen tests serve the same port: wait for it to be free.
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			}
			catch (BindException e) {
				if (tries == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		// Only the feed path is served; any other path, such as the enclosure URLs, gets the
		// HttpServer's default 404.
		server.createContext("/Audio142707/feed.xml", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Maps every file-descriptor data source, as the screen's bundled tracks use, to the one
		// key "asset", so the single MediaInfo below covers all of them. Its 120000 ms shows as
		// 2:00.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(120000, 0));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binds the cache binder for the cache's start intent; the action, the component and the
		// class must all match the intent the screen binds with.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		manager = Robolectric.buildService(Audio142707_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		DataSource.reset();
	}

	/** Runs what the screen started on the playlist manager and the player, until nothing is left. */
	private void runServices() {
		// Idling first lets work the screen posted run and queue its service starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Drains the started-service queue. Starts for components other than the manager and the
		// player are taken off the queue and dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio142707_PlaylistManager.class.getName())) {
				manager.onHandleIntent(intent);
			}
			else if (name.equals(AudioService.class.getName())) {
				// Flags 0 and start id 1 on every call, because the test never stops the service
				// by id.
				player.onStartCommand(intent, 0, 1);
			}
			// Idles after each start so results posted back to the screen arrive before the next
			// start is handled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Audio142707 start() {
		// setup() runs create, start and resume; runServices then lets the binds and the playlist
		// load finish before a test touches the screen.
		Audio142707 activity = Robolectric.buildActivity(Audio142707.class).setup().get();
		runServices();
		return activity;
	}

	private static String text(Audio142707 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rowTitle(RecyclerView recycler, int row) {
		return ((TextView) recycler.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
	}

	private void click(Audio142707 activity, int id) {
		activity.findViewById(id).performClick();
		runServices();
	}

	@Test
	public void itsListShowsTheTracksAndTheExpandedPodcast() {
		RecyclerView recycler = (RecyclerView) start().findViewById(R.id.recycler);
		String[] titles = {"First Tone", "Second Tone", "Downloadable Track", "Episode One"};
		// Rows are read by child index, which matches adapter position only while the list is
		// unscrolled and every row is laid out.
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aRowTapPlaysThroughTheServiceAndTheControlsFollow() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_URL), new MediaInfo(120000, 0));
		Audio142707 activity = start();
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		runServices();
		assertTrue(player.isPlaying());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals("Second Tone", text(activity, R.id.track_title));
		// The 120000 ms duration formats as minutes and seconds, 2:00.
		assertEquals("2:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		click(activity, R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		click(activity, R.id.play);
		assertTrue(player.isPlaying());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser true stands for a drag to 65000 ms, which the label shows as 1:05, because 65 s
		// is 1 min 5 s.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		runServices();
		assertEquals(65000, player.getCurrentPosition());
		assertEquals("1:05", text(activity, R.id.time_current));
		// Advancing the main looper's clock lets the playing shadow player and the screen's
		// periodic label update move past 1:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("1:06", text(activity, R.id.time_current));

		// From index 1, next goes to row 2 and prev returns to row 1, with playback kept running.
		click(activity, R.id.next);
		assertEquals("Downloadable Track", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("Second Tone", text(activity, R.id.track_title));
		assertTrue(player.isPlaying());
	}

	@Test
	public void withShuffleOnATappedRowPlaysTheTrackItShowsAndNextFollowsTheRows() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_URL), new MediaInfo(120000, 0));
		// With shuffle on, any track, including the podcast episode, may be the one played, so
		// both server URLs need a MediaInfo.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/Audio142707/one.wav"), new MediaInfo(120000, 0));
		Audio142707 activity = start();
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Shuffled again until the first track has moved, so the first row must change.
		do {
			// Each click of the menu item shuffles the player's playlist again through the
			// service.
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
			runServices();
		} while ("First Tone".equals(player.getPlaylist().getItem(0).title));
		String shown = rowTitle(recycler, 0);
		recycler.getChildAt(0).performClick();
		runServices();
		// Row 0 must show the shuffled order, so tapping it plays exactly the title the row
		// displays, and next then plays row 1's title.
		assertEquals(shown, text(activity, R.id.track_title));
		click(activity, R.id.next);
		assertEquals(rowTitle(recycler, 1), text(activity, R.id.track_title));
	}

	@Test
	public void aPausedFileTrackOffersResetProgressWhichSeeksToTheStart() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_URL), new MediaInfo(120000, 0));
		Audio142707 activity = start();
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.getChildAt(2).performClick();
		runServices();
		// 3000 ms of playing moves the shadow player's position to at least 3000, so there is
		// progress to reset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		click(activity, R.id.pause);
		assertTrue(player.getCurrentPosition() >= 3000);

		// Builds the row's real context menu and keeps the last item in group 18, the one the test
		// expects to be titled "Reset progress".
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.getChildAt(2).createContextMenu(menu);
		MenuItem reset = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 18) {
				reset = menu.getItem(i);
			}
		}
		// Fails with a NullPointerException if no item in the menu has group 18.
		assertEquals("Reset progress", reset.getTitle().toString());
		activity.onContextItemSelected(reset);
		runServices();
		// Reset seeks the current track to 0, which the label shows as 0:00.
		assertEquals(0, player.getCurrentPosition());
		assertEquals("0:00", text(activity, R.id.time_current));
	}

	@Test
	public void assetTrackInfoStillFetchedWhenTheScreenIsRecreatedBeforeItsPodcastListLoads() throws Exception {
		// The title tag the info fetch should find for every bundled track.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		PausedExecutorService fetches = new PausedExecutorService();
		// AsyncTask work is held in this executor until runAll, so the fetch is still pending when
		// the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		ActivityController<Audio142707> controller = Robolectric.buildActivity(Audio142707.class).setup();
		runServices();
		// Item id 0 with group 6 asks for row 0's info. The expected dialog text is that row's
		// title, a blank line, and the tag.
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		controller.get().onContextItemSelected(info);
		// Recreated while the fetch runs. A device then restores the wait dialog through
		// onCreateDialog and onPrepareDialog, before the manager has loaded the playlist;
		// Robolectric's showDialog keeps no managed dialogs, so the test makes those two calls.
		Audio142707 recreated = controller.recreate().get();
		recreated.onPrepareDialog(3, recreated.onCreateDialog(3));
		// runAll runs the held fetch; idling then delivers its result to the recreated screen on
		// the main looper.
		fetches.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("First Tone\n\nTagged", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aFreshScreenLeavesThePlayerPausedOnItsListAloneWhenTheBindConnectsAfterTheListLoaded() {
		Audio142707 first = start();
		((RecyclerView) first.findViewById(R.id.recycler)).getChildAt(1).performClick();
		runServices();
		click(first, R.id.pause);
		// On a device the manager may deliver the list before the player's bind connects.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
		Audio142707 second = start();
		// Delivers the connection late by calling the screen's own ServiceConnection with the same
		// binder, after the list has loaded.
		ReflectionHelpers.<ServiceConnection>getField(second, "playerConnection").onServiceConnected(new ComponentName(app, AudioService.class), player.onBind(null));
		runServices();
		// The late connection must leave the player paused on index 1 and not restart or replace
		// its playlist.
		assertTrue(player.isPaused());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
	}
}
