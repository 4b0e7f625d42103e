/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action, and reports each outcome with a broadcast. Every step
 * records a PlaylistStatus both in a field and in private preferences, so other components can
 * query progress through the static helpers without a service instance. The static currentPlaylist
 * links the steps: a successful load or expansion sets it, and EXPAND and SAVE act on it, so one
 * of those (or setCurrentPlaylist) must come first. ACTION_CANCEL is handled in onStartCommand on
 * the main thread, setting volatile flags that the worker checks after loading and before and
 * after expanding.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142804_PlaylistManager extends IntentService {
	/**
	 * Holds only the STATUS key, written by setStatus and read by readStatus, so the last status
	 * outlives the service instance that wrote it.
	 */
	private static final String PREF_FILE_NAME = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager";

	/**
	 * All are sent with CATEGORY_DEFAULT; LOADED, NOT_LOADED and SAVED carry EXTRA_FILENAME,
	 * EXPANDED carries EXTRA_PLAYLIST_ID, and ERROR carries EXTRA_STATUS plus whichever of
	 * filename or playlist id is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.ERROR";

	/**
	 * ACTION_CANCEL is acted on in onStartCommand rather than onHandleIntent, so it takes effect
	 * while an earlier intent is still being handled.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.action.CANCEL";

	/**
	 * The four RES_ID extras are string-array resource ids read with getStringArray during
	 * expansion; a MAX_AGE of zero or less turns the age check off.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared across service instances; EXPAND fails with ERROR_EXPANDING and SAVE
	 * with ERROR_SAVING while it is null.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on ACTION_CANCEL and never reset, so LOAD and EXPAND intents that reach their
	 * cancellation checks later in this instance report cancellation; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work in progress from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio142804_PlaylistManager() {
		super("Audio142804_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loaded and is young enough; otherwise null with status
	 * STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled, status is left as
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The field is replaced before load runs so that a cancel arriving during the load reaches
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null without changing status; onHandleIntent then sees
				// loader.isCancelled() and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// A timestamp later than now gives a negative age, which counts as stale unless
				// the age check is off.
				long loadedAgeMillis = now - loader.timestamp;

				// With the default 86,400,000 ms, a timestamp 90,000,000 ms old is STALE and null
				// is returned; with maxAgeMillis 0 the same file is FRESH.
				if ((maxAgeMillis <= 0)
						|| ((loadedAgeMillis >= 0) && (loadedAgeMillis <= maxAgeMillis))) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus from any instance, and UNKNOWN
	 * when nothing was stored; valueOf throws IllegalArgumentException for a stored name that
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast; a save that throws IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// SAVING is set before the loader field is replaced, so onDestroy leaves this save's
			// loader uncancelled.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps success from falling through to the error status below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers use the persisted status, not the instance field, so they work from any
	 * component that has a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled, while the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 × 24 × 60 × 60 gives 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						(1000l * 24l * 60l * 60l)); // Default is 1 day
				
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading because the flags are set from the main thread; an
					// expander left cancelled by an earlier EXPAND in this instance also leads to
					// CANCELLED_LOADING.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							// Tell everyone the playlist is available
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist see the
							// new playlist; the status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load or expansion left here.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;

					// Missing extras yield resource id 0.
					final int allFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int allTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int allDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int allTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// The save flag is only read when the filename is not the empty string.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					Playlist expandedPlaylist = null;

					// Checked before building the expander so an earlier cancel stops the work
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] allFiles = resources.getStringArray(allFilesResId);
								String[] allTitles = resources.getStringArray(allTitlesResId);
								String[] allDescriptions = resources.getStringArray(allDescriptionsResId);
								String[] allTrackTypes = resources.getStringArray(allTrackTypesResId);
								// Metadata is copied from the current playlist, and expand builds
								// the new tracks from the four resource arrays.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.title = playlist.title;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(allFiles, allTitles,
										allDescriptions, allTrackTypes).build();
							}
						}
					}

					// On a cancel during expand the result is discarded and currentPlaylist keeps
					// the unexpanded playlist.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Tell everyone the playlist is available
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE writes the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast
						// and moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
						return;
					}

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// With no current playlist the error carries neither a filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, before IntentService queues the intent,
	 * which lets CANCEL act on the intent being handled; super still queues the CANCEL intent, and
	 * onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
