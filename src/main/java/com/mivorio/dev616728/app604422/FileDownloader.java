/*
 * Downloads URLs to files, one thread per source URI, and reports through broadcasts limited to
 * this package. onStartCommand keeps the downloads in a map keyed by fromUri and ignores a second
 * request for a URI already there. CANCEL sets that download's flag, which the copy loop checks
 * between reads. Each thread fetches, deletes the partial file unless the result is DOWNLOADED,
 * broadcasts the result, then posts to the main-thread handler to drop itself and stop the service
 * when none remain. The map is read and changed only on the main thread.
 */
package com.mivorio.dev616728.app604422;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads files, each on its own thread. CANCEL is handled at once in onStartCommand, so it
 * reaches a download that is running.
 */
public class FileDownloader extends Service {
	public static final String CANCEL = "com.mivorio.dev616728.app604422.FileDownloader.action.CANCEL";
	public static final String DOWNLOADING = "com.mivorio.dev616728.app604422.FileDownloader.broadcast.DOWNLOADING";
	public static final String DOWNLOADED = "com.mivorio.dev616728.app604422.FileDownloader.broadcast.DOWNLOADED";
	public static final String CANCELLED = "com.mivorio.dev616728.app604422.FileDownloader.broadcast.CANCELLED";
	public static final String ERROR = "com.mivorio.dev616728.app604422.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev616728.app604422.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev616728.app604422.extra.UNACCEPTABLE_MIME_TYPES";

	private final Map<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * Created while the service is constructed on the main thread, so posts run on the main
	 * looper.
	 */
	private final Handler handler = new Handler();

	final class Download implements Runnable {
		final String fromUri;
		final String toPath;
		final String accept;
		final ArrayList<String> unacceptable;
		final boolean autoplay;
		/**
		 * Volatile so the download thread sees a flag set by onStartCommand on the main thread.
		 */
		volatile boolean cancelled;

		Download(Intent intent) {
			fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			// Null when the extra is absent, which turns the content-type check off.
			unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		}

		@Override
		public void run() {
			File file = new File(toPath);
			Intent result;
			try {
				result = fetch(file);
			} catch (IOException e) {
				result = errorIntent(e.toString());
			}
			// An error or cancellation deletes whatever was written to toPath, so no partial file
			// remains; deleting a file never created just returns false.
			if (!DOWNLOADED.equals(result.getAction())) {
				file.delete();
			}
			send(result);
			// Removal is posted rather than done here, keeping every map access on the main
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloads.remove(fromUri);
					if (downloads.isEmpty()) {
						stopSelf();
					}
				}
			});
		}

		private Intent fetch(File file) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				// Any status but 200 fails before the file is opened, e.g. 404 gives the HTTP
				// error message with 404.
				if (code != HttpURLConnection.HTTP_OK) {
					return errorIntent(getString(R.string.download_http_error, code));
				}
				String type = connection.getContentType();
				// "audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so list entries
				// must be lower case to match.
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					return errorIntent(getString(R.string.download_type_error, type));
				}
				// DOWNLOADING is sent once, before the body is read; no progress follows.
				Intent downloading = new Intent(DOWNLOADING);
				downloading.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				send(downloading);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Cancellation takes effect only after the current read returns.
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// A cancel that lands after the last read still yields CANCELLED, and the file is
			// deleted.
			if (cancelled) {
				Intent cancelledIntent = new Intent(CANCELLED);
				cancelledIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				return cancelledIntent;
			}
			Intent downloaded = new Intent(DOWNLOADED);
			downloaded.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
			downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
			return downloaded;
		}

		/**
		 * The message is the HTTP or type error text, or the IOException's toString.
		 */
		private Intent errorIntent(String message) {
			Intent error = new Intent(ERROR);
			error.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
			return error;
		}
	}

	private void send(Intent broadcast) {
		broadcast.setPackage(getPackageName());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// A CANCEL for a URI not in the map is ignored.
			if (CANCEL.equals(intent.getAction())) {
				Download download = downloads.get(fromUri);
				if (download != null) {
					download.cancelled = true;
				}
			} else if (fromUri != null && !downloads.containsKey(fromUri)) {
				Download download = new Download(intent);
				downloads.put(fromUri, download);
				new Thread(download).start();
			}
		}
		// When nothing is running, e.g. after an ignored CANCEL, the service stops at once.
		if (downloads.isEmpty()) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}
}
