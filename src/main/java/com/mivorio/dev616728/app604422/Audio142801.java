/*
 * Hosts an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloaded
 * copies of tracks. Button taps, row taps and menu choices become Intents or direct calls on the
 * service. The service, the playlist manager and the cache service report back through broadcasts,
 * which the four receivers registered in onStart turn into view updates. The playlist field is
 * shared by all these paths and can be swapped at any time for the service's instance or the
 * manager's loaded or expanded one. Binding and registration happen in onStart and are undone in
 * onStop, so code that needs a service checks audioService or cacheService for null. Track info is
 * fetched by a background task behind progress dialog 3 and shown in dialog 2, and its fields are
 * saved across recreation.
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

//This is a baseline activity which plays audio tracks in a list.
public class Audio142801 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance shares one checker. isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the swatch primary color once onToolbarSwatchReady receives one other than -1. It
     * becomes the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means the color has not been read yet. onCreate fills it from AppInfo, and the share
     * paths pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    //Request codes for setting a track as ringtone, notification or alarm sound.
    private final int SET_RINGTONE_REQUEST = 1;
    /**
     * These codes double as the permission request codes passed to requestPermissions, so
     * onRequestPermissionsResult can switch on them to choose the sound type without any other
     * saved state.
     */
    private final int SET_NOTIFICATION_REQUEST = 2;
    private final int SET_ALARM_REQUEST = 3;

    /**
     * Both are -1 when no request is waiting. Between asking for a permission and getting its
     * answer they hold the request code and the playlist position, and both are needed to resume.
     * Every path that finishes or abandons a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" so the title survives recreation, and it is compared against no_track before
     * the title is blanked on stop.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold what dialog 2 displays. showTrackInfo fills them,
     * onSaveInstanceState writes each one and onCreate reads them back, so the dialog can be
     * refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the fetch
     * finishes, fails or is cancelled, and saved as "GettingTrackInfo" so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TaskBase infoTask;
    /**
     * URI of the last live stream whose fetch gave no stream info; isNewHtml uses it to skip
     * fetching the same URI again. Declared volatile, so a write from any thread is seen by the
     * others.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. It may be replaced by the service's matching instance or by the
     * playlist manager's result, so code reads the field fresh each time and checks it for null.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in the player connection's onServiceConnected and cleared in onDestroy. It stays null
     * until binding completes, which is why most callers test it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection connects. setupPlaylistView and the connection both hand it to
     * the adapter, in whichever order they happen.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so registrations stay paired with their removal.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already showing instead
     * of queuing another one.
     */
    private Toast toast = null;

    /**
     * The RecyclerView and its LinearLayoutManager are created in onCreate before any playlist is
     * set up. saveListPosition and setupPlaylistView use the layout manager to save and restore
     * the scroll position.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * normalColor is the foreground for the controls and for active indicators. themeColor is the
     * tint from ThemeUtils.getInactiveColor, used for shuffle and repeat when they are off.
     * applyThemeColors sets both.
     */
    private int normalColor = -536870913;
    private int themeColor = -536870913;

    /**
     * Looked up lazily and cached. updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up by the setters below on first use and then cached. titleView and seekBar are
     * nulled in onStop, so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * serviceBinding is set when bindService is called for the player. Together the two flags stop
     * onStart from binding twice and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These decide which context menu entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * playlistExpandable is true when the track resources mark the playlist as expandable; such a
     * playlist is loaded through the playlist manager and saved on stop. needsRefresh is true only
     * on a fresh launch. The first time both a playlist and a bound service exist, it may start
     * track 0, and then it is cleared.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;

    /**
     * refreshPending records a request to start the refresh animation made before the menu item
     * existed. needRefreshAction decides whether the refresh item is kept in the menu. retained is
     * set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean retained;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is up. Its OK button and cancel clear it, and it is saved so onCreate
     * can loosen the playlist age limit.
     */
    boolean showingTrackInfo;

    private CacheManager cacheManager;

    /**
     * The load, save and expand requests all pass this same file name to the playlist manager.
     */
    private final static String PLAYLIST_FILENAME = "Audio142801_playlist.json";

    /**
     * Passed to the cache service's requestCache when the cache connection connects.
     */
    private final static String CACHE_FILENAME = "Audio142801_cache.dat";

    /**
     * A negative position never reaches playTrackAt, which would otherwise make it the playlist's
     * current index. The two analytics calls only compute values.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is ignored and the permission is checked
        // again. If it was granted, the saved request goes on to the storage permission step;
        // otherwise the saved request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy()
    {
        // The info fetch is cancelled and the pending item is dropped. Only the service reference
        // is cleared here; the unbinding already happened in onStop.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //Asks the system if the app can write to system settings - always true on pre-Marshmallow version of Android.
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 on. On earlier versions the write-settings
        // permission is granted at install time, so true is returned.
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    //Returns true if the device has a phone radio or the telephony service is unavailable.
    private boolean isPhone()
    {
        // A missing TelephonyManager counts as a phone, so the ringtone entry is still offered.
        // Only PHONE_TYPE_NONE, a device without a phone radio, gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //Sets the track as a ringtone, notification or alarm sound.
    private void setAudioAs(int itemIndex, int type)
    {
        // The checks run in this order: external storage is mounted, a playlist exists, the index
        // is valid and holds an item, the item is not a live stream, and a ringtone needs a phone.
        // Only when all of them pass are the item, the playlist folder and the type handed to
        // SetRingtoneService. Each failure shows a long toast instead.
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    //Gets the name of the sound type for a ringtone, notification or alarm.
    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        String soundTypeName = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    //Requests permission to use storage, then sets the track as a ringtone, notification or alarm sound.
    private void requestStoragePermission(int requestCode, int itemId)
    {
        // The request is stored first, so the dialog callbacks and onRequestPermissionsResult can
        // resume it. There are three outcomes. If the permission is already granted, setAudioAs
        // runs at once and the pair is cleared. If a rationale is due, a confirm dialog appears
        // and its OK asks for the permission. Otherwise the system prompt is shown directly, and
        // its answer arrives in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set to requestCode just above, so
                                        // the system prompt carries the same code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio142801.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Cancel, and any other button value, drops the waiting
                                    // request, so a later result cannot act on a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code other than the three does nothing, but the pending pair is still cleared
            // below.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    setAudioAs(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setAudioAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setAudioAs(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The position comes from pendingItemId, which was saved before the prompt. An empty
        // grantResults array counts as a denial. Codes other than the three go to the superclass.
        // The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters. The controls stub is inflated before the buttons are looked up. The
        // RecyclerView and its layout manager exist before any playlist is set up. Saved state is
        // read before choosing how to load the playlist, because the choice depends on it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio142801_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // An already cached button is reused; updatePlayPauseButtons does the same lazy lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip a full layout when the
        // adapter's data changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only filled while still -1, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean showMetadata = false;

        //Restore any settings from previous activity instances.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // These keys must match those written in onSaveInstanceState, including "LastBad7Html"
            // as it is spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as showing when a fetch was pending or the dialog was open. This
            // decides the playlist age limit below.
            showMetadata = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is only applied when one was saved, so a null leaves the view as
            // inflated.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            //Restore state associated with displaying expanded or saved playlist.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state may start playback automatically. A recreated activity
        // leaves the service as it found it.
        needsRefresh = savedInstanceState == null;

        //An expandable playlist is loaded by the playlist manager, otherwise it is built straight from the resources.
        if (!Audio142801_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio142801_track_types, R.array.Audio142801_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                //Accept a saved playlist of any age while track info is being shown.
                long maxAgeMillis = showingTrackInfo || showMetadata ? 0 : 86400000L;

                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown straight away. Its
                // cache key is the same one that expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = "Audio142801/playlist_604422_616728_142801";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio142801_track_files, R.array.Audio142801_track_titles, R.array.Audio142801_track_descriptions, R.array.Audio142801_track_types);
                playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedPlaylistMode();
                playlistExpander.repeatMode = getSavedRepeatMode();

                playlistExpander.activityClassName = getClass().getName();

                playlist = playlistExpander.build();

                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh launch; after recreation the values restored above
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio142801_track_types, R.array.Audio142801_track_files);
                needRefreshAction = playlistExpandable;
            }

            //Start progress indication if playlist is expanding.
            if (Audio142801_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //Keep track of the screen rotation at the last activity creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation stays -1 when no default display is found.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's foreground. onToolbarSwatchReady later
        // recolors the controls with the swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //Sets the layout of the activity.
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //Shares text using a phone or tablet app.
    private void shareText(String text)
    {
        // An empty text is replaced by listening_to filled with the app name, so the ACTION_SEND
        // intent never carries an empty message.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
    }

    //Returns the phrase describing the message to show when sharing a track given its information.
    private String getListeningText(AudioItem item)
    {
        // The result is passed through R.string.listening_to unless the collected text is empty;
        // then it comes back empty, so the callers can name the app instead.
        String listeningText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                //Get track, artist, album and year information to share.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                listeningText = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // The URI is added after a space only when the item allows it. The text is not
                // empty here, because a title was present.
                if (item.isUrlShareable()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningText = item.uri;
            }
        }

        //Get the phrase that indicates that the user is currently listening to a track.
        String title = listeningText.length() == 0 ? listeningText : getString(R.string.listening_to, listeningText);

        return title;
    }

    //Enables and updates the seek bar and time texts for the track of the audio service.
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop nulls it. It is only enabled
        // while the service holds this playlist; otherwise it is disabled. When the service is
        // prepared, the maximum is the duration, so progress and position use the same units, and
        // a -1 position or duration shows "0:00".
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrackAt, and that is the cue to
                    // refresh the title from the service's now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This starts the one-second refresh loop on the seek bar's message queue.
                        // Each run of progressUpdater posts the next one while the service is
                        // still playing.
                        seekBar.postDelayed(progressUpdater, one_second);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only drags by the user seek, and only while
                // the service holds this playlist. The time text follows the drag whenever a
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's current state, so a screen that returns to a
                // running service shows pause.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Binds the player service unless a bind has been made or is under way, always binds the
        // cache service, registers the four receivers, and then refreshes the seek bar from any
        // service that is already known.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            //Define the intent to start the Audio Player service.
            Intent intent = new Intent("com.mivorio.dev616728.app604422.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);

            //Bind to the service and start it if it is not already running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no guard flag. onStop always unbinds it, which keeps one bind for
        // each start and stop pair.
        bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio142801.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev616728.app604422.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio142801.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio142801.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            // Only DOWNLOADED broadcasts reach AudioCacheServiceReceiver, which may autoplay the
            // row that finished.
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.DOWNLOADED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Audio142801.AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds both
        // services and unregisters the receivers. It also forgets the views that updateSeekBar and
        // setTrackTitle look up again, and stops the refresh animation.
        super.onStop();

        //Save the expanded playlist unless the playlist manager is busy.
        if (playlistExpandable && !Audio142801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cancelled CacheSyncTask skips its list refresh in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // serviceBinding is included because bindService was already called, and the bind must be
        // undone even before the connection arrives.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    //Asks the playlist manager to expand the playlist from the track resources.
    private void expandPlaylist()
    {
        // The manager gets a playlist built with only the cache key, the modes and the class name,
        // handed over through the static setPlaylist. The four resource array ids and the file
        // name travel as extras, and it is told to save after expanding. Its result comes back as
        // PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the animation again.
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142801_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = "Audio142801/playlist_604422_616728_142801";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedPlaylistMode();
        playlistExpander.repeatMode = getSavedRepeatMode();

        playlistExpander.activityClassName = getClass().getName();
        Audio142801_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142801_track_files);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142801_track_titles);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142801_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142801_track_types);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        //Start indicating the refresh activity.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        //Initialize the loading of the playlist file.
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.action.LOAD", null, this, Audio142801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // maxAgeMillis is the value chosen by onCreate or onRestart.
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //Saves the playlist through the playlist manager.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.action.SAVE", null, this, Audio142801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the static setter before the SAVE intent is started.
        Audio142801_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void setupPlaylistView()
    {
        // The first call creates the adapter, with this activity as click and context menu
        // listener and the current cacheService. That service may still be null; the cache
        // connection supplies it later. Later calls only swap the playlist into the existing
        // adapter.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142801);
                adapter.setCacheManager(cacheService);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            //Restore the list to the last saved position if any.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by saveListPosition. Without a saved value the list
                // starts at the top, row 0.
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // On a fresh launch, track 0 starts when the service is stopped, or paused on another
            // playlist. A service that is paused on this playlist, or that is playing, is left
            // alone. The flag is then cleared, so this check runs once.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    private Playlist.ShuffleMode getSavedPlaylistMode()
    {
        // Reads "PLAYLIST_MODE", defaulting to the name of SEQUENTIAL. A stored name that is not a
        // ShuffleMode constant makes valueOf throw IllegalArgumentException. The fallbacks below
        // run only when no mode was read.
        Playlist.ShuffleMode savedPlaylistMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            savedPlaylistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedPlaylistMode == null) {
            if (playlist != null) {
                savedPlaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedPlaylistMode = audioService.getShuffleMode();
            } else {
                savedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedPlaylistMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Same shape as getSavedPlaylistMode, reading "REPEAT_MODE" with OFF as the default. A
        // name that is not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode savedRepeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedRepeatMode;
    }

    //Saves the list position and the playlist state.
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state and the current index are stored beside the scroll
                    // position under "playerState" and "currentTrack".
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the next
                    // setupPlaylistView reads them.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the system asked for retained state. onPause clears the flag.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so setupPlaylistView can scroll back after
        // recreation or on return.
        saveListPosition();

        retained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Writes every key that onCreate reads. "GettingTrackInfo" is only written while a fetch
        // is pending, so its absence restores pendingItem as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        //Get the scroll position in the track info view.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        //Save state of expanding or saved playlist.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //Updates the shuffle indicator from the playlist state.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL, and any other value through default, resets the shuffle icon and tints it
        // with the inactive themeColor. SHUFFLE keeps the current icon and tints it with
        // normalColor.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE: {
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    //Sets the playlist shuffle mode.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies the mode to this playlist and to the service's playlist. Turning shuffle on
        // reshuffles and redraws the local list. The service list is only reshuffled when it does
        // not already share its order with the local one. Turning shuffle off only sets the mode
        // on both. The choice is then saved and, if a message is given, shown in a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn in the new order, so a tapped row plays the track it shows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                //Keep the order of the service playlist if it already shares it with this playlist.
                if ((playlist != null ? !audioPlaylist.sharesOrderWith(playlist) : true)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The preference is what getSavedPlaylistMode reads, so the indicator, the menu checks and
        // later launches all follow this choice.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //Updates the repeat indicator from the playlist state.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF, and any other value through default, shows the repeat icon in themeColor. ONE_TRACK
        // shows the repeat-one icon in normalColor. ALL_TRACKS shows the plain repeat icon, and
        // after both setColorFilter calls it ends tinted with normalColor in SRC_IN mode.
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorSet = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    indicatorRepeat.setColorFilter(colorSet);
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //Sets the current player repeat mode.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told through its own setRepeatMode rather than through its playlist. Then
        // the local playlist, the indicator and the "REPEAT_MODE" preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped. The one toast is created lazily with an empty text
        // and then given each message, so quick taps update the toast already on screen.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
         return getString(R.string.Audio142801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
         return "Audio";
    }

    //Asks for permission to write to system settings before setting as ringtone, notification or alarm.
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        //Prepare conditions to resume at the onActivityResult method.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // OK opens the system screen for this package's write-settings switch with request 50. Its
        // return goes to onActivityResult, which continues with the storage step. Cancel, any
        // other button and backing out all clear the pending pair.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev616728.app604422"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    //Presents the user a confirmation dialog that can be canceled before proceeding.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so it has to switch on the button value. The cancel
        // listener covers back presses and taps outside, which never reach the click listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed when the user comes back. The manager's last
        // status picks the action: EXPANDED expands again, SAVED reloads with the 24-hour limit,
        // and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Audio142801_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    //Fills in the track info dialog or starts getting the track info for the progress dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog. For dialog 2 it copies the stored info
        // fields into the inflated view. For dialog 3 it starts the fetch whose callback later
        // shows dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                //Set the title value.
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                // The title section is always shown; an empty or null title falls back to
                // track_has_no_title.
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                //Set the artist value.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                //Set the album value.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                //Set the year value.
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                //Set the Shoutcast value.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                //Set the description heading and detail.
                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        //Return to the saved scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            //Start getting the track info of the pending item.
            final AudioItem workingItem = pendingItem;
            if (workingItem != null) {
                if (workingItem.source.isLiveStream()) {
                    if (isNewHtml(workingItem.uri)) {
                        pendingItem = workingItem;
                        PostExecuteListener1 listener1 = new PostExecuteListener1(workingItem);
                        MetadataTask metadataTask = new MetadataTask(listener1);
                        infoTask = metadataTask;
                        metadataTask.execute(workingItem.uri);
                    } else {
                        showTrackInfo(workingItem, LoadResult.empty());
                    }
                } else {
                    pendingItem = workingItem;
                    PostExecuteListener2 listener2 = new PostExecuteListener2(workingItem);
                    if (workingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener2);
                        infoTask = assetInfoTask;
                        try {
                            AssetFileDescriptor assetFileDescriptor;
                            String fromUri = workingItem.uri;
                            // The asset path is folder + "/" + uri; without a playlist the folder
                            // is "Audio142801", and an empty folder leaves the uri unchanged.
                            // Example: folder "Audio142801" and uri "a.mp3" open
                            // "Audio142801/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio142801";

                            //Apply folder if present.
                            if (folder != null && !"".equals(folder)) {
                                fromUri = folder + "/" + fromUri;
                            }
                            assetFileDescriptor = getAssets().openFd(fromUri);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener2);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(workingItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog removes
                // itself the same way.
                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    };
                    handler.post(runnable);
                }
            }
        }
    }

    //Indicates whether the given page differs from the last one without track info.
    private boolean isNewHtml(String htmlText)
    {
        // Returns false for a null URI or for one equal to lastBadHtml, so a stream that gave no
        // stream info is not fetched again until a different failure replaces it. Example: after
        // stream U fails, isNewHtml(U) is false and isNewHtml(V) is true.
        boolean isNewHtml = htmlText != null && !htmlText.equals(lastBadHtml);

        return isNewHtml;
    }

    //Creates the track info and progress dialogs.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each id is created once, until removeDialog. Dialog 3 is removed after every fetch, so
        // the next showDialog(3) builds it again. Dialog 2 keeps its view, and onPrepareDialog
        // refills it each time.
        Dialog dialog = null;

        switch (id) {
            case 2:
                //Inflate the view that shows the track info.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the saved state no longer reports
                // the info as showing.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            //Progress dialog that will be shown until the track info is acquired.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                //Stop the task when the user cancels the dialog during retrieval.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running. The task is cancelled, the pending
                        // item dropped and dialog 3 removed, so the next request builds a fresh
                        // one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    //Fills in the track info from the item and the stream result, then shows the track info dialog.
    void showTrackInfo(final AudioItem workingItem, final LoadResult loadResult)
    {
        // The fetch state is cleared at once. The view work is posted to the handler: it removes
        // dialog 3, builds the title and stream status, resets the other fields and shows dialog
        // 2. Example: item title "T" with stream title "S" gives "T", two line separators, then
        // "S".
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    //Combine the shoutcast and single track titles if present.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = workingItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (loadResult.getTitle().length() > 0) {
                            trackInfoTitle = workingItem.title + newLine + newLine + loadResult.getTitle();
                        } else {
                            trackInfoTitle = workingItem.title;
                        }

                        //Get the Shoutcast stream status and listener counts.
                        trackInfoShoutcast = (loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.listenerLimit) + newLine +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }

                    // Artist, album and year are always blanked here, so those sections are
                    // hidden. The description comes from the item, and the scroll goes back to the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = workingItem.description;
                    trackInfoScrollY = 0;

                    //Show the track info.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(workingItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    //Receives the result of getting the stream info of a live stream.
    private class PostExecuteListener1 implements MetadataListener
    {
        private AudioItem workingItem;

        PostExecuteListener1(AudioItem item)
        {
            workingItem = item;
        }

        @Override
        public void onMetadataLoaded(LoadResult loadResult)
        {
            //Remember the page that gave no stream info.
            if (loadResult == null || loadResult == LoadResult.empty()) {
                lastBadHtml = workingItem.uri;
            }
            showTrackInfo(workingItem, loadResult);
        }

        public void onCancelled(LoadResult loadResult)
        {
            infoTask = null;
            pendingItem = null;

            if (handler != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                };
                handler.post(runnable);
            }
        }
    }

    //Receives the result of reading the info of an asset or remote file.
    private class PostExecuteListener2 implements MetadataListener
    {
        private AudioItem workingItem;

        PostExecuteListener2(AudioItem item)
        {
            workingItem = item;
        }

        @Override
        public void onMetadataLoaded(LoadResult loadResult)
        {
            showTrackInfo(workingItem, loadResult);
        }

        public void onCancelled(LoadResult loadResult)
        {
            infoTask = null;
            pendingItem = null;

            if (handler != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                };
                handler.post(runnable);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Trims the inflated menu. The share item is pinned to the action bar or removed. The
        // refresh item is kept only when needRefreshAction is set; otherwise it is removed and its
        // reference dropped. A refresh requested before the menu existed starts animating here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            //Keep the share item on the action bar.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean menuShown = super.onCreateOptionsMenu(menuInflater, menu, false);

        return menuShown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. The shuffle items leave selectionMade false, so the
        // superclass is asked about them too. The repeat items count as handled only when a
        // playlist exists.
        boolean selectionMade = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // When the service is prepared, the text comes from its now-playing text, skipped
                // if empty or equal to no_track, plus the current item's URI when it may be
                // shared. Otherwise it comes from the playlist's current item through
                // getListeningText. shareText fills any empty result with the app name.
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    //Append any URL if present.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }

                shareText(listeningTo);

                selectionMade = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as an intent with its own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                selectionMade = true;
                break;
            case R.id.refresh:
                //Save the scroll position when refreshing the list.
                saveListPosition();

                //Refreshing the list means expanding it again.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                selectionMade = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items pass a null message, so no toast is shown, unlike the
                // indicator button.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionMade = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionMade = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionMade = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selectionMade = true;
                break;
        }

        return selectionMade || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved modes in preferences. Example: a saved
        // "REPEAT_MODE" of ONE_TRACK checks repeat_mode_single, and a saved SEQUENTIAL shuffle
        // mode checks shuffle_mode_off.
        int checkedId = R.id.repeat_mode_single;

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean shuffleOff = getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem mode = shuffleSubMenu.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //Handles clicks on the control buttons.
    @Override
    public void onClick(View view)
    {
        // Play gives this playlist to the service and starts it at the current index. Prev and
        // next go through the service when it holds this playlist; otherwise they only move this
        // playlist's current index and redraw, without starting playback. The two indicators cycle
        // the modes read from preferences.
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index is 0; otherwise getCurrentIndex is passed as it
                    // is.
                    playIntent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist, so it works even
                // before a playlist exists.
                if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                //Cycle the repeat mode from off to current track to all tracks.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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

    //Callbacks executed when an item in the context menu is selected.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Groups 1 to 3 set a sound after making sure of the write-settings permission and then
        // the storage permission. Group 4 shares, and group 6 shows info. Groups 11 to 13 and 19
        // work on the cache, and groups 14 to 18 control playback of the row. Any other group goes
        // to the superclass. Every listed group returns true, even when its action was skipped.
        boolean selectionMade = false;
        // The item id is the playlist position set in onCreateItemContextMenu. -1 means the item did not
        // come from that menu, so super handles it.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // When settings cannot be written, the write-settings step runs first, and
                        // onActivityResult later calls requestStoragePermission with the saved
                        // pair.
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_REQUEST, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String sharedText = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // A null item shows an error toast. An empty text is replaced by the
                            // app-name phrase, as shareText does.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                sharedText = getListeningText(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    //Get the information about the selected item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // dialog 3 is shown.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    //Download the selected item and play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams qualify. The bound
                        // cache service is called directly when it exists; otherwise a DOWNLOAD
                        // intent is sent with AUTOPLAY true. AudioCacheServiceReceiver plays the
                        // row when a DOWNLOADED broadcast carries the autoplay flag.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    //Download the selected item only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Same as group 11, but with autoplay false, so the finished download is
                        // not played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    //Play the selected item.
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    //Play the selected item.
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    //Pause the selected item if it is the one being played.
                    if (isPlayingFromPlaylist(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    //Stop the selected item if it is the one being played.
                    if (isPlayingFromPlaylist(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    //Rewind the selected item.
                    if (audioService != null && playlist != null) {
                        boolean refreshList;
                        if (isPlayingFromPlaylist(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(itemId), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(itemId), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }

                        //Refresh the list to show the state change.
                        if (refreshList) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    //Remove the item from cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                // Without a bound cache service, the delete request goes out as an
                                // intent instead.
                                Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            selectionMade = true;
        } else {
            selectionMade = super.onContextItemSelected(item);
        }

        return selectionMade;
    }

    private static String getEventName()
    {
        // Always gives "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    //Determines whether or not the indicated playlist index is currently playing in the audio service.
    private boolean isPlayingFromPlaylist(int playlistIndex)
    {
        // True only when the service holds the same playlist and the index is this playlist's
        // current one. The playback state is not checked, so a paused current row also counts.
        boolean isPlaylist = false;

        if (audioService != null && playlist != null) {
            isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaylist) {
                isPlaylist = playlist.isCurrentIndex(playlistIndex);
            }
        }

        return isPlaylist;
    }

    //Indicates whether the audio service is playing this playlist.
    private boolean isPlayingPlaylist()
    {
        // The playback state is not checked: the result is true whenever the service holds a
        // playlist that isSamePlaylist matches, playing, paused or stopped.
        boolean serviceListMatches = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        return serviceListMatches;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //Colors the music controls with the given color or, for -1, the toolbar theme's color.
    private void applyThemeColors(int foregroundColor)
    {
        // With -1, normalColor comes from the toolbar theme's foreground; if the theme attribute
        // is missing, normalColor keeps its previous value. themeColor starts equal to normalColor
        // and becomes the theme's inactive shade of it when the theme exists. The controls and
        // time texts take normalColor, and the two indicators take themeColor until their update
        // methods color an active mode.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = foregroundColor;
        }

        themeColor = normalColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        //Set indicator accent colors for shuffle and repeat.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    //Colors the music controls with the toolbar swatch.
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
    {
        // -1 means no primary color, so the controls' background is left as it is. The foreground
        // is applied either way, and a -1 foreground again falls back to the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            //Update the controls background with the palette color.
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);

        return names;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Checked through the shared static checker under the "material" key.
        return appChecker.isReachable(this, "material");
    }

    //Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time text.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * any callback run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation at the last onCreate; it stays -1 until a display has been found.
     */
    private int lastRotation = -1;

    //Shows the pause button while the playlist is playing, the play button otherwise.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while playing and while the service holds this playlist, so when
        // another playlist is playing this screen still shows play.
        if (isPlaying && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delay in milliseconds between progress updates.
     */
    private static final int one_second = 1000;

    //Updates the seek bar and current time every second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // The loop ends when the service stops playing or when onStop has cleared the seek
            // bar, because no further run is posted then.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    //Run progress updating only if playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, one_second);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String currentTimeText)
    {
        // Looked up on first use and cached. Calls made before the controls are inflated do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String titleText)
    {
        // The text is recorded in statusText even when the view is missing, so it is still saved
        // and restored.
        statusText = titleText;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    //Starts the refresh indication now or once the menu item exists.
    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view serves as the busy indicator. Before the menu
        // exists, only refreshPending is set, and onCreateOptionsMenu starts the indicator then.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    //Starts playing a playlist track at an item index.
    private void playTrackAt(int index)
    {
        // The index is made current even without a service. The item is then looked up through the
        // adapter, and a missing adapter, item or service stops here. Otherwise the service gets
        // this playlist and the play intent with TRACK_INDEX. If it is not bound, it is bound with
        // the same intent; if it is, the seek bar is refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            //Start playback for the indicated item.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling titleView makes updateSeekBar read the title from the service again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    //Audio service connection listener.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Marks the service as bound, refreshes the seek bar and starts blinking when it is
        // paused. It then reconciles the playlists and applies the saved mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            //Get the audio service from the connection binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                //Give the service this playlist if it has none, or take over the service's matching playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking over makes this.playlist the service's own object, so a selection
                    // change made by either side is seen by the other.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    //Set the playlist in the adapter so that the selection changes are visible.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // This runs for a fresh launch even if setupPlaylistView ran before the bind, with
                // the same rule: only a stopped service, or one paused on another playlist, starts.
                if (needsRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }

            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    //Audio cache service connection listener.
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Requests the cache file and gives the service to an adapter that already exists.
        // setupPlaylistView passes it to adapters created later.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            //Get the cache service from the connection binder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            cacheService.requestCache(CACHE_FILENAME);
            if (playlistView.getAdapter() != null) {
                ((PlaylistAdapter) playlistView.getAdapter()).setCacheManager(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    //Updates the controls from audio service broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Acts only while the service holds this playlist. STATE_CHANGED updates the controls for
         * the new state, redraws the list and starts a CacheSyncTask. POSITION_CHANGED moves the
         * seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message as the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            //Ignore all broadcasts if the audio service is not playing this playlist.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);

                    // stateString must name a PlaybackState constant; a null or any other name
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Pause shows at once and the time is reset to 0:00 while the track loads.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }
                        case Playing:
                            // updateSeekBar sets the new maximum and restarts the progress loop
                            // for the playing track.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            //Set the seekbar and current time to zero.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            //Remove the track title unless it already shows no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            // While paused the play button shows and the current time blinks;
                            // Preparing, Playing and Stopped all stop the blinking.
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    //Update the list view to indicate the playback status of the items.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Each state change makes a new task. The field keeps the latest one, so
                    // onStop can cancel it.
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio142801.this;
                    cacheTask.execute();
                } else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. After a stop, any other text is blanked unless
                    // the title already reads no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        //Blank out the text once playback has stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev616728.app604422.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    //Receives the results of setting a ringtone.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev616728.app604422.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //Carries the service playlist's selection and state over to a new playlist and gives it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called with the freshly loaded or expanded list. If the service's list does not match it
        // and is not the same playlist, the service is left alone. Otherwise the current index is
        // carried over: the old index is kept while it still points at the service's current item,
        // and failing that the item is found with indexOf and then with indexOfUri. Example: old
        // index 3 holds X but the service plays Y; Y found at 5 makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();

                if (!oldPlaylist.matches(playlist)) {
                    //Leave the service alone if it plays a different playlist.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                //Continue playback of the service playlist uninterrupted.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Without an old playlist the new one is given as it is, with no state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //Receives playlist loading, expansion and error broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's list with the saved modes, sync it with the
         * service, and rebuild the view and indicators. LOADED also saves the list back and
         * refreshes the seek bar and blinking, while EXPANDED stops the refresh animation.
         * NOT_LOADED falls back to expanding. ERROR stops the animation only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Update the service only if it has no playlist or plays the current one.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                //Get the playlist loaded by the playlist manager.
                Playlist expandedPlaylist = Audio142801_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Saving publishes the adopted list to the manager and writes it under
                    // PLAYLIST_FILENAME.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Expand the playlist that could not be loaded.
                expandPlaylist();
            } else if ("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //Update the service only if it has no playlist or plays the current one.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                //Get the playlist expanded by the playlist manager.
                Playlist expandedPlaylist = Audio142801_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev616728.app604422.Audio142801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant; any other string makes
                    // valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //Synchronizes the cache states of the playlist items with the cache and the audio service playback state.
    final class CacheSyncTask extends AsyncTask
    {
        Audio142801 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another playlist, AudioItem.empty() is used. The
                    // status branches below also require matchesService, so they leave this
                    // playlist's items out.
                    AudioItem serviceItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean currentMatches = item.isSameAs(serviceItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // An item marked available is checked again on disk. Storage that
                                // is not available counts as a missing file.
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (storageAvailable) {
                                        if (activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getCacheFilePath(fromUri));
                                            fileExists = file.exists();
                                        }
                                    }

                                    //Mark the item unavailable unless storage is available and the cache file exists.
                                    if (!fileExists) {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.ItemStatus cacheStatus = cacheItem.status;

                                //Download items that are queued.
                                if (autoDownload && cacheStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.ItemStatus.PLAYING || cacheStatus == CacheItem.ItemStatus.STREAMING) && (!matchesService || !currentMatches)) {
                                    //Remove a playing or streaming status that is out of date.
                                    activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            //Set the playback state of the current service item.
                            if (matchesService && currentMatches) {
                                // Streaming or not decides between STREAMING and PLAYING. A
                                // stopped service changes nothing here, and the out-of-date
                                // statuses were already handled above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached files are checked. No playback
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (storageAvailable) {
                                        if (activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getCacheFilePath(fromUri));
                                            fileExists = file.exists();
                                        }
                                    }

                                    //Mark the item unavailable unless storage is available and the cache file exists.
                                    if (!fileExists) {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean needsUpdate = (Boolean) result;

            //Update the download status shown in the list.
            if (!isCancelled() && needsUpdate) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Latest sync task started by AudioServiceReceiver; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * On DOWNLOADED, plays the row whose URI matches the broadcast's EXTRA_FROM_URI when
     * EXTRA_AUTOPLAY is true. An unknown URI or a missing playlist gives -1 and is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) : -1;
            if (index != -1 && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                playTrackAt(index);
            }
        }
    }
}
