/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences file, so the static checks such as isLoadingOrExpanding can read it from any
 * context. The playlist from the last successful load or expand lives in a static field, so a
 * later expand or save request works on whatever that step left there. Results go out as
 * broadcasts with the default category, and every failure uses the error broadcast carrying the
 * status name. A cancel intent is caught on the main thread in onStartCommand, and the worker
 * checks the resulting flag after each long step.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in
 * a background thread. Results and errors are reported through broadcasts.
 */
public class Audio142799_PlaylistManager extends IntentService {

    // INTENT INFO
    private static final String ACTION_LOAD = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.action.CANCEL";
    /**
     * Extras read from incoming request intents.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Value is in milliseconds; loadPlaylist skips the age check entirely when it is zero or
     * negative.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // default maximum playlist age: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // preferences file holding the last known status
    private static final String PREFERENCES_NAME = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager";

    // BROADCASTS
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; it carries EXTRA_STATUS, such as NOT_FOUND or
     * STALE, and the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every error broadcast carries EXTRA_STATUS, and carries the filename or playlist id only
     * when those are non-null.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.ERROR";

    // EXTRAS PASSED TO BROADCASTS
    public static final String EXTRA_STATUS = "com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app604422.PlaylistManager.extra.PLAYLIST_ID";

    // PLAYLIST RELATED INFO
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader for a load request, but savePlaylist replaces it with a loader wrapping the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by onStartCommand and stays true for the rest of this instance; the load and expand
     * branches check it, the save branch does not.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status, so it reflects the last update made by any instance, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Shared by every caller in the process; the worker replaces it after a successful load or
     * expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService needs a no-arg constructor; the name becomes the worker thread's name. UNKNOWN
     * is held in memory only, and the preferences keep their earlier value until the first
     * updateStatus.
     */
    public Audio142799_PlaylistManager() {
        super("Audio142799_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation so readers see the request at once; a
                // null or empty filename then moves it to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final boolean validFilename = filename != null && !"".equals(filename);
                if (!validFilename) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                // Checked after loadPlaylist because a cancel may arrive while it runs; an
                // expander cancelled during an earlier request in this instance also counts.
                if (cancelled ||
                        (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    // loading was cancelled
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The reason is whatever status loadPlaylist left, and receivers read it from
                // EXTRA_STATUS.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast carries only the filename, so currentPlaylist is set first and
                    // receivers fetch the playlist through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Takes a snapshot so the expansion keeps working on the same playlist even if the
                // static field is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = playlistToExpand != null ? playlistToExpand.id : null;
                if (playlistToExpand == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Missing extras default to 0, and Resources.getStringArray throws
                // NotFoundException for an id that names no array, so all four ids must be
                // supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean validFilename = !"".equals(filename);
                // Saving needs the flag and a non-empty filename; a null filename passes this test
                // but is then refused in savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && validFilename;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // expand
                        expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expandTask != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] tracktypesArray = resources.getStringArray(tracktypesResId);
                            // The metadata is copied from the current playlist so the expanded one
                            // keeps it.
                            expandTask.description = playlistToExpand.description;
                            expandTask.author = playlistToExpand.author;
                            expandTask.link = playlistToExpand.link;
                            expandTask.category = playlistToExpand.category;
                            // The four resource arrays are passed in the same order the expander's
                            // expand call takes them, and build produces the new playlist.
                            expandedPlaylist = expandTask
                                    .expand(filesArray, titlesArray, descriptionsArray, tracktypesArray)
                                    .build();
                        }
                    }
                }
                // Re-checked because onStartCommand may cancel the expander while expand runs on
                // this thread.
                if (cancelled || (expandTask != null && expandTask.isCancelled())) {
                    // expanding was cancelled
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // EXPANDED is set and currentPlaylist is replaced before the broadcast, so a
                    // receiver that asks for the current playlist gets the expanded one.
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs in the same worker call, so the status moves on from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist sends an ERROR_SAVING error broadcast
                // instead.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy; the queued cancel intent then does nothing in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set internal flag checked while handling intents
            cancelled = true;
            // set loader's internal state to cancel
            if (loadTask != null) {
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel method.
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // cancel the expander explicitly
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Any unfinished loader is cancelled unless the status is SAVING, in which case loadTask
        // holds the saver and is left alone.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null with the reason stored in status.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {

        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.isFailed()) {
                    // drop through playlist == null
                    if (loadTask.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAge = now - loadTask.timestamp;
                    // Example with the default maximum of 86400000: a timestamp 90000000 ms old
                    // gives STALE and null, and so does a timestamp in the future, because its age
                    // is negative.
                    if (maxPlaylistAgeMillisecs > 0
                            && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ioe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean canSave = playlist != null && filename != null && !"".equals(filename);
        if (canSave) {
            updateStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value before
     * the following broadcast goes out.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers must call updateStatus before this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
}
