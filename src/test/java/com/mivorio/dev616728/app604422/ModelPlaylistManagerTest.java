/*
 * Runs the same playlist requests against each of the ten playlist manager services and checks the
 * broadcasts each one sends. A local HTTP server serves a small RSS feed with two items that have
 * enclosures and one that has none, and each manager's base context is swapped for one whose
 * Resources return four fixed string arrays, so the track list comes from the test. Requests are
 * handed to onHandleIntent directly through reflection, so they run synchronously on the test
 * thread and their broadcasts can be read right after. Saved playlist files carry over between
 * calls within a test, which the load, expand, save and reload sequence depends on.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelPlaylistManagerTest {
	/**
	 * Every manager here must answer the same action and extra names, differing only in its id,
	 * which the tests take from characters 5 to 10 of the simple name.
	 */
	private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
			Audio142703_PlaylistManager.class, Audio142707_PlaylistManager.class, Audio142708_PlaylistManager.class,
			Audio142799_PlaylistManager.class, Audio142801_PlaylistManager.class, Audio142804_PlaylistManager.class,
			Audio142806_PlaylistManager.class, Audio142809_PlaylistManager.class, Audio142820_PlaylistManager.class,
			Audio142826_PlaylistManager.class);
	/**
	 * Prefix of the extra keys; request() and handle() both build names from it.
	 */
	private static final String EXTRA = "com.mivorio.dev616728.app604422.PlaylistManager.extra.";
	/**
	 * Two of the three items carry an enclosure, so the podcast entry expands to two FILE tracks
	 * and No audio is dropped.
	 */
	private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Cast</title><description>About it</description><link>http://localhost/cast</link>"
			+ "<itunes:author>Ann</itunes:author><category>Talk</category>"
			+ "<item><title>One</title><description>First</description><enclosure url=\"http://localhost/1.mp3\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String feedUrl;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The four track arrays under ids 1..4: an asset, a stream and a podcast feed. */
	private IntentService manager(Class<? extends IntentService> managerClass, String podcastUrl) {
		IntentService pm = Robolectric.buildService(managerClass).create().get();
		final Context base = pm.getBaseContext();
		// Rows are indexed by resource id minus one: files are id 1, titles 2, descriptions 3 and
		// types 4, matching the ids request() puts in its extras; the third file is the feed URL
		// for the podcast entry.
		final String[][] arrays = {
				{"a.wav", "http://localhost/live", podcastUrl},
				{"Tone", "Radio", "Cast"},
				{"A tone", "Live", "Feed"},
				{"asset", "stream", "podcast"}};
		// Only getStringArray is overridden, and an id outside 1 to 4 throws
		// ArrayIndexOutOfBoundsException.
		final Resources resources = new Resources(base.getAssets(), base.getResources().getDisplayMetrics(), base.getResources().getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays[id - 1];
			}
		};
		// Replaces the wrapper's mBase field by reflection, so the manager's getResources reaches
		// the fixed arrays while other calls still go to the real base context.
		ReflectionHelpers.setField(pm, "mBase", new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return resources;
			}
		});
		return pm;
	}

	/**
	 * The file name follows the Audio<id>_playlist.json pattern that saveBase and the reload check
	 * also use; with SAVE_AFTER_EXPANDING set, EXPAND is expected to give PLAYLIST_EXPANDED
	 * PLAYLIST_SAVED.
	 */
	private Intent request(String id, String action) {
		return new Intent("com.mivorio.dev616728.app604422.Audio" + id + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", "Audio" + id + "_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs the request on the manager and returns "BROADCAST[:STATUS]" for each broadcast it sent. */
	private String handle(IntentService pm, Intent intent) throws Exception {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The count before the call marks where this request's broadcasts begin.
		int before = sent.size();
		// getDeclaredMethod finds it only when the manager class itself declares it; it is
		// protected, so it is made accessible.
		Method onHandleIntent = pm.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(pm, intent);
		StringBuilder result = new StringBuilder();
		for (Intent broadcast : sent.subList(before, sent.size())) {
			String action = broadcast.getAction();
			// Keeps the text after the last dot, so an action ending in .PLAYLIST_LOADED becomes
			// PLAYLIST_LOADED.
			result.append(action.substring(action.lastIndexOf('.') + 1));
			if (broadcast.hasExtra(EXTRA + "STATUS")) {
				result.append(':').append(broadcast.getStringExtra(EXTRA + "STATUS"));
			}
			result.append(' ');
		}
		return result.toString().trim();
	}

	/**
	 * Writes a playlist built from a fresh expander with only the cache key set, under the
	 * manager's file name, so the next LOAD finds a file.
	 */
	private static void saveBase(Context context, String id) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.cacheKey = "Audio" + id + "/playlist_604422_616728_" + id;
		new Playlist.PlaylistLoader(expander.build()).save(context, "Audio" + id + "_playlist.json");
	}

	@Test
	public void eachManagerLoadsExpandsSavesAndReloads() throws Exception {
		for (Class<? extends IntentService> managerClass : MANAGERS) {
			// For Audio142703_PlaylistManager this gives 142703, used in the file name, the action
			// and the assertion message.
			String id = managerClass.getSimpleName().substring(5, 11);
			IntentService pm = manager(managerClass, feedUrl);
			// Before any file is saved, LOAD must report NOT_FOUND.
			assertEquals(id, "PLAYLIST_NOT_LOADED:NOT_FOUND", handle(pm, request(id, "LOAD")));
			saveBase(app, id);
			assertEquals(id, "PLAYLIST_LOADED", handle(pm, request(id, "LOAD")));
			assertEquals(id, "PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(pm, request(id, "EXPAND")));
			assertEquals(id, "PLAYLIST_SAVED", handle(pm, request(id, "SAVE")));
			assertEquals(id, "PLAYLIST_LOADED", handle(pm, request(id, "LOAD")));

			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(app, "Audio" + id + "_playlist.json");
			Playlist saved = loader.getPlaylist(app);
			// The id set by saveBase survives, and the folder equals the part of it before the
			// slash.
			assertEquals("Audio" + id + "/playlist_604422_616728_" + id, saved.id);
			assertEquals("Audio" + id, saved.folder);
			// Channel title, description, link, itunes:author and category from the feed end up on
			// the playlist.
			assertEquals("Cast|About it|http://localhost/cast|Ann|Talk", saved.title + "|" + saved.description + "|" + saved.link + "|" + saved.author + "|" + saved.category);
			// The asset and stream entries plus the two feed items with enclosures.
			assertEquals(4, saved.size());
			assertEquals("a.wav ASSET|http://localhost/live STREAM|http://localhost/1.mp3 FILE|http://localhost/2.mp3 FILE",
					saved.getItem(0).uri + " " + saved.getItem(0).source + "|" + saved.getItem(1).uri + " " + saved.getItem(1).source + "|"
					+ saved.getItem(2).uri + " " + saved.getItem(2).source + "|" + saved.getItem(3).uri + " " + saved.getItem(3).source);
			assertEquals("One First", saved.getItem(2).title + " " + saved.getItem(2).description);
		}
	}

	@Test
	public void staleCancelledAndBadFeedAreReported() throws Exception {
		for (Class<? extends IntentService> managerClass : MANAGERS) {
			String id = managerClass.getSimpleName().substring(5, 11);
			saveBase(app, id);
			// Waits 5 ms so the saved file is already older than the 1 ms MAX_AGE_MILLISECS below
			// and LOAD reports STALE.
			Thread.sleep(5);
			// The feed URL points to a path the server has no context for, so EXPAND reports
			// ERROR_EXPANDING.
			IntentService pm = manager(managerClass, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.xml");
			assertEquals(id, "PLAYLIST_NOT_LOADED:STALE", handle(pm, request(id, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
			// Without a max age the same file loads normally.
			assertEquals(id, "PLAYLIST_LOADED", handle(pm, request(id, "LOAD")));
			assertEquals(id, "ERROR:ERROR_EXPANDING", handle(pm, request(id, "EXPAND")));

			// CANCEL is sent through onStartCommand rather than handled directly, and the LOAD
			// after it must report CANCELLED_LOADING.
			pm.onStartCommand(request(id, "CANCEL"), 0, 1);
			assertEquals(id, "ERROR:CANCELLED_LOADING", handle(pm, request(id, "LOAD")));
		}
	}
}
