/*
 * Shows a playlist of bundled or remote audio tracks and plays them through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies and Audio142804_PlaylistManager loads,
 * expands and saves the playlist in the background. onCreate builds the playlist at once from
 * resource arrays, or asks the manager for it; the manager's answer arrives as a broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * undoes all of this in matching pairs. When the player service connects, its playlist and the
 * activity's playlist are reconciled, and from then on service broadcasts drive the seek bar, the
 * play/pause buttons, the title line and the list rows. Context menu actions pass through a
 * write-settings check and then a storage permission check before SetRingtoneService is started,
 * and the track info dialogs run background tasks whose results are posted back to the UI through
 * a Handler.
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

/**
 * Acts as the click listener for the transport and indicator buttons, and as both the row-click
 * and the row-context-menu listener of PlaylistAdapter. setupPlaylistView passes this activity to
 * the adapter in both listener roles.
 */
public class Audio142804 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of the activity. isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * -1 means the accent colour has not been read yet. onCreate fetches it from AppInfo only
     * while the field still holds -1, so a colour set earlier is kept.
     */
    int accentColor = -1;

    /**
     * These request codes serve two purposes. They are passed to requestPermissions, and they
     * select the sound type in requestStoragePermission and onRequestPermissionsResult. Context
     * menu groups 1, 2 and 3 map onto them one to one.
     */
    private final int SET_RINGTONE_REQUEST = 1;
    private final int SET_NOTIFICATION_REQUEST = 2;
    private final int SET_ALARM_REQUEST = 3;

    /**
     * These two fields hold the chosen action and the playlist position while a permission dialog
     * or the system settings screen is open, because the result arrives in a separate callback. -1
     * in either field means nothing is pending, and every deny, cancel or completion path sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Holds the text last given to setTrackTitle, even when no title view exists. It is saved in
     * and restored from the instance state, and the receivers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose information is being fetched for progress dialog 3. It is non-null only
     * while that fetch is pending. It is parcelled into the saved state, so a recreated activity
     * knows a fetch was interrupted.
     */
    AudioItem pendingItem;
    TaskBase infoTask;
    /**
     * Holds the URI of the last live stream whose metadata fetch returned an empty result, so
     * isNewHtml can skip fetching it again. The field is volatile so a write from a task callback
     * is visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value only applies
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Toast toast = null;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * normalColor tints the active controls and themeColor tints the inactive shuffle and repeat
     * states. applyThemeColors replaces both initial values from the toolbar theme.
     */
    private int normalColor = -536870913;
    private int themeColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before the connection arrives. onStop unbinds the player if either flag is set, and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu. Each one is checked twice: when the menu entry is
     * added, and again when the chosen entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it is carried across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. The first time both the playlist and the
     * service are available, track 0 is started if the service is stopped, or paused on a
     * different playlist, and then the flag is cleared so this happens once.
     */
    private boolean needsRefresh;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh animation that arrived before the refresh menu item
     * existed. onCreateOptionsMenu replays the request once the item is available.
     */
    private boolean refreshPending;
    private boolean retained;
    /**
     * Decides whether the refresh menu entry is kept. It is set when the playlist is expandable,
     * because only then can the manager expand it again.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is on screen. The dialog's OK and cancel handlers clear it,
     * and it is saved so the dialog's state survives recreation.
     */
    boolean showingTrackInfo;

    private CacheManager cacheManager;

    /**
     * The name of the playlist file passed to the manager on every load, expand and save.
     */
    private final static String PLAYLIST_FILENAME = "Audio142804_playlist.json";

    /**
     * The name of the cache file the cache service is asked to load when it connects.
     */
    private final static String CACHE_FILENAME = "Audio142804_cache.dat";

    /**
     * Negative positions mean the adapter had no valid row, so they are ignored.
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

    /**
     * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info), and the item id encodes the playlist position. onContextItemSelected reads
     * both back. The track info entry is added only when the item exists.
     */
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
            // A ringtone can only be offered when isPhone reports telephony, because setAudioAs
            // rejects ringtones on other devices.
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

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. On
     * return, the pending action continues to the storage permission step only if the permission
     * is now granted; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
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

    /**
     * Cancelling the info task stops its callback from posting a dialog to a destroyed activity.
     * The service reference is dropped so the destroyed activity no longer holds the service.
     */
    @Override
    protected void onDestroy()
    {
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

    /**
     * Before API 23 there is no runtime write-settings grant, so the permission is treated as
     * held.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager also counts as a phone. Only a device that reports
     * PHONE_TYPE_NONE is treated as a non-phone.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs its checks in this order: external storage mounted, a playlist present, the index
     * valid, the item not a live stream, and no ringtone on a non-phone. Each failed check shows
     * its own toast. When all pass, the item, the playlist folder and the sound type go to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setAudioAs(int itemIndex, int type)
    {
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

    /**
     * Turns a RingtoneManager type into the label used in the toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only the three types shown here.
     */
    private String getSoundTypeName(int type)
    {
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

    /**
     * Stores the pending action before any branch runs, because the permission result and the
     * dialog callbacks read it back from the fields. If the permission is already granted, the
     * action runs at once. If a rationale is needed, a dialog comes first. Otherwise the system
     * prompt opens directly, with the action code as its request code.
     */
    private void requestStoragePermission(int requestCode, int itemId)
    {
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
                                        // pendingRequestCode equals the requestCode stored on
                                        // entry, unless the user starts another action before
                                        // answering this dialog.
                                        ActivityCompat.requestPermissions(Audio142804.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A request code other than the three listed runs no action, but the pending fields
            // are still cleared.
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

    /**
     * The item position comes from pendingItemId, because the permission callback carries only the
     * request code. Only the first grant result is checked, since each request asks for a single
     * permission. The pending fields are cleared afterwards on every path, including the one
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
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

    /**
     * Order matters here. The controls must be inflated and the recycler set up before a playlist
     * is built, because setupPlaylistView needs the view and the layout manager. Saved state is
     * restored before deciding how to load the playlist, since the track info flags change the age
     * limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio142804_activity_title);

        // Replaces the stub with the music controls layout. NO_ID keeps the id declared inside the
        // inflated layout instead of overriding it, so later lookups find that view by its own id.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not cached yet, so a reference kept from earlier
        // is reused.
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

        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so notifyDataSetChanged does not force a new layout pass of the container.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean showMetadata = false;

        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Metadata counts as wanted if a fetch was interrupted (pendingItem survived) or if
            // the info dialog was on screen.
            showMetadata = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-start is limited to a genuine first launch; recreation after a rotation does not
        // restart playback.
        needsRefresh = savedInstanceState == null;

        // If the manager is not already loading or expanding, this activity starts the work
        // itself. Otherwise it waits for the manager's broadcast.
        if (!Audio142804_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio142804_track_types, R.array.Audio142804_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit passed to the manager is 86400000 ms, which is one day. It becomes
                // 0 while track info was showing or loading.
                long maxAgeMillis = showingTrackInfo || showMetadata ? 0 : 86400000L;

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = "Audio142804/playlist_604422_616728_142804";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio142804_track_files, R.array.Audio142804_track_titles, R.array.Audio142804_track_descriptions, R.array.Audio142804_track_types);
                playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedPlaylistMode();
                playlistExpander.repeatMode = getSavedRepeatMode();

                playlistExpander.activityClassName = getClass().getName();

                playlist = playlistExpander.build();

                setupPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch still has to compute the expandable flag,
            // because it has no saved copy. A recreated activity already restored the flag from
            // the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio142804_track_types, R.array.Audio142804_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh animation while an expansion is running. If the menu does not
            // exist yet, startRefreshAnimation only records the request.
            if (Audio142804_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme. Later,
        // onToolbarSwatchReady calls it again with a real foreground colour.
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

    /**
     * An empty text is replaced with the generic "listening to" line that names the app. The
     * intent is started directly, without a chooser.
     */
    private void shareText(String text)
    {
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
    }

    /**
     * Builds the share line from the item's fields. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". A shareable item then gets " " plus its URI
     * appended. Without a title, only the URI is used. A non-empty result is wrapped in the
     * listening_to string, and an empty result is returned as it is.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                listeningText = item.title;
                // The parentheses appear only if at least one of artist, album or year is present,
                // and the present parts are joined with ", ".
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

        String title = listeningText.length() == 0 ? listeningText : getString(R.string.listening_to, listeningText);

        return title;
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears the cached reference. The
     * bar is enabled only when the service holds this activity's playlist. A service position or
     * duration of -1 is shown as "0:00".
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrackAt, so the title is refreshed
                    // from the service exactly when the view needs to be looked up again.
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
                        // Starts the progress updater chain. Once started, it reposts itself every
                        // second for as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, one_second);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only drags by the user seek, and the
                // seek itself happens only while the service plays this playlist; the time text
                // still follows the thumb whenever a service exists.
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The player service is bound only when it is neither bound nor binding. The cache service is
     * bound on every start, matching the unconditional unbind in onStop. Each receiver is
     * registered only while its field is null, and onStop sets the fields back to null, so
     * registrations stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev616728.app604422.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio142804.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev616728.app604422.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio142804.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio142804.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.DOWNLOADED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Audio142804.AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // Disables the seek bar until a service holding this playlist is available. It is
        // refreshed again when the connection arrives.
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved on every stop, unless the manager is already saving or
     * expanding, which would overlap. The running cache sync task is cancelled before the cache
     * service is unbound, so it stops touching the service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio142804_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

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

        // Clears the cached views so the next start looks them up again. progressUpdater also
        // stops reposting while seekBar is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Puts a playlist built from the saved modes into the manager's shared slot, then asks the
     * manager to expand the four resource arrays and save the result to PLAYLIST_FILENAME. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR. Both of these stop the refresh animation
     * started here.
     */
    private void expandPlaylist()
    {
        // Uses the application context so the service intent is not tied to this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142804_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = "Audio142804/playlist_604422_616728_142804";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedPlaylistMode();
        playlistExpander.repeatMode = getSavedRepeatMode();

        playlistExpander.activityClassName = getClass().getName();
        Audio142804_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142804_track_files);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142804_track_titles);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142804_track_descriptions);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142804_track_types);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.action.LOAD", null, this, Audio142804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager takes the playlist from its shared slot, so the slot must be set before
     * startService delivers the request.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.action.SAVE", null, this, Audio142804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio142804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and then reused; later calls only swap its playlist. The cache
     * service may still be null at creation; cacheConnection sets it on the adapter once the
     * service connects.
     */
    private void setupPlaylistView()
    {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142804);
                adapter.setCacheManager(cacheService);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll position that saveListPosition stored in this activity's own
                // preferences, defaulting to the top row.
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // This is the first of two places that can satisfy needsRefresh; the other is the
            // player connection callback. Whichever runs once both the playlist and the service
            // exist performs the auto-start.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the same preferences file and key that setPlaylistMode writes, with SEQUENTIAL as the
     * default. Enum.valueOf returns a constant or throws IllegalArgumentException for a stored
     * name that matches none.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode()
    {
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

    /**
     * Mirrors getSavedPlaylistMode for the repeat mode, using the key that setRepeatMode writes,
     * with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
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

    /**
     * Stores the first completely visible row. When no row is fully visible, the layout manager
     * returns -1, which is stored as 0. The playback state and the current track index are also
     * recorded, and commit writes them synchronously before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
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
        // Set when the activity is being recreated for a configuration change, and cleared in
        // onPause.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause means the scroll position survives whether the activity is only
        // paused or is finished afterwards.
        saveListPosition();

        retained = false;
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while the info
     * dialog is showing, because trackInfoView holds the live scroll view only then.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive themeColor. SHUFFLE keeps the current
     * drawable and tints it normalColor. A null mode would throw in the switch; any other unlisted
     * constant falls through to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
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

    /**
     * The activity's list is reordered and its rows redrawn. The service's list is shuffled
     * separately only when sharesOrderWith reports that it does not share the activity's order, so
     * a shared order is not shuffled a second time. The mode is then stored for
     * getSavedPlaylistMode, and a toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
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
                if ((playlist != null ? !audioPlaylist.sharesOrderWith(playlist) : true)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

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

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in normalColor, so the two active modes differ by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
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

    /**
     * The new mode goes to the service, to the activity's playlist, to the indicator and to the
     * preferences, in that order. The menu checks and the indicator button later read the stored
     * value, not these objects.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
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

    /**
     * Reuses a single Toast, so rapid taps replace the shown text instead of queueing one toast
     * after another.
     */
    private void showToast(String message)
    {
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
         return getString(R.string.Audio142804_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
         return "Audio";
    }

    /**
     * Opens the system write-settings screen for this package with request code 50. When the user
     * returns, onActivityResult checks the permission and continues to the storage permission
     * step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // One listener serves both dialog buttons and tells them apart by the
                        // button constant. Anything but OK drops the pending action.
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

    /**
     * Passing the same listener for OK and Cancel is what lets the callers switch on the button
     * constant. A back-press cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only an expandable playlist is refreshed after a restart. If the manager's last status is
     * EXPANDED, the playlist is expanded again; if it is SAVED, the saved file is reloaded with a
     * one-day limit. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Audio142804_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each section's heading, divider line and text
     * are shown or hidden together, depending on whether its text is empty. Dialog 3 starts the
     * fetch for pendingItem, and that fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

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

                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its text; scrolling earlier would be clamped to an empty height. It
                        // happens only when a description is present.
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
            // Live streams get a metadata fetch, unless their URI is the last one that returned
            // nothing; in that case the dialog opens at once with an empty result. Bundled assets
            // are read through an asset file descriptor, and other items through a remote task.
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
                            // The asset path is prefixed with the playlist folder, or with
                            // "Audio142804" when there is no playlist. For example, "a.mp3"
                            // becomes "Audio142804/a.mp3". An empty folder leaves the bare URI.
                            String folder = playlist != null ? playlist.folder : "Audio142804";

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
                // With no item to fetch, the progress dialog is closed right away, also through a
                // post.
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

    /**
     * A null URI counts as not new, so onPrepareDialog shows such an item without fetching
     * anything.
     */
    private boolean isNewHtml(String htmlText)
    {
        boolean isNewHtml = htmlText != null && !htmlText.equals(lastBadHtml);

        return isNewHtml;
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog to fill.
     * Both of its dismiss paths clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running task; removeDialog then makes the next show build and
     * prepare a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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

    /**
     * The fetch state is cleared at once, while the UI work is posted to the handler so this
     * method can be called from a task callback. An empty result shows only the item title. A full
     * result adds the loaded title below two line breaks and builds the status block from the
     * online flag, the listener counts and the bitrate.
     */
    void showTrackInfo(final AudioItem workingItem, final LoadResult loadResult)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // LoadResult.empty() is compared by identity, so only that exact instance, or
                    // null, counts as empty.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = workingItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (loadResult.getTitle().length() > 0) {
                            trackInfoTitle = workingItem.title + newLine + newLine + loadResult.getTitle();
                        } else {
                            trackInfoTitle = workingItem.title;
                        }

                        trackInfoShoutcast = (loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.listenerLimit) + newLine +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }

                    // Artist, album and year are cleared each time, so the info dialog shows just
                    // the title, the status block and the description, starting from the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = workingItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(workingItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Handles live stream metadata. An empty result records the stream's URI in lastBadHtml, so
     * the next request for that stream skips the network fetch.
     */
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
            if (loadResult == null || loadResult == LoadResult.empty()) {
                lastBadHtml = workingItem.uri;
            }
            showTrackInfo(workingItem, loadResult);
        }
    }

    /**
     * Handles file and asset info. Unlike the live stream listener, it records nothing after an
     * empty result.
     */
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
    }

    /**
     * When sharing is enabled, the share action is always shown as an icon. The refresh item is
     * kept only when needRefreshAction is set, and an animation requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

    /**
     * Items this method handles set selectionMade. The shuffle items and repeat items without a
     * playlist leave it false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selectionMade = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String listeningTo = "";
                // Share text is taken from the service's now-playing line when a track is
                // prepared, skipping the no_track placeholder and appending the URI if the item
                // allows it. Otherwise it is built from the activity's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                selectionMade = true;
                break;
            // The scroll position is saved before expanding, so setupPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                selectionMade = true;
                break;
            case R.id.shuffle_mode_on:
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selectionMade = true;
                break;
        }

        return selectionMade || super.onOptionsItemSelected(item);
    }

    /**
     * The radio items in both submenus are checked from the stored preferences on each showing, so
     * they match whatever the indicator buttons last set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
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

    /**
     * Play hands this playlist to the service and starts it at the current index, or at 0 without
     * a playlist. Prev and next go through the service only while it plays this playlist;
     * otherwise they move the local cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
                if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF.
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

    /**
     * An item id of -1 did not come from a playlist row, so it goes to super. Groups 1 to 3 check
     * the write-settings permission first and the storage permission second. Groups 11 and 12
     * download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 and 17 pause
     * and stop the current item, 18 rewinds it, and 19 deletes its cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean selectionMade = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // The bound service is called directly when it is available. Otherwise
                            // an intent starts the cache service, carrying the same URI and
                            // autoplay flag.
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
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
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Acts only on the row that is the service's current item from this playlist.
                    // Turning resume off and setting the start to 0 makes the next play start from
                    // the beginning.
                    if (isPlayingFromPlaylist(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (isPlayingFromPlaylist(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinding the current track seeks the service to 0. Either way, the saved
                    // download progress for the URI is reset to 0 in the cache service, and the
                    // rows are redrawn only when something changed.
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

                        if (refreshList) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer directly and never reach the line that
                    // marks the selection as handled.
                    return super.onContextItemSelected(item);
            }
            selectionMade = true;
        } else {
            selectionMade = super.onContextItemSelected(item);
        }

        return selectionMade;
    }

    /**
     * Static and fixed, it returns "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * True only when the service holds the same playlist and the given position is that playlist's
     * current index.
     */
    private boolean isPlayingFromPlaylist(int playlistIndex)
    {
        boolean isPlaylist = false;

        if (audioService != null && playlist != null) {
            isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaylist) {
                isPlaylist = playlist.isCurrentIndex(playlistIndex);
            }
        }

        return isPlaylist;
    }

    /**
     * Gate for most of the playback UI. It is false until the player service has connected.
     */
    private boolean isPlayingPlaylist()
    {
        boolean serviceListMatches = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        return serviceListMatches;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means the foreground colour is derived from the toolbar theme. themeColor becomes the
     * inactive variant of that colour when a toolbar theme exists, and equals normalColor
     * otherwise. Transport buttons and time texts use normalColor; the shuffle and repeat buttons
     * start in themeColor until their indicators are updated.
     */
    private void applyThemeColors(int foregroundColor)
    {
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

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
    {
        // -1 means no primary colour was found, and the controls bar background is then left as it
        // is.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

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
        return appChecker.isReachable(this, "material");
    }

    /**
     * Each run flips the current time text between visible and invisible, which makes it blink. It
     * is started when playback is paused, and it is stopped with the view forced visible when
     * playback prepares, plays or stops, so the text does not stay hidden.
     */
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

    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * The pause button is shown only when the service is playing this activity's playlist; in
     * every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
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

    private static final int one_second = 1000;

    /**
     * Refreshes the bar and the time text, then reposts itself after 1000 ms while the service is
     * playing. The chain ends on its own when playback stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, one_second);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up once and caches it; the reference stays until the activity is destroyed.
     */
    private void setCurrentTimeText(String currentTimeText)
    {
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

    /**
     * statusText is recorded even when no view is found, so it is still saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Without a menu item, the request is only remembered in refreshPending. onCreateOptionsMenu
     * replays it, and the flag is also saved across recreation.
     */
    private void startRefreshAnimation()
    {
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

    /**
     * The local cursor is moved even when no service is bound. When both the item and the service
     * exist, the service gets this playlist with resume off and a start offset of 0 and is told to
     * play the index. titleView is cleared so updateSeekBar fetches the new title.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            // If not yet bound, this binds with the same play intent; the connection callback then
            // refreshes the UI. If already bound, the UI is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Takes the service from the reference held by ServiceBinder. If the service has no playlist,
     * or an empty one, it receives this activity's playlist. If it holds the same playlist, the
     * activity adopts the service's instance, so the cursor and the order are shared; a different
     * non-empty playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the connection arrives makes the time text
            // blink right away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // This is the second place that can satisfy needsRefresh, in case the playlist was
                // ready before the service.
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

        // Only the flag is cleared; audioService still holds the last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Loads the cache file named by CACHE_FILENAME. If the adapter already exists, it gets
            // the service as its cache manager now; otherwise setupPlaylistView passes it on
            // creation.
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

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. After a
     * state change, the rows are redrawn and a new CacheSyncTask updates the cache statuses;
     * cacheTask then refers to the newest task.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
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
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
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

                            // A stop clears the title, except when it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio142804.this;
                    cacheTask.execute();
                } else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. While the service is
                    // stopped, a non-empty text blanks the title instead, unless the title
                    // currently shows that placeholder.
                    String trackTitle = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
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

    /**
     * Registered in onStart, so the ringtone service's success and error broadcasts reach this
     * activity. Neither branch changes the screen.
     */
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

    /**
     * Callers assign the playlist field first, so here it is the same object as newPlaylist. If
     * the service's old list does not match it and is not the same playlist, the service is left
     * untouched. Otherwise the current track is carried over and the playback state is copied
     * before the service gets the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise the new list is searched by item and then by URI. For example, if
                    // old index 3 now holds another item and the service's item sits at 5 in the
                    // new list, the new current index becomes 5.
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * playlistMatches is computed before the field is replaced, so it records whether the service
     * held the old list or no list. Loaded and expanded lists are handled in the same way; only
     * the loaded list is saved back, since expandPlaylist already asked the manager to save after
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist expandedPlaylist = Audio142804_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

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
            } else if ("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the arrays are expanded from scratch.
                expandPlaylist();
            } else if ("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist expandedPlaylist = Audio142804_PlaylistManager.getCurrentPlaylist();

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

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev616728.app604422.Audio142804.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the animation. valueOf throws on a status name
                    // that matches no constant.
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

    /**
     * Runs on a background thread and reads the activity's fields directly. Any item marked
     * available whose cache file is missing, or for which storage is unavailable, is marked
     * unavailable. With a service present, queued items are downloaded when auto-download is on,
     * and the status of the current item is set to match the service. The result says whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio142804 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds a different playlist, the empty item replaces the
                    // service's current item, so no row is matched with a track from another list.
                    AudioItem serviceItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean currentMatches = item.isSameAs(serviceItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                if (cacheItem.available) {
                                    boolean resolvedUri = false;
                                    if (storageAvailable) {
                                        if (activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getCacheFilePath(fromUri));
                                            resolvedUri = file.exists();
                                        }
                                    }

                                    if (!resolvedUri) {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.ItemStatus cacheStatus = cacheItem.status;

                                if (autoDownload && cacheStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.ItemStatus.PLAYING || cacheStatus == CacheItem.ItemStatus.STREAMING) && (!matchesService || !currentMatches)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            if (matchesService && currentMatches) {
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
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.available) {
                                    boolean resolvedUri = false;
                                    if (storageAvailable) {
                                        if (activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getCacheFilePath(fromUri));
                                            resolvedUri = file.exists();
                                        }
                                    }

                                    if (!resolvedUri) {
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
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean needsUpdate = (Boolean) result;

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
     * Refers to the most recently started sync task. onStop cancels it and sets it back to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looks up the downloaded URI in the playlist and plays that row only if the download asked
     * for autoplay; only group 11 in onContextItemSelected sets that flag.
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
