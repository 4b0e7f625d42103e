/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist file,
 * expanding the shared in-memory playlist from string-array resources, and saving it. Each step
 * records a status both in a field and in private SharedPreferences, so other components can query
 * it through the static helpers without a service instance. The loaded or expanded playlist is
 * held in a static field that later EXPAND and SAVE requests read, so a successful LOAD or EXPAND
 * must come first. Results go out as default-category broadcasts, while failures and cancels go
 * out as BROADCAST_ERROR carrying the status name; a CANCEL intent is acted on in onStartCommand
 * on the main thread.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142707_PlaylistManager extends IntentService {
    /**
     * Static so it survives between service instances; it is written only after a successful load
     * or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

		
	private static final String PREFS_NAME = "com.mivorio.dev616728.app604422.Audio142707.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because these fields are written on the worker thread in onHandleIntent but read or
	 * changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Reads the persisted status rather than the field, so it works from any component; UNKNOWN is
	 * returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// A stored string that is not a PlaylistStatus constant name makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The field is updated first because broadcastError reads it; commit writes synchronously, so
	 * a getStatus call right afterwards already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	static final String EXTRA_PREFIX = "com.mivorio.dev616728.app604422.PlaylistManager.extra.";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	

	public Audio142707_PlaylistManager() {
		super("Audio142707_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
		// Stop unfinished work, but never interrupt a save in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader is stopped only by setting its state, which loadPlaylist later observes
			// through isCancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD or
		// EXPAND already running in onHandleIntent. cancelled is never reset, so any later LOAD or
		// EXPAND handled by this same instance also reports a cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and it reaches the empty CANCEL branch
		// of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error. A
	 * cancelled loader leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// On success the status becomes FRESH; a stale file gives STALE, a missing file gives
		// NOT_FOUND, and an I/O error gives ERROR_LOADING.
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					// A cancel is reported by the caller; a failure sets ERROR_LOADING.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long loadAgeMillisecs = now - loader.timestamp;
					// A maxAge of zero or less turns off the age check. With the default
					// 86,400,000 and a timestamp 1,000 ms before now, the age is 1,000 and the
					// playlist counts as FRESH. A timestamp later than now gives a negative age,
					// which counts as STALE.
					if (maxAgeMillisecs <= 0L || (loadAgeMillisecs >= 0L && loadAgeMillisecs <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist or a null or empty path skips saving and goes straight to ERROR_SAVING plus
	 * an error broadcast with the path.
	 */
	private void savePlaylist(Playlist playlist, String savePath) {
		if (playlist != null && savePath != null && !"".equals(savePath)) {
			// While the status is SAVING, onDestroy leaves this loader alone, so the save is not
			// cut short.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, savePath);
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, savePath);
					sendBroadcast(savedIntent);					
					// Returning here skips the error path below; an IOException falls through to
					// it instead.
					return;
				} catch (IOException x) {
					x.printStackTrace();
				}
			}	
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePath, null);
	}
	
	/**
	 * Sends the current status field, so each caller sets the error or cancel status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);					
	}
			
    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist = null;
    	
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A missing extra falls back to one day; an explicit value of zero or less
    			// disables the age check in loadPlaylist.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
	    			playlist = loadPlaylist(filename, maxAgeMillisecs);
	    			// The expander can be left over from an earlier EXPAND handled by this
	    			// instance, so its cancel state also counts here.
	    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	    			} else {
		    			if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before the broadcast so that
								// receivers reading it get the new one.
								Audio142707_PlaylistManager.setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
		    				
		    			} else {
		    				Intent notLoadedIntent = new Intent();
		    				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// loadPlaylist has already set the status to STALE, NOT_FOUND or
		    				// ERROR_LOADING, and receivers can tell the cases apart by it.
		    				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		    				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    				sendBroadcast(notLoadedIntent);
		    			}
	    			}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			playlist = Audio142707_PlaylistManager.getCurrentPlaylist(); 
				String playlistId = null;
    			if (playlist != null) {
        			playlistId = playlist.id;
    				
	    			// Each missing resource id extra falls back to 0.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			boolean shouldSave = false;
	    			// "".equals(null) is false, so a null filename with the save flag set still
	    			// sets shouldSave; savePlaylist then rejects the null path with ERROR_SAVING.
	    			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
	    				shouldSave = true;
	    			}
	    			
	    			// Only catches a cancel that arrived before expansion starts. A cancel during
	    			// expansion is caught after it.
	    			if (cancelled) {
	    				playlist = null;
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
	    			} else {
		    			if (playlist != null) {
		    				Resources resources = getResources();
		    				if (resources != null) {
		    					// The expander takes the id, title, author, image URL and category
		    					// of the current playlist, and build returns the new playlist that
		    					// replaces it.
		    					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    					if (expander != null) {
		    						expander.author = playlist.author;
		    						expander.imageUrl = playlist.imageUrl;
		    						expander.title = playlist.title;
				    				expander.category = playlist.category;
		    						playlist = expander.
		    							expand(
		    								resources.getStringArray(filesResId),
		    								resources.getStringArray(titlesResId),
		    								resources.getStringArray(descriptionsResId),
		    								resources.getStringArray(trackTypesResId)
		    							)
		    							.build();
		    					} else {
		    						playlist = null;
		    					}
		    				} else {
		    					playlist = null;
		    				}
		    			}
	    			}
	    			
	    			// A cancel that arrives while expand is running is only detected here, after
	    			// the work has finished, and the expanded result is then discarded.
	    			if (cancelled || (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	    			} else {
		    			if (playlist != null) {
		    				// A save that follows overwrites EXPANDED with SAVING and then SAVED
		    				// or ERROR_SAVING, and sends its own broadcast.
		    				setStatus(PlaylistStatus.EXPANDED);
			    			if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio142707_PlaylistManager.setCurrentPlaylist(playlist);
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(expandedIntent);					
			    			}
			    			
		    				if (shouldSave) {
		    					savePlaylist(playlist, filename);
		    				}
		    			} else {
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, playlistId);
		    			}
	    			}
    			} else {
    				// With no current playlist there is no id to report, so the error broadcast
    				// carries neither a filename nor a playlist id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again itself, and it turns a null playlist or empty
    			// filename into ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
    			playlist = Audio142707_PlaylistManager.getCurrentPlaylist(); 
    			savePlaylist(playlist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Nothing to do here - cancelling is done in onStartCommand
    		}
        } 
    }
}
