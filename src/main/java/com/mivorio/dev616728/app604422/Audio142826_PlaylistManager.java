package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142826_PlaylistManager extends IntentService {
	private static final String PREFERENCES_FILE = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so that getPlaylist() callers outside the service can read it. It is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the main thread by onStartCommand() and onDestroy() and read on
	 * the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio142826_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio142826_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.isFailed() ) {
					// The loading process has not been cancelled or aborted.

					// Use the file date to see if the file is fresh or not. If maxAgeMillis is <= 0, there is no best before date.
					long ageMillis = nowMillis - loader.timestamp;
					// No age limit when maxAgeMillis <= 0. A negative age, meaning a file
					// timestamp in the future, counts as stale. With the default of 86,400,000 ms,
					// a file written 25 hours ago is STALE and no playlist is built.
					if( (maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)) ) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if( loader.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers can query it through any ContextWrapper without a
	 * reference to the service. Returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if( (prefs != null) && prefs.contains(PREF_STATUS) ) {
			String val = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name, so renaming enum constants breaks stored values.
			s = PlaylistStatus.valueOf(val);
		}
		return s;
	}

	/**
	 * Set the playlist that this playlist manager will operate on.
	 * 
	 * @param Playlist playlist
	 *			the playlist to be used for this session
	 *
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist under the specified filename. On success, it will put a broadcast intent with an action of
	 * BROADCAST_PLAYLIST_SAVED. On failure, it will place a broadcast intent with an action of BROADCAST_ERROR.
	 * 
	 * @param Playlist playlist
	 *			the playlist to save
	 * @param String filename
	 *			the file name within which to save the playlist
	 *
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if( (playlist != null) && (filename != null) && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load-time loader, so a later cancel targets the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// Have successfully saved and sent the broadcast. All done here.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Save failed due to lack of file or data or some other problem.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so the status is stored before any broadcast that
		// follows. A receiver calling readStatus() then sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so callers must call setStatus() before
		// broadcastError().
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// The loader is left alone while saving.
		if( status != PlaylistStatus.SAVING ) {
			if( (loader != null) && (loader.isRunning() || loader.isPending()) ) {
				// Was in the middle of loading or about to start; mark it as cancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
			// Was in the middle of expanding or about to start.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	/**
	 * Handles the queued LOAD, EXPAND and SAVE requests. Multiple calls to startService() on an IntentService are
	 * queued, so each request is processed in turn and each one sends its own broadcast.
	 * 
	 * Current status is determined by examining the return response from readStatus() or, condensed down a bit, from
	 * isLoadingOrExpanding() or isSavingOrExpanding() or isExpanding().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000L * 60L * 60L * 24L);
				if( (filename != null) && !"".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander is checked too, since a cancel may have reached an expander
					// from an earlier request.
					if( cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
						// The task was cancelled some time during execution.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if( playlist != null ) {
						// Successfully loaded the file.
						if( playlist != null ) {
							Intent l_intent = new Intent();
							l_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							l_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							l_intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(l_intent);
						}
					} else {
						// Failed to load the file, the file wasn't found or it is stale.
						Intent l_intent = new Intent();
						l_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						l_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING so the receiver can tell why
						// the load failed.
						l_intent.putExtra(EXTRA_STATUS, status.name());
						l_intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(l_intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if( playlistToExpand != null ) {
					// Captured up front so error broadcasts can name the playlist even when
					// expansion fails.
					final String playlistId = playlistToExpand.id;
					// The four resource ids must name string arrays; 0 is passed straight to
					// getStringArray().
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one still reaches savePlaylist(),
					// which answers with ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist newPlaylist;
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						newPlaylist = null;
						return;
					} else {
						Playlist expandedPlaylist = null;
						if( playlistToExpand != null ) {
							Resources resources = getResources();
							if( resources != null ) {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if( expander != null ) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] tracktypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the metadata of the one it
									// replaces.
									expander.description = playlistToExpand.description;
									expander.category = playlistToExpand.category;
									expander.author = playlistToExpand.author;
									expander.link = playlistToExpand.link;
									expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
								}
							}
						}
						newPlaylist = expandedPlaylist;
					}
					if( cancelled || ((expander != null) && expander.isCancelled()) ) {
						// The task was cancelled some time during execution.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if( newPlaylist != null ) {
						// Successfully expanded the list.
						setStatus(PlaylistStatus.EXPANDED);
						if( newPlaylist != null ) {
							Intent l_intent = new Intent();
							l_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							l_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							l_intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(l_intent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if( save_after_expanding ) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Failed to expand the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if( ACTION_CANCEL.equals(action) ) {
				// Nothing special to do as the onStartCommand will deal with this.
			}
		}
	}
	/**
	 * Handles a cancel request immediately, before it is queued for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				/**
				 * Set the cancelled flag to indicate that we've been asked to cancel what we are busy doing. We might
				 * not be doing anything. Cancel any running loader or expander and call stopSelf().
				 */
				cancelled = true;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
