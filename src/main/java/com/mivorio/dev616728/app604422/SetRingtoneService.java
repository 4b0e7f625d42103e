/*
 * An IntentService that handles each intent on its worker thread. It reads the track, asset folder
 * and sound type from the extras and copies the audio into the shared media store through
 * copyToMediaStore. It then sets the new entry as the default sound for that type. The outcome is
 * broadcast as RINGTONE_SET or ERROR with a message, which is also shown as a toast on the main
 * thread.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev616728.app604422.SetRingtoneService.ERROR";
	public static final String EXTRA_MESSAGE = "com.mivorio.dev616728.app604422.SetRingtoneService.MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type defaults to ringtone. Any value other than alarm or notification is
		// treated as a ringtone for the message and the folder.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			Uri uri = copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			int done = type == RingtoneManager.TYPE_ALARM ? R.string.set_ringtone_done_alarm
					: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.set_ringtone_done_notification
					: R.string.set_ringtone_done_ringtone;
			broadcast(RINGTONE_SET, getString(done));
		} catch (IOException | RuntimeException e) {
			broadcast(ERROR, getString(R.string.set_ringtone_failed, String.valueOf(e.getMessage())));
		}
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The display name is the uri's last path segment, e.g. "tones/bell.mp3" gives "bell.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file extension and may be null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		InputStream in;
		// Assets are read from the folder subdirectory when one is given, e.g.
		// "Audio142707/bell.mp3".
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else {
			// A track already in the cache is read from its file; otherwise it is downloaded from
			// its uri.
			File cached = new File(new AudioCacheMap().createFilePath(item.uri));
			in = cached.isFile() ? new FileInputStream(cached) : new URL(item.uri).openStream();
		}
		try {
			Uri uri;
			// From API 29 the row is inserted first, with a relative path, and the audio is
			// written through the returned uri. Older versions write the file into the public
			// folder and then register its path.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException(name);
				}
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// Rows for the same path are removed before the insert, so setting the same file
				// again leaves one entry.
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
				uri = getContentResolver().insert(table, values);
				if (uri == null) {
					throw new IOException(name);
				}
			}
			return uri;
		} finally {
			// Only the input is closed here; copy() closes the output.
			in.close();
		}
	}

	/**
	 * Closes out even if the copy fails, but never closes in.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The screens' receivers only listen, so the outcome is also shown as a toast.
	 */
	private void broadcast(String action, final String message) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers in this app.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(EXTRA_MESSAGE, message);
		sendBroadcast(broadcast);
		// onHandleIntent runs on the worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
