/*
 * Robolectric tests for the context-menu actions of Audio142806 that download, play, cancel,
 * delete and reset one file track, run against real cache, player and FileDownloader services.
 * setUp binds the cache and player and waits until the cache broadcasts LOADED. Each test that
 * needs the track serves it from its own HTTP server. runServices dispatches every started
 * service, including FileDownloader and any other service, which it builds on demand. await polls
 * in real time and runs services between polls, because the server answers on its own threads.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Screen142806Test {
	private static final String P = "com.mivorio.dev616728.app604422.";
	private static final String TRACK = "http://localhost:8765/Audio142806/track.wav";
	/**
	 * Body of the served track. The shadow player never reads these bytes: it plays the cached
	 * copy through the MediaInfo registered for the cache path.
	 */
	private static final byte[] AUDIO = "RIFF-track-bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private AudioService player;
	private AudioCacheService cache;
	private Audio142806 activity;
	private ServiceController<FileDownloader> downloader;

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted for the whole test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cache);
		player = Robolectric.buildService(AudioService.class).create().get();
		bind(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
		// Keyed by the path the cache gives the track's file, so playing the downloaded copy
		// prepares with a 2000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.createFilePath(TRACK)), new MediaInfo(2000, 0));
		// A one-element array, so the anonymous receiver can set a flag the test reads after the
		// screen has started.
		final boolean[] loaded = {false};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded[0] = true;
			}
		}, new IntentFilter(AudioCacheService.LOADED));
		activity = Robolectric.buildActivity(Audio142806.class).setup().get();
		await(() -> loaded[0]);
	}

	/** Serves the screen's file track on 127.0.0.1:8765, waiting while another test run holds the port. */
	private void serve(HttpHandler handler) throws Exception {
		// Up to 601 binds, 100 ms apart, about 60 s, while another run holds the port.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException e) {
				if (i == 600) throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/Audio142806/track.wav", handler);
		server.start();
	}

	private void sendTrack(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, AUDIO.length);
		exchange.getResponseBody().write(AUDIO);
		exchange.close();
	}

	@After
	public void tearDown() {
		// server stays null in tests that never call serve, such as the reset-progress test.
		if (server != null) server.stop(0);
		DataSource.reset();
	}

	private void bind(Intent intent, Service service) {
		// The binder comes from onBind with the same intent that is registered for the bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Runs what the screen and the cache started, as the system would, until nothing is left. */
	private void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Resolves the started component to its class so it can be matched to the right
			// instance.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				player.onStartCommand(intent, 0, 1);
			}
			else if (type == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			}
			else if (type == FileDownloader.class) {
				// One FileDownloader controller is kept and given each new intent, so a later
				// cancel reaches the instance running the download.
				downloader = (downloader == null) ? Robolectric.buildService(FileDownloader.class, intent).create() : downloader.withIntent(intent);
				downloader.startCommand(0, 1);
			}
			else {
				// Any other started service gets a new instance for each start.
				Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void await(java.util.function.BooleanSupplier done) throws Exception {
		// At most 2000 polls of 10 ms each, at least 20 s, then asserts the condition once more so
		// a timeout fails the test.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			runServices();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The item id is the row's position and the group picks the action.
	 */
	private void select(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		runServices();
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {
		serve(this::sendTrack);
		// Group 11 on row 2, the file track.
		select(11, 2);

		await(() -> player.getPlaylist().getCurrentIndex() == 2 && player.isPlaying());
		assertTrue(cache.isDownloaded(TRACK));
		// Not streaming shows the player is playing the cached file and not the URL.
		assertFalse(player.isStreaming());
	}

	@Test
	public void downloadKeepsTheTrackAndDeleteRemovesIt() throws Exception {
		serve(this::sendTrack);
		select(12, 2);
		await(() -> cache.isDownloaded(TRACK));
		File file = new File(cache.getCacheFilePath(TRACK));
		assertTrue(file.exists());
		// A plain download leaves the current track at index 0.
		assertEquals(0, player.getPlaylist().getCurrentIndex());

		// Group 19 deletes the download, which must remove both the file and the cache's
		// downloaded state.
		select(19, 2);
		await(() -> !file.exists() && !cache.isDownloaded(TRACK));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		serve(exchange -> {
			// A length of 0 makes HttpExchange send a chunked body, so the download sees some
			// bytes and then waits for more.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(AUDIO);
			exchange.getResponseBody().flush();
			try {
				// Holds the response open, up to 10 s, so the download stays DOWNLOADING until the
				// test cancels it.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		select(12, 2);
		await(() -> cache.getStatus(TRACK) == CacheItem.ItemStatus.DOWNLOADING);

		// Group 13 cancels the running download; the latch is released only afterwards, so the
		// transfer cannot finish first.
		select(13, 2);
		release.countDown();
		await(() -> cache.getStatus(TRACK) == CacheItem.ItemStatus.CANCELLED);
		assertFalse(new File(cache.getCacheFilePath(TRACK)).exists());
	}

	@Test
	public void resetProgressClearsTheStoredPositionAndRewindsTheCurrentTrack() throws Exception {
		// A stored position of 4000 on row 2, which group 18 must clear to 0.
		cache.setProgress(TRACK, 4000);
		select(18, 2);
		assertEquals(0, cache.getItem(TRACK).progress);

		player.seekTo(500);
		// Row 0 is the current track, so resetting it also rewinds the player from 500 toward the
		// start.
		select(18, 0);
		assertTrue(player.getCurrentPosition() < 500);
	}
}
