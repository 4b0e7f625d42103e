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
 * One instance serves as the click listener for every control button and as both the row click and
 * the row context-menu listener of PlaylistAdapter; refreshAdapter passes this activity in all
 * three roles.
 */
public class Audio142708 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Kept so savePosition can read the first fully visible row and refreshAdapter can scroll back
   * to it.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Static, so one checker is shared by every instance of this activity; it is consulted only by
   * isParentReachable.
   */
  private static MivorioActivity.ParentChecker sParentHelper = new MivorioActivity.ParentChecker();

  private static boolean sFirstRun = true;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;
  private boolean playlistIsExpandable;

  private Playlist playlist;

  private CacheManager cacheManager;

  private MenuItem refreshMenuItem;

  /**
   * -1 means not yet resolved; onCreate replaces it with the app accent color, and it is then
   * passed to AppInfo.getAppName when share text falls back to the app name.
   */
  int defaultColor = -1;

  /**
   * Action code of a ringtone request still waiting on a permission: 1 ringtone, 2 notification
   * sound, 3 alarm, -1 none. It survives the trip to the system settings screen and the permission
   * prompt so the asynchronous results know what to finish.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Playlist row the pending action applies to, or -1; always set and cleared together with
   * pendingPermissionRequest.
   */
  private int pendingPosition = -1;

  /**
   * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields below are the content of dialog 2. They are written into the saved state
   * and read back in onCreate so an open info dialog can be rebuilt after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched while dialog 3 shows. Non-null also counts as fetching in
   * onCreate, which then passes a max age of 0 to loadPlaylist.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * Compared with a live stream's uri by isNewStatus; when they are equal, the metadata fetch is
   * skipped and empty info is shown. It is saved and restored under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * The running metadata task; it is cancelled when dialog 3 is cancelled or the activity is
   * destroyed.
   */
  TaskBase trackInfoTask;

  /**
   * True only when onCreate ran without saved state. The first of onServiceConnected or
   * refreshAdapter that finds both a playlist and a service may start track 0 and then clears it,
   * so the auto-start happens at most once.
   */
  private boolean needsInitialSync;
  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when this is false.
   */
  private boolean needRefreshAction;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;

  private int toolbarColor;

  /**
   * Overwritten in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
   * starts the spinner once the item is found.
   */
  private boolean startProgressWhenReady;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted here run on
   * that thread; metadata callbacks use it to touch views and dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Every button tap lands here and is dispatched on the view id. Transport actions go to the
   * service as intents, while prev and next fall back to moving the local playlist when the
   * service is not playing this playlist.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this activity's playlist to the service and resets its start position before
      // the intent, so the service starts the requested index from its beginning. TRACK_INDEX is
      // the playlist's current index, or 0 without a playlist.
      if (id == com.mivorio.dev616728.app604422.R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
          startService(intent);

          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == com.mivorio.dev616728.app604422.R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
        }
      } else if (id == com.mivorio.dev616728.app604422.R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
        }
      } else if (id == com.mivorio.dev616728.app604422.R.id.prev) {
        // When the service plays this playlist, the service moves the track. Otherwise only the
        // local current index moves and the rows are redrawn, so the highlighted row changes
        // without any sound. With neither a service playlist nor a local one, an error toast is
        // shown.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == com.mivorio.dev616728.app604422.R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == com.mivorio.dev616728.app604422.R.id.indicator_shuffle) {
        // The toggle reads the stored preference rather than the playlist, so the button, the
        // options menu and the next launch all agree.
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == com.mivorio.dev616728.app604422.R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is applied to
        // service and playlist, stored, and announced with a toast.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * These flags gate both which context menu entries are added and whether a selected entry is
   * acted on; all of them start true here.
   */
  private boolean allowRingtone = true;

  private boolean allowNotificationSound = true;

  private boolean allowAlarmSound = true;

  private boolean allowShare = true;

  private boolean showShareAction = true;


  /**
   * Builds the "listening to" text. For example, title "Song", artist "A" and year "1999" give
   * "Song (A, 1999)"; a track with a URL also gets " " and its uri appended. An empty title falls
   * back to the uri, with no parentheses. A null item, or one with no title and no uri, gives "".
   */
  private String describeTrack(AudioItem item) {
    String status = "";
    if (item != null) {
      status = item.title;
      if (status == null || status.length() <= 0) {
        if (item.uri != null && item.uri.length() > 0) {
          status = item.uri;
        } else {
          status = "";
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parts are joined with ", " only between present values. For example, title "Song" with
        // no artist, album "B" and year "2001" gives "Song (B, 2001)", while title only gives just
        // "Song".
        if (hasArtist || hasAlbum || hasYear) {
          status = status + " (";
          if (hasArtist) {
            status = status + artist;
            if (hasAlbum) {
              status = status + ", " + album;
            }
            if (hasYear) {
              status = status + ", " + year;
            }
          } else if (hasAlbum) {
            status = status + album;
            if (hasYear) {
              status = status + ", " + year;
            }
          } else if (hasYear) {
            status = status + year;
          }
          status = status + ")";
        }
        if (item.isUrlShareable()) {
          if (status.length() > 0) {
            status = status + " ";
          }
          status = status + item.uri;
        }
      }
    }
    // Only a non-empty description is wrapped in the listening_to string, so callers can test for
    // "" and substitute their own fallback.
    return status.length() == 0 ? status : getString(R.string.listening_to, status);
  }

  /**
   * Set true only in onServiceConnected and false on disconnect or in onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set whenever bindService is called, so onStart does not bind a second time before the
   * connection arrives, and onStop still unbinds when the connection never completed.
   */
  private boolean bindRequested = false;
  private AudioService audioService;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Only the most recently started task is kept, so onStop can cancel that one.
   */
  private CacheStatusTask cacheStatusTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Reached only once settings can be written, either directly from the context menu or after
   * returning from the settings screen. The action and row are stored first because the prompt
   * answers asynchronously in onRequestPermissionsResult; when the permission is already held, the
   * action runs at once and the pending values are cleared.
   */
  private void requestStoragePermission(final int action, final int itemIndex) {
    // Request Write External Storage permission to perform the action
    // We already checked that we can do the write settings operation.
    pendingPermissionRequest = action;
    pendingPosition = itemIndex;
    if (ContextCompat
            .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; if they agree, request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The action code is used as the request code, so
                        // onRequestPermissionsResult can switch on 1, 2 or 3 and reuse the stored
                        // row.
                        ActivityCompat.requestPermissions(Audio142708.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // A refusal or any other button drops the pending request, so a later
                        // result cannot act on a stale row.
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                  }
                });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                action);
      }
    } else {
      // We already have the permission.
      switch (action) {
        // Action codes map to RingtoneManager types: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION
        // and 3 is TYPE_ALARM; any other code does nothing but still clears the pending values.
        case 1:
          setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist if it is no older than
   * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the latter makes PlaylistManagerReceiver expand the playlist from resources.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.action.LOAD",
            null, this, Audio142708_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME",
            "Audio142708_playlist.json");
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
    startService(intent);
  }

  /**
   * Completion path for live-stream metadata, which may be called off the main thread. The task
   * fields are cleared at once, and the UI work is posted to the handler: remove progress dialog
   * 3, fill the info fields, then show dialog 2.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Identity comparison, so only a null result or the very object LoadResult.empty()
          // returns is treated as empty; any other result is read for its fields.
          if (result == null || result == LoadResult.empty()) {
            Audio142708.this.trackInfoTitle = item.title;
            Audio142708.this.trackInfoShoutcast = "";
          } else {
            String separator = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the item title, a blank line, then the
            // stream title; for example "Radio" and "Now Playing" give "Radio", an empty line, and
            // "Now Playing".
            if (result.getTitle().length() > 0) {
              Audio142708.this.trackInfoTitle = item.title + separator
                      + separator + result.getTitle();
            } else {
              Audio142708.this.trackInfoTitle = item.title;
            }
            // Five lines joined with the system line separator: online or offline, current
            // listeners out of the limit, peak listeners, maximum listeners and bitrate.
            Audio142708.this.trackInfoShoutcast =
                    (result.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.listenerLimit) + separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Streams carry no tag fields, so these are blanked and dialog 2 hides the artist, album
          // and year sections.
          Audio142708.this.trackInfoArtist = "";
          Audio142708.this.trackInfoAlbum = "";
          Audio142708.this.trackInfoYear = "";
          Audio142708.this.trackInfoDescription = item.description;
          Audio142708.this.trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audio142708.this.showDialog(2);
          isNewStatus(item.uri);
        }
      });
    }
  }

  /**
   * True for any non-null url that differs from lastBadHtml; a null url gives false.
   */
  private boolean isNewStatus(String url) {
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Used when the app may not write system settings. A positive answer opens the system
   * write-settings screen for this package with request code 50, and onActivityResult then resumes
   * the stored action.
   */
  private void requestSettingsPermission(final int action, final int itemIndex) {
    // We don't have the Write Settings permission. See if we can get it...
    pendingPermissionRequest = action;
    pendingPosition = itemIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev616728.app604422"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
              }
            });
  }

  // Moves the service to the given playlist, keeping the current track selected when it is the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service or no new playlist nothing changes. With a service holding no playlist, the
    // new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.checkConsistency();
        // When the service's playlist already matches this activity's current one, the new
        // playlist's index is left as it is and only the playback state is copied across.
        if (!current.matches(playlist)) {
          // A different playlist is left in the service untouched, so a track from another screen
          // keeps playing; the early return also skips setPlaylist.
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The service's index is trusted only if it still points at the item the service is
          // playing. Otherwise the playing item is looked up in the new playlist by item and then
          // by uri, giving -1 when it is absent or nothing is playing.
          if (index == -1 ||
                  !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Carries the service's playing, paused or stopped state into the new playlist object
        // before it replaces the old one.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Created lazily and reused, so quick repeated mode changes replace the visible text rather than
   * queue one toast after another.
   */
  private Toast toast = null;

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * The shuffle icon is drawn in normalColor when shuffle is on and in the dimmer accentColor when
   * sequential; any other mode is drawn like sequential.
   */
  private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicatorShuffle =
            (ImageButton) findViewById(com.mivorio.dev616728.app604422.R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicatorShuffle.setImageDrawable(getResources()
                  .getDrawable(com.mivorio.dev616728.app604422.R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          indicatorShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicatorShuffle.setImageDrawable(getResources()
                  .getDrawable(com.mivorio.dev616728.app604422.R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to both this activity's playlist and the service's playlist, updates the
   * indicator, stores the mode name and shows the message if any. Only switching to SHUFFLE
   * reorders anything; switching back to SEQUENTIAL only changes the mode field.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      // Rows are redrawn only for SHUFFLE because only that branch changes the order.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        // The rows are redrawn in the new order, so a tapped row plays the track it shows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shouldShuffle = true;
        // When the service's playlist shares its order with this one, it was already reordered by
        // the shuffle above, so it is not shuffled a second time.
        if (playlist != null) {
          shouldShuffle = !p.sharesOrderWith(playlist);
        }
        if (shouldShuffle)
          p.shuffle();
      }
    }

    setShuffleIndicator(shuffleMode);

    // Remember the shuffle mode we were using.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so currentShuffleMode sees the new name at once when the
        // options menu is next prepared.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicatorRepeat =
            (ImageView) findViewById(com.mivorio.dev616728.app604422.R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      // OFF draws the repeat icon dimmed in accentColor; ONE_TRACK switches to the repeat-one icon
      // in normalColor.
      switch (repeatMode) {
        case OFF:
          indicatorRepeat.setImageDrawable(getResources()
                  .getDrawable(com.mivorio.dev616728.app604422.R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(getResources()
                  .getDrawable(com.mivorio.dev616728.app604422.R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(getResources()
                  .getDrawable(com.mivorio.dev616728.app604422.R.drawable.ic_repeat_black_24dp));
          // The second setColorFilter replaces the first, so ALL_TRACKS ends up drawn in
          // normalColor in SRC_IN mode, like ONE_TRACK but with the plain repeat icon.
          indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicatorRepeat.setImageDrawable(getResources()
                  .getDrawable(com.mivorio.dev616728.app604422.R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the service and to this activity's playlist, updates the indicator and
   * stores the mode name under REPEAT_MODE for currentRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    setRepeatIndicator(repeatMode);

    // Remember the repeat mode we were using.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back or a
   * tap outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener
                                         onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * Expands the refresh item's action view as a busy indicator. Before the options menu exists the
   * request is only recorded, and onCreateOptionsMenu replays it.
   */
  private void startProgress() {
    MenuItem item = refreshMenuItem;
    if (item != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(item);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also drops a deferred request, so a menu created later does not start a spinner for finished
   * work.
   */
  private void stopProgress() {
    MenuItem item = refreshMenuItem;
    if (item != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(item);
    }
    startProgressWhenReady = false;
  }

  /**
   * Translucent white until applyColors derives real colors from the toolbar theme or palette.
   */
  private int normalColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;

  /**
   * Pause is shown only when playback is running and the service is playing this playlist; in
   * every other case, including another screen's playlist playing, play is shown. The views are
   * looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean ourPlaylist = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = findViewById(com.mivorio.dev616728.app604422.R.id.play);
    }
    if (playButton != null) {
      if (ourPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(com.mivorio.dev616728.app604422.R.id.pause);
    }
    if (pauseButton != null) {
      if (ourPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * -1 takes normalColor from the toolbar theme's foreground, and leaves it unchanged when no
   * toolbar theme attribute is set. accentColor is an inactive variant of normalColor, or
   * normalColor itself without a toolbar theme; onCreate calls this with -1 and
   * onToolbarSwatchReady calls it again with the palette foreground.
   */
  private void applyColors(int normalColor) {
    if (normalColor == -1) {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
        this.normalColor = ThemeUtils.getForegroundColor(themeContext);
      }
    } else {
      this.normalColor = normalColor;
    }

    accentColor = this.normalColor;

    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
      accentColor = ThemeUtils.getInactiveColor(themeContext, this.normalColor);
    }

    ImageView iv = findViewById(com.mivorio.dev616728.app604422.R.id.play);
    if (iv != null) iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    iv = findViewById(com.mivorio.dev616728.app604422.R.id.pause);
    if (iv != null) iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);

    TextView tv = findViewById(com.mivorio.dev616728.app604422.R.id.track_title);
    if (tv != null) tv.setTextColor(this.normalColor);
    tv = findViewById(com.mivorio.dev616728.app604422.R.id.time_current);
    if (tv != null) tv.setTextColor(this.normalColor);

    iv = findViewById(com.mivorio.dev616728.app604422.R.id.prev);
    if (iv != null) iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    iv = findViewById(com.mivorio.dev616728.app604422.R.id.next);
    if (iv != null) iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);

    iv = findViewById(com.mivorio.dev616728.app604422.R.id.indicator_shuffle);
    if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    iv = findViewById(com.mivorio.dev616728.app604422.R.id.indicator_repeat);
    if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    tv = findViewById(com.mivorio.dev616728.app604422.R.id.time_total);
    if (tv != null) tv.setTextColor(this.normalColor);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.mivorio.dev616728.app604422.R.string.Audio142708_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.mivorio.dev616728.app604422.R.array.activity_000_classes);
  }

  /**
   * Gives "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
   * stream, and telephony present when a ringtone is asked for. Only then is the item, folder and
   * type handed to SetRingtoneService, and each failure shows its own toast instead.
   */
  private void setRingtoneOfType(int itemIndex, int type) {
    String externalStorageState = Environment.getExternalStorageState();
    // typeLabel throws for any type other than ringtone, notification or alarm, and every caller
    // here passes one of those three.
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      // External storage not mounted
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
              Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Flipped on each run of the blink callback. Starting false, the first tick hides the current
   * time and the next shows it again.
   */
  private boolean blinkVisible = false;
  /**
   * Blinks the current time while paused; the state receiver starts it on Paused and stops it,
   * forcing the view visible, on Preparing, Playing and Stopped.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * True only when a service is bound, this activity has a playlist, and the service's playlist is
   * the same playlist; every service-control branch uses this test.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Requires the cache service to be bound and a non-empty uri, then tests whether the cache file
   * path it reports exists on disk.
   */
  private boolean isCacheFileAvailable(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getCacheFilePath(uri)).exists();
  }

  private void setCurrentTimeText(String timeText) {
    // The view is looked up only once; onStop does not clear this cache, unlike seekBar and
    // trackTitleView.
    if (currentTimeView == null) {
      currentTimeView = findViewById(com.mivorio.dev616728.app604422.R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(com.mivorio.dev616728.app604422.R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Updates the seek bar and time text from the service, then reposts itself to run again after
   * 1000 ms only while the service is still playing, so the loop ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        // The service reports -1 when no position is known; the text then reads "0:00".
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Makes the row current in this activity's playlist, confirms the adapter has an item there,
   * then hands the playlist to the service and sends a play intent carrying the index. Resume is
   * turned off and the start position reset so the track starts from its beginning.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes syncSeekBar fetch the now-playing text again for
        // the new track.
        trackTitleView = null;
        // When not yet bound, the same play intent is used to bind; onServiceConnected then syncs
        // the seek bar instead of the call below.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          syncSeekBar();
        }
      }
    }
  }

  /*
   * The audio player service for this activity
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Takes the service from the binder, syncs the seek bar, and starts the blink when the service
    // is paused. It then reconciles playlists and, on a fresh start, may auto-play track 0.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      syncSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        // A service with no playlist or an empty one is given this activity's playlist. When the
        // service already holds the same playlist, its object replaces ours here and in the
        // adapter, so index and playback state are not kept in two copies.
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        } else if (playlist.isSamePlaylist(p)) {
          // Use the service's copy of our playlist.
          playlist = p;
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(p);
          }
        }
        // On a fresh start, playback of track 0 begins only when the service is stopped or is
        // paused on some other playlist; a track already playing or paused on this playlist is
        // left as it is.
        if (needsInitialSync) {
          if (audioService.isStopped() ||
                  (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(0);
          }
          needsInitialSync = false;
        }
      }

      setShuffleIndicator(currentShuffleMode());
      setRepeatIndicator(currentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service, bound in every onStart and unbound in every onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // Asks the service for this screen's cache data file, then gives the service to an existing
      // adapter as its cache manager; refreshAdapter does the same for an adapter created later.
      audioCacheService.requestCache("Audio142708_cache.dat");
      if (recyclerView.getAdapter() != null) {
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(audioCacheService);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Clears cacheManager only; audioCacheService keeps its last value.
      cacheManager = null;
    }
  };

  /**
   * Re-finds the seek bar on every call because onStop drops the reference. It is enabled only
   * while the service plays this playlist; otherwise it is disabled and left as it is.
   */
  private void syncSeekBar() {
    seekBar = findViewById(com.mivorio.dev616728.app604422.R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          // The bar's maximum is the track duration, so progress values and seek targets are
          // positions in the same units as getCurrentPosition.
          int dur = audioService.getDuration();
          seekBar.setMax(dur);

          // The title is refreshed only when the cached view was cleared, as playTrackAt and
          // onStop do.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTimeText(TimeFormatter.format(dur));
          } else {
            setTotalTimeText("0:00");
          }

          // Starts the once-per-second progress loop; progressUpdater stops reposting itself when
          // playback ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is set on each sync. Only drags by the user act, and they seek the
        // service only while it still plays this playlist; the time text follows the drag in
        // either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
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
   * Row taps play that row. Negative positions, which the adapter may report for a row no longer
   * bound, are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);

      analyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(
          ContextMenu menu,
          int position) {
    // The menu group id encodes the action and the item id carries the row position, which
    // onContextItemSelected decodes. Nothing is added for an invalid row.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        // Track info is offered only when the row has an item; a null item gets the generic header
        // instead.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices with telephony, matching the check in
      // setRingtoneOfType.
      if (allowRingtone && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (allowNotificationSound)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (allowAlarmSound)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (allowShare)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Decodes the row from the item id and the action from the group id. An id of -1 or an unknown
   * group goes to the base class, and any other handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (allowRingtone) {
            // Writing settings is checked first. When it is allowed, the storage permission step
            // follows directly; otherwise the settings screen round trip comes first and
            // onActivityResult continues to the storage step.
            if (canWriteSettings()) {
              requestStoragePermission(1, position); // Ringtone
            } else {
              requestSettingsPermission(1, position); // Ringtone
            }
          }
          break;
        case 2:
          if (allowNotificationSound) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position); // Notification
            } else {
              requestSettingsPermission(2, position); // Notification
            }
          }
          break;
        case 3:
          if (allowAlarmSound) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position); // Alarm
            } else {
              requestSettingsPermission(3, position); // Alarm
            }
          }
          break;
        case 4:
          if (allowShare) {
            String text;
            if (playlist != null) {
              // Share uses describeTrack; when that gives "", the text falls back to listening_to
              // with the app name, and a missing item or playlist shows an error toast and sends
              // nothing.
              AudioItem i = playlist.getItem(position);
              if (i != null) {
                text = describeTrack(i);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                          AppInfo.getAppName(this, defaultColor));
                }
              } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                text = null;
              }
            } else {
              Toast.makeText(this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
              text = null;
            }

            if (text != null) {
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
              startActivity(intent);
            }
          }
          break;
        // Stores the item and shows progress dialog 3; onPrepareDialog starts the load and later
        // replaces dialog 3 with info dialog 2.
        case 6:
          if (playlist != null) {
            final AudioItem i = playlist.getItem(position);
            if (i != null) {
              pendingTrackInfoItem = i;
              showDialog(3);
            }
          }
          break;
        // Downloads with autoplay, so the DOWNLOADED broadcast makes AudioCacheServiceReceiver
        // play the track. Without a bound cache service the request is sent as a DOWNLOAD intent,
        // which also starts the service.
        case 11: // Download/Cache
          if (playlist != null) {
            AudioItem i = playlist.getItem(position);
            // Only downloadable items that are not live streams are fetched; any other row is
            // ignored silently.
            if (i != null && i.isDownloadable() && !i.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(i.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", i.uri);
                intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", true);
                startService(intent);
              }

              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        // Same as the download above but with autoplay false, so a finished download does not
        // start playback.
        case 12: // Background download
          if (playlist != null) {
            AudioItem i = playlist.getItem(position);
            if (i != null && i.isDownloadable() && !i.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(i.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", i.uri);
                intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling needs a bound cache service; without one the entry does nothing.
        case 13: // Cancel download
          if (playlist != null && audioCacheService != null) {
            AudioItem i = playlist.getItem(position);
            if (i != null) {
              audioCacheService.cancelDownload(i.uri);
            }
          }
          break;
        // Groups 14 and 15 both play the row.
        case 14: // Play
          playTrackAt(position);

          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // Play
          playTrackAt(position);

          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // Pause
          if (audioService != null && playlist != null) {
            // Pause and stop act only when the service is playing this playlist and the position
            // is its current track.
            boolean found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            if (found) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              startService(new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass()));
            }
          }
          break;
        case 17: // Stop
          if (audioService != null && playlist != null) {
            boolean found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            if (found) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              startService(new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass()));
            }
          }
          break;
        // Resets saved progress for the row. If the row is the service's current track, playback
        // is also sought to 0 and resume disabled; either way the rows are redrawn only when
        // something was reset.
        case 18: // Clear progress
          if (audioService != null && playlist != null) {
            boolean updated = false;
            boolean found = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            if (found) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.uriAt(position), 0);
              }
              updated = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.uriAt(position), 0);
              updated = true;
            }
            if (updated) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Removes the row's cached file, through the bound service or, if unbound, with a DELETE
        // intent that starts it.
        case 19: // Delete from cache
          if (playlist != null) {
            AudioItem i = playlist.getItem(position);
            if (i != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(i.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", i.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Passes the fixed string "material" to the shared checker.
   */
  @Override
  protected boolean isParentReachable() {
    return sParentHelper.isReachable(this, "material");
  }

  /**
   * Sets the flag before the base class builds the retained object; onPause resets it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Request code 50 is the return from the write-settings screen that requestSettingsPermission
   * opened.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // With settings now writable, the stored action and row continue into the storage
        // permission step; if either is -1 nothing happens.
        if (pendingPermissionRequest != -1 && pendingPosition != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingPosition);
        }
      } else {
        // Settings still not writable, so the pending action is dropped.
        pendingPermissionRequest = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private int lastRotation = -1;

  /**
   * Builds the controls and list, restores saved dialog and menu state, then chooses how to get
   * the playlist. A fresh creation also arms the one-time auto-play.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(com.mivorio.dev616728.app604422.R.string.Audio142708_activity_title);

    // The music controls layout is inflated into a stub, and a null result hides the stub.
    ViewStub stub = findViewById(com.mivorio.dev616728.app604422.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(com.mivorio.dev616728.app604422.R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }

    // Buttons are looked up lazily in several places, so this and updatePlayPauseButtons share the
    // cached references.
    if (playButton == null) {
      playButton = findViewById(com.mivorio.dev616728.app604422.R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(com.mivorio.dev616728.app604422.R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(com.mivorio.dev616728.app604422.R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(com.mivorio.dev616728.app604422.R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton indicatorShuffle =
            (ImageButton) findViewById(com.mivorio.dev616728.app604422.R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }
    ImageButton indicatorRepeat =
            (ImageButton) findViewById(com.mivorio.dev616728.app604422.R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    // The list is assumed present in audio_main; a missing view would fail on setHasFixedSize.
    recyclerView = findViewById(com.mivorio.dev616728.app604422.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; a later onCreate on this same instance would keep the value.
    if (defaultColor == -1) {
      defaultColor = AppInfo.getAccentColor(this);
    }

    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch still running or an open info dialog at save time marks gettingTrackInfo, which
      // forces a max age of 0 below.
      gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restores the title text so the header shows the last status before the service reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Saved state means recreation, and the one-time auto-play of track 0 is then skipped.
    needsInitialSync = savedInstanceState == null;

    // When the playlist manager is already loading or expanding, its pending broadcast will
    // deliver the playlist, so nothing new is started here.
    if (!Audio142708_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable playlists come from the manager service; the result arrives later through
      // PlaylistManagerReceiver.
      playlistIsExpandable = Playlist.isExpandable(this,
              com.mivorio.dev616728.app604422.R.array.Audio142708_track_types,
              com.mivorio.dev616728.app604422.R.array.Audio142708_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        // 24 hours in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000. A max age of 0 is passed
        // instead when the track info dialog is showing or being fetched.
        long maxAge = !showingTrackInfo && !gettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L;
        loadPlaylist(maxAge);
      } else {
        // A plain playlist is built at once from the four resource arrays with the stored modes
        // and this class name, and the adapter is set up without waiting for a broadcast.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio142708/playlist_604422_616728_142708";
        Playlist.PlaylistExpander expander = builder
                .fromResources(this,
                        com.mivorio.dev616728.app604422.R.array.Audio142708_track_files,
                        com.mivorio.dev616728.app604422.R.array.Audio142708_track_titles,
                        com.mivorio.dev616728.app604422.R.array.Audio142708_track_descriptions,
                        com.mivorio.dev616728.app604422.R.array.Audio142708_track_types);
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = this.getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      // While the manager is busy, a fresh start recomputes whether the playlist is expandable; a
      // restored start keeps the saved flags.
      if (savedInstanceState == null) {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                com.mivorio.dev616728.app604422.R.array.Audio142708_track_types,
                com.mivorio.dev616728.app604422.R.array.Audio142708_track_files);
      }
      // Shows the refresh spinner while an expansion is in progress; PLAYLIST_EXPANDED or an
      // ERROR_EXPANDING status stops it.
      if (Audio142708_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }

    // Volume buttons should adjust media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads an ad into the content ad container of the layout.
    AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev616728.app604422.R.id.contentAdLayout));

    // Keeps the current rotation in lastRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyColors use the toolbar theme's colors until onToolbarSwatchReady supplies
    // palette colors.
    applyColors(-1);
  }

  /**
   * Treats a missing TelephonyManager as having telephony; only a phone type of PHONE_TYPE_NONE
   * gives false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
      return true;
    return false;
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      // The stored name defaults to SEQUENTIAL, and valueOf either returns a constant or throws
      // for an unknown name, so the fallbacks below run only when getSharedPreferences returns
      // null.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to OFF when no repeat mode was stored; the fallbacks below follow the same rule
      // as for shuffle.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Creates the adapter the first time, with this activity as all three listeners, or gives the
   * existing adapter the current playlist. It then restores the saved scroll row and may perform
   * the one-time auto-play.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      // A newly created adapter receives the cache service now, since cacheConnection only hands
      // it to an adapter that already exists.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, com.mivorio.dev616728.app604422.R.layout.audio_list_row_audio142708));
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(audioCacheService);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // getPreferences is this activity's own file, separate from the mode preferences file;
      // savePosition writes "listIndex" there.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(index);
        }
      }

      // Same auto-play rule as in onServiceConnected; whichever of the two runs first with both a
      // playlist and a service performs it and clears the flag.
      if (needsInitialSync && playlist != null && audioService != null) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(0);
        }
        needsInitialSync = false;
      }
    }
  }

  /**
   * Stores the first fully visible row for refreshAdapter, plus the playlist's playback state name
   * and current index.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // With no fully visible row, for example an empty list, 0 is stored.
      if (index == RecyclerView.NO_POSITION) index = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

  /**
   * Maps a RingtoneManager type to its label for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String typeLabel(int type) {
    int resId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private void setTrackTitle(String text) {
    // statusText is saved in onSaveInstanceState and also compared against the no_track text by
    // the state receiver.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView =
              (TextView) findViewById(com.mivorio.dev616728.app604422.R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The request code is the action code from requestStoragePermission, and the row comes from
   * pendingPosition. An empty or denied result does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // If request is cancelled or denied, the result arrays are empty.
    switch (requestCode) {
      case 1: // Ringtone
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Perform the action that required the external storage permission
          setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // Notification sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Perform the action that required the external storage permission
          setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // Alarm sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Perform the action that required the external storage permission
          setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every result, including codes passed to the base class.
    pendingPermissionRequest = -1;
    pendingPosition = -1;
  }

  /**
   * Starts a full rebuild of the playlist from the resource arrays in the manager service, saving
   * the result afterwards, and shows the refresh spinner until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio142708_PlaylistManager.class);
    // The manager is seeded with a playlist built only from the cache key, stored modes and this
    // class name; the track data comes from the resource ids in the intent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.cacheKey = "Audio142708/playlist_604422_616728_142708";
    expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = currentRepeatMode();
    expander.activityClassName = this.getClass().getName();
    Audio142708_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID",
            com.mivorio.dev616728.app604422.R.array.Audio142708_track_files);
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID",
            com.mivorio.dev616728.app604422.R.array.Audio142708_track_titles);
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.mivorio.dev616728.app604422.R.array.Audio142708_track_descriptions);
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.mivorio.dev616728.app604422.R.array.Audio142708_track_types);
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME",
            "Audio142708_playlist.json");
    // Saving after expanding is why the EXPANDED branch of PlaylistManagerReceiver does not call
    // savePlaylist itself.
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startProgress();
  }

  /**
   * Reacts to broadcasts from the audio service, but only while the service plays this activity's
   * playlist; everything else is ignored, so another screen's playback does not disturb these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playingPlaylist = isPlayingPlaylist();
      if (!playingPlaylist) {
        return;
      }

      if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
        intent.getIntExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum name; each state sets the play or pause button, the blink,
        // and the seek bar and time text.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new track's title, shows pause, stops the blink and resets the
          // time to 0:00 ahead of the new duration.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped resets the bar and time, shows play and stops the blink. The title is blanked
          // unless it already reads no_track, so a cleared title is not replaced by blank text.
          case Stopped: {
            if (seekBar == null) {
              seekBar = findViewById(com.mivorio.dev616728.app604422.R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          // Playing re-reads duration and position through syncSeekBar, which also restarts the
          // progress loop.
          case Playing:
            syncSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused leaves the position as it is and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;

          default:
            break;
        }
        // After any state change the rows are redrawn and the cache status is reconciled on a
        // background task.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.activity = Audio142708.this;
        cacheStatusTask.execute();
      } else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only when the seek bar is currently held.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows no_track. A non-empty text while stopped becomes blank,
        // unless the title already reads no_track, so nothing stale shows between tracks.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = ""; // blank text between tracks
          }
        }
        setTrackTitle(title);
      } else if (!"com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev616728.app604422.broadcast.ERROR".equals(action)) {
        // Only ERROR broadcasts reach this branch, and their message, when present, replaces the
        // title.
        String msg = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Registered for AudioCacheService.DOWNLOADED. A finished download that asked for autoplay and
   * whose uri is in this playlist starts that row.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) : -1;
      if (index != -1 && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
        playTrackAt(index);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev616728.app604422.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Below Android 6.0 (API 23) settings are treated as writable; from then on the system's
   * canWrite answer is used.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /*
   * Refreshes the cache status of the playlist items
   */
  final class CacheStatusTask extends AsyncTask {
    /**
     * Set by the creator before execute; the task reads and changes the activity's playlist and
     * cache service from its background thread.
     */
    Audio142708 activity;

    /**
     * Runs in the background and returns whether any cache entry changed, which decides whether
     * onPostExecute redraws the list. The loop stops early once the task is cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean autoCache = CachePolicy.isStorageAvailable();
        boolean queuedDownloads = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // Decides which row is the playing one; an empty item matches none, so every PLAYING or
          // STREAMING row gets reset below.
          boolean isPlayingPlaylist =
                  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, an empty item takes the place of the current item
          // for the isSameAs comparisons below.
          AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isPlayingTrack = item.isSameAs(playingItem);
              // Only rows that already have cache entries are reconciled here; the playing-track
              // status below is set for any row.
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // An entry marked available is cleared when its file is missing or when storage is
                // reported unavailable.
                if (cacheItem.available && !(autoCache && activity.isCacheFileAvailable(uri))) {
                  activity.audioCacheService.setAvailable(uri, false);
                  changed = true;
                }
                CacheItem.ItemStatus status = cacheItem.status;
                // With auto download enabled, a queued entry is asked for again in the background,
                // if it is downloadable and not a live stream.
                if (queuedDownloads && status == CacheItem.ItemStatus.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((status == CacheItem.ItemStatus.PLAYING ||
                        status == CacheItem.ItemStatus.STREAMING) &&
                        (!isPlayingPlaylist || !isPlayingTrack)) {
                  // A row left marked playing or streaming that is not the service's current track
                  // is set back to STOPPED.
                  activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                  changed = true;
                }
              }
              // The playing row gets STREAMING or PLAYING to match the service, or PAUSED when
              // paused.
              if (isPlayingPlaylist && isPlayingTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService
                            .setStatus(uri, CacheItem.ItemStatus.STREAMING);
                  } else {
                    activity.audioCacheService
                            .setStatus(uri, CacheItem.ItemStatus.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the availability flags are reconciled.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)
                      && activity.audioCacheService.getItem(uri).available
                      && !(autoCache && activity.isCacheFileAvailable(uri))) {
                activity.audioCacheService.setAvailable(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      // Boxed because the raw AsyncTask passes results as Object.
      return new Boolean(changed);
    }

    /**
     * Runs on the main thread and redraws the rows only when the task was not cancelled and
     * something changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Coming back to an expandable playlist refreshes it based on the manager's stored status.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistIsExpandable) {
      AdHelper.onActivityRestart();
      // EXPANDED re-runs the expansion; SAVED reloads the file if it is no older than 86,400,000
      // ms, which fits in an int.
      PlaylistStatus status = Audio142708_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  /**
   * Id 2 is the track info view and id 3 is the indeterminate progress shown while info loads.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // OK or cancel clears the flag so the dialog is not rebuilt after recreation.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3:
        // Cancelling stops the running task and removes the dialog; with no task running the
        // cancel only dismisses it.
        final ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(3);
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
   * Runs before every show. Id 2 fills each section from the saved fields, and id 3 starts the
   * metadata load for the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Each of the artist, album, year, stream and description sections is shown with its heading
      // and line only when its text is non-empty, and hidden otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        final TextView titleText =
                (TextView) trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title text.
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(trackInfoTitle);
          }
        }

        final View artistHeading =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.artist_heading);
        final View artistLine =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.artist_line);
        final TextView artistText =
                (TextView) trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View albumHeading =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.album_heading);
        final View albumLine =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.album_line);
        final TextView albumText =
                (TextView) trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View yearHeading =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.year_heading);
        final View yearLine =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.year_line);
        final TextView yearText =
                (TextView) trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.shoutcast_heading);
        final View shoutcastLine =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.shoutcast_line);
        final TextView shoutcastText =
                (TextView) trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.description_heading);
        final View descriptionLine =
                trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.description_line);
        final TextView descriptionText =
                (TextView) trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the new text is laid out; scrolling at once
              // would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the track-info load for pendingTrackInfoItem. Each path ends in
      // showTrackInfo or onMetadataLoaded, which remove this dialog and show dialog 2.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live streams are queried only when their uri differs from lastBadHtml; otherwise the
        // dialog goes straight to empty info.
        if (item.source.isLiveStream()) {
          if (isNewStatus(item.uri)) {
            pendingTrackInfoItem = item;
            MetadataListener listener = new MetadataListener() {
              @Override
              public void onMetadataLoaded(LoadResult result) {
                showTrackInfo(item, result);
              }
            };
            MetadataTask task = new MetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, LoadResult.empty());
          }
        } else {
          // Files use the asset or remote info task, and both report through the same listener.
          pendingTrackInfoItem = item;
          MetadataListener listener = new MetadataListener() {
            @Override
            public void onMetadataLoaded(final LoadResult info) {
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    // The loaded tags are used when present, otherwise the playlist item's. The
                    // description always comes from the playlist item.
                    boolean tagged = info != null && info.getTitle().length() > 0;
                    removeDialog(3);
                    trackInfoTitle = tagged ? info.getTitle() : item.title;
                    trackInfoArtist = tagged ? info.artist : item.artist;
                    trackInfoAlbum = tagged ? info.album : item.album;
                    trackInfoYear = tagged ? info.year : item.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          // Assets are opened from the playlist folder, or "Audio142708" with no playlist. An
          // empty folder opens the bare uri, for example folder "Audio142708" and uri "a.mp3" open
          // "Audio142708/a.mp3".
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String url = item.uri;
              String folder = playlist != null ? playlist.folder : "Audio142708";
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
            } catch (IOException e) {
              // A file that cannot be opened still ends the progress, through showTrackInfo with
              // empty info.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, LoadResult.empty());
                  }
                });
              }
            }
          } else {
            // Other items are queried by uri through the remote info task.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no pending item, as after recreation without one, the progress dialog is removed on
        // the next loop turn.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * -1 leaves the controls background as it is; the foreground color is still applied to the
   * controls.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int foregroundColor) {
    if (color != -1) {
      toolbarColor = color;

      LinearLayout llMusicControls =
              (LinearLayout) findViewById(com.mivorio.dev616728.app604422.R.id.music_controls);
      if (llMusicControls != null) {
        llMusicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The share item is shown as an action with its icon when enabled, or removed. The refresh item
   * is kept and remembered only when needRefreshAction is set, and a deferred spinner request is
   * replayed now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(com.mivorio.dev616728.app604422.R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(com.mivorio.dev616728.app604422.R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(com.mivorio.dev616728.app604422.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.mivorio.dev616728.app604422.R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.mivorio.dev616728.app604422.R.id.refresh);
      if (startProgressWhenReady) {
        startProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(com.mivorio.dev616728.app604422.R.id.refresh);
    }

    // The menu result comes from the base class's three-argument overload.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancelling the task keeps its listener from later removing dialog 3 and showing dialog 2 on
    // a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
  }

  /**
   * Share, stop, refresh and go-to-current are handled here. Shuffle items leave handled false and
   * are also passed to the base class, and repeat items count as handled only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    if (id == com.mivorio.dev616728.app604422.R.id.share) {
      handled = true;
      String text = "";
      // A prepared service gives the now-playing text, unless it is the no_track text, plus the
      // uri when shareable. Otherwise the current playlist item is described; the app name is the
      // last fallback.
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isUrlShareable()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        text = describeTrack(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to,
                AppInfo.getAppName(this, defaultColor));
      }
      final Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(sendIntent);
    } else if (id == com.mivorio.dev616728.app604422.R.id.stop) {
      handled = true;
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
      }
    } else if (id == com.mivorio.dev616728.app604422.R.id.refresh) {
      // Reload the playlist
      handled = true;
      savePosition();
      expandPlaylist();

      analyticsEventName();
      getActivityTitleForAnalytics();
    } else if (id == com.mivorio.dev616728.app604422.R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == com.mivorio.dev616728.app604422.R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == com.mivorio.dev616728.app604422.R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (id == com.mivorio.dev616728.app604422.R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (id == com.mivorio.dev616728.app604422.R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (id == com.mivorio.dev616728.app604422.R.id.goto_current_track) {
      // Always answers with the no_current_track toast.
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the scroll row and playlist position each time the activity leaves the foreground.
    savePosition();

    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Keys match those read in onCreate. The info dialog's scroll offset is read from its view now,
   * and only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is written only when a fetch is running, so its absence restores as null.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView =
              trackInfoView.findViewById(com.mivorio.dev616728.app604422.R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(com.mivorio.dev616728.app604422.R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu submenu = shuffleModeItem.getSubMenu();
      if (submenu != null) {
        // Checks the radio entry matching the stored shuffle mode; anything other than SEQUENTIAL
        // checks the on entry.
        Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
        int checkedItemId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                com.mivorio.dev616728.app604422.R.id.shuffle_mode_off :
                com.mivorio.dev616728.app604422.R.id.shuffle_mode_on;
        MenuItem onOffItem = submenu.findItem(checkedItemId);
        if (onOffItem != null) {
          onOffItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(com.mivorio.dev616728.app604422.R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu submenu = repeatModeItem.getSubMenu();
      if (submenu != null) {
        // Checks the repeat entry matching the stored mode, with OFF for any unexpected value.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        int checkedItemId;
        switch (repeatMode) {
          case OFF:
            checkedItemId = com.mivorio.dev616728.app604422.R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedItemId = com.mivorio.dev616728.app604422.R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItemId = com.mivorio.dev616728.app604422.R.id.repeat_mode_all;
            break;
          default:
            checkedItemId = com.mivorio.dev616728.app604422.R.id.repeat_mode_off;
            break;
        }
        MenuItem radioItem = submenu.findItem(checkedItemId);
        if (radioItem != null) {
          radioItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Binds the player service unless bound or already requested, always binds the cache service,
   * and registers the four receivers; onStop undoes all of these.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Read on every start, so a preference changed elsewhere applies on return.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev616728.app604422.audio.action.START",
              null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound unconditionally because onStop always unbinds it.
    bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // clears the field, so no receiver is registered twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev616728.app604422.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev616728.app604422.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Until the service connects, this only disables the seek bar; onServiceConnected syncs it
    // again.
    syncSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds both services, unregisters the receivers and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistIsExpandable && !Audio142708_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    // Matches the unconditional cache bind in onStart.
    unbindService(cacheConnection);
    cacheServiceBound = false;

    // Unbinds even when only a bind request was made, which also clears bindRequested so the next
    // onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Dropping these references makes the next sync look the views up again.
    trackTitleView = null;

    seekBar = null;

    // Stop the refresh progress indicator.
    stopProgress();
  }

  /**
   * Receives the playlist manager's results and swaps the new playlist into the activity, service
   * and adapter.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Computed against the old playlist before it is replaced: true when the service has no
        // playlist or holds that same playlist.
        boolean isSamePlaylist = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        // The manager keeps the loaded playlist in a static slot; a null slot leaves everything
        // unchanged.
        Playlist pl = Audio142708_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          // The new playlist takes the stored modes, then syncServicePlaylist and refreshAdapter
          // propagate it.
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          setShuffleIndicator(currentShuffleMode());
          setRepeatIndicator(currentRepeatMode());

          // Writes the loaded playlist back through the manager, and the service is then given it
          // when it held the old playlist.
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          syncSeekBar();
          if (audioService != null && isPlayingPlaylist()
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      } else if ("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // No saved playlist could be loaded, so the playlist is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean isSamePlaylist = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist pl = Audio142708_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          setShuffleIndicator(currentShuffleMode());
          setRepeatIndicator(currentRepeatMode());
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops even when the manager's slot was empty.
        stopProgress();
      } else if (!"com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
              && "com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR broadcasts reach this branch, and only an ERROR_EXPANDING status stops the
        // spinner.
        String statusName = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Hands the current playlist to the manager's static slot before sending SAVE, because the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142708.PlaylistManager.action.SAVE",
            null, this, Audio142708_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME",
            "Audio142708_playlist.json");
    Audio142708_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Supplies the layout that the controls stub, list and ad container are looked up from.
   */
  @Override
  protected void setContentView() {
    setContentView(com.mivorio.dev616728.app604422.R.layout.audio_main);
  }

}
