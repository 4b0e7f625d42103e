/*
 * Robolectric tests for how Audio142801 builds its playlist: a podcast feed is expanded into the
 * list, saved to Audio142801_playlist.json, refreshed from the menu, and kept when a refresh
 * fails. Sharing and a late player bind are checked too. The HTTP server starts once per class and
 * reads the static volatile feed on every request, so a test changes what the server returns by
 * assigning feed; null makes the server answer 404. setUp resets the feed to one episode and
 * builds fresh cache, player and manager instances. runServices delivers the screen's starts to
 * the manager and the player by hand.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Screen142801Test {
	private static final String CACHE_START = "com.mivorio.dev616728.app604422.AudioCache.action.START";
	/**
	 * %1$d is used twice, so feedOf(2) yields "Episode 1" at /1.wav and "Episode 2" at /2.wav.
	 */
	private static final String EPISODE = "<item><title>Episode %1$d</title><enclosure url=\"http://localhost:8765/Audio142801/%1$d.wav\"/></item>";

	private final Application app = RuntimeEnvironment.getApplication();
	private static HttpServer server;
	/**
	 * Volatile because the server's handler threads read it while the test thread assigns it.
	 */
	private static volatile String feed;
	private AudioService player;
	private Audio142801_PlaylistManager manager;

	/** The port of a server another test class stopped is freed a moment later (JDK 17), so the bind is retried. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Up to 51 binds with 100 ms between them, 5 s in all, before the BindException is
		// rethrown.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		server.createContext("/Audio142801/feed.xml", exchange -> {
			// Read once into a local, so the null check and the body both use the same value even
			// if a test assigns feed in between.
			String text = feed;
			if (text == null) {
				// A length of -1 tells HttpExchange that no body follows.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = text.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		// Cleared so the next startServer for this class runs its bind loop again instead of
		// reusing a stopped server.
		server = null;
	}

	@Before
	public void setUp() {
		// Every test begins with a one-episode feed, which expands to "Intro|Episode 1|Bonus
		// Track|".
		feed = feedOf(1);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
		// Only episode 1's URL is given a MediaInfo; the refresh test adds episode 2 to the list
		// but never plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/Audio142801/1.wav"), new MediaInfo(1000, 0));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(CACHE_START, null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		player = Robolectric.buildService(AudioService.class).create().get();
		// Registered by component alone, so any bind to AudioService gets this binder whatever the
		// intent's action.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		manager = Robolectric.buildService(Audio142801_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	/**
	 * Episodes are numbered from 1; feedOf(0) gives a channel with a title and no items.
	 */
	private static String feedOf(int episodes) {
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= episodes; i++) {
			items.append(String.format(EPISODE, i));
		}
		return "<rss><channel><title>Cast</title>" + items + "</channel></rss>";
	}

	/** Runs what the screen started on the playlist manager and the player, until nothing is left. */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio142801_PlaylistManager.class.getName())) {
				manager.onHandleIntent(intent);
			}
			else if (name.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ActivityController<Audio142801> start() {
		ActivityController<Audio142801> controller = Robolectric.buildActivity(Audio142801.class).setup();
		runServices();
		return controller;
	}

	/**
	 * Joins the titles of the laid-out rows, each followed by '|', such as "Intro|Episode 1|Bonus
	 * Track|".
	 */
	private static String rows(Audio142801 activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			text.append(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
		}
		return text.toString();
	}

	private String shared(Audio142801 activity) {
		// Takes the next started activity off the queue, so calls must follow the shares one to
		// one and in order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void podcastIsExpandedAndSavedThenLoadedFromTheFileByTheNextScreen() {
		ActivityController<Audio142801> first = start();
		assertEquals("Intro|Episode 1|Bonus Track|", rows(first.get()));
		// After the first load the manager records that it saved the expanded list.
		assertEquals(PlaylistStatus.SAVED, Audio142801_PlaylistManager.readStatus(first.get()));
		first.pause().stop().destroy();
		runServices();

		// The feed now returns 404, so the second screen's list can only come from the saved file.
		feed = null;
		Audio142801 second = start().get();

		assertEquals("Intro|Episode 1|Bonus Track|", rows(second));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
	}

	@Test
	public void refreshReadsTheFeedAgainSavesItAndKeepsTheTrackPlaying() throws Exception {
		Audio142801 activity = start().get();
		// Kept before the click so the same item can be checked while the refresh runs and after
		// it ends.
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		feed = feedOf(2);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The action view stays expanded while the refresh is pending, because runServices has not
		// yet run it.
		assertTrue(refresh.isActionViewExpanded());
		runServices();

		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Intro|Episode 1|Episode 2|Bonus Track|", rows(activity));
		// The new list has four items, and the player stays on "Intro" at index 0 and keeps
		// playing.
		assertEquals(4, player.getPlaylist().size());
		assertEquals("Intro", player.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		// Reads the file back on its own to show the refreshed list was saved: index 2 is now
		// "Episode 2".
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio142801_playlist.json");
		assertEquals("Episode 2", loader.getPlaylist(app).getItem(2).title);
	}

	@Test
	public void failedRefreshStopsTheIndicationAndKeepsTheList() {
		Audio142801 activity = start().get();
		Playlist shown = player.getPlaylist();
		// The next request gets a 404, so the refresh fails.
		feed = null;

		shadowOf(activity).clickMenuItem(R.id.refresh);
		runServices();

		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio142801_PlaylistManager.readStatus(activity));
		assertEquals("Intro|Episode 1|Bonus Track|", rows(activity));
		// assertSame shows the player still holds the very same playlist object, which the failed
		// refresh did not replace.
		assertSame(shown, player.getPlaylist());
	}

	@Test
	public void shareFromTheMenuSharesThePlayingTrackAndFromTheContextMenuTheChosenRow() {
		Audio142801 activity = start().get();
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		runServices();

		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Episode 1 http://localhost:8765/Audio142801/1.wav", shared(activity));

		// The item id is the row's position and group 4 picks share. Row 2 is "Bonus Track",
		// shared with its URL.
		RoboMenuItem row = new RoboMenuItem(2);
		row.setGroupId(4);
		assertTrue(activity.onContextItemSelected(row));
		assertEquals("Listening to Bonus Track http://localhost:8765/Audio142801/track.wav", shared(activity));
		// Row 0, "Intro", is shared by title alone, with no URL.
		row.setItemId(0);
		activity.onContextItemSelected(row);
		assertEquals("Listening to Intro", shared(activity));
	}

	@Test
	public void aFreshScreenLeavesThePlayerPausedOnItsListAloneWhenTheBindConnectsAfterTheListLoaded() {
		Audio142801 first = start().get();
		((RecyclerView) first.findViewById(R.id.recycler)).getChildAt(1).performClick();
		runServices();
		first.findViewById(R.id.pause).performClick();
		runServices();
		// On a device the manager may deliver the list before the player's bind connects.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
		Audio142801 second = start().get();
		// Delivers the connection late through the screen's own ServiceConnection, after the list
		// has loaded.
		ReflectionHelpers.<ServiceConnection>getField(second, "playerConnection").onServiceConnected(new ComponentName(app, AudioService.class), player.onBind(null));
		runServices();
		// The late connection must leave the player paused on "Episode 1".
		assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
		assertEquals("Episode 1", player.getCurrentItem().title);
	}
}
