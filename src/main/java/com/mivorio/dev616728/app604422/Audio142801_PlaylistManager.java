/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources and
 * saves it back, working through LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * The working playlist lives in a static field, so it survives between intents and service
 * instances, and an EXPAND only works after a load or setPlaylist has filled it. Each step records
 * its status in SharedPreferences for activities to poll, and announces its outcome by broadcast.
 * CANCEL is handled on the main thread in onStartCommand by setting volatile flags that the worker
 * checks after loading or expanding.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that manages loading, saving, and expanding of playlists.  Intents are sent to manage the playlist, while
 * the current playlist is held in memory.
 */
public class Audio142801_PlaylistManager extends IntentService
{
	private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev616728.app604422.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_PLAYLIST = "com.mivorio.dev616728.app604422.Audio142801.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies it into EXTRA_STATUS, so it must be set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static because the service stops once its queue is empty, and the playlist has to outlive
	 * that for a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;
	static Playlist getPlaylist() { return currentPlaylist; }
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * Set only by a CANCEL; once true, it turns every later load or expand in this service
	 * instance into a cancelled result.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and by each save, so a cancel acts on whichever of them ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/** Shared preferences are used to pass the status back to any activities. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = context.getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
		// A missing preferences entry leaves the result at UNKNOWN.
		if (shared != null && shared.contains(PREFS_STATUS))
		{
			// Stored values come only from setStatus as enum names, so valueOf gets a valid
			// constant name.
			result = PlaylistStatus.valueOf(shared.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Shared preferences are used to pass the status back to any activities. */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences shared = getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so the new status can be read before the broadcast
				// that follows it goes out.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); }
	static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); }
	
	public Audio142801_PlaylistManager() {
		super("Audio142801_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel a running load; a running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// During a save, loader holds the saving loader, so it is left alone so the write can
			// finish.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle an intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000);
				if (filename != null && !"".equals(filename)) {
					// Open the filename for reading.
					Playlist playlist = loadFromFile(filename, maxAge);
					// A cancel seen here wins even if a playlist was returned, and the playlist is
					// then discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// If the load or expand was cancelled, alert.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling getPlaylist see
								// the new playlist; the status stays at the FRESH that
								// loadFromFile set.
								Audio142801_PlaylistManager.setPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// Send a broadcast to anything listening that the load failed.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadFromFile left, for example STALE or
							// NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					// Nothing to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist already held; with none, the branch below
				// reports ERROR_EXPANDING.
				Playlist playlist = getPlaylist();
				String playlistId = null;
				if (playlist != null) {

					playlistId = playlist.id;
					// Each ID must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for an unknown ID such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives true; savePlaylist then
					// rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// Checked before any expander is built, so a cancel that arrived earlier costs
					// no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in the field so onStartCommand or onDestroy can cancel it
								// from the main thread while expand runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String files[] = res.getStringArray(filesResId);
									String titles[] = res.getStringArray(titlesResId);
									String descriptions[] = res.getStringArray(descriptionsResId);
									String trackTypes[] = res.getStringArray(trackTypesResId);
									// Carry the playlist's own properties over to the expanded playlist.
									expander.author = playlist.author;
									expander.link = playlist.link;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked again after expanding, because a cancel can arrive while expand is
					// running.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers read the expanded playlist.
							Audio142801_PlaylistManager.setPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Status then moves on from EXPANDED to SAVING and ends as SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(getPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled at once instead of being queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before queueing, so it reaches a load or expand
				// already running on the worker.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// loader or expander again.
				stopSelf();
			}
		}
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadFromFile(String filename, long maxAge) {
		Playlist result = null;
		
		// Open the filename for reading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled or failed, the result stays null. A cancel is
				// reported by the caller; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less disables the age check. A negative age counts as
					// stale. For example, with a maxAge of 86,400,000 ms, a file modified 25
					// hours earlier has an age of 90,000,000 ms and is STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// Too old to use.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, which is why onDestroy does not mark it cancelled
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcast);
				// Returns early so that only a failure reaches the error path below.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is read when the broadcast is sent, so callers set the final status first; null
	 * arguments are left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast to anything listening that an operation failed.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcast);
	}
}
