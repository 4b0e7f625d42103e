/*
 * Keeps an in-memory map of audio items keyed by source URI and drives three helper services
 * through intents: FileDownloader fetches files, AudioCacheSaver writes the map to a named file,
 * and AudioCacheLoader reads one back. Receivers registered in onCreate take each helper's result
 * broadcasts, update the map, and re-broadcast the outcome under this service's own action names.
 * A listener attached to the map turns each status change it reports into a STATUS_CHANGE
 * broadcast and passes it on to an optional external listener. The fields naming the loaded,
 * saving, loading and pending cache files keep the steps in order: switching to another cache file
 * first saves the current one and loads the new one only after the save reports back. After
 * onDestroy the map is null, and every CacheManager delegate falls back to a neutral default.
 */
package com.mivorio.dev616728.app604422;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev616728.app604422.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager by forwarding each call to cacheMap, so a bound client sees the cache of
 * whichever file was loaded last.
 */
public class AudioCacheService extends Service implements CacheManager {
	/**
	 * Actions this service broadcasts, each sent with CATEGORY_DEFAULT, so a receiver's
	 * IntentFilter must also list that category or Android will not deliver them.
	 */
	public static final String STATUS_CHANGE = "com.mivorio.dev616728.app604422.AudioCache.broadcast.STATUS_CHANGE";
	public static final String DOWNLOADING = "com.mivorio.dev616728.app604422.AudioCache.broadcast.DOWNLOADING";
	public static final String DOWNLOADED = "com.mivorio.dev616728.app604422.AudioCache.broadcast.DOWNLOADED";
	public static final String DELETED = "com.mivorio.dev616728.app604422.AudioCache.broadcast.DELETED";
	public static final String CANCELLED = "com.mivorio.dev616728.app604422.AudioCache.broadcast.CANCELLED";
	public static final String ALREADY_IN_CACHE = "com.mivorio.dev616728.app604422.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ERROR = "com.mivorio.dev616728.app604422.AudioCache.broadcast.ERROR";
	public static final String SAVED = "com.mivorio.dev616728.app604422.AudioCache.broadcast.SAVED";
	public static final String LOADED = "com.mivorio.dev616728.app604422.AudioCache.broadcast.LOADED";
	
	/**
	 * Extra keys shared by this service's own broadcasts and by the intents it exchanges with the
	 * downloader, saver and loader services.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev616728.app604422.extra.";
	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	public static final String EXTRA_AUDIO_CACHE = EXTRA_PREFIX + "AUDIO_CACHE";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Name of the file whose contents fill cacheMap; while it is empty, requestCache loads
	 * straight away instead of saving first, and onDestroy saves nothing.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the current save finishes; set by requestCache and used up by the saver
	 * receiver or by a matching load.
	 */
	private String pendingFileName = "";
	/**
	 * Set by startLoad and cleared by the loader receiver; any loader reply naming a different
	 * file is ignored.
	 */
	private String loadingFileName;
	private String savingFileName;
	private boolean loading;
	private boolean saving;
	/**
	 * External listener called after each status broadcast; may be null.
	 */
	private CacheManager.Listener listener;
	
	/**
	 * Replaced as a whole by the map parceled in a LOADED broadcast and set to null in onDestroy,
	 * which is why every delegate checks it for null.
	 */
	private CacheManager cacheMap = new AudioCacheMap();
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	
	/**
	 * Handles the three saver outcomes the same way, but only for the file named in
	 * savingFileName: it reports the outcome, clears the save state, and then loads any pending
	 * file, so a file switch goes ahead even when the save fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
    	intent.setAction(SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");				
		sendBroadcast(broadcast);
	}
	/**
	 * Handles loader replies that match loadingFileName; a LOADED reply makes the parceled map the
	 * live cache, so items held only in the previous map are dropped from memory.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The relay listener from onCreate was attached to the map being replaced, so
					// a new one is attached to this map below.
					cacheMap = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					// This load fulfils the pending request, so clearing the name stops a later
					// save result from loading the same file again.
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					cacheMap.setListener(new CacheManager.Listener() {
						@Override
						public final void onStatusChanged(String fileName, ItemStatus status) {
							broadcastStatus(fileName, status);
							if (listener != null) {
								listener.onStatusChanged(fileName, status);
							}
						}						
					});
					Intent broadcast = new Intent();
					broadcast.setAction(LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}		
	}
	/**
	 * Sends the status as its enum name string, which a receiver can turn back into the enum with
	 * ItemStatus.valueOf.
	 */
	final void broadcastStatus(String fileName, ItemStatus status) {
		Intent broadcast = new Intent();
		broadcast.setAction(STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(broadcast);
	}
	/**
	 * Turns downloader progress into item status changes and forwards the outcome; events whose
	 * URI is empty, missing or not in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		// A plain if rather than else-if, but the actions are distinct strings, so at most one
    		// branch runs for each intent.
    		if ("com.mivorio.dev616728.app604422.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0) {
    				if (cacheMap.hasItem(fromUri)) {
        				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        				cacheMap.setStatus(fromUri, ItemStatus.DOWNLOADING);
        				Intent broadcast = new Intent();
        				broadcast.setAction(DOWNLOADING);
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        				broadcast.putExtra(EXTRA_TO_PATH, toPath);
        				sendBroadcast(broadcast);
        			}
    			}
    		}
    		// Success
			if ("com.mivorio.dev616728.app604422.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0) {
    				if (cacheMap.hasItem(fromUri)) {
        				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        				// Availability is set before the status, so anything reacting to the
        				// DOWNLOADED status already sees the file as available.
        				cacheMap.setAvailable(fromUri, true);
        				cacheMap.setStatus(fromUri, ItemStatus.DOWNLOADED);
        				// The autoplay flag started in download(), travelled through
        				// FileDownloader, and is echoed here so whoever receives DOWNLOADED can
        				// decide whether to play.
        				boolean playAfter = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        				Intent broadcast = new Intent();
        				broadcast.setAction(DOWNLOADED);
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        				broadcast.putExtra(EXTRA_TO_PATH, toPath);
        				broadcast.putExtra(EXTRA_AUTOPLAY, playAfter);
        				sendBroadcast(broadcast);
        			}
    			}
    		} else if ("com.mivorio.dev616728.app604422.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0) {
    				if (cacheMap.hasItem(fromUri)) {
        				// A cancelled download only changes the item's status; no broadcast of
        				// this service's own is sent from here.
        				cacheMap.setStatus(fromUri, ItemStatus.CANCELLED);
        			}
    			}
    		} else if ("com.mivorio.dev616728.app604422.FileDownloader.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0) {
    				if (cacheMap.hasItem(fromUri)) {
        				cacheMap.setStatus(fromUri, ItemStatus.ERROR);
        				// A downloader message is forwarded under EXTRA_FILE with the ERROR
        				// action; without one, the generic error without details is sent.
        				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        				if (message != null && message.length() > 0) {
        					Intent broadcast = new Intent();
        					broadcast.setAction(ERROR);
        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        					broadcast.putExtra(EXTRA_FILE, message);				
        					sendBroadcast(broadcast);
        				} else {
        					broadcastError();
        				}
        			}
    			}
    		}
		}		
	}
	/**
	 * The binder wraps this instance, so bound clients call the CacheManager methods on it
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override
	public void onCreate() {
		// A fresh map replaces a null map or the shared EMPTY instance, so the listener and status
		// changes below never touch EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}
		cacheMap.setListener(new CacheManager.Listener() {
			@Override
			public final void onStatusChanged(String fileName, ItemStatus status) {
				broadcastStatus(fileName, status);
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}
			}						
		});
		// Each receiver is created and registered only while its field is null, and onDestroy
		// unregisters and clears it, so each one is registered at most once at a time.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev616728.app604422.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev616728.app604422.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev616728.app604422.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	/**
	 * On API 33 and later the registration passes RECEIVER_NOT_EXPORTED, which keeps broadcasts
	 * from other apps from reaching these receivers.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	/**
	 * Unregisters the receivers, then saves the loaded cache file, and only then drops the map,
	 * because the save intent carries the map and needs it to still be there.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// savingFileName is cleared before startSave below, so a save of the same file already
		// under way does not make startSave skip this last save.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		startSave(loadedFileName);
		if (cacheMap != null) {
			// Detaching the relay stops later status changes on this map from broadcasting through
			// a destroyed service.
			cacheMap.setListener(null);
		}
		// From here on the getters return defaults, and download and deleteItem return false.
		cacheMap = null;
	}
	/**
	 * Dispatches on the intent action; START only brings the service up. Every path returns
	 * START_NOT_STICKY, so the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev616728.app604422.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.mivorio.dev616728.app604422.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to the default cache file name.
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev616728.app604422_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.mivorio.dev616728.app604422.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev616728.app604422_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.mivorio.dev616728.app604422.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev616728.app604422.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}
	/**
	 * Sends the whole map as a parcelable extra to AudioCacheSaver; the result comes back as a
	 * saver broadcast. Does nothing for an empty name, once cacheMap is null, or while the same
	 * file is already being saved.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(savingFileName)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// The cast requires the live map to be an AudioCacheMap.
				intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cacheMap);
				intent.putExtra(EXTRA_FILENAME, filename);
				saving = true;
				savingFileName = filename;
				startService(intent);
			}
		}
	}
	/**
	 * The loader gets only the file name, and the loaded map arrives later in a LOADED broadcast.
	 * A repeat request for the file already loading is skipped.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(loadingFileName)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loading = true;
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}
	/**
	 * Chooses among three cases. Example: with a.dat loaded, requestCache("b.dat") sets pending to
	 * b.dat and saves a.dat, and the saver's reply for a.dat then starts loading b.dat;
	 * requestCache("a.dat") just clears pending; with nothing loaded, the file is loaded at once.
	 * The name must not be null, since its length is read first.
	 */
	public final void requestCache(String filename) {
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				startLoad(filename);
				return;
			}
			if (!filename.equals(loadedFileName)) {
				pendingFileName = filename;
				startSave(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}
	/**
	 * Only an item in DOWNLOADING status leads to a CANCEL request to FileDownloader; the new
	 * status comes back through the CANCELLED broadcast handled above.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			ItemStatus status = cacheMap.getStatus(fromUri);
			if (status == ItemStatus.QUEUED) {
				
			} else if (status == ItemStatus.DOWNLOADING){
				Intent intent = new Intent("com.mivorio.dev616728.app604422.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				startService(intent);
			}
		}
	}
	/**
	 * Returns true when a delete was accepted for a downloaded item, not when it has finished. An
	 * existing file is deleted in the background by DeleteTask, whose callback resets the item to
	 * READY and unavailable and broadcasts DELETED, or broadcasts an error. If the file is already
	 * gone, the item is reset at once.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isAllowed()) {
			if (cacheMap.isDownloaded(fromUri)) {
				final String path = cacheMap.getCacheFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
							@Override
							public final void onDeleteResult(boolean success) {
								if (success) {
									// The service's setters, since onDestroy may have cleared cacheMap.
									setAvailable(fromUri, false);
									setStatus(fromUri, ItemStatus.READY);
									broadcastDeleted(fromUri, path);
								} else {
									// The message is formatted from a string resource with the
									// path filled in.
									String message = getString(R.string.unable_to_delete_file, path);
									broadcastError(fromUri, message);
								}
							}
						});
						task.execute(path);
						return true;
					} else {
						cacheMap.setAvailable(fromUri, false);
						cacheMap.setStatus(fromUri, ItemStatus.READY);
						return true;
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Broadcast the deleted event
	 */
	private void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(broadcast);
	}
	/**
	 * Broadcast an error message
	 */
	private void broadcastError(String fromUri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, fromUri);				
		sendBroadcast(broadcast);
	}
	/**
	 * Attempt to download a file from a given URI
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		// Returns true once it has answered from the cache or started a download, and false when
		// there is no map, no URI, or the cache policy refuses.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {
				String toPath = cacheMap.getCacheFilePath(fromUri);
				// An item marked downloaded whose file no longer exists falls through to a fresh
				// download.
				File file = new File(toPath);
				if (file.exists()){
					Intent broadcast = new Intent();
					cacheMap.setStatus(fromUri, ItemStatus.READY);
					broadcast.setAction(AudioCacheService.ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(EXTRA_TO_PATH, toPath);
					broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);				
					sendBroadcast(broadcast);
					return true;
				}
			}
			if (CachePolicy.isAllowed()) {
				// Steps for a new download: mark the item QUEUED, create the cache directory and
				// any parents, give the item a new file path, then start FileDownloader.
				cacheMap.setStatus(fromUri, ItemStatus.QUEUED);
				File directory = new File(cacheMap.getCachePath());
				directory.mkdirs();
				String toPath = cacheMap.createFilePath(fromUri);
				cacheMap.setFilePath(fromUri, toPath);
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				// The path is read back from the map after setFilePath, so the downloader writes
				// to the path the map has stored.
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getCacheFilePath(fromUri));
				// Passed to FileDownloader: an Accept header value asking for audio, and a list of
				// MIME types not to accept, holding only text/html.
				intent.putExtra("com.mivorio.dev616728.app604422.extra.ACCEPT_HEADER", "audio/*");				
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				intent.putExtra(EXTRA_OVERWRITE, overwrite);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev616728.app604422.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				return true;
			}
		}
		return false;
	}
	/**
	 * Returning true makes the system call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind (Intent intent) {
		return true; 
	}
	/**
	 * Each getter below forwards to cacheMap and, once it is null, returns a neutral default:
	 * false, ItemStatus.NONE, an empty string or CacheItem.empty().
	 */
	@Override
	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}
		return false;
	}
	@Override
	public final boolean isDownloaded(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(fromUri);
		}
		return false;
	}
	@Override
	public final ItemStatus getStatus(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getStatus(fromUri);
		}
		return ItemStatus.NONE;
	}
	@Override
	public final String getCacheFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getCacheFilePath(fromUri);
		}
		return "";
	}
	@Override
	public final String getFileName(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFileName(fromUri);
		}
		return "";
	}
	@Override
	public final String createFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.createFilePath(fromUri);
		}
		return "";
	}
	@Override
	public final String getCachePath() {
		if (cacheMap != null) {
			return cacheMap.getCachePath();
		}
		return "";
	}
	@Override
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}
	/**
	 * Each setter below forwards to cacheMap and does nothing once it is null.
	 */
	@Override
	public final void setFilePath(String fromUri, String toPath) {
		if (cacheMap != null) {
			cacheMap.setFilePath(fromUri, toPath);
		}
	}
	@Override
	public final void setStatus(String fromUri, ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}
	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}
	/**
	 * Only stored here; the relay listener on the map reads this field on each change, so a new
	 * listener takes effect without being attached to the map again.
	 */
	@Override
	public final void setListener(CacheManager.Listener listener) {
		this.listener = listener;
	}
	@Override
	public final void setAvailable(String fromUri, boolean available) {
		if (cacheMap != null) {
			cacheMap.setAvailable(fromUri, available);
		}
	}
	@Override
	public final void setStatusWithProgress(String fromUri, int progress, ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatusWithProgress(fromUri, progress, status);
		}
	}
}
