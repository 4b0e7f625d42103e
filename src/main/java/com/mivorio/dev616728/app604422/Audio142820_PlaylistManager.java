/*
 * Runs playlist work on the IntentService's single worker thread, one queued intent at a time.
 * LOAD reads a playlist file and accepts it only if it is recent enough. EXPAND builds a new
 * playlist from the current one plus four string-array resources, and can then save it. SAVE
 * writes the current playlist to a file. Each outcome is stored as a PlaylistStatus in a volatile
 * field and under the "STATUS" key of a private SharedPreferences file, which the static query
 * methods read, and results go out as broadcasts while the accepted playlist is held in a static
 * field. CANCEL is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks after each long step.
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

public class Audio142820_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance, which stops once its queue empties; other
	 * classes read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets it, so once a CANCEL arrives every later LOAD or EXPAND handled by this
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled = false; 

    public Audio142820_PlaylistManager() {
        super("Audio142820_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * A maxAgeMillis of zero or less turns off the age check. Example: with 86,400,000 ms and a
     * file stamped 25 hours ago, age is 90,000,000, so the status becomes STALE and the result is
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
        	try {
        		// The time is read before loading, so the time the load takes does not add to the
        		// file's age.
        		long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
	    			long age = now - (playlistLoader.timestamp);
    				// A negative age, meaning a timestamp later than now, also counts as stale.
    				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
    					playlist = playlistLoader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
    				}
    				else {
        				setStatus(PlaylistStatus.STALE);
    				}
    			} else if (playlistLoader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
        		e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	// Null when the file is stale, missing, unreadable, cancelled or failed. A cancelled load
    	// leaves the status unchanged.
    	return playlist;
    }

	/**
	 * Static so any component can poll the status without holding the service. It returns UNKNOWN
	 * when the key is absent. valueOf throws IllegalArgumentException if the stored string names
	 * no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING, as an
	 * IOException does. On success the early return skips the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
    		try {
    			playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent messageIntent = new Intent();
				messageIntent.setAction("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.broadcast.PLAYLIST_SAVED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(messageIntent);
				return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		} 
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		sendBroadcast(messageIntent);
    }

	/**
	 * These checks read the persisted value, so a status left by an earlier run counts until a
	 * later setStatus replaces it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so stopping the service does not
    	// cut a save short.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
			// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load, because CANCEL can arrive on the main
				// thread while loading runs. It is reported even when a playlist was returned.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.broadcast.PLAYLIST_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The shared playlist is replaced before the broadcast, so receivers
					    	// calling getCurrentPlaylist get the new one.
					    	setCurrentPlaylist(playlist);
							messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(messageIntent);
						}
	    			}
	    			else {
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS", status.name());
						messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(messageIntent); 		
	    			}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a current playlist, set by an earlier LOAD or EXPAND or by
			// setCurrentPlaylist.
			if (currentPlaylist != null) {
				// The id is captured before expanding, so error broadcasts name the playlist the
				// expansion started from.
				String playlistId = currentPlaylist.id;
				// A missing extra defaults to 0, which names no resource, so getStringArray would
				// throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
				// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is not
				// empty. A null filename still passes this test, and savePlaylist then rejects it
				// with ERROR_SAVING.
				boolean save = (("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The new playlist keeps the current one's description,
									// author, category and image URL.
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.category = currentPlaylist.category;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Checked again because CANCEL may arrive while expand runs.
				if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}	
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	setCurrentPlaylist(playlist);
						messageIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(messageIntent);
					}
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is current; if there is none, the result is ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
			Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);		
		}
		else if ("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is busy. It is still passed to super and queued, and
			// onHandleIntent then ignores it.
			if ("com.mivorio.dev616728.app604422.Audio142820.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		    	cancelled = true;
		    	if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
		    	// stopSelf() with no start id ends the service even with intents still queued;
		    	// onDestroy then checks the loader and expander again.
		    	stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
