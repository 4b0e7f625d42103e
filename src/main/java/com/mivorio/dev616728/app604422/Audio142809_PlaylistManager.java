/*
 * Loads, expands and saves a shared Playlist on the IntentService worker thread in response to
 * LOAD, EXPAND and SAVE actions, and reports each outcome by broadcast. The resulting playlist is
 * kept in the static currentPlaylist so other components can read it after a broadcast. Every
 * status change is written both to the volatile field and to private SharedPreferences under
 * "STATUS", which is what the static readStatus helpers query. CANCEL is handled in onStartCommand
 * on the main thread: it sets a flag and cancels the active loader or expander, and onHandleIntent
 * checks those signals once its work returns. onDestroy cancels a running expander, and also a
 * running loader unless the status is SAVING.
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

public class Audio142809_PlaylistManager extends IntentService {

	/**
	 * Holds the last value given to setStatus; broadcastError and PLAYLIST_NOT_LOADED send its
	 * name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and never set back to false here, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance: LOAD and EXPAND replace it, EXPAND uses it
	 * as its base, and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio142809_PlaylistManager() {
		super("Audio142809_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf would throw on a string that isn't a
	 * constant name, but setStatus only stores names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running loader is left alone while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns null in every case but FRESH.
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if loading succeeded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(loadedIntent);
							}
						} else {
							// The attached status tells receivers why, for example STALE or
							// NOT_FOUND.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Builds a new playlist from the current one plus four parallel string-array
				// resources whose ids come from the intent.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				if(basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					int filesArrayId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistFileName = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a non-empty name; a null name still passes
					// here and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFileName) && intent.getBooleanExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resources are read, so a cancel already requested skips
					// expanding.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the base playlist's id, title, author,
								// description and category, so the expanded playlist keeps the
								// base identity.
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);	
								if(expander != null) {
									String[] files = resources.getStringArray(filesArrayId);
									String[] titles = resources.getStringArray(titlesArrayId);
									String[] descriptions = resources.getStringArray(descriptionsArrayId);
									String[] trackTypes = resources.getStringArray(trackTypesArrayId);
									expander.author = basePlaylist.author;
									expander.description = basePlaylist.description;
									expander.category = basePlaylist.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked again after expanding because a CANCEL can arrive while expand runs.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, savePlaylistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// No base playlist to expand, so the error carries neither a file name nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
				}
			} else if ("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The time is taken before loading, and the age is measured against the loader's timestamp.
	 * Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 > maxAge,
	 * so the status is STALE and null is returned. A timestamp in the future (negative age) is
	 * also stale, and maxAge <= 0 turns the check off. If the loader is cancelled but not failed,
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled.
		loader = new Playlist.PlaylistLoader(); 
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp; 
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or an empty name broadcasts ERROR_SAVING without touching the loader field.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
				setStatus(PlaylistStatus.SAVING);
				boolean success = false;
				// Replaces the field, so a CANCEL now marks this saving loader rather than the
				// earlier loading one.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {
					try {
						loader.save(this, fileName);
						success = true;
					} catch (IOException e) {
						e.printStackTrace();
						success = false;
					}
					if (success) {
						setStatus(PlaylistStatus.SAVED);
						Intent savedIntent = new Intent();
						savedIntent.setAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_SAVED");
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(savedIntent);
					} else {
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(fileName, null);
					}
				}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the value once this
	 * returns; this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Save locally
		status = newStatus;
		// Store the new status in the playlist manager preferences
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * The status sent is whatever setStatus stored last; the file name and id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			errorIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread right away, whereas
		// onHandleIntent would reach CANCEL only after the current work finished. stopSelf then
		// leads to onDestroy.
		if (intent != null && "com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by super and later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
