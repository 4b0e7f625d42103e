/*
 * Runs every screen listed in the launcher end to end with shared in-process player and cache
 * services, and checks the track-info tags on Audio142820. For each screen it starts it from its
 * launcher row, confirms the first title, plays that track, makes the playlist manager load a
 * missing file, and relaunches over a paused player. runServices routes each queued start intent
 * by class name to the instances kept in the services map, so any service a screen starts must be
 * stored there first. A local HTTP server serves a feed on a fixed port while the screens run.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String P = "com.mivorio.dev616728.app604422.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Services keyed by class name; runServices reaches only the ones stored here.
	 */
	private final Map<String, Service> services = new HashMap<>();

	/**
	 * Builds the service, registers its binder for intents with this action and component, and
	 * stores it for dispatch.
	 */
	private <T extends Service> T bind(Class<T> type, String action) {
		T service = Robolectric.buildService(type).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), service.onBind(null));
		services.put(type.getName(), service);
		return service;
	}

	/** Runs the intents the screen started on its services; returns the last playlist-manager action. */
	private String runServices() {
		String managerAction = null;
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Managers are found by class-name suffix and handled synchronously; onHandleIntent is
			// called by reflection because the map holds plain Service references.
			if (name.endsWith("_PlaylistManager")) {
				managerAction = intent.getAction();
				ReflectionHelpers.callInstanceMethod(services.get(name), "onHandleIntent", ClassParameter.from(Intent.class, intent));
			} else if (services.containsKey(name)) {
				services.get(name).onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Null when no manager intent was started.
		return managerAction;
	}

	@Test
	public void eachScreenStartsFromTheLauncherShowsItsListPlaysHearsItsManagerAndLeavesAPausedListAlone() throws Exception {
		// Port 8765 is fixed; every path returns the same one-item RSS feed whose enclosure points
		// back at this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			byte[] feed = "<rss><channel><item><title>Episode</title><enclosure url=\"http://localhost:8765/episode.wav\"/></item></channel></rss>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		// All asset sources map to "asset" with a one-second MediaInfo, so any screen's first
		// track can prepare and play.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
		bind(AudioCacheService.class, P + "AudioCache.action.START");
		AudioService player = bind(AudioService.class, P + "audio.action.START");
		Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ListView rows = (ListView) launcher.findViewById(R.id.launcher_list);
		String[] classes = app.getResources().getStringArray(R.array.launcher_screen_classes);
		for (int row = 0; row < classes.length; row++) {
			// The simple class name, e.g. "Audio142826" from
			// "com.mivorio.dev616728.app604422.Audio142826", names the screen's resources and
			// action strings.
			String id = classes[row].substring(classes[row].lastIndexOf('.') + 1);
			Class<? extends Service> managerClass = Class.forName(classes[row] + "_PlaylistManager").asSubclass(Service.class);
			// A fresh manager per screen, stored before the screen starts so runServices can route
			// its intents.
			services.put(managerClass.getName(), Robolectric.buildService(managerClass).create().get());

			rows.performItemClick(null, row, row);
			Intent started = shadowOf(launcher).getNextStartedActivity();
			// The screen is built from the intent the launcher actually started.
			Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
			runServices();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// The expected title is looked up by name: the first entry of the array
			// "<id>_track_titles".
			String firstTitle = app.getResources().getStringArray(app.getResources().getIdentifier(id + "_track_titles", "array", app.getPackageName()))[0];
			// Passing id as the message names the failing screen.
			assertEquals(id, firstTitle, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

			list.getChildAt(0).performClick();
			runServices();
			assertTrue(id, player.isPlaying());
			assertEquals(id, firstTitle, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

			// LOAD with a file name that is not there; the test expects the last action the
			// manager then starts to be EXPAND for the same screen.
			Intent load = new Intent(P + id + ".PlaylistManager.action.LOAD", null, app, managerClass);
			load.putExtra(P + "PlaylistManager.extra.FILENAME", "missing_playlist.json");
			ReflectionHelpers.callInstanceMethod(services.get(managerClass.getName()), "onHandleIntent", ClassParameter.from(Intent.class, load));
			assertEquals(id, P + id + ".PlaylistManager.action.EXPAND", runServices());

			// A fresh launch leaves the service paused on this list alone.
			screen.findViewById(R.id.pause).performClick();
			runServices();
			// The new screen is discarded; only the player's state is checked after its service
			// intents run.
			Robolectric.buildActivity(screen.getClass(), started).setup();
			runServices();
			assertTrue(id, player.isPaused());
		}
		server.stop(0);
	}

	@Test
	public void trackInfoShowsTheTitleArtistAlbumAndYearTagsOfAnAssetAndOfARemoteFile() throws Exception {
		// No server runs in this test, so the remote row's tags come only from the shadow
		// retriever registrations.
		String[] sources = { "asset", "http://localhost:8765/Audio142820/track.wav" };
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
		int[] views = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text };
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
		bind(AudioCacheService.class, P + "AudioCache.action.START");
		bind(AudioService.class, P + "audio.action.START");
		for (int row = 0; row < sources.length; row++) {
			for (int k = 0; k < keys.length; k++) {
				// Each tag is "tag " plus the row then the key index, e.g. row 1's album (k = 2)
				// is "tag 12", so a value shown for the wrong row or field fails.
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(sources[row]), keys[k], "tag " + row + k);
			}
			// A new screen for each row: Robolectric prepares a managed dialog only when it creates it.
			Audio142820 screen = Robolectric.buildActivity(Audio142820.class).setup().get();
			runServices();
			// Item id row picks the track and group 6 the track-info action, so row 0 must be the
			// asset and row 1 the remote file.
			RoboMenuItem info = new RoboMenuItem(row);
			info.setGroupId(6);
			screen.onContextItemSelected(info);
			// Wait for the background read, then idle so its result reaches the dialog.
			screen.trackInfoTask.get();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			for (int k = 0; k < keys.length; k++) {
				assertEquals("tag " + row + k, ((TextView) dialog.findViewById(views[k])).getText().toString());
			}
		}
	}
}
