/*
 * Shows a playlist of audio tracks in a RecyclerView above a bottom control bar, and drives
 * playback by sending action intents to a bound AudioService. On create it either builds the
 * playlist straight from resource arrays or asks the Audio142799_PlaylistManager service to load
 * or expand it; the results come back through broadcast receivers that onStart registers and
 * onStop unregisters. A second bound service, AudioCacheService, handles downloads and cached
 * copies, and CacheUpdateTask reconciles its entries with the files on disk and with the player's
 * state after each state broadcast. The fields playlist, audioService, audioCacheService and the
 * pending permission pair are shared by the menu handlers, the dialogs and their asynchronous
 * callbacks. Shuffle and repeat modes are kept in a named SharedPreferences file and pushed to
 * both the local playlist and the service's playlist.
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
 * One instance serves three roles: it handles the control-bar button clicks, and it is passed
 * three times to PlaylistAdapter as the owner, the row-click listener and the context-menu
 * listener. Its lifecycle methods keep two service bindings and four broadcast receivers paired
 * across onStart and onStop.
 */
public class Audio142799 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the accent color has not been resolved yet. onCreate fetches it from AppInfo only
     * while it is still -1, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * The activity's own playlist. It stays null until it is built from resources or loaded by the
     * manager. It can be replaced by the service's instance in onServiceConnected or by the
     * manager's result in PlaylistManagerReceiver, so code that holds an older reference may be
     * pointing at a stale object.
     */
    private Playlist playlist;
    private CacheManager cacheManager;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	@Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio142799_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A single checker shared by every instance of this activity. isParentReachable delegates to
     * it with this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }
    private static boolean sEnabled = true;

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
        setContentView(R.layout.audio_main);
    }

    /**
     * Codes 1 to 3 are used both as the internal "which sound" selector and as the request code
     * given to requestPermissions, so onRequestPermissionsResult can dispatch on them directly.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so that
     * onActivityResult and onRequestPermissionsResult never mistake one request for the other.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * This pair records which sound type and which playlist row a permission flow is for. Both are
     * -1 when nothing is pending. They are set before any dialog or system request starts, because
     * the answers arrive later in callbacks that receive no row. Every cancel, denial or
     * completion resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPosition = -1;

    /**
     * Saves the request first, then applies it at once if storage write permission is already
     * granted. Otherwise it asks for the permission, through a rationale dialog when the system
     * recommends one. Example: choosing Notification on row 4 with the permission granted sets the
     * pair to (2, 4), calls setRingtoneFromPlaylist(4, TYPE_NOTIFICATION) and resets the pair to
     * (-1, -1).
     */
    private void checkPermissionThenSet(int permissionCode, final int position)
    {
        pendingPermissionCode = permissionCode;
        pendingPosition = position;

        // Only external-storage write access is checked here. Callers have already dealt with the
        // system write-settings permission through canWriteSettings or
        // requestWriteSettingsPermission.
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

            // Cleared only on the immediate path. On the asynchronous paths the pair must survive
            // until the dialog is dismissed or onRequestPermissionsResult reads it.
            pendingPermissionCode = -1;
            pendingPosition = -1;
        }
        else
        {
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
                                // Reads the field rather than the parameter because this listener
                                // runs after the method has returned. The field still holds the
                                // code stored at the top of checkPermissionThenSet unless another
                                // request has overwritten it since.
                                ActivityCompat.requestPermissions(Audio142799.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            }

                            // Cancel and any other button end the flow, so the stored row must not
                            // linger into a later permission result.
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
            else
            {
                // The request code equals permissionCode, which lets onRequestPermissionsResult
                // choose the sound type, while the row comes from pendingPosition.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
            }
        }
    }

    /**
     * Used when the app cannot modify system settings. OK opens the system "modify system
     * settings" screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult then checks
     * canWriteSettings again and resumes with checkPermissionThenSet using the saved pair. Cancel
     * or back clears the pair.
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
                        // The package: URI makes the settings screen open on this app's own entry
                        // instead of the full app list.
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
     * Null until playerConnection connects, and set back to null in onDestroy. Almost every
     * control path checks it before use, so actions made before the binding completes are dropped
     * or only change local state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects, and cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. When it is null, the download and delete handlers fall back to
     * starting the cache service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The most recent CacheUpdateTask. A new one is created on each state broadcast, and onStop
     * cancels the current one.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillisecs is handed
     * through as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles; the second one starts an expansion from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.action.LOAD", null, Audio142799.this, Audio142799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142799_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so tapping shuffle or repeat quickly several times
     * replaces the text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True when the resource arrays describe a playlist that needs the manager service. It is
     * saved and restored with instance state, and it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Mirrors the last text passed to setTrackTitle and is saved with instance state. The Stopped
     * and now-playing handlers compare it with the no_track string so they do not blank a "no
     * track" message.
     */
    private String statusText;
    /**
     * Two flags cooperate here. serviceBound is true only between connection and disconnection or
     * onStop. serviceBindRequested marks that bindService was called even if the connection has
     * not arrived yet, so onStart does not bind twice and onStop still unbinds a pending binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True only on a fresh start, when there is no saved state. It is consumed once, by
     * onServiceConnected or by refreshPlaylistView, whichever first finds both the playlist and
     * the service, and it starts track 0 automatically.
     */
    private boolean needsInitialLoad;
    /**
     * These feature flags are all true here. They gate both the context-menu entries that get
     * added and the handlers that act on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The blinker's runnable flips this on each call. It starts false, so the first call hides the
     * current-time label and the second shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to the UI thread. Metadata callbacks
     * use it to reach dialog code from other threads.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * they are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player binding. On connect it syncs the controls with the service, reconciles the two
     * playlists and, on a fresh start, begins playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the running service instance. Once it has been
            // unwrapped, direct calls replace intents for queries such as position and state.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshSeekBar();
            // A service that is already paused when the activity attaches makes the time label
            // blink, just as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
            {
                blinker.start();
            }

            // Reconciliation: a service with no playlist, or an empty one, is given the local
            // playlist. If the service already holds the same playlist, the activity adopts the
            // service's object, so both sides share one current index and playback state, and the
            // adapter is rebound to it.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() ==
                        0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // After this assignment, playlist and the service's playlist are the same
                        // Java object. Changes made later through either field, such as
                        // setCurrentIndex or shuffle, are seen by both.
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

                // Initial auto-play on a fresh launch. Track 0 starts if the service is stopped,
                // or if it is paused on a different playlist. A service that is playing, or paused
                // on this playlist, is left alone. The flag is then cleared whatever the outcome.
                if (needsInitialLoad)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // The indicators read the persisted modes, so they are correct even when the service's
            // playlist was adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it asks the service to load the cache file named here, and hands
     * the service to an existing adapter as its cache manager so rows can show download state. If
     * the adapter does not exist yet, refreshPlaylistView passes audioCacheService when it creates
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio142799_cache.dat");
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
     * The runnable toggles the visibility of the current-time label on each call. The blinker is
     * started on Paused. On Stopped, Preparing and Playing it is stopped and the label is forced
     * visible again, because stopping may leave it in its hidden phase.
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
     * Updates the seek bar and the time label from the service's position, then schedules itself
     * again after SEEK_UPDATE_MILLISECS only while the service is playing. The loop therefore ends
     * on its own after a pause or stop, and refreshSeekBar starts it again.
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
                    // -1 means the service has no position, and the label then shows 0:00.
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
     * Routes the control bar. Play, pause and stop send action intents through startService, so
     * the service handles them as commands. Previous and next go to the service only when it is
     * playing this playlist; otherwise only the local index moves and the list is redrawn to show
     * the new selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Before the service connects, Play does nothing at all, not even a local change.
                if (audioService != null)
                {
                    // The local playlist is handed over before the play intent is sent, so the
                    // service resolves TRACK_INDEX against this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        // Resumes from the playlist's own current index rather than always from
                        // track 0. Without a playlist, the index sent is 0.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", trackIndex);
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
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Not playing this playlist: the step is only a local cursor move, and no
                        // audio starts.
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
                // Shuffle toggles between two modes. Any mode other than SEQUENTIAL is treated as
                // on, so the tap turns shuffle off.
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
     * Colors the control bar. -1 means "derive the active color from the toolbar theme"; if the
     * theme attribute is missing, the previous activeColor is kept. The inactive color is derived
     * from the active one through the theme. Transport buttons, title and times get the active
     * color, and shuffle and repeat start out inactive until their update methods recolor them by
     * mode.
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

        // With no toolbar theme, inactiveColor stays equal to activeColor, and the on and off
        // indicator states then look the same.
        inactiveColor = activeColor;

        int toolbarThemeResID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        Context toolbarTheme = null;
        if (toolbarThemeResID != 0)
        {
            toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResID);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, activeColor);
        }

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
     * Each context-menu item's ID is the playlist row it was created for, and its group ID selects
     * the action. Example: long-pressing row 3 and choosing the notification entry arrives as
     * group 2 with item ID 3, which leads to checkPermissionThenSet(2, 3) once settings can be
     * written. Item ID -1 and unknown groups go to super.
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
                    // Groups 1 to 3 share one order: system write-settings access first, then
                    // storage permission, then SetRingtoneService.
                    case 1:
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

                    case 2:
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

                    case 3:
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

                    // Shares the selected row rather than the track now playing. The text comes
                    // from buildNowPlayingText, with "listening to <app name>" when that returns
                    // an empty string.
                    case 4:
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

                    // Stores the row and shows the progress dialog. The actual metadata fetch is
                    // started by onPrepareDialog, which reads pendingTrackItem.
                    case 6:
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

                    // Download and then play. Items that are not downloadable and live streams are
                    // skipped. With the cache service bound it is called directly; otherwise it is
                    // started with a DOWNLOAD intent whose AUTOPLAY extra is true, which
                    // AudioCacheServiceReceiver checks when the download finishes.
                    case 11:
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

                    // The same download path as the group above, but with autoplay false in both
                    // the direct call and the intent.
                    case 12:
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

                    // Cancelling needs a bound cache service. There is no intent fallback here.
                    case 13:
                    {
                        if (playlist != null)
                        {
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

                    // Groups 14 and 15 both start the selected row through playTrackAt.
                    case 14:
                    {
                        playTrackAt(itemID);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 15:
                    {
                        playTrackAt(itemID);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Pauses only when the row is the track the service is on within this same
                    // playlist. Other rows are ignored. Resume is disabled first so the service
                    // does not restore an old position afterwards.
                    case 16:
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

                    // Stops under the same condition as the pause group above: the row must be the
                    // service's current track in the same playlist.
                    case 17:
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

                    // Resets the listening position. For the track now loaded in the service it
                    // seeks to 0 and clears the cached progress. For any other row it only clears
                    // the cached progress, and only when the cache service is bound. The list is
                    // redrawn when something changed. The whole case requires audioService, even
                    // for rows that are not current.
                    case 18:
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

                    // Deletes the cached copy of the row, directly if the cache service is bound
                    // or through a DELETE intent otherwise.
                    case 19:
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

        if (!alreadyHandled)
        {
            alreadyHandled = super.onContextItemSelected(item);
        }

        return alreadyHandled;
    }

    /**
     * Builds the control bar and the list, restores the dialog and refresh-spinner state, then
     * decides how to get the playlist: ask the manager to load it, build it directly, or wait for
     * a manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio142799_activity_title);

        ViewStub bottomControls = findViewById(R.id.music_controls);
        if (bottomControls != null)
        {
            // NO_ID leaves the inflated root with the ID from its own layout. A failed inflate
            // hides the stub so no empty space is kept for it.
            bottomControls.setLayoutResource(R.layout.music_controls);
            bottomControls.setInflatedId(View.NO_ID);
            View layout = bottomControls.inflate();
            if (layout == null)
            {
                bottomControls.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The guard keeps a color that is already set, since onCreate may run again on the same
        // fields only through recreation.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track-info fetch was in progress at save time. Together with infoShown it
        // decides the max age passed to loadPlaylist.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            infoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed into the title view right away, so the bar does
            // not show blank while the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is allowed only on a fresh launch, never after rotation or other recreation.
        needsInitialLoad = savedInstanceState == null;

        // If the manager is not busy: an expandable playlist is loaded by the service, with a
        // one-day max age, or 0 when track info was being shown or fetched. Otherwise the playlist
        // is built right here from the four resource arrays.
        if (!Audio142799_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio142799_track_types, R.array.Audio142799_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu. refreshSpinnerPending decides
                // whether it spins when the menu appears.
                needRefreshAction = true;
                long maxAge = 0;
                if (!infoShown && !wasShowingTrackInfo)
                {
                    maxAge = NEW_PLAYLIST_MAGIC_INTERVAL_MILLISECS;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same cache key is used in expandPlaylist, so both ways of building the
                // playlist produce the same identity for isSamePlaylist checks.
                expander.cacheKey = "Audio142799/playlist_604422_616728_142799";
                expander = expander.fromResources(this, R.array.Audio142799_track_files, R.array.Audio142799_track_titles, R.array.Audio142799_track_descriptions, R.array.Audio142799_track_types);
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
            // The manager is already busy, so no new request is sent; its result arrives through
            // the receiver once onStart registers it. On a fresh start the expandable flag is
            // computed again, because there is no saved value.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio142799_track_types, R.array.Audio142799_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress is shown as a spinning refresh action, or deferred until
            // the menu exists.
            if (Audio142799_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // The first color pass uses theme colors. onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Builds "Audio".toLowerCase() + "_" + "event", which is "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so no play intent is sent for them.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry is added with the row position as its item ID and a fixed group number that
     * matches the switch in onContextItemSelected. The ringtone entry appears only on devices with
     * phone service, and the track-info entry only when the row's item exists.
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
     * The local index is set first, so the highlight moves even without a service. Then, if the
     * adapter has the item and the service is connected, the playlist is handed over and a play
     * intent is sent for that index. If the binding is not finished, the same intent is used to
     * bind; otherwise the seek bar is refreshed now.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Before refreshPlaylistView has created the adapter, nothing is sent even though the
        // local index has changed.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Starting a chosen track always begins at 0; resume is disabled so the service does
            // not seek to a saved position.
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes refreshSeekBar call setTrackTitle with the service's
            // now-playing text, which looks the view up again.
            trackTitleView = null;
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
        // Stored even when the view is missing, so the text survives into the saved state and is
        // shown once the view exists.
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

    /**
     * Looks the view up on first use. If the layout has no such view, the call does nothing.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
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
     * Handles the cache service's DOWNLOADED broadcast. It finds the row by URI and plays it only
     * when the broadcast carries AUTOPLAY true. A URI not in the playlist, or no playlist at all,
     * gives -1 and is ignored.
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
     * Every broadcast is ignored unless the service is on this same playlist, so another screen's
     * playback does not change these controls. State changes update the buttons, seek bar and
     * blinker, redraw the list and start a new CacheUpdateTask. The other actions update position,
     * title text or show an error.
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
                    // The STATE extra must be the exact name of a PlaybackState constant. valueOf
                    // accepts no other string.
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        case Stopped:
                        {
                            // The seek bar reference is cleared in onStop, so a broadcast that
                            // arrives after a restart looks it up again.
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

                            // The title is cleared on stop unless it already shows the no_track
                            // text, so a "no track" message stays visible.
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

                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing already shows the pause button, because playback is on its
                            // way. Position and label are reset to the start.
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

                        case Playing:
                        {
                            // Playing resets max, position and total time through refreshSeekBar,
                            // and restarts the per-second update loop.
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

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    // Each state broadcast starts a fresh CacheUpdateTask for this activity, so
                    // row statuses such as PLAYING or PAUSED follow the player.
                    cacheTask = new CacheUpdateTask();
                    cacheTask.host = Audio142799.this;
                    cacheTask.execute();
                }
                else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar can be null after onStop, and position updates are then skipped
                    // rather than looked up.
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
                    // An empty text becomes the no_track string. A non-empty text is blanked while
                    // the service is stopped, unless the bar already says "no track". Example:
                    // Stopped with the status "Song A" gives "".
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
                }
                else if ("com.mivorio.dev616728.app604422.broadcast.ERROR".equals(action))
                {
                    // An error with no message leaves the current title unchanged.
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
     * Handles the manager's replies. A loaded or expanded playlist replaces the local one, keeps
     * the persisted modes and is reconciled with the service's playlist. NOT_LOADED triggers an
     * expansion from resources. An ERROR with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the old local one.
                boolean alreadyPlaying = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        alreadyPlaying = true;
                    }
                }

                // The modes are read from preferences before the swap, so the new playlist takes
                // the user's saved modes instead of whatever the file contained.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio142799_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if (audioService != null && newPlaylist != null)
                    {
                        boolean updateService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.checkConsistency();
                            // When the service's copy has the same identity but different content,
                            // the playing track is carried over. The service's index is used if it
                            // still points at the playing item; otherwise the item is looked up in
                            // the new list, first by item and then by URI. Example: index 2 is
                            // stale and the item now sits at 5, so the new index is 5. A service
                            // on a different playlist is left alone.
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
                                // The service's current state is copied, so the new playlist
                                // object reports the same playback state as the service.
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
                    // Only the loaded case saves here. The expanded case relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
                    savePlaylist();

                    // If the service was idle or on the old copy of this playlist, it is pointed
                    // at the new local object, so later local changes are seen by the player.
                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The new playlist may now count as the service's playlist, so the seek bar
                    // and the paused blinker are brought in line with the service.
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
            else if ("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file was usable, so the playlist is rebuilt from resources through the
                // manager, which also saves it afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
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
                Playlist newPlaylist = Audio142799_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if (audioService != null && newPlaylist != null)
                    {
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

                // The spinner stops after an expansion even when the manager returned no playlist.
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status = null;
                String statusExtra = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING causes any action.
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
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, giving it the cache service, which may still be null until
     * cacheConnection arrives. Later calls only swap the playlist. The scroll position saved by
     * savePosition is then restored, and the initial auto-play is handled here if the service is
     * already bound.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142799));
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

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                // The default 0 scrolls to the top on the first launch, when savePosition has not
                // run yet.
                int index = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Same auto-play rule as in onServiceConnected. Whichever of the two runs with both
            // the playlist and the service present uses up the flag.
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
     * Places a playlist built without resource arrays, carrying only the cache key, modes and
     * activity class, as the manager's current playlist. It then sends the EXPAND request with the
     * four array resource IDs and asks the manager to save the result. The refresh action spins
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142799_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio142799/playlist_604422_616728_142799";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Playlist servicePlaylist = expander.build();
        // Must happen before startService, because the manager service reads this shared current
        // playlist when it handles the intent later.
        Audio142799_PlaylistManager.setCurrentPlaylist(servicePlaylist);

        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142799_track_files);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142799_track_titles);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142799_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142799_track_types);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142799_playlist.json");
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * Publishes the local playlist as the manager's current playlist before sending SAVE, for the
     * same ordering reason as in expandPlaylist. The manager writes it to the same JSON file name
     * that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.action.SAVE", null, this, Audio142799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142799_playlist.json");
        Audio142799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the seek bar up again each time. It is enabled only while the service is on this
     * playlist. When the track is prepared, max is set to the duration, the position and total
     * labels are filled, and the one-second updater restarts if the service is playing. Otherwise
     * the bar is disabled.
     */
    private void refreshSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when its view reference was cleared, which
                    // happens after playTrackAt or onStop. This avoids overwriting an error
                    // message on every refresh.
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
                    // -1 means the service has no duration, and the total label shows 0:00.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_MILLISECS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags made by the user seek, and only while the service is on this
                        // playlist. Progress set by code, such as the updater calling setProgress,
                        // must not send the player back to a position.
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

                // Play and pause buttons are matched to the service's current state whenever the
                // bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The seek bar and time label are refreshed once every 1000 ms while playing.
     */
    private static final int SEEK_UPDATE_MILLISECS = 1000;
    /**
     * These dialog IDs are used with the activity's showDialog API: 2 shows the finished track
     * info, 3 the progress dialog shown while it is being fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated when the info dialog is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view.
     */
    View trackInfoView;
    /**
     * True while the info dialog is up. It is saved with instance state, and the dialog's OK and
     * cancel handlers reset it.
     */
    boolean infoShown;
    /**
     * Vertical scroll of the info dialog. It is restored by onPrepareDialog after recreation and
     * reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The info texts are filled by showTrackInfo and survive recreation through the saved state.
     * showTrackInfo sets artist, album and year to empty, so their sections stay hidden.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and being non-null at
     * create time means a fetch was cut short.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TaskBase trackInfoTask;
    /**
     * Restored from and saved to instance state. hasNewHtml compares it with a live stream's URI
     * and skips a fresh fetch when the two are equal.
     */
    volatile String lastErrorHtml;

    /**
     * The info dialog wraps the inflated view, and both OK and cancel clear infoShown so it is not
     * rebuilt after rotation. The progress dialog's cancel aborts the running task and removes the
     * dialog, so the next showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        infoShown = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface arg0)
                        {
                            infoShown = false;
                        }
                    }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String title = Audio142799.this.getString(R.string.getting_track_info);
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Nothing happens if no task has started yet, for example when the dialog
                        // is cancelled before onPrepareDialog has begun a fetch.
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

    @Override
    protected void onDestroy()
    {
        // The task is cancelled and the references dropped, so a late metadata callback finds no
        // pending item and cannot hold this activity's service.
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
     * Returns true only for a non-null string that differs from lastErrorHtml. Example:
     * lastErrorHtml null with a URI gives true; a URI equal to lastErrorHtml gives false; a null
     * argument gives false.
     */
    private boolean hasNewHtml(String html)
    {
        boolean hasNew = false;

        if (html != null)
        {
            hasNew = !html.equals(lastErrorHtml);
        }

        return hasNew;
    }

    /**
     * Metadata listeners may call this from outside the UI thread, so all UI work is posted to
     * handler. The task and pending item are cleared at once, so a save that happens before the
     * post runs no longer records a fetch in progress.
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
                        // A result that is the very object returned by LoadResult.empty() is
                        // treated like no result: the title only, with no stream status.
                        if (result != LoadResult.empty())
                        {
                            // The loaded title is placed under the item title, separated by a
                            // blank line. Example: "Station", two line separators, then "Song".
                            if (result.getTitle().length() > 0)
                            {
                                trackTitle = item.title + newline + newline + result.getTitle();
                            }
                            else
                            {
                                trackTitle = item.title;
                            }

                            String status;
                            // The status text is online or offline, then current and limit
                            // listeners, peak, max and bitrate, one per line, joined with the
                            // platform line separator.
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

                            trackShoutcast = status;
                        }
                        else
                        {
                            trackTitle = item.title;
                            trackShoutcast = "";
                        }
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    infoShown = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog from the saved fields. Artist, album, year, stream status and
     * description each show their heading, divider and text only when the text is non-empty, and
     * are GONE otherwise. For the progress dialog it chooses and starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (infoShown && trackInfoView != null)
                {
                    TextView titleView = null;

                    titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            titleView.setText(trackTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    titleView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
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
                            titleView.setText(trackArtist);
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
                    if (trackAlbum != null && trackAlbum.length() > 0)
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
                            titleView.setText(trackAlbum);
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
                    if (trackYear != null && trackYear.length() > 0)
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
                            titleView.setText(trackYear);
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
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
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
                            titleView.setText(trackShoutcast);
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
                    if (trackDescription != null && trackDescription.length() > 0)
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
                            titleView.setText(trackDescription);
                            titleView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The post delays the scroll until the view has handled the new
                                // text, so the saved offset is applied to the new content.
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

            case DIALOG_GETTING_TRACK_INFO:
            {
                // The fetch depends on the source. A live stream uses MetadataTask, or an empty
                // result when hasNewHtml says nothing is new. An asset is opened through
                // AssetManager and read by AssetInfoTask. Anything else goes to RemoteInfoTask by
                // URI.
                if (pendingTrackItem != null)
                {
                    final AudioItem audioItem = pendingTrackItem;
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
                            // The asset path is the playlist folder plus the URI. Example: folder
                            // "tracks" and URI "a.mp3" give "tracks/a.mp3". An empty or null
                            // folder leaves the URI unchanged, and without a playlist
                            // "Audio142799" is used.
                            String folderName = playlist != null ? playlist.folder : "Audio142799";
                            if (folderName == null || "".equals(folderName))
                            {
                            }
                            else
                            {
                                assetPath = folderName + "/" + assetPath;
                            }

                            AssetFileDescriptor fd = assets.openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is dropped and a title-only
                            // dialog is posted in place of the progress one.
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
                    // With no pending item, for example after recreation once the fetch has
                    // finished, the progress dialog is removed instead of waiting forever.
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
     * Back from the write-settings screen: the saved request resumes only if writing is now
     * allowed and both the code and the row are still recorded; otherwise the pair is cleared.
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
     * The row is captured before the pair is cleared at the end. An empty grantResults array,
     * which happens when the request is interrupted, counts as a denial. The pair is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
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

        pendingPermissionCode = -1;
        pendingPosition = -1;
    }

    /**
     * Share is promoted to the action bar when enabled and removed when not. The refresh item is
     * kept only when needRefreshAction is set, and it is stored so expandRefreshAction can spin
     * it; a spin requested before the menu existed is applied now.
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
     * Checks the submenu entry that matches the persisted modes each time the menu opens. An
     * unknown repeat mode checks "off".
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
     * Null until the menu is created, and again when the refresh item has been removed.
     */
    MenuItem refreshMenuItem;
    boolean needRefreshAction;
    /**
     * Records a spin requested before the menu existed. It is saved as
     * StartProgressWhenActionReady, so the request also survives recreation.
     */
    boolean refreshSpinnerPending;
    /**
     * Expands the refresh item's action view if the item exists; otherwise it marks the spin as
     * pending for onCreateOptionsMenu.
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
     * Always clears the pending flag, so a menu created later does not start a spinner for work
     * that has already finished.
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
     * Share builds text from the service when it has a prepared track: "listening to <now
     * playing>" unless that is the no_track text, then the URI if it may be shared. Otherwise it
     * uses the local current item, with the app-name message when the text is empty. Shuffle
     * entries go to super after the mode changes; repeat entries are handled only when a playlist
     * exists.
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

            case R.id.shuffle_mode_on:
            {
                alreadyHandled = false;
                // No toast here; onPrepareOptionsMenu checks the new entry the next time the menu
                // opens.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                alreadyHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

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

            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshPlaylistView can return the list
                // to the same rows after the expansion.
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
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only while the service is playing this playlist; in every other
     * case the play button is shown. Exactly one of the two is visible when both exist.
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
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's state and current track, in this activity's own preferences. commit writes
     * synchronously, so the values are on disk before onPause returns.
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

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // pause is part of a configuration change.
        retainingInstance = false;
    }

    /**
     * Background reconciliation of cache entries. host must be set before execute, because the
     * task reads the activity's fields through it. It returns whether any entry changed, and
     * onPostExecute redraws the list only in that case and only if the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio142799 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemsChanged = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (host.playlist != null && host.audioCacheService != null)
            {
                // When storage is not available, fileExists stays false, so every entry marked
                // available is flipped to unavailable.
                boolean checkFilePresence = CachePolicy.isStorageAvailable();
                boolean resumeQueuedDownloads = CachePolicy.isAutoDownloadEnabled();
                if (host.audioService != null)
                {
                    boolean isRelevant = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isRelevant)
                    {
                        // When the service is on another playlist, AudioItem.empty() is used as
                        // the current item in its place.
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
                        // Checked on each row, so the cancel in onStop ends the loop early and the
                        // rows left over are not touched.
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
                                // Queued downloads restart only when auto-download is enabled, and
                                // never for live streams or items that cannot be downloaded.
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
                                    // A PLAYING or STREAMING status on any row other than the
                                    // service's current track is left over from earlier, and is
                                    // reset to STOPPED.
                                    if (!isRelevant || !isServiceTrack)
                                    {
                                        host.audioCacheService.setStatus(audioUri, CacheItem.ItemStatus.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The service's track takes STREAMING, PLAYING or PAUSED from the
                            // service, even if it had no cache entry before. A stopped service
                            // adds nothing here.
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
                    // Without a player, only the file-presence check runs; playback statuses are
                    // left as they are.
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
            else
            {
                if (host.playlist != null)
                {
                    AudioCacheService cacheService = host.audioCacheService;
                }
            }

            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result_)
        {
            Boolean result = (Boolean)result_;

            // A task cancelled in onStop ignores its result, because the activity's list may no
            // longer be attached.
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
     * For a playlist that needs the manager, restarting re-syncs with the manager's last status.
     * EXPANDED starts a fresh expansion, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio142799_PlaylistManager.readStatus(this);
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
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24 hours. The value fits in int arithmetic
     * before it is widened to long.
     */
    private static final long NEW_PLAYLIST_MAGIC_INTERVAL_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", then a space and the URI if it may be shared, then the listening_to wrapper.
     * With no title, the bare URI is used. An empty result stays "" and is not wrapped, so callers
     * can substitute their own fallback.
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
                // Commas are placed only between the parts that are present, so missing fields
                // never leave stray separators.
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

        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and so is the
     * ringtone type on devices without phone service. Otherwise SetRingtoneService is started with
     * the item, the playlist folder and the sound type. Every refusal is reported with a toast
     * naming the sound type.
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
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Returns false only for PHONE_TYPE_NONE. A missing TelephonyManager and unknown phone types
     * count as having service.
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
     * Reads the mode name stored under PLAYLIST_MODE, with SEQUENTIAL as the default. valueOf
     * never returns null; it throws on an unknown name. The later fallbacks are therefore reached
     * only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            String shuffleString = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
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
     * Same pattern as getShuffleMode, using REPEAT_MODE with OFF as the default.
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
     * SHUFFLE only switches the icon to the active color. Every other mode resets the drawable and
     * the inactive color.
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
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the plain repeat icon in the active
     * color, which is how it differs from OFF.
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
     * Pushes the mode to the service, the local playlist, the indicator and preferences, in that
     * order. A null or empty toast string, as the options menu passes, changes the mode silently.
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
     * Switching to SHUFFLE reorders the local playlist and redraws it. The service's playlist is
     * reshuffled only when sharesOrderWith reports the two do not already share an order.
     * Switching to SEQUENTIAL only changes the mode and does not reorder anything here.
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
     * Reuses one Toast and replaces its text. Empty messages are ignored.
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
     * True when the service is bound, the local playlist exists and the service holds the same
     * playlist. It does not check whether audio is actually playing.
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
     * Before API 23 (M) the write-settings permission is treated as granted. From M on,
     * Settings.System.canWrite decides.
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
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds both services and unregisters the receivers. It also clears the cached views
     * and stops the spinner. Broadcasts sent while stopped are missed; onStart re-registers and
     * refreshSeekBar syncs the controls again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio142799_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Paired with the bindService call that onStart makes every time, so this is always called
        // without a check.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Also unbinds a binding that was requested but is not yet connected, so a later onStart
        // can bind cleanly.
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

        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The info dialog's scroll offset is
     * taken from the live view only while the dialog is shown; otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", infoShown);
        if (infoShown)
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

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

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
     * Refreshes the player type, binds the player with a START intent unless a binding exists or
     * is pending, and binds the cache service. It registers each receiver only if it is null,
     * which keeps them from being registered twice. refreshSeekBar runs last, so the controls
     * reflect the service, or are disabled, before any broadcast arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev616728.app604422.audio.action.START", null, this, AudioService.class);
            int playerType = 0;
            intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", playerType);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev616728.app604422.Audio142799.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    /**
     * A swatch of -1 means there is none, and the control bar keeps its background. The foreground
     * color is always reapplied; -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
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
