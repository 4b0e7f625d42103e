/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. A load reads a file through Playlist.PlaylistLoader
 * and keeps it only if it is fresh enough. An expand rebuilds the static current playlist from
 * four string-array resources through Playlist.PlaylistExpander and may then save it, and a save
 * writes the current playlist back through a loader. Each step records a PlaylistStatus both in a
 * field and in shared preferences, which the static query methods read from any context. A CANCEL
 * intent is caught in onStartCommand before it is queued, and raises flags that the worker checks
 * around its jobs.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142708_PlaylistManager extends IntentService
{
	/**
	 * Intent actions handled by onHandleIntent; CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts, all sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
	 * EXTRA_STATUS with the status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys; when absent, MAX_AGE defaults to one day, the four RES_ID extras default to 0,
	 * and SAVE_AFTER_EXPANDING defaults to false.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it before broadcasting
	 * success, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * 24*60*60*1000 is 86,400,000, computed in int arithmetic but well below the int limit, so it
	 * widens to long unchanged.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 24*60*60*1000;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving, which is why onDestroy leaves it alone while the status
	 * is SAVING.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value that setStatus wrote to shared preferences; broadcasts read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio142708_PlaylistManager()
	{
		super("Audio142708_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the file is fresh
	 * enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way; otherwise it returns
	 * null. If the loader ends cancelled without failing, no status is set here and the caller
	 * detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load, so the age measures the file timestamp against the moment the
				// job began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( (playlistLoader.isCancelled() == false) && (playlistLoader.isFailed() == false) )
				{
					// A maxAge of 0 or less accepts any age. With the one-day default, a file
					// stamped two hours ago gives an age of 7,200,000 and passes; a timestamp
					// later than now gives a negative age and counts as stale.
					long ageInMillisecs = now - playlistLoader.timestamp;
					//See if it's fresh or stale
					if ( (maxAgeInMillisecs <= 0L) || ((ageInMillisecs >= 0L) && (ageInMillisecs <= maxAgeInMillisecs)) )
					{
						//Load the objects
						playlist = playlistLoader.getPlaylist(this);
						//All done
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						//It's stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				//No file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status saved by setStatus, or UNKNOWN if none was ever written, so other
	 * components can ask about the service without binding to it. The stored string must be a
	 * PlaylistStatus name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains(STATUS)) )
		{
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader field doubles as the saver, so a loader serving a save is not marked
		// cancelled; a pending or running expander is cancelled in every state.
		if ( (status != PlaylistStatus.SAVING) &&
			 (playlistLoader != null) &&
			 ((playlistLoader.isPending()) || (playlistLoader.isRunning())) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( (playlistExpander != null) &&
			 ((playlistExpander.isPending()) || (playlistExpander.isRunning()))  )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, ONE_DAY_IN_MILLISECS);
				// A null or empty name fails at once with ERROR_LOADING; the error broadcast
				// carries the filename extra only when the name is empty rather than null.
				if ( (filename == null) || ("".equals(filename)) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					//Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					//Send the appropriate broadcast
					if ( (cancelled == true) ||
						 ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						 ((playlistExpander != null) && (playlistExpander.isCancelled())) )
					{
						// Cancellation takes priority over any result, since onStartCommand may
						// have set the flag while the load ran on this worker thread.
						setStatus(PlaylistStatus.CANCELLED_LOADING);	//Cancelled
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							//Loaded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist; the status stays FRESH, as
							// set by loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						//Loading the playlist went wrong
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a playlist must have been
				// loaded or set earlier; otherwise the result is ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Captured now because playlist is replaced or nulled below, and the error
					// broadcasts still need the id.
					String playlistId = playlist.id;

					// Each id must name a string-array resource; the 0 default names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty check, since "".equals(null) is false; with
					// the flag set, the save then fails with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	//Cancelled
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else
					{
						//Get the resources
						Resources resources = getResources();
						if (resources != null)
						{
							//Expand the playlist
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander is built from id and title only, so the remaining
								// metadata is copied across before building.
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;

								// The built playlist replaces only the local reference;
								// currentPlaylist is updated only after the cancel check below.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// Checked again after expanding because a CANCEL can arrive while expand runs;
					// a cancel then discards the result and leaves currentPlaylist unchanged.
					if ( (cancelled == true) || (playlistExpander != null && (playlistExpander.isCancelled() == true)) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	//Cancelled
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							//Expanded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding == true)
						{
							// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
							// first and then SAVED or an error.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						//Expanding the playlist went wrong
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					//Expanding the playlist went wrong
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist, not one carried in the intent; a null
				// playlist or filename yields ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Ignored - this is a no-op
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it for the
	 * worker. Handling CANCEL here lets it interrupt the job in progress instead of waiting behind
	 * it in the queue. The intent is still passed to super and later reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If a CANCEL is sent, exit immediately
		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) )
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
			//Exit
			return super.onStartCommand(intent, flags, startId);
		}
		else
		{
			//Otherwise process as normal
			return super.onStartCommand(intent, flags, startId);
		}
	}

	/**
	 * Checks the input, then writes through a new loader that wraps the playlist. Success sets
	 * SAVED and sends PLAYLIST_SAVED with the filename; an IOException sets ERROR_SAVING and sends
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) )
		{
			//Error saving the playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			//Save the playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistLoader.save(this, filename);
					//Send success details
					setStatus(PlaylistStatus.SAVED);
					//Saved playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					//Error saving the playlist
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the shared preference together; commit writes synchronously, so the
	 * static readers see the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failure status first; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		//Broadcast it
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOAD sets LOADING and EXPAND sets EXPANDING when they start, so these report a job that has
	 * begun and has not yet recorded an outcome.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
}
