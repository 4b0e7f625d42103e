/*
 * Drives AudioCacheService under Robolectric against a local HTTP server whose paths serve audio,
 * an HTML page, a 404, and a body that stalls halfway until a latch is released. Each test sends a
 * start command and then starts, by hand, the worker service the cache service asked for, because
 * under Robolectric a started service is only recorded, not run. Results are checked through the
 * broadcasts a registered receiver collects, which await polls while idling the main looper, and
 * through the service's status, path and availability queries. setUp creates the receiver, server
 * and first service controller that every helper uses, and tearDown releases the latch so a
 * stalled response can finish before the server stops.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.mivorio.dev616728.app604422.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	/**
	 * Body that every handler sends; the download test compares the cached file against it, and
	 * the slow path writes it twice.
	 */
	private static final byte[] AUDIO = "ID3-audio-bytes".getBytes();
	/**
	 * Package prefix for the action strings the cache service accepts; start("DOWNLOAD", ...)
	 * builds P + "AudioCache.action.DOWNLOAD".
	 */
	private static final String P = "com.mivorio.dev616728.app604422.";

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server thread writes it and the test thread reads it after the download
	 * broadcast.
	 */
	private volatile String acceptHeader;
	/**
	 * Holds the slow.mp3 response after its first chunk; counting it down lets the second chunk
	 * and the close go out.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * The receiver appends here as broadcasts are delivered; requestCache and the error test clear
	 * it so an older match is not returned.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<AudioCacheService> controller;
	/**
	 * Kept so cancelStopsARunningDownload can send a second start command to the worker that is
	 * already running.
	 */
	private ServiceController<? extends Service> downloader;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the OS pick a free port; base is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			respond(exchange, 200, "audio/mpeg");
		});
		// Status 200 but an HTML content type, which the download has to reject as an unacceptable
		// type.
		server.createContext("/portal.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8"));
		// Audio content type but status 404, so the failure comes from the status code alone.
		server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "audio/mpeg"));
		// A response length of 0 means a chunked body of any length; one copy of AUDIO is flushed
		// and the handler then blocks up to ten seconds on release, which keeps the download
		// running while the test cancels it.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(AUDIO);
			body.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			body.write(AUDIO);
			body.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.STATUS_CHANGE, AudioCacheService.DOWNLOADING,
				AudioCacheService.DOWNLOADED, AudioCacheService.DELETED, AudioCacheService.ERROR,
				AudioCacheService.LOADED, AudioCacheSaver.SAVED}) {
			filter.addAction(action);
		}
		// Added so broadcasts that carry CATEGORY_DEFAULT still match, since an intent's
		// categories must all be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The cache service is created but gets no start command until a test sends one.
		controller = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		// Frees a slow.mp3 handler that is still waiting, so it is not left blocked when the
		// server stops.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Declares the body length as AUDIO.length, so the client gets a fixed-length body with the
	 * given code and content type.
	 */
	private static void respond(HttpExchange exchange, int code, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, AUDIO.length);
		exchange.getResponseBody().write(AUDIO);
		exchange.close();
	}

	/**
	 * Builds an explicit intent for AudioCacheService with the action suffix and the uri and
	 * autoplay extras, and delivers it as start id 1.
	 */
	private void start(String action, String uri, boolean autoplay) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Starts the worker service that the cache service asked for, as the system would. */
	private ServiceController<? extends Service> runWorker() throws ClassNotFoundException {
		// The intent the cache service passed to startService; its component names the worker
		// class to build and start.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/**
	 * Polls up to 1000 times, about ten seconds: each pass idles the main looper so queued
	 * broadcasts reach the receiver, then looks for one with the action and, when extra is
	 * non-null, that extra equal to value. The whole list is scanned, so an earlier matching
	 * broadcast also satisfies it.
	 */
	private Intent await(String action, String extra, String value) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			for (Intent intent : broadcasts) {
				if (action.equals(intent.getAction()) && (extra == null || value.equals(intent.getStringExtra(extra)))) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no broadcast " + action + " " + value);
	}

	/**
	 * Downloads with autoplay on, keeps the worker controller, and returns the first DOWNLOADED
	 * broadcast in the list.
	 */
	private Intent download(String uri) throws Exception {
		start("DOWNLOAD", uri, true);
		downloader = runWorker();
		return await(AudioCacheService.DOWNLOADED, null, null);
	}

	/**
	 * Clearing first means the LOADED awaited is the one this request caused, not one left from an
	 * earlier load of the same file.
	 */
	private void requestCache(String filename) throws Exception {
		broadcasts.clear();
		controller.get().requestCache(filename);
		runWorker();
		await(AudioCacheService.LOADED, AudioCacheService.EXTRA_FILENAME, filename);
	}

	@Test
	public void downloadCachesTheFileAndReportsAutoplay() throws Exception {
		String uri = base + "track.mp3";
		Intent downloaded = download(uri);

		AudioCacheService service = controller.get();
		// The autoplay flag that download() requested comes back on the DOWNLOADED broadcast.
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		assertEquals(service.getCacheFilePath(uri), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals("audio/*", acceptHeader);
		assertTrue(service.isDownloaded(uri));
		assertEquals(ItemStatus.DOWNLOADED, service.getStatus(uri));
		assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(service.getCacheFilePath(uri)).toPath())));
		// DOWNLOADING and a QUEUED status change must also have been sent; checking them after the
		// download is enough because await matches earlier broadcasts still in the list.
		await(AudioCacheService.DOWNLOADING, AudioCacheService.EXTRA_FROM_URI, uri);
		await(AudioCacheService.STATUS_CHANGE, AudioCacheService.EXTRA_STATUS, "QUEUED");
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = base + "slow.mp3";
		// Autoplay off; the worker will block in the slow body after the first chunk.
		start("DOWNLOAD", uri, false);
		downloader = runWorker();
		await(AudioCacheService.DOWNLOADING, AudioCacheService.EXTRA_FROM_URI, uri);

		// cancelDownload starts the worker again; that intent is fed to the running worker as
		// start id 2, as the system would deliver it to an existing service.
		controller.get().cancelDownload(uri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Released only after the cancel is queued, so the download is still in flight when the
		// cancel arrives.
		release.countDown();
		await(AudioCacheService.STATUS_CHANGE, AudioCacheService.EXTRA_STATUS, "CANCELLED");

		assertEquals(ItemStatus.CANCELLED, controller.get().getStatus(uri));
		// A cancelled download leaves no cache file behind.
		assertFalse(new File(controller.get().getCacheFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = base + "track.mp3";
		download(uri);
		String path = controller.get().getCacheFilePath(uri);

		// Deletion goes through a start command and needs no worker.
		start("DELETE", uri, false);
		Intent deleted = await(AudioCacheService.DELETED, AudioCacheService.EXTRA_FROM_URI, uri);

		assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(controller.get().isDownloaded(uri));
		// After deletion the item is back to READY rather than DOWNLOADED.
		assertEquals(ItemStatus.READY, controller.get().getStatus(uri));
	}

	@Test
	public void cacheFileKeepsItsItemsAcrossARestart() throws Exception {
		String uri = base + "track.mp3";
		// Loads the cache file first so the later download is recorded in it.
		requestCache("Audio142707_cache.dat");
		download(uri);
		// Stores a playback position of 4000, which must come back after the restart.
		controller.get().setProgress(uri, 4000);
		String path = controller.get().getCacheFilePath(uri);

		// Destroying the service starts the saver worker; running it and waiting for SAVED makes
		// sure the file is written before a fresh service loads it.
		controller.destroy();
		runWorker();
		await(AudioCacheSaver.SAVED, AudioCacheService.EXTRA_FILENAME, "Audio142707_cache.dat");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		requestCache("Audio142707_cache.dat");

		// The reloaded item keeps its availability, status, path and progress.
		CacheItem item = controller.get().getItem(uri);
		assertTrue(item.available);
		assertEquals(ItemStatus.DOWNLOADED, item.status);
		assertEquals(path, item.filePath);
		assertEquals(4000, item.progress);
	}

	@Test
	public void downloadFailsOnAnErrorCodeOrAnUnacceptableType() throws Exception {
		for (String name : new String[] {"missing.mp3", "portal.mp3"}) {
			String uri = base + name;
			// Cleared for each name so the ERROR from the first pass is not taken for the second.
			broadcasts.clear();
			start("DOWNLOAD", uri, false);
			runWorker();
			Intent error = await(AudioCacheService.ERROR, null, null);

			// The EXTRA_FILE extra of ERROR carries the message text, which must begin with
			// Download failed.
			assertTrue(error.getStringExtra(AudioCacheService.EXTRA_FILE).startsWith("Download failed"));
			assertEquals(ItemStatus.ERROR, controller.get().getStatus(uri));
			assertFalse(controller.get().isDownloaded(uri));
			assertFalse(new File(controller.get().getCacheFilePath(uri)).exists());
		}
	}
}
