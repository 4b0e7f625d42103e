/*
 * Lists a fixed audio playlist, controls a separately running playback service, and mirrors that
 * service's state in a control bar with a seek bar, play/pause, previous/next, shuffle and repeat.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by a playlist-manager service whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the playback and cache services and registers four
 * broadcast receivers. onStop saves the playlist, cancels the cache reconcile task, unbinds and
 * unregisters, so the service fields can be null at most points and are checked before use.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the service's playlist. Long-pressing a row offers ringtone, notification or alarm
 * assignment behind a write-settings step and a storage-permission step, plus sharing, caching and
 * a track-info dialog filled by background metadata tasks.
 */
package com.mivorio.dev616728.app604422;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control-bar buttons and as item-click and context-menu
 * listener for the playlist adapter, which refreshPlaylistView creates with this activity passed
 * in three roles.
 */
public class Audio142826 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Read by CacheUpdateTask through its host field to redraw the rows after a cache reconcile;
     * onCreate finds it and gives it a vertical LinearLayoutManager.
     */
    protected RecyclerView recyclerView;
    /**
     * refreshPlaylistView uses it to scroll to the saved row and savePosition uses it to find the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate reads the theme's accent color.
     */
    int accentColor = -1;

    /**
     * Playlist shown in the list. onServiceConnected can replace it with the service's own object
     * when both hold the same playlist, so cursor moves made by the service then show in the rows;
     * the manager broadcasts replace it with a freshly loaded or expanded one.
     */
    private Playlist playlist;
    private CacheManager cacheManager;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed category string handed to the base activity alongside the title below.
        return "Audio";
    }

	@Override
    protected String getActivityTitleForAnalytics()
    {
        // Same string resource onCreate uses for the toolbar title, so the reported title and the
        // visible one match.
        return getString(R.string.Audio142826_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so a single checker is shared by every instance of this screen, including one
     * recreated after rotation.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }
    private static boolean sEnabled = true;

    /**
     * The three flags below tell the base activity to leave window color alone, show a toolbar,
     * and treat this as a top-level rather than a detail screen; colors are applied here in
     * applyThemeColors and onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout has to supply the music_controls stub, the recycler and the contentAdLayout
        // container that onCreate looks up; the recycler is used there without a null check, so it
        // is required.
        setContentView(R.layout.audio_main);
    }

    /**
     * Codes 1 to 3 do double duty: they are the requestCode of the runtime permission request and
     * the action code parked in pendingPermissionCode. Both checkPermissionThenSet and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM in that order.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * parked assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Pending assignment and its playlist row while a permission step is open; -1 means nothing is
     * pending. onActivityResult continues only when both are set, and the result and dialog
     * callbacks reset both to -1 when they finish or the user declines.
     */
    private int pendingPermissionCode = -1;
    private int pendingPosition = -1;

    /**
     * Runs the ringtone, notification or alarm assignment once WRITE_EXTERNAL_STORAGE is held, and
     * asks for the permission first otherwise. The second parameter carries the
     * track position from the context menu and is passed on as the track index. The
     * RingtoneManager type comes from permissionCode instead. Both values are parked in the
     * pending fields first so the permission callbacks can finish the job later.
     */
    private void checkPermissionThenSet(int permissionCode, final int position)
    {
        pendingPermissionCode = permissionCode;
        pendingPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch (permissionCode)
            {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                {
                    setRingtoneFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_FOR_NOTIFICATION:
                {
                    setRingtoneFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_FOR_ALARM:
                {
                    setRingtoneFromPlaylist(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after the synchronous run so that a later write-settings result in
            // onActivityResult cannot run the same assignment a second time.
            pendingPermissionCode = -1;
            pendingPosition = -1;
        }
        else
        {
            // When the system says the user declined before, a rationale dialog comes first and
            // its OK button issues the actual request; otherwise the request goes out straight
            // away below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field instead of the parameter because the click
                                // arrives later; the request code is what lets
                                // onRequestPermissionsResult pick the ringtone type, while
                                // pendingPosition supplies the row.
                                ActivityCompat.requestPermissions(Audio142826.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel and any other button drop the parked action, so no later
                                // callback acts on it.
                                pendingPermissionCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // The request code equals the action code, so onRequestPermissionsResult can map
                // it back to a RingtoneManager type; the row travels in pendingPosition.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
            }
        }
    }

    /**
     * Parks the action, then explains in a dialog why the app must modify system settings. OK
     * opens the system settings page; on return onActivityResult re-checks canWriteSettings and,
     * if allowed, passes the parked values to checkPermissionThenSet for the storage step. Cancel
     * or dismissal clears the parked values.
     */
    private void requestWriteSettingsPermission(int permissionCode, int position)
    {
        pendingPermissionCode = permissionCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page on this app's own toggle
                        // instead of a list of apps.
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev616728.app604422"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Playback service pulled from the binder in playerConnection; null until the connection
     * arrives and cleared in onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheConnection. While it is null, the cache, cache-and-play and delete
     * actions start the service with an intent instead; cancel and reset progress need it bound.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent cache reconcile task, started on each STATE_CHANGED broadcast for this playlist
     * and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing an age limit in
     * milliseconds that the manager interprets. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver; the latter triggers expandPlaylist. onCreate
     * passes 0 when a track-info dialog was open or being fetched and one day otherwise, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.action.LOAD", null, Audio142826.this, Audio142826_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142826_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Overwritten in onStart from the stored player-type preference.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint colors. applyThemeColors replaces them, except that activeColor keeps this
     * value when -1 is passed and the toolbar theme attribute is missing.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True when the playlist comes from the manager service instead of being built in place. It
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it is kept
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle, even when the view was missing; saved across recreation
     * and compared with the no-track string by the broadcast handlers.
     */
    private String statusText;
    /**
     * Set by playerConnection once the service is connected and cleared on disconnect or in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService so onStart does not bind twice and onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * True only on a fresh launch with no saved state. The first place that has both a playlist
     * and a connected service auto-plays track 0 (see onServiceConnected and refreshPlaylistView)
     * and then clears it.
     */
    private boolean needsInitialLoad;
    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the current-time blink; flipped by the blinker runnable.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; metadata callbacks post through it so dialog
     * work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Lazily found views. onStop nulls trackTitleView and seekBar so the next use looks them up
     * again, and playTrackAt nulls trackTitleView so refreshSeekBar reloads the now-playing title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playback-service connection. On connect it wires the service into the seek bar and blinker,
     * reconciles the playlists, runs the first-launch auto-play, and refreshes both mode
     * indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through the reference in serviceRef; a binder of
            // another type would fail this cast.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // audioService is set now, so the seek bar can be enabled and sized for the current
            // track.
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
            {
                blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this one with start
                // position 0 and resume off.
                if (servicePlaylist == null || servicePlaylist.size() ==
                        0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                else
                {
                    // If the service already holds this same playlist, the screen adopts the
                    // service's object and repoints the adapter, so the cursor the service moves
                    // shows in the rows; a different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // First-launch auto-play: track 0 starts when the service is stopped, or paused on
                // another playlist. Example: a service paused on this playlist keeps its paused
                // track, and one that is playing keeps playing.
                if (needsInitialLoad)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag drops; audioService stays referenced until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection: points the service at this screen's cache file and hands it to the
     * adapter so rows can show cache status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Each screen keeps its own cache record file, named after this screen.
            audioCacheService.requestCache("Audio142826_cache.dat");
            // If the adapter already exists it receives the cache service now; otherwise
            // refreshPlaylistView passes audioCacheService on when it creates the adapter.
            if (recyclerView.getAdapter() != null)
            {
                ((PlaylistAdapter)recyclerView.getAdapter()).setCacheManager(audioCacheService);
            }
        }

        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    /**
     * Blink step for the current-time label: while currentTimeView exists, a run shows or hides it
     * by blinkOn and then flips blinkOn. The blinker is started for the Paused state and stopped
     * for Stopped, Preparing and Playing, and those paths set the label visible again after
     * stopping it.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Progress tick: reads the service position, moves the seek bar and label, and posts itself
     * again after SEEK_UPDATE_MILLISECS (1000 ms) only while the service reports playing. The loop
     * therefore ends on pause or stop, and refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means none is known, and the label then
                    // shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Routes control-bar taps by view id. Play, pause and stop go to the service as intents;
     * previous and next go to the service only when it holds this playlist; shuffle and repeat
     * change the stored modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play gives the service this playlist and asks it to start at the list's
                    // current row; with no playlist the row sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", trackIndex);
                    // Player type 0, the same value onStart puts on its bind intent.
                    intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop reach the service as started intents built from its own
                    // action strings, not as direct calls.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, previous and next are sent to it so
                // playback follows; otherwise only the local cursor moves.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // With this playlist not loaded in the service, the cursor step is redrawn
                        // in the list but nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state; any
                // mode other than SEQUENTIAL counts as on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap with a
                // toast; for example two taps from OFF end on ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A foregroundColor of -1 means the active color is taken from the toolbar theme. If that theme
     * attribute is missing, activeColor keeps its previous value. The inactive color falls back to
     * the active one unless the theme supplies its own.
     */
    private void applyThemeColors(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int toolbarThemeResID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            Context toolbarTheme = null;
            if (toolbarThemeResID != 0)
            {
                toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResID);
                activeColor = ThemeUtils.getForegroundColor(toolbarTheme);
            }
        }
        else
        {
            activeColor = foregroundColor;
        }

        // The inactive color starts equal to the active one, then a toolbar theme may supply its
        // own inactive color derived from the active color.
        inactiveColor = activeColor;

        int toolbarThemeResID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        Context toolbarTheme = null;
        if (toolbarThemeResID != 0)
        {
            toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResID);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, activeColor);
        }

        // Transport buttons and the title and time texts take the active color.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color for modes that are on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The item id carries the playlist position and the group id selects the action;
     * onCreateItemContextMenu adds its items that way. An item id of -1 and any unknown group go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean alreadyHandled = true;

        int itemID = item.getItemId();
        switch (itemID)
        {
            case -1:
                alreadyHandled = false;
                break;
            default:
            {
                switch (item.getGroupId())
                {
                    // Groups 1 to 3 need the write-settings grant first, then storage permission.
                    // Example on API 23 or later without the grant: ringtone on row 4 parks (1, 4)
                    // and opens system settings; on return onActivityResult calls
                    // checkPermissionThenSet(1, 4), which, with storage granted, calls
                    // setRingtoneFromPlaylist(4, TYPE_RINGTONE).
                    case 1: // set as ringtone
                    {
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkPermissionThenSet(PERMISSION_REQUEST_FOR_RINGTONE, itemID);
                            }
                            else
                            {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, itemID);
                            }
                        }
                        break;
                    }

                    case 2: // set as notification sound
                    {
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkPermissionThenSet(PERMISSION_REQUEST_FOR_NOTIFICATION, itemID);
                            }
                            else
                            {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION, itemID);
                            }
                        }
                        break;
                    }

                    case 3: // set as alarm sound
                    {
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkPermissionThenSet(PERMISSION_REQUEST_FOR_ALARM, itemID);
                            }
                            else
                            {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM, itemID);
                            }
                        }
                        break;
                    }

                    // Share sends plain text describing the row; when buildNowPlayingText yields
                    // nothing, a "listening to" line with the app name is sent instead. A null
                    // playlist or item only shows a toast and no chooser.
                    case 4: // share song
                    {
                        if (shareEnabled)
                        {
                            String text = "";
                            Intent intent = null;

                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(itemID);
                                if (audioItem != null)
                                {
                                    String trackInfo = buildNowPlayingText(audioItem);
                                    if (trackInfo.length() == 0)
                                    {
                                        String productName = AppInfo.getAppName(this, accentColor);
                                        trackInfo = getString(R.string.listening_to, productName);
                                    }
                                    text = trackInfo;

                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null)
                            {
                                startActivity(intent);
                            }
                        }
                        break;
                    }

                    // Track info stores the row item and shows the progress dialog;
                    // onPrepareDialog for that id then starts the background metadata lookup.
                    case 6: // track info
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemID);
                            if (audioItem != null)
                            {

                                pendingTrackItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    }

                    // Cache and play skips live streams and items that cannot be downloaded. With
                    // the cache service bound the download is requested directly; otherwise the
                    // service is started with a download intent. The last download argument
                    // matches the AUTOPLAY extra of the intent path, true here and false for plain
                    // cache, and AudioCacheServiceReceiver plays the row when the DOWNLOADED
                    // broadcast carries a true autoplay extra.
                    case 11: // cache and play
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemID);
                            if (audioItem != null)
                            {
                                if (audioItem.isDownloadable())
                                {
                                    if (!audioItem.source.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(audioItem.uri, false, true);
                                        }
                                        else
                                        {
                                            Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", true);
                                            startService(intent);
                                        }

                                        getEventPrefix();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // Plain cache: same checks and the same two paths as cache and play, with
                    // autoplay false.
                    case 12: // cache
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemID);
                            if (audioItem != null)
                            {
                                if (audioItem.isDownloadable())
                                {
                                    if (!audioItem.source.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(audioItem.uri, false, false);
                                        }
                                        else
                                        {
                                            Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 13: // cancel
                    {
                        if (playlist != null)
                        {
                            // Cancelling a download requires the bound service; this action has
                            // no intent fallback.
                            if (audioCacheService != null)
                            {
                                AudioItem audioItem = playlist.getItem(itemID);
                                if (audioItem != null)
                                {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    // Play and play now behave the same: they move the cursor to the row and start
                    // it through playTrackAt.
                    case 14: // play
                    {
                        playTrackAt(itemID);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 15: // play now
                    {
                        playTrackAt(itemID);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Pause and stop act only when the row is the service's current track of this
                    // same playlist; on other rows nothing happens.
                    case 16: // pause
                    {
                        if (audioService != null)
                        {
                            boolean sameItem = false;
                            if (playlist != null)
                            {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(servicePlaylist))
                                {
                                    if (playlist.isCurrentIndex(itemID))
                                    {
                                        sameItem = true;
                                    }
                                }
                            }

                            if (sameItem)
                            {
                                audioService.startPosition = 0;
                                audioService.setResumeEnabled(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }

                    case 17: // stop
                    {
                        if (audioService != null)
                        {
                            boolean sameItem = false;
                            if (playlist != null)
                            {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(servicePlaylist))
                                {
                                    if (playlist.isCurrentIndex(itemID))
                                    {
                                        sameItem = true;
                                    }
                                }
                            }

                            if (sameItem)
                            {
                                audioService.startPosition = 0;
                                audioService.setResumeEnabled(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }

                    // Reset progress for the service's current row seeks the player to 0 and
                    // clears its stored progress; for other rows only the stored progress is
                    // cleared, which needs the cache service. The list is redrawn when either
                    // change was made. The whole action needs the playback service to be
                    // connected.
                    case 18: // reset progress
                    {
                        if (audioService != null)
                        {
                            boolean notify = false;
                            if (playlist != null)
                            {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(servicePlaylist))
                                {
                                    if (playlist.isCurrentIndex(itemID))
                                    {
                                        audioService.startPosition = 0;
                                        audioService.setResumeEnabled(false);
                                        audioService.seekTo(0);

                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.setProgress(playlist.uriAt(itemID), 0);
                                        }

                                        notify = true;
                                    }
                                }

                                if (!notify)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress(playlist.uriAt(itemID), 0);

                                        notify = true;
                                    }
                                }
                            }

                            if (notify)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Removes the cached copy of the row, through the bound cache service or by
                    // starting it with a delete intent.
                    case 19: // delete content
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemID);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }

                    default:
                    {
                        alreadyHandled = false;
                    }
                }
            }
        }

        // Items not handled here, including item id -1 and unknown groups, reach the superclass.
        if (!alreadyHandled)
        {
            alreadyHandled = super.onContextItemSelected(item);
        }

        return alreadyHandled;
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons and the list, restores track-info
     * and menu state after recreation, then either starts or joins the playlist load and applies
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio142826_activity_title);

        // The control bar is a stub in audio_main, filled with music_controls here.
        ViewStub bottomControls = findViewById(R.id.music_controls);
        if (bottomControls != null)
        {
            bottomControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub; onToolbarSwatchReady looks the bar up by that id.
            bottomControls.setInflatedId(View.NO_ID);
            View layout = bottomControls.inflate();
            if (layout == null)
            {
                bottomControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier updatePlayPauseButtons call; a found
        // button sends its clicks to onClick.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row changes do not resize the list view itself, so setHasFixedSize lets the recycler
        // skip relayout of its own bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once from the app theme; used later as an argument when the app name is fetched for
        // share text.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track-info lookup was under way at recreation; it makes the playlist load
        // below use an age limit of 0.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Keys match those written in onSaveInstanceState; the track-info fields feed
            // onPrepareDialog when the managed dialog is rebuilt.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the last status line back into the title view.
                setTrackTitle(statusText);
            }

            // Refresh-action state read here is applied once onCreateOptionsMenu runs.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is armed only for a fresh launch, not for a recreation after rotation.
        needsInitialLoad = savedInstanceState == null;

        // If the manager is idle, an expandable playlist is loaded through it and a non-expandable
        // one is built right here from the resource arrays and shown at once.
        if (!Audio142826_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio142826_track_types, R.array.Audio142826_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = 0;
                // Example: a fresh launch sends one day (86,400,000 ms) as the age limit; a
                // recreation with an open or pending track-info dialog sends 0.
                if (!showingTrackInfo && !wasShowingTrackInfo)
                {
                    maxAge = NEW_PLAYLIST_MAGIC_INTERVAL_MILLISECS;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // The expander gets this screen's cache key, automatic expansion, the stored
                // modes, and this class name before building.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio142826/playlist_604422_616728_142826";
                expander = expander.fromResources(this, R.array.Audio142826_track_files, R.array.Audio142826_track_titles, R.array.Audio142826_track_descriptions, R.array.Audio142826_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding, as after a rotation mid-load, so no new
            // request is sent; on a fresh launch the expandable flag is worked out again, and an
            // expansion in progress starts the refresh spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio142826_track_types, R.array.Audio142826_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio142826_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad helper fills the content ad container.
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Lower-cases the screen type and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Row taps start that row; negative positions, such as a row with no adapter position, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action number that
     * onContextItemSelected switches on. Track info is offered only for a row with an item, and
     * the ringtone entry only when the device has a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at that row and the service is
     * connected, gives the service this playlist and a play intent for the row. A missing item or
     * service leaves only the cursor moved.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so a row index outside the adapter's list yields
        // no playback.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next refreshSeekBar reload the now-playing
            // text.
            trackTitleView = null;
            // If the service is not yet bound, the play intent doubles as the bind intent;
            // otherwise the seek bar is refreshed now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshSeekBar();
            }
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is recorded even when the view is missing, so it can still be saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            // Same lazy lookup as the title view; setTotalTime below works the same way.
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Handles DOWNLOADED broadcasts from the cache service: the source URI is mapped back to a row
     * by indexOfUri, and the row plays when the broadcast's autoplay extra is true. An unknown URI
     * or a missing playlist gives -1 and nothing happens.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) : -1;
            if (index != -1 && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
            {
                playTrackAt(index);
            }
        }
    }

    /**
     * Mirrors playback-service broadcasts in the control bar, but only while the service holds
     * this playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for an unknown name and for null.
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        // Stopped resets the bar and label to zero, shows the play button, stops
                        // the blink, and blanks the title unless it already reads the no-track
                        // text.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null)
                            {
                                String noTrackText = getString(R.string.no_track);
                                if (!statusText.equals(noTrackText))
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }

                        // Preparing shows the new track's text and the pause button and resets
                        // progress, because no position is known yet.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }

                        // Playing re-sizes the seek bar and restarts the progress tick through
                        // refreshSeekBar.
                        case Playing:
                        {
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // After any state change the rows are redrawn and a new CacheUpdateTask
                    // reconciles the cache status of the rows off the main thread.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    cacheTask = new CacheUpdateTask();
                    cacheTask.host = Audio142826.this;
                    cacheTask.execute();
                }
                else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Applied only when the seek bar is already cached; the position is in the
                    // same units as the service's current position.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            {
                                String noTrackText = getString(R.string.no_track);
                                if (statusText != null)
                                {
                                    if (!statusText.equals(noTrackText))
                                    {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED".equals(action))
                {
                    // do nothing
                }
                else if ("com.mivorio.dev616728.app604422.broadcast.ERROR".equals(action))
                {
                    // A service error message takes the title line's place.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev616728.app604422.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to playlist-manager broadcasts: a loaded or expanded playlist replaces the local one
     * and is reconciled with the service, a missing saved playlist triggers an expansion, and
     * errors during expansion stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: a service with no playlist, or one
                // holding the old local playlist, receives the new one further down.
                boolean alreadyPlaying = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        alreadyPlaying = true;
                    }
                }

                // The stored modes carry over to the new playlist object so shuffle and repeat
                // survive a reload.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio142826_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if (audioService != null && newPlaylist != null)
                    {
                        // the service keeps its playlist when it holds a different one
                        boolean updateService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.checkConsistency();
                            // Only a service playlist that does not match but is the same playlist
                            // is updated. Its current track is found in the new list by the
                            // service's own index when that still points at the service's current
                            // item, else by item, then by URI. Example: service index 3 holds the
                            // playing item, so the new list's cursor moves to 3 if that index is
                            // valid. A different playlist leaves the service untouched.
                            if (!servicePlaylist.matches(playlist))
                            {
                                if (servicePlaylist.isSamePlaylist(newPlaylist))
                                {
                                    AudioItem currentServiceTrack = null;
                                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                                    {
                                        currentServiceTrack = audioService.getCurrentItem();
                                        if (currentServiceTrack != null)
                                        {
                                            newTrackIndex = newPlaylist.indexOf(currentServiceTrack);
                                            if (newTrackIndex == -1)
                                            {
                                                newTrackIndex = newPlaylist.indexOfUri(currentServiceTrack.uri);
                                            }
                                        }
                                        else
                                        {
                                            newTrackIndex = -1;
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(newTrackIndex))
                                    {
                                        newPlaylist.setCurrentIndex(newTrackIndex);
                                    }
                                }
                                else
                                {
                                    updateService = false;
                                }
                            }

                            if (updateService)
                            {
                                // The new playlist takes over the service's playback state so the
                                // rows show it correctly.
                                newPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (updateService)
                        {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    // The load result is also saved back through the manager in the same broadcast
                    // handling.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // A paused service on this playlist restarts the blinking time label, which a
                    // recreated screen would otherwise not show.
                    refreshSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: expansion from resources starts instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean alreadyPlaying = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        alreadyPlaying = true;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio142826_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if (audioService != null && newPlaylist != null)
                    {
                        // the service keeps its playlist when it holds a different one
                        boolean updateService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.checkConsistency();
                            if (!servicePlaylist.matches(playlist))
                            {
                                if (servicePlaylist.isSamePlaylist(newPlaylist))
                                {
                                    AudioItem currentServiceTrack = null;
                                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                                    {
                                        currentServiceTrack = audioService.getCurrentItem();
                                        if (currentServiceTrack != null)
                                        {
                                            newTrackIndex = newPlaylist.indexOf(currentServiceTrack);
                                            if (newTrackIndex == -1)
                                            {
                                                newTrackIndex = newPlaylist.indexOfUri(currentServiceTrack.uri);
                                            }
                                        }
                                        else
                                        {
                                            newTrackIndex = -1;
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(newTrackIndex))
                                    {
                                        newPlaylist.setCurrentIndex(newTrackIndex);
                                    }
                                }
                                else
                                {
                                    updateService = false;
                                }
                            }

                            if (updateService)
                            {
                                newPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (updateService)
                        {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                collapseRefreshAction();
            }
            else if ("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; the STATUS extra has to be a
                // PlaylistStatus name, since valueOf throws otherwise.
                PlaylistStatus status = null;
                String statusExtra = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            collapseRefreshAction();
                            break;
                        }

                        default:
                        {
                            // do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the current playlist: creates the adapter with the row layout the first time,
     * otherwise repoints it, then scrolls to the row savePosition stored and runs the first-launch
     * auto-play if the service is already connected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142826));
                ((PlaylistAdapter)recyclerView.getAdapter()).setCacheManager(audioCacheService);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved row lives in this activity's private preferences under listIndex and
            // defaults to 0.
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                int index = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With no connected service yet, needsInitialLoad stays set and onServiceConnected
            // performs the auto-play instead.
            if (needsInitialLoad)
            {
                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped())
                        {
                            playTrackAt(0);
                        }
                        else if (audioService.isPaused())
                        {
                            if (!isSamePlaylist)
                            {
                                playTrackAt(0);
                            }
                        }

                        needsInitialLoad = false;
                    }
                }
            }
        }
    }

    /**
     * Starts a playlist expansion in the manager service and spins the refresh action until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142826_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio142826/playlist_604422_616728_142826";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Playlist servicePlaylist = expander.build();
        // The playlist built here gets cache key, policy and modes, and is published through the
        // manager's static holder before the service starts; the track resources travel as array
        // ids in the intent.
        Audio142826_PlaylistManager.setPlaylist(servicePlaylist);

        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142826_track_files);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142826_track_titles);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142826_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142826_track_types);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142826_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * The manager reads the playlist from its static holder, so it is set before the save intent
     * is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.action.SAVE", null, this, Audio142826_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142826_playlist.json");
        Audio142826_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Enables the seek bar only while the service holds this playlist; then sizes it to the track
     * duration, shows position and duration, attaches the drag listener, starts the progress tick
     * when playing, and matches the play/pause buttons.
     */
    private void refreshSeekBar()
    {
        // Looked up again on each call because onStop drops the cached view.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The bar's maximum is the service duration, in the same units as the
                    // positions fed to setProgress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded only when playTrackAt or onStop cleared the cached
                    // view.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second tick that progressUpdater keeps alive while
                    // playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_MILLISECS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons follow the service's playing state at this moment.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service or another playlist playing, the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Interval in milliseconds between progress ticks.
     */
    private static final int SEEK_UPDATE_MILLISECS = 1000;
    /**
     * Ids of the two managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated content of the track-info dialog, built in onCreateDialog and filled in
     * onPrepareDialog.
     */
    View trackInfoView;
    /**
     * True while the track-info dialog is open; it decides whether onSaveInstanceState records the
     * scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The track-info fields are set by showTrackInfo, saved in onSaveInstanceState and restored in
     * onCreate so a recreated dialog shows the same text and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose metadata is being fetched; it is saved across recreation so the progress
     * dialog can restart the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TaskBase trackInfoTask;
    /**
     * Volatile because it is read from different threads; hasNewHtml treats a URI equal to it as
     * nothing new.
     */
    volatile String lastBadHtml;

    /**
     * Creates the two managed dialogs. The info dialog's OK button and cancel both clear
     * showingTrackInfo; the progress dialog, when cancelled with a task running, cancels the task,
     * forgets the item and removes itself so the next showDialog rebuilds it and starts a fresh
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation and kept in trackInfoView for onPrepareDialog
                // and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface arg0)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String title = Audio142826.this.getString(R.string.getting_track_info);
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels any running metadata lookup so its callback does not show a dialog on a destroyed
     * screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Returns false for null and otherwise true when the value differs from lastBadHtml; example:
     * lastBadHtml "a" and html "b" give true, html "a" gives false.
     */
    private boolean hasNewHtml(String html)
    {
        boolean hasNew = false;

        if (html != null)
        {
            hasNew = !html.equals(lastBadHtml);
        }

        return hasNew;
    }

    /**
     * Called from the metadata listeners, possibly off the main thread, so the dialog work is
     * posted to the handler. It swaps the progress dialog for the info dialog, builds the title
     * and stream status from the result, and clears artist, album and year so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    if (result != null)
                    {
                        // Compared by reference: the shared empty result means no metadata and is
                        // handled like a null result.
                        if (result != LoadResult.empty())
                        {
                            if (result.getTitle().length() > 0)
                            {
                                // Example: item title "Morning Show" and result title "Song X"
                                // give "Morning Show", a blank line, then "Song X".
                                trackInfoTitle = item.title + newline + newline + result.getTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            String status;
                            // The stream status block lists online or offline, then current and
                            // limit listeners, peak, maximum and bitrate, one per line.
                            if (result.online != 0)
                            {
                                status = getString(R.string.metadata_status_online);
                            }
                            else
                            {
                                status = getString(R.string.metadata_status_offline);
                            }

                            status += newline;
                            status += getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit);
                            status += newline;
                            status += getString(R.string.metadata_peak_listeners, result.peakListeners);
                            status += newline;
                            status += getString(R.string.metadata_max_listeners, result.maxListeners);
                            status += newline;
                            status += getString(R.string.metadata_bitrate, result.bitrate);

                            trackInfoShoutcast = status;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the sections.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Runs each time the dialog is shown; a section's heading, divider and text are
                // shown only when its field is non-empty, otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = null;

                    titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    titleView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null)
                        {
                            titleView.setText(trackInfoArtist);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    titleView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null)
                        {
                            titleView.setText(trackInfoAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    titleView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null)
                        {
                            titleView.setText(trackInfoYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null)
                        {
                            titleView.setText(trackInfoShoutcast);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    titleView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null)
                        {
                            titleView.setText(trackInfoDescription);
                            titleView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout by posting, since
                            // scrolling before layout has no effect.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the lookup that fits the item: live streams use MetadataTask on the URI,
            // bundled assets use AssetInfoTask on an opened file descriptor, anything else uses
            // RemoteInfoTask. Each path stores the task so it can be cancelled.
            case DIALOG_GETTING_TRACK_INFO:
            {
                if (pendingTrackItem != null)
                {
                    final AudioItem audioItem = pendingTrackItem;
                    // A live stream whose URI equals lastBadHtml is not queried again; the dialog
                    // opens with only the item's own title and description.
                    if (audioItem.source.isLiveStream())
                    {
                        boolean getFreshData = hasNewHtml(audioItem.uri);
                        if (getFreshData)
                        {
                            pendingTrackItem = audioItem;
                            MetadataListener resultHandler = new MetadataListener()
                            {
                                @Override
                                public void onMetadataLoaded(LoadResult result)
                                {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            MetadataTask task = new MetadataTask(resultHandler);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    }
                    else if (audioItem.isAsset())
                    {
                        // The item stays pending so a recreation during the lookup can restart it.
                        pendingTrackItem = audioItem;
                        MetadataListener resultHandler = new MetadataListener()
                        {
                            @Override
                            public void onMetadataLoaded(LoadResult result)
                            {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        AssetInfoTask task = new AssetInfoTask(resultHandler);
                        trackInfoTask = task;

                        try
                        {
                            AssetManager assets = getAssets();
                            String assetPath = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // folder "music" and URI "a.mp3" the file opened is "music/a.mp3".
                            // A dialog restored before the playlist has loaded uses this screen's
                            // own folder.
                            String folderName = playlist != null ? playlist.folder : "Audio142826";
                            if (folderName == null || "".equals(folderName))
                            {
                            }
                            else
                            {
                                assetPath = folderName + "/" + assetPath;
                            }

                            // An asset that cannot be opened falls into the catch below.
                            AssetFileDescriptor fd = assets.openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still opens, posted, showing the item's own
                            // title and description with no metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        showTrackInfo(audioItem, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        MetadataListener resultHandler = new MetadataListener()
                        {
                            @Override
                            public void onMetadataLoaded(LoadResult result)
                            {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
                else
                {
                    // Nothing to look up, as when a recreation restores the dialog after its item
                    // was cleared, so the progress dialog is removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * After the system write-settings screen, a granted permission resumes the parked assignment
     * through checkPermissionThenSet and a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionCode != -1 && pendingPosition != -1)
                    {
                        checkPermissionThenSet(pendingPermissionCode, pendingPosition);
                    }
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingPosition = -1;
                }
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Finishes a storage-permission request for a ringtone assignment; a refusal does nothing
     * beyond clearing the parked action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Copied before the shared reset at the end of this method.
        final int previousPosition = pendingPosition;
        switch (requestCode)
        {
            case PERMISSION_REQUEST_FOR_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromPlaylist(previousPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSION_REQUEST_FOR_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromPlaylist(previousPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSION_REQUEST_FOR_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromPlaylist(previousPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared on each result, granted or not.
        pendingPermissionCode = -1;
        pendingPosition = -1;
    }

    /**
     * Inflates the list menu, pins share to the action bar or removes it, and keeps the refresh
     * item only for expandable playlists, starting its spinner if a request came before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        int menuResID = R.menu.audio_list_options_menu;

        inflater.inflate(menuResID, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is remembered so expandRefreshAction and collapseRefreshAction can act
        // on it later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int menuItemID = R.id.shuffle_mode;
        MenuItem shuffleMenuItem = menu.findItem(menuItemID);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItemID = R.id.repeat_mode;
        MenuItem repeatMenuItem = menu.findItem(menuItemID);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem subMenuItem = null;

                switch (repeatMode)
                {
                    case OFF:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh action item, null until the menu exists or when the playlist is not expandable.
     */
    MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu; refreshSpinnerPending records a
     * spinner request made before the menu existed, and both are saved across recreation.
     */
    boolean needRefreshAction;
    boolean refreshSpinnerPending;
    /**
     * Expands the refresh item's action view as a busy indicator, or, with no menu yet, records
     * the request for onCreateOptionsMenu.
     */
    private void expandRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        }
        else
        {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Collapses the indicator if present and drops any deferred request.
     */
    void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerPending = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the options menu; items left unhandled here reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean alreadyHandled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
            {
                String text = "";
                // A prepared service supplies the share text from its now-playing line plus a
                // shareable URI; otherwise the local current item is described through
                // buildNowPlayingText.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        String noTrackText = getString(R.string.no_track);
                        if (!title.equals(noTrackText))
                        {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isUrlShareable())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }

                            text += audioItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(currentItem);
                        }
                    }
                }

                // Example: nothing playing and no current row gives the "listening to" line with
                // the app name.
                if (text.length() == 0)
                {
                    String productName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, productName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The shuffle entries reach the superclass as well after the mode is set; no toast is
            // shown for menu changes.
            case R.id.shuffle_mode_on:
            {
                alreadyHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                alreadyHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries act only when a playlist exists; without one the item goes to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                alreadyHandled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    alreadyHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                alreadyHandled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    alreadyHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                alreadyHandled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    alreadyHandled = true;
                }
                break;
            }

            // Refresh stores the scroll position first so refreshPlaylistView can return to it,
            // then expands the playlist again.
            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                alreadyHandled = false;
                break;
            }
        }

        if (!alreadyHandled)
        {
            alreadyHandled = super.onOptionsItemSelected(item);
        }

        return alreadyHandled;
    }

    /**
     * The same listener serves OK and Cancel, so it tells them apart by the which argument;
     * dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and the service holds this playlist; otherwise the
     * play button shows. Example: playing another screen's playlist gives a visible play button
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showingPauseButton = true;

        if (!isPlaying || !isPlayingCurrentPlaylist())
        {
            showingPauseButton = false;
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showingPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showingPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index in this activity's private preferences.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the scroll row on every pause so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Reconciles cache records with playback off the main thread and reports whether any record
     * changed. For each row with a cache entry: an available entry whose file is not found is
     * marked unavailable; a queued entry is downloaded again when auto-download is on; a PLAYING
     * or STREAMING entry that is not the service's track is set to STOPPED. Then the service's
     * track is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the task reads the host's fields from its worker
         * thread.
         */
        Audio142826 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemsChanged = false;

            if (host.playlist != null && host.audioCacheService != null)
            {
                // Both policy values are read once per run.
                boolean checkFilePresence = CachePolicy.isStorageAvailable();
                boolean resumeQueuedDownloads = CachePolicy.isAutoDownloadEnabled();
                if (host.audioService != null)
                {
                    boolean isRelevant = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service holds another playlist, an empty item stands in for the
                    // service track so no row here matches it.
                    if (isRelevant)
                    {
                        currentItem = host.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = host.playlist.size();
                    itemsChanged = false;
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = host.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String audioUri = audioItem.uri;
                            boolean isServiceTrack = audioItem.isSameAs(currentItem);
                            if (host.audioCacheService.hasItem(audioUri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(audioUri);
                                if (cacheItem.available)
                                {
                                    boolean fileExists = false;

                                    // When storage is unavailable the file is not looked for,
                                    // fileExists stays false and the available entry is marked
                                    // unavailable.
                                    if (checkFilePresence)
                                    {
                                        if (host.audioCacheService != null && audioUri != null && audioUri.length() > 0)
                                        {
                                            String diskPath = host.audioCacheService.getCacheFilePath(audioUri);
                                            if (new File(diskPath).exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        host.audioCacheService.setAvailable(audioUri, false);
                                        itemsChanged = true;
                                    }
                                }

                                CacheItem.ItemStatus status = cacheItem.status;
                                if (resumeQueuedDownloads && status == CacheItem.ItemStatus.QUEUED)
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        if (!audioItem.source.isLiveStream())
                                        {
                                            host.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                }
                                else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                {
                                    // The stop applies when the service holds another playlist or
                                    // the row is not its current track.
                                    if (!isRelevant || !isServiceTrack)
                                    {
                                        host.audioCacheService.setStatus(audioUri, CacheItem.ItemStatus.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The service's own row is marked afresh each run, so itemsChanged is
                            // true for it while playing or paused.
                            if (isRelevant)
                            {
                                if (isServiceTrack)
                                {
                                    if (host.audioService.isPlaying())
                                    {
                                        if (host.audioService.isStreaming())
                                        {
                                            host.audioCacheService.setStatus(audioUri, CacheItem.ItemStatus.STREAMING);
                                            itemsChanged = true;
                                        }
                                        else
                                        {
                                            host.audioCacheService.setStatus(audioUri, CacheItem.ItemStatus.PLAYING);
                                            itemsChanged = true;
                                        }
                                    }
                                    else if (host.audioService.isPaused())
                                    {
                                        host.audioCacheService.setStatus(audioUri, CacheItem.ItemStatus.PAUSED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected service only the file-presence check runs.
                    int trackCount = host.playlist.size();
                    itemsChanged = false;
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = host.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String audioUri = audioItem.uri;
                            if (host.audioCacheService.hasItem(audioUri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(audioUri);
                                if (cacheItem.available)
                                {
                                    boolean fileExists = false;

                                    if (checkFilePresence)
                                    {
                                        if (host.audioCacheService != null && audioUri != null && audioUri.length() > 0)
                                        {
                                            String diskPath = host.audioCacheService.getCacheFilePath(audioUri);
                                            if (new File(diskPath).exists())
                                            {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        host.audioCacheService.setAvailable(audioUri, false);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result_)
        {
            Boolean result = (Boolean)result_;

            boolean cancelled = isCancelled();
            if (!cancelled)
            {
                if (result)
                {
                    if (host.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * On returning to the screen, an expandable playlist is brought up to date from the manager's
     * recorded status: EXPANDED triggers a new expansion and SAVED a load with a one-day age
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio142826_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = NEW_PLAYLIST_MAGIC_INTERVAL_MILLISECS;

                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    private static final long NEW_PLAYLIST_MAGIC_INTERVAL_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Builds "title (artist, album, year)" from the non-empty credits, appends the URI
     * when it is sharable and wraps the result in the listening_to string. Title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)". An empty title gives the URI alone without credits,
     * and a null item, or one with neither title nor URI, gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            text = audioItem.title;
            if (text != null && text.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = text + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                        {
                            text = text + ", " + album;
                        }

                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (audioItem.isUrlShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            }
            else
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    text = audioItem.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }

        // Only non-empty text is wrapped, so callers can test for "" and supply their own
        // fallback.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for ringtones, that the device has a phone radio; then
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Each failed check shows a toast instead.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    // A live stream cannot be assigned; the toast names the type, such as "alarm
                    // sound".
                    if (audioItem.source.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean tryingRingtone = ringtoneType == RingtoneManager.TYPE_RINGTONE;
                        if (!hasPhoneService() && tryingRingtone)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into the localized name used in error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // The callers here pass only the three RingtoneManager constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; for example a Wi-Fi-only tablet reporting NONE gives false.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;

        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null)
        {
            switch (telephonyMgr.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasService = false;
                    break;

                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                default:
                    hasService = true;
                    break;
            }
        }

        return hasService;
    }

    /**
     * Reads the shuffle mode stored by setShuffleMode, defaulting to SEQUENTIAL; the later chain
     * through playlist and service applies only if the lookup yields null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // A named preferences file, separate from the per-activity preferences that hold the
        // scroll row.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            String shuffleString = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored string must be a ShuffleMode constant name; valueOf throws for anything
            // else.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode for the repeat mode, defaulting to OFF; the stored string
     * must be a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            String repeatString = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE keeps the
     * current icon and switches it to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores it for
     * getRepeatMode, and toasts only when text is given, as it is for the button and not for the
     * menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * Applies the mode to the local and service playlists, updates the indicator and stores it.
     * Switching to SEQUENTIAL only changes the mode field and does not reorder either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                // The rows are redrawn in the new order, so a tapped row plays the track it shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the very same object, it was already shuffled above and
                // sharesOrderWith is true. It is therefore not reshuffled into a second order. With
                // no local playlist, the service list is always shuffled.
                boolean needsShuffle = playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true;
                if (needsShuffle)
                {
                    servicePlaylist.shuffle();
                }

            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace the message instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is connected, a local playlist exists and the service holds the
     * same playlist according to isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrent = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    isCurrent = true;
                }
            }
        }

        return isCurrent;
    }

    /**
     * Before API 23 the write-settings check does not exist and true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M)
        {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache task, unbinds both services, unregisters the four receivers,
     * drops the cached views and collapses the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio142826_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onStart binds the cache service on each start, so it is unbound here on each stop.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Unbinds when bound or when a bind is still pending, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so refreshSeekBar and setTrackTitle look them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog content and scroll, the pending lookup item, the menu refresh
     * state, the expandable flag and the status line; the keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is open; otherwise
        // the last stored value is kept.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the playback service unless bound or a bind is pending, binds the cache service,
     * registers the four receivers only when absent so a repeated start adds no duplicates, and
     * finally refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        /* Get the player type */
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            /* Bind the audio service */
            Intent intent = new Intent("com.mivorio.dev616728.app604422.audio.action.START", null, this, AudioService.class);
            int playerType = 0;
            intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", playerType);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound in onStop.
        bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616728.app604422.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev616728.app604422.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            // Listens only for finished downloads, handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142826.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service connected yet the seek bar is disabled here; playerConnection enables it
        // later.
        refreshSeekBar();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. foregroundColor is passed through,
     * where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // The control bar is looked up by the id its layout root keeps after stub inflation in
            // onCreate.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
