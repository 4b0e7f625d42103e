/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and announces each outcome with a broadcast. CANCEL is caught in onStartCommand on the main
 * thread, where it sets the volatile cancelled flag and cancels the active loader or expander, so
 * a running onHandleIntent can see it at its next check. Every step records a PlaylistStatus both
 * in a field and in shared preferences, which lets other components poll progress through the
 * static readStatus and isX helpers. The static currentPlaylist links the requests: LOAD and
 * EXPAND store a playlist while EXPAND and SAVE read it, so EXPAND and SAVE need a prior LOAD,
 * expansion or setPlaylist call.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding and saving playlists on a background thread.
 * Saves the playlist after expanding if asked to.
 * <p>
 * Sends broadcasts on completion of a load, expand or save operation and on
 * errors.
 * </p>
 * Keeps the most recently loaded or expanded playlist in a static field and
 * stores the current status of the service in Shared Preferences.
 */
public class Audio142806_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of getPlaylist and
     * setPlaylist; it holds whatever the last successful LOAD or EXPAND, or a setPlaylist call,
     * stored.
     */
    private static Playlist currentPlaylist = null;
    
    // Set in onStartCommand when a CANCEL action is received. Checked by
    // onHandleIntent, which bails out if it is true.
    private volatile boolean cancelled = false;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work. They keep their last value after a request finishes,
     * and savePlaylist also reuses the loader field.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, and onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio142806_PlaylistManager() {
        super("Audio142806_PlaylistManager");
    }
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws. After a
     * cancel, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, 
                                  final long maxAgeMillisec) {
        Playlist playlist = null;
        
        // Stored on the field rather than in a local so onStartCommand and onDestroy can mark this
        // load cancelled while it runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                final long timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((this.loader.isCancelled())
                    || (this.loader.isFailed())) {

                // Nothing to return if loading was cancelled or failed. A failure sets
                // ERROR_LOADING; a cancel is reported by the caller.
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long timeDiff = timeNow - this.loader.timestamp;
                    // With the default maxAge of DAY_IN_MILLIS (86,400,000) and a timestamp 25
                    // hours old, timeDiff is 90,000,000 and the result is STALE; a timestamp later
                    // than now gives a negative timeDiff and is STALE too. A maxAge of zero or
                    // less skips the check, so a playlist of any age is FRESH.
                    if ((maxAgeMillisec > 0L)
                        && ((timeDiff < 0L)
                            || (timeDiff > maxAgeMillisec))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a playlist; every other path returns null with a
                        // status already set.
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the value setStatus last committed, from the same preferences file and STATUS key, and
     * returns UNKNOWN when nothing has been stored yet; taking any ContextWrapper lets code
     * outside the service poll it.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) { 
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                                "com.mivorio.dev616728.app604422.Audio142806.PlaylistManager", 
                                Context.MODE_PRIVATE);
        if ((prefs != null)
            && (prefs.contains("STATUS"))) {
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Replaces the playlist that the next EXPAND or SAVE request will act on.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-null, non-empty filename; on success the status goes
     * SAVING then SAVED and PLAYLIST_SAVED is broadcast with the filename. Failed preconditions
     * and an IOException both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this saver, and it leaves it alone
            // because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    
                    // Post a broadcast.
                    
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", 
                            filename);
                    this.sendBroadcast(broadcastIntent);
                    
                    // Returning here skips the error tail below, which every other path reaches.
                    return;
                    
                } catch (IOException e) {
                   e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves out the FILENAME
        // extra.
        this.broadcastError(filename, null);
    }
       
    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value. Callers set the status before broadcasting because broadcastError copies this field
     * into its STATUS extra.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(
                                    "com.mivorio.dev616728.app604422.Audio142806.PlaylistManager", 
                                    Context.MODE_PRIVATE);
        if (prefs != null) {
           final SharedPreferences.Editor editor = prefs.edit();
           if (editor != null) {
               editor.putString("STATUS", status.name());
               editor.commit();
           }
        }
    }
    
    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Post a broadcast.
        
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS", 
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", 
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING; 
    }

    /**
     * Each of these helpers reads the stored status once; here LOADING or EXPANDING gives true,
     * and any other value, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING); 
    }

    /**
     * EXPANDING counts here as well as SAVING because an EXPAND request may end in a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING); 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a running load or expansion; a save in progress is not
        // interrupted.
        
        if ((this.status != PlaylistStatus.SAVING)
            && (this.loader != null)
            && ((this.loader.isRunning())
                || (this.loader.isPending()))) {
            // A loader that has already finished is left with its own state.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null)
            && ((this.expander.isRunning())
                || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Dispatches on the intent action; each request runs to completion on the worker thread before
     * the next queued intent is handled, and a null intent or unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request
                // even when it fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
                // Without this extra the maximum age is one day; passing zero or less accepts a
                // playlist of any age.
                final long maxAgeMillisec = intent.getLongExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    
                } else {
                    // loadPlaylist leaves FRESH with a playlist, or STALE, NOT_FOUND or
                    // ERROR_LOADING with null; after a cancel it leaves LOADING for the check
                    // below.
                    playlist = this.loadPlaylist(filename, maxAgeMillisec);
                    
                    // Bail if have been asked to either cancel load or expand 
                    // of the playlist.
    
                    if ((this.cancelled)
                        || ((this.loader != null) 
                                && (this.loader.isCancelled()))
                        || ((this.expander != null) 
                                && (this.expander.isCancelled()))) {
                        // A cancel wins over any result, so a playlist loaded just before it is
                        // dropped and currentPlaylist keeps its old value.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    
                    } else {
                        
                        // We have not been told to bail, so broadcast the
                        // result of the load.
                        
                        if (playlist != null) {
                            
                            // Broadcast the name of the loaded playlist file.
                            
                            if (playlist != null) {
                    
                                // Post a broadcast.
                                
                                final Intent broadcastIntent = new Intent();
                                // The status stays FRESH from loadPlaylist; the broadcast carries
                                // only the filename, and receivers fetch the playlist itself
                                // through getPlaylist.
                                broadcastIntent.setAction(
                                        "com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Also save it to static field
                                
                                this.currentPlaylist = playlist;

                                broadcastIntent.putExtra(
                                        "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", 
                                        filename);
                                // currentPlaylist is assigned before this send, so a receiver
                                // calling getPlaylist gets the new playlist.
                                this.sendBroadcast(broadcastIntent);
                            }                            
                            
                        // Playlist is too old, missing or failed to load.
                        
                        } else {
                            // The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS", 
                                    this.status.name());
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", 
                                    filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                
            } else if ("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist; when none is stored it ends at once with
                // ERROR_EXPANDING and no filename or id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = this.currentPlaylist;
                Playlist playlist = null;
                // Captured once so the cancel and error broadcasts below can name the playlist.
                final String loadedPlaylistId;
                if (loadedPlaylist == null) {
                    loadedPlaylistId = null;
                } else {
                    loadedPlaylistId = loadedPlaylist.id;
                }
                
                if (loadedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                
                } else {
                    
                    // Get the resource ID of the playlists and tracks lists
                    // in the app.

                    final int audioPlaylistResId = intent.getIntExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each ID defaults to 0 when its extra is missing; getStringArray throws
                    // Resources.NotFoundException for an ID that names no array.
                    final int nameListResId = intent.getIntExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionListResId = intent.getIntExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeListResId = intent.getIntExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, passes the empty-string test, and then makes
                    // savePlaylist report ERROR_SAVING if saving was requested.
                    final boolean saveAfterExpanding = 
                                        ((!("".equals(filename)))
                                                && (intent.getBooleanExtra(
                                                    "com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                                    false)));
                
                    // Assigned inside the else-if condition below and used only in the branch
                    // where it is non-null.
                    final Resources resources;

                    // Fails if either we've been told to bail by receiving a
                    // cancel. Or is unable to access resources.
    
                    if ((this.cancelled)) {
                        // A cancel seen before expansion starts returns here, skipping the checks
                        // that follow.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if ((loadedPlaylist == null)
                            || ((resources = this.getResources()) == null)) {
                        
                        // No playlist is expanded; reported as an error below.
                    
                    } else {
                                                
                        // Create an expander for the loaded playlist.
                      
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, 
                                                                      loadedPlaylist.title);
                        // The expander was stored on the field before expand runs, so
                        // onStartCommand or onDestroy can cancel it part way through.
                        if (this.expander != null) {
        
                            // Read the track file list, the track name list,
                            // the track description list and the track type list.
            
                            final String[] trackFilenameList = resources.getStringArray(audioPlaylistResId);
                            final String[] trackNameList = resources.getStringArray(nameListResId);
                            final String[] trackDescriptionList = resources.getStringArray(descriptionListResId);
                            final String[] trackTypeList = resources.getStringArray(typeListResId);
                            
                            // Expand the loaded playlist.
                                        
                            this.expander.title = loadedPlaylist.title;
                            this.expander.description = loadedPlaylist.description;
                            this.expander.author = loadedPlaylist.author;
                            this.expander.link = loadedPlaylist.link;
                            playlist = this.expander.expand(trackFilenameList,
                                                         trackNameList, 
                                                         trackDescriptionList, 
                                                         trackTypeList)
                                    .build();
                        }
                    }
                        
                    // Bail if have received a cancel during expansion.
    
                    if ((this.cancelled) || ((this.expander != null)
                        && (this.expander.isCancelled()))) {
                        // A cancel during expansion discards any expanded playlist, leaving
                        // currentPlaylist as it was.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylistId);
                    
                    // Not cancelled; broadcast the expanded playlist if
                    // there is one.
                    
                    } else if (playlist != null) {
                        // Status goes EXPANDED, then, when saving was requested, SAVING and SAVED
                        // or ERROR_SAVING inside savePlaylist.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                        
                            // Post a broadcast.
                            
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Also save it to static field

                            this.currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID", 
                                    playlist.id);
                            this.sendBroadcast(broadcastIntent);
                            
                            // See if is to be saved.
                            
                            if (saveAfterExpanding) {
                                // Runs only after PLAYLIST_EXPANDED is sent, and saves the same
                                // playlist just stored in currentPlaylist.
                                this.savePlaylist(playlist, filename);
                            }
                        }
                    } else {
                        // Reached when resources were unavailable or expansion produced no
                        // playlist.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, loadedPlaylistId);
                    }                    
                }
                
            } else if ("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = this.currentPlaylist;
                final String filename = intent.getStringExtra(
                                            "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
                
            } else if ("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.CANCEL".equals(action)) {
                // Since the onStartCommand is the one handling this cancel
                // message, there is nothing to do here.
            }
        }
    }

    /**
     * Runs on the main thread for each start before the intent joins the worker queue, so a CANCEL
     * reaches work already under way in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Only the cancel action is handled here.
        
        if ((intent != null)
            && ("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Setting the flag first covers a request that has not yet created its loader or
            // expander.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            
            // The CANCEL intent is still handed to super.onStartCommand below; when onHandleIntent
            // receives it, it does nothing.
            this.stopSelf();
        }
        
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
