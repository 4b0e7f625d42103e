/*
 * Shows one audio playlist with play, pause, skip, seek, shuffle and repeat controls; playback
 * runs in a bound AudioService and per-track download state in a bound AudioCacheService. The list
 * is built at once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by Audio142707_PlaylistManager, whose broadcasts swap in the new list and hand it to
 * the player. onStart binds both services and registers four receivers, and onStop undoes it all.
 * Player broadcasts change the controls only while isPlayingCurrentPlaylist holds. Context menu
 * actions lead through permission steps to SetRingtoneService or to a track info dialog filled by
 * background tasks.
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
import android.graphics.PorterDuff.Mode;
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

import com.mivorio.dev616728.app604422.AudioService.PlaybackState;
import com.mivorio.dev616728.app604422.Playlist.AdvanceReason;
import com.mivorio.dev616728.app604422.Playlist.ExpandPolicy;
import com.mivorio.dev616728.app604422.Playlist.PlaylistExpander;
import com.mivorio.dev616728.app604422.Playlist.RepeatMode;
import com.mivorio.dev616728.app604422.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio142707 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable passes it this activity and the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 marks the colour as not yet read; onCreate fills it once from AppInfo.getAccentColor, and
	 * the share fallbacks pass it to AppInfo.getAppName.
	 */
	int appColor = -1;
	/**
	 * Set only by onToolbarSwatchReady when a real background colour (not -1) arrives, and painted
	 * onto the music controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Last text passed to setTrackTitle, stored even when the title view is missing. It survives
	 * recreation under StatusText, and the receivers compare it with the no_track string to decide
	 * whether a stopped player should blank the title.
	 */
	private String statusText;
	
	/**
	 * Each of the four receivers is created and registered in onStart only when its field is null,
	 * and onStop unregisters it and sets the field back to null, so registrations stay paired
	 * across start and stop cycles.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * cacheBound follows the cache connection. audioCacheService is null until that connection
	 * arrives, and the download, delete, cancel and sync paths check it, either starting the cache
	 * service with an intent instead or doing nothing.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Latest sync task started by a STATE_CHANGED broadcast; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Content view of the track info dialog, replaced each time onCreateDialog builds INFO_DIALOG;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Compared with a live stream's uri by differsFromLastHtml: an equal value makes the info
	 * dialog show an empty result instead of fetching metadata. It is restored from and saved to
	 * instance state.
	 */
	volatile String lastHtml;
	/**
	 * Vertical scroll of the info dialog's scroll view; showTrackInfo resets it to 0 for new info,
	 * onSaveInstanceState records it while the dialog is up, and onPrepareDialog scrolls back to
	 * it.
	 */
	int trackInfoScrollY;	
	/**
	 * Texts the info dialog shows, written by applyTrackInfo and saved across recreation so a
	 * restored dialog can be refilled; a null or empty value hides that section's heading, line
	 * and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;	
	String trackInfoShoutcast;	
	String trackInfoDescription;
	/**
	 * Value applyTrackInfo gives to the sections the info dialog should hide.
	 */
	final static String TrackInfoEmpty = "";
	
	/**
	 * True when Playlist.isExpandable accepts the track types and files; the list then comes
	 * through the playlist manager's load, expand and save actions, and onStop and onRestart act
	 * on the list only in this case.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean retaining;
	
	/**
	 * Menu group (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and track index of a sound
	 * request waiting on a permission answer; -1 in either means none. Both are set by
	 * requestWriteSettingsPermission and checkStoragePermission and reset once the answer is
	 * handled or refused.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	// context menu groups; the first three also serve as permission request codes
	private final static int MENU_RINGTONE = 1;
	private final static int MENU_NOTIFICATION = 2;
	private final static int MENU_ALARM = 3;
	private final static int MENU_SHARE = 4;
	/**
	 * Group of the track info item; selecting it stores the track in pendingItem and opens the
	 * progress dialog, whose preparation starts the fetch.
	 */
	private final static int MENU_TRACK_INFO = 6;
    
	/**
	 * Created in onCreate and later dereferenced without null checks by playTrack, the receivers,
	 * onClick and setShuffleMode, so those paths require onCreate to have run.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Single Toast reused by showToast: created on first use, then given new text and shown again,
	 * so quick mode changes go through one toast object.
	 */
	private Toast toast = null;
	
	/**
	 * Near-opaque white until setAccentColor replaces both. accentColor tints the active controls
	 * and iconColor the inactive shuffle and repeat indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	
	/**
	 * Refresh menu item, kept only while needRefreshAction is true; null otherwise, which makes
	 * showRefreshSpinner defer its request.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it, and
	 * it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set true whenever the list is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only if neither is set and onStop unbinds if either is, so a bind
	 * whose connection has not yet arrived is still undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates both the context menu entry for one action and that action's handler in
	 * onContextItemSelected.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	/**
	 * Keeps the share item in the options menu, pinned as an action with an icon; when false the
	 * item is removed.
	 */
	private boolean showShareMenu = true;
	/**
	 * Phase of the blink: each blinker tick shows the time when true, hides it when false, then
	 * flips the flag.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the main thread; the track info paths use it to
	 * swap dialogs after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track whose info is being fetched. onContextItemSelected sets it before showing the progress
	 * dialog, onPrepareDialog reads it, and showTrackInfo or a cancel clears it. It is saved under
	 * GettingTrackInfo, and onCreate treats a restored value as a fetch in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TaskBase infoTask;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; saved so onCreate knows the
	 * dialog was up.
	 */
	boolean showingTrackInfo;
	
	private int lastRotation = -1;
	
	private AudioService audioService;
	private CacheManager cacheManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * On connect the activity adopts the service's list object when both describe the same
	 * playlist, so current index and state are shared; when the service has no list, or an empty
	 * one, it receives the activity's.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceRef; the cast assumes the service
			// behind it is an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the lists are reconciled, so it compares the service's list with the
			// activity's list as it stands.
			updateSeekBar();
			
			// A paused player makes the elapsed time blink as soon as the activity reconnects.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlink();
			}
			
			if (Audio142707.this.playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// After this assignment the activity and the service hold the same Playlist
					// object, so an index change made by either is seen by both.
					if (Audio142707.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio142707.this.playlist = servicePlaylist;
						// Clears the service's start offset and turns resume off, as each
						// hand-over of a list in this class does.
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						
						// The adapter is pointed at the shared list so the rows follow the
						// service's current index.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// An empty or missing service list is replaced by the activity's list, with
					// startPosition 0 and resume turned off.
					audioService.setPlaylist(Audio142707.this.playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				}
				
				// pendingRefresh is true only on a fresh launch, so track 0 auto-plays once and
				// not after rotation, and, as in refreshList, only if the service is stopped or
				// paused on another list. It is cleared here or in refreshList, whichever first
				// has both a playlist and the service.
				if (pendingRefresh) {
					if (audioService.isStopped() || (audioService.isPaused() && !Audio142707.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
			
			// Redraws the shuffle and repeat indicators from the stored preferences once the
			// service is known.
			refreshModes();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}		
    };
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Asks the cache service for the cache file named for this activity, then gives an
			// existing adapter the cache manager so rows can show download state. An adapter
			// created later gets it from refreshList.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio142707_cache.dat");
			if (recycler.getAdapter() != null) {
				((PlaylistAdapter) recycler.getAdapter()).setCacheManager(audioCacheService);
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheManager = null;
		}
		
    };
		
	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs make the
	 * elapsed time blink; stopBlink leaves it visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);				
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Ticks once a second while the player plays: it copies the position into the seek bar and
	 * time text, then reposts itself only if isPlaying is still true, so a pause or stop ends the
	 * loop without removing callbacks. A position of -1 goes to the seek bar as is while the text
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					}
					else {						
						seekBar.setProgress(current);
						setCurrentTime("0:00");	
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}								
		}
	};
	
	/**
	 * Returns "audio_event": "Audio" lowercased, followed by "_event".
	 */
	private static String eventName() {
    	return "Audio".toLowerCase() + "_event";
    }
	
	/**
	 * Called when a metadata task finishes. The task and pending item are cleared at once; on the
	 * handler the progress dialog is removed, the fields are filled, the scroll is reset to the
	 * top and INFO_DIALOG is shown, whose onPrepareDialog copies the fields into its views.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(ACTION_PROGRESS_DIALOG);
					
					applyTrackInfo(item, result);
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(INFO_DIALOG);
				}
				
			});
		}
	}
	
	private void applyTrackInfo(final AudioItem item, final LoadResult result) {		
		// No metadata means a null result or the very object LoadResult.empty() returns; the check
		// is by identity, not by content.
		boolean hasRealData = (result != null && result != LoadResult.empty());

		if (!hasRealData) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = TrackInfoEmpty;
			
		}
		else {
			// Platform line separator, used between title parts and between status lines.
			String br = System.getProperty("line.separator");
			
			// With item title "Morning" and metadata title "Live", the title becomes "Morning",
			// two line breaks, then "Live"; an empty metadata title leaves just "Morning".
			if (result.getTitle().length() > 0) {
				trackInfoTitle = item.title + br + br + result.getTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			
			// Any non-zero online value counts as online.
			String status = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			int listen = result.currentListeners;
			int listeners = result.listenerLimit;
			int maxlisteners = result.maxListeners;
			int peak = result.peakListeners;
			int bitrate = result.bitrate;
			
			// The listener line takes two values, current listeners then listenerLimit;
			// maxListeners gets its own line below.
			String listenText = getString(R.string.metadata_current_listeners, listen, listeners);
			String maxListenText = getString(R.string.metadata_max_listeners, maxlisteners);
			String bitrateText = getString(R.string.metadata_bitrate, bitrate);
			
			// Lines in order: status, current listeners, peak, maximum, bitrate, joined by the
			// separator with none after the last.
			StringBuilder sb = new StringBuilder();
			sb.append(status);
			sb.append(br);
			sb.append(listenText);
			sb.append(br);
			sb.append(getString(R.string.metadata_peak_listeners, peak));
			sb.append(br);			
			sb.append(maxListenText);
			sb.append(br);
			sb.append(bitrateText);
			
			trackInfoShoutcast = sb.toString();
		}
		
		// Album, artist and year are emptied for every item, so onPrepareDialog hides those three
		// sections.
		trackInfoAlbum = TrackInfoEmpty;
		trackInfoArtist = TrackInfoEmpty;
		trackInfoYear = TrackInfoEmpty;
		
		// The description comes from the item whether or not metadata arrived.
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the share text for a track. With title "Song", album "Hits", artist "Band" and year
	 * "1999" the inner text is "Song (Hits, Band, 1999)", then wrapped in the listening_to string.
	 * A missing item, or one with neither title nor uri, gives "" unwrapped, which callers take as
	 * the signal to fall back to the app name.
	 */
	private String listeningToText(final AudioItem item) {
		String t = "";
		if (item != null) {
			t = item.title;
			// Without a title the uri stands alone, with no parenthesis and no second copy of the
			// uri.
			if (t == null || t.length() <= 0) {
				t = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Only the present parts go in the parenthesis: album and year alone give "Song
				// (Hits, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					t += " (";
					if (hasAlbum) {
						t += album;
						if (hasArtist) {
							t += ", " + artist;
						}
						if (hasYear) {
							t += ", " + year;
						}
					}
					else if (hasArtist) {
						t += artist;
						if (hasYear) {
							t += ", " + year;
						}
					}
					else if (hasYear) {
						t += year;
					}
					t += ")";
				}
				
				// For isUrlShareable items the uri follows after a space, as in "Song (Hits)", a space,
				// then the uri.
				if (item.isUrlShareable()) {
					if (t.length() > 0) {
						t += " ";					
					}
					t += item.uri;
				}
			}
		}
		return t.length() == 0 ? t : getString(R.string.listening_to, t);	
	}
	
	/**
	 * statusText is set before the view is looked up, so the text is kept even when the view
	 * cannot be found.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		// The view is looked up once and cached; playTrack and onStop clear the cache to force a
		// new lookup.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
    
    private void setTotalTime(final String text) {
    	if (totalTimeView == null) {
    		totalTimeView = findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }
    
    private void startBlink() {
    	if (blinker != null) {
    		blinker.start();
    	}
    }
    
    /**
     * Does nothing until currentTimeView has been found. After stopping, the view is forced
     * visible, since the blink may have ended on its hidden phase.
     */
    private void stopBlink() {
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);	
    	}
    }

    /**
     * The pause button shows only when the player is playing and holds this activity's list; a
     * player busy with another list leaves the play button shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean on = isPlaying && isPlayingCurrentPlaylist();
    	
    	if (playButton == null) {
    		playButton = findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (on) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (on) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * True only for a non-null value that differs from lastHtml, so a null uri takes the no-fetch
     * branch in onPrepareDialog.
     */
    private boolean differsFromLastHtml(final String html) {
    	return html != null && !html.equals(lastHtml);
    }
    
    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise checks that
     * a file exists at the path the cache service gives for the uri.
     */
    private boolean cachedFileExists(final String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }
    
    /**
     * Checks the submenu item matching each stored mode: SEQUENTIAL checks shuffle off and any
     * other value shuffle on; repeat maps OFF, ONE_TRACK and ALL_TRACKS to their items, defaulting
     * to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null) {
    		SubMenu submenu = shuffleMenuItem.getSubMenu();
    		if (submenu != null) {
    			ShuffleMode mode = getShuffleMode();
    			int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			MenuItem checkItem = submenu.findItem(id);
    			if (checkItem != null) {
    				checkItem.setChecked(true);
    			}
    		}
    	}
    	
    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null) {
    		SubMenu submenu = repeatMenuItem.getSubMenu();
    		if (submenu != null) {
    			RepeatMode mode = getRepeatMode();
    			int id = R.id.repeat_mode_off;
    			switch (mode) {
    			case OFF: id = R.id.repeat_mode_off; break;
    			case ONE_TRACK: id = R.id.repeat_mode_single; break;
    			case ALL_TRACKS: id = R.id.repeat_mode_all; break;
    			}
    			MenuItem checkItem = submenu.findItem(id);
    			if (checkItem != null) {
    				checkItem.setChecked(true);
    			}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * -1 asks for the toolbar theme's foreground colour; if the theme attribute is missing the
     * previous accentColor is kept. iconColor is then the theme's inactive shade of the accent, or
     * the accent itself without a theme, and the controls are tinted: accent for buttons, title
     * and times, iconColor for the two indicators.
     */
    private void setAccentColor(final int requestedColor) {
    	if (requestedColor == -1) {
    		int themeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResource));
			}
    	}
    	else {
    		accentColor = requestedColor;    
    	}
    	
    	iconColor = accentColor;
    	
    	int themeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResource), accentColor);
		}
    	
	    ImageView playView = findViewById(R.id.play);
	    if (playView != null) {
	    	playView.setColorFilter(accentColor, Mode.SRC_IN);
	    }
	    
	    ImageView pauseView = findViewById(R.id.pause);
	    if (pauseView != null) {
	    	pauseView.setColorFilter(accentColor, Mode.SRC_IN);
	    }
	    
	    TextView trackTitle = findViewById(R.id.track_title);
	    if (trackTitle != null) {
	    	trackTitle.setTextColor(accentColor);		    	
	    }
	    
	    TextView currentTime = findViewById(R.id.time_current);
	    if (currentTime != null) {
	    	currentTime.setTextColor(accentColor);
	    }
	    
	    ImageView prevButton = findViewById(R.id.prev);
	    if (prevButton != null) {
	    	prevButton.setColorFilter(accentColor, Mode.SRC_IN);
	    }
	    
	    ImageView nextButton = findViewById(R.id.next);
	    if (nextButton != null) {
	    	nextButton.setColorFilter(accentColor, Mode.SRC_IN);
	    }
	    
	    ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
	    	shuffleIndicator.setColorFilter(iconColor, Mode.SRC_IN);
	    }
	    
	    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
	    if (repeatIndicator != null) {
	    	repeatIndicator.setColorFilter(iconColor, Mode.SRC_IN);
	    }
	    
	    TextView totalTime = findViewById(R.id.time_total);
	    if (totalTime != null) {
	    	totalTime.setTextColor(accentColor);		    	
	    } 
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
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background swatch, so the controls bar keeps its colour; the foreground
		// still goes to setAccentColor, where -1 selects the theme colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		setAccentColor(foregroundColor);			
	}
    
    @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
    
	@Override
	public String[] getParentClassNamesArray() {        
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
    static final int INFO_DIALOG = 2;
    static final int ACTION_PROGRESS_DIALOG = 3;
    
    /**
     * Wires the controls, restores dialog and menu state, then gets the list by one of three
     * routes: load through the playlist manager when the list is expandable, build it from
     * resource arrays otherwise, or wait for the manager's broadcast when it is already loading or
     * expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setToolbarTitle(R.string.Audio142707_activity_title);
    	    	
        // The controls bar is inflated from a stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated root keep its own id, and a failed inflate hides the stub.
        ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
        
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
        
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }
        
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        boolean pendingInfo = false;
        
        // Read once; a value other than -1 is kept.
        if (appColor == -1) {
			appColor = AppInfo.getAccentColor(this);
		}
        
        // Restores what onSaveInstanceState wrote; a restored pendingItem marks a track info fetch
        // that was in progress.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		pendingInfo = true;
        	}
        	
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
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingRefresh = savedInstanceState == null;
        
        if (!Audio142707_PlaylistManager.isLoadingOrExpanding(this)) {	
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio142707_track_types, R.array.Audio142707_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// A maximum age of 0 is passed when the info dialog was showing or being fetched,
        		// otherwise one day, TimeUnit.DAYS.toMillis(1) = 86,400,000 ms.
        		boolean justLoad = showingTrackInfo || pendingInfo;
	    		loadPlaylist(justLoad ? 0 : TimeUnit.DAYS.toMillis(1));
        	}
        	else {
        		// Not expandable: the list is built here from the files, titles, descriptions and
        		// types arrays with the stored modes, and refreshList shows it.
        		PlaylistExpander expander = new PlaylistExpander(this);
        		expander.cacheKey = "Audio142707/playlist_604422_616728_142707";
        		PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio142707_track_files, R.array.Audio142707_track_titles, 
        				R.array.Audio142707_track_descriptions, R.array.Audio142707_track_types);
        		trackExpander.expandPolicy = ExpandPolicy.AUTOMATIC;
        		trackExpander.shuffleMode = getShuffleMode();
        		trackExpander.repeatMode = getRepeatMode();
        		trackExpander.activityClassName = getClass().getName();
        		playlist = trackExpander.build();
        		refreshList();
        	}
        }
        else {
        	// The manager is already busy, so the list will arrive by broadcast. Only a fresh
        	// launch recomputes playlistExpandable, since after recreation the saved value stands,
        	// and the spinner shows only while expanding.
        	if (savedInstanceState == null) {        	
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio142707_track_types, R.array.Audio142707_track_files);
        	}
        	if (Audio142707_PlaylistManager.isExpanding(this)) {
        		showRefreshSpinner();
        	}
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// Applies the theme colours before any toolbar swatch arrives.
		setAccentColor(-1);
    }

    /**
     * Pins the share item with its icon when showShareMenu is set, else removes it. The refresh
     * item is kept only while needRefreshAction holds, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        		if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	        	showRefreshSpinner();
	        }
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that leave handled false are also passed to super, whose answer is then returned.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            	// Share text prefers the player's now-playing text when it is prepared, skipping
            	// the no_track placeholder and appending the uri for url-shareable items;
            	// otherwise it describes the list's current item. Example: now playing "Song" with
            	// a shareable uri gives the listening_to text for "Song", a space, then the uri.
            	// An empty result falls back to the app name.
            	String nowPlaying = "";
            	if (audioService != null && audioService.isPrepared()) {
            		String title = audioService.getNowPlayingText();
                	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {            		
	                	nowPlaying = getString(R.string.listening_to, title);
	                }
                	
                	AudioItem currentItem = audioService.getCurrentItem();
                	if (currentItem != null && currentItem.isUrlShareable()) {
                		if (nowPlaying.length() > 0) {
                			nowPlaying += " ";
                		}
                		nowPlaying += currentItem.uri;
                	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		AudioItem playItem = playlist.getCurrentItem();
                	
                	nowPlaying = listeningToText(playItem);
            	}
            	
            	String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appColor)) : nowPlaying;
    
            	Intent intent = new Intent(Intent.ACTION_SEND);        
            	intent.setType("text/plain");        
            	intent.putExtra(Intent.EXTRA_TEXT, shareText);  
            	
            	startActivity(intent);
            	
            	handled = true;
                break;
               
            case R.id.stop:
            	if (audioService != null) {
            		// Stop is sent to the service as a start intent carrying its stop action, not
            		// as a direct call.
            		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(stopIntent);
            	}
            	handled = true;
            	break;
            	
            case R.id.refresh:
        		// The scroll position is saved first so refreshList can restore it when the
        		// expanded list arrives.
        		saveListPosition();
        		startExpandPlaylist();
        		eventName();
        		getActivityTitleForAnalytics();
                handled = true;
                break;
                
            // handled stays false for both shuffle items, so super also receives them.
            case R.id.shuffle_mode_on:
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	break;
            	
            case R.id.shuffle_mode_off:
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	break;
            	
            // Repeat items count as handled only when a list exists.
            case R.id.repeat_mode_off:
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.OFF, null);
            		handled = true;
            	}
            	break;
            	
            case R.id.repeat_mode_single:
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
            	break;
            	
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            	break;
            	
            case R.id.goto_current_track:
            	// This item only shows the no_current_track message.
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Binds the player unless a bind is pending or done, binds the cache service, registers the
     * four receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	playerType = PodcastPreferences.getPlayerType(this);
    	if (!serviceBound && !serviceBinding) {
    		serviceBinding = true;
    		Intent startIntent = new Intent("com.mivorio.dev616728.app604422.audio.action.START", null, this, AudioService.class);
    		startIntent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
        	bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// The cache service is bound on every start without a flag check, and onStop unbinds it on
    	// every stop to match.
    	bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
    		IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.ERROR");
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
    	
    	// Before the player connects, audioService may still be null, and updateSeekBar then
    	// leaves the seek bar disabled.
    	updateSeekBar();
    }
    
    /**
     * Each context item's id is the track position, set when the menu was built, and its group
     * picks the action; an id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
    	final int key = item.getItemId();
    	Intent intent;
    	AudioItem adapterItem;
    	if (key != -1) {
    		switch (item.getGroupId()) {
    		// Sound actions first need permission to write system settings: with it they continue
    		// to the storage permission check, without it a confirm dialog offers the settings
    		// screen.
    		case MENU_RINGTONE:
    			if (showRingtone) {
    				if (canWriteSettings()) {
    					checkStoragePermission(MENU_RINGTONE, key);
    				}
    				else {
    					requestWriteSettingsPermission(MENU_RINGTONE, key);
    				}
    			}
    			break;
    		case MENU_NOTIFICATION:
    			if (showNotification) {
    				if (canWriteSettings()) {
	    				checkStoragePermission(MENU_NOTIFICATION, key);
    				}
    				else {
    					requestWriteSettingsPermission(MENU_NOTIFICATION, key);	
    				}
    			}
    			break;
    		case MENU_ALARM:
    			if (showAlarm) {
    				if (canWriteSettings()) {
	    				checkStoragePermission(MENU_ALARM, key);
    				}
    				else {
    					requestWriteSettingsPermission(MENU_ALARM, key);
    				}
    			}
    			break;
    		case MENU_SHARE:
    			// Shares the long-pressed track's text, falling back to the app name; a bad index
    			// or a missing list shows an error toast instead.
    			if (showShare) {
    				intent = null;
    				
    				if (playlist != null) {
    					AudioItem playItem = playlist.getItem(key);
    					if (playItem != null) {
    						String nowPlaying = listeningToText(playItem);
    						
    						if (nowPlaying.length() == 0) {
    							nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
    						}						
    						intent = new Intent(Intent.ACTION_SEND);        
    						intent.setType("text/plain");        
    						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);    	            	
    					}
    					else {
    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    					}
    				}
    				else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}            	
    				
    				if (intent != null) {
    					startActivity(intent);
    				}
    			}
    			break;
    		case MENU_TRACK_INFO:
    			if (playlist != null) {    				
    				AudioItem playItem = playlist.getItem(key);
    				if (playItem != null) {
    					pendingItem = playItem;
    					showDialog(ACTION_PROGRESS_DIALOG);
    				}
    			}
    			break;
    		// Downloads a downloadable, non-live track through the bound cache service, or by
    		// starting it with a DOWNLOAD intent when not bound. The true third argument matches
    		// the AUTOPLAY extra, which makes AudioCacheServiceReceiver play the track when the
    		// download broadcast arrives.
    		case 11:
    			adapterItem = null;
        		if (playlist != null) {
        			adapterItem = playlist.getItem(key);  
        			if (adapterItem != null && adapterItem.isDownloadable() && !adapterItem.source.isLiveStream()) {
	        			if (audioCacheService != null) {
	        				audioCacheService.download(adapterItem.uri, false, true);
	        			}
	        			else {
	        				Intent serviceIntent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        				serviceIntent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", adapterItem.uri);
	        				serviceIntent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", true);
	        				startService(serviceIntent);
	        			}
	        			eventName();
	        			getActivityTitleForAnalytics();
        			}
        		}
        		break;
        	// Same download as the group above, with autoplay false.
        	case 12:
        		adapterItem = null;
        		if (playlist != null) {
        			adapterItem = playlist.getItem(key);
        			if (adapterItem != null && adapterItem.isDownloadable() && !adapterItem.source.isLiveStream()) {
	        			if (audioCacheService != null) {
	        				audioCacheService.download(adapterItem.uri, false, false);
	        			}
	        			else {
	        				Intent serviceIntent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        				serviceIntent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", adapterItem.uri);
	        				serviceIntent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", false);
	        				startService(serviceIntent);
	        			}
        			}	        		
        		}
        		break;
        		
        	// Cancelling needs the bound cache service; there is no intent fallback.
        	case 13:
        		adapterItem = null;
        		if (playlist != null && audioCacheService != null) {
        			adapterItem = playlist.getItem(key);
        			if (adapterItem != null) {
	        			audioCacheService.cancelDownload(adapterItem.uri);		
        			}
        		}
        		break;
        	
        	// Both this group and the next play the selected track.
        	case 14:
        		playTrack(key);
        		eventName();
        		getActivityTitleForAnalytics();
        		break;
        		
        	case 15:
        		playTrack(key);
        		eventName();
        		getActivityTitleForAnalytics();
        		break;
        	
        	case 16:
        		if (audioService != null && playlist != null) {
        			// Pause and stop act only when the service plays this same list and the track
        			// is its current one. A press on a track of another list is ignored.
        			boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(key);
        			if (allowed) {
        				audioService.startPosition = 0;
	        			audioService.setResumeEnabled(false);
	        			
        				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        				startService(pauseIntent);
        			}
        		}
        		break;
        	// Stop follows the same this-list, current-track rule as pause.
        	case 17:
        		if (audioService != null && playlist != null) {
        			boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(key);
        			if (allowed) {
        				audioService.startPosition = 0;
	        			audioService.setResumeEnabled(false);
					
        				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        				startService(stopIntent);
        			}
        		}
        		break;
        	// Restarts a track. When it is the current track of this list in the player, it seeks
        	// to 0 and zeroes the cached progress; otherwise only the cached progress is zeroed,
        	// which needs the cache service. Rows are redrawn only if something was reset.
        	case 18:
        		if (audioService != null && playlist != null) {
        			boolean ok = false;
        			boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(key);
        			if (allowed) {
	    				audioService.startPosition = 0;
	        			audioService.setResumeEnabled(false);
	        			audioService.seekTo(0);
	            		if (audioCacheService != null) {
	            			audioCacheService.setProgress(playlist.uriAt(key), 0);
	            		}
	            		ok = true;
        			}
        			else if (audioCacheService != null) {
        				audioCacheService.setProgress(playlist.uriAt(key), 0);
        				ok = true;
        			}
        			
        			if (ok) {
        				RecyclerView.Adapter adapter = recycler.getAdapter();
    	        		if (adapter != null) {
    	        			adapter.notifyDataSetChanged();
    	        		}	        				
        			}
        		}
        		break;
        	// Deletes the cached copy through the bound service, or with a DELETE intent when not
        	// bound.
        	case 19:
        		adapterItem = null;
        		if (playlist != null) {
        			adapterItem = playlist.getItem(key);
        			if (adapterItem != null) {
	        			if (audioCacheService != null) {
	        				audioCacheService.deleteItem(adapterItem.uri);
	        			}
	        			else {
	        				Intent serviceIntent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        				serviceIntent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", adapterItem.uri);
	        				startService(serviceIntent);
	        			}
        			}	        		
        		}
        		break;		
    		default: 
    			handled = super.onContextItemSelected(item);
    			break;
    		}
    	}
    	else {
    		handled = super.onContextItemSelected(item);
    	}
    	return handled;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    /**
     * Saves scroll, playback state and current index on every pause, for refreshList to scroll
     * back to.
     */
    @Override
    protected void onPause() {
    	super.onPause();    	
    	saveListPosition();	
    	retaining = false;
    }
    
    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache sync,
     * unbinds both services, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if (playlistExpandable) {
        	if (!Audio142707_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylistToFile();
        	}
    	}
    	
    	if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
    	}
    	unbindService(cacheConnection);
    	cacheBound = false;
    	
    	if (serviceBound || serviceBinding) {
    		unbindService(playerConnection);
    		serviceBound = false;
    		serviceBinding = false;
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
    	
    	// Cleared so the next lookup finds the views of the current layout; updateSeekBar sets the
    	// title again while trackTitleView is null.
    	trackTitleView = null;
    	seekBar = null;
    	hideRefreshSpinner();
    }
    
    /**
     * If the menu has not been built, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Remembers the request, then asks the user. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult picks up; cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
    	pendingType = type;
    	pendingIndex = track;
    	DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev616728.app604422"));
					startActivityForResult(intent, 50);
					break;
				default: 
					pendingType = -1;
					pendingIndex = -1;
					break;				
				}
			}
    	};
    	
    	DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}			
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), okHandler, cancelHandler);		
    }
    
    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(prompt)
    		.setPositiveButton(android.R.string.ok, handler)
    		.setNegativeButton(android.R.string.cancel, handler)
    		.setOnCancelListener(cancelHandler)
    		.create().show();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * Cancels an unfinished info fetch and drops the references to the pending track and the
     * player.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    }	

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }    
    
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * The dialog scroll is read only while the info dialog shows; the text fields, menu flags and
     * title text are always saved for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	outState.putString("LastBad7Html", lastHtml);    	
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
    	
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
    	if (position >= 0) {
    		playTrack(position);
    		eventName();
    		getActivityTitleForAnalytics();
    	}
    }
    
    /**
     * Each entry uses the track position as its item id, which onContextItemSelected reads back.
     * Track info needs a real item, and the ringtone entry also needs a phone radio as isCellular
     * reports.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			
    			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
    		if (showRingtone && isCellular()) {
    			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (showNotification) {
    			menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (showAlarm) {
    			menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (showShare) {
    	    	menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio142707_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * For expandable lists the manager's status picks the step: EXPANDED starts a new expansion,
	 * SAVED reloads the file with a one-day maximum age, and other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio142707_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startExpandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}				
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's list to the player and asks it to play the list's current
			// index, or 0 without a list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the player holds this list it moves to the previous track; otherwise only
				// the local list moves and the rows are redrawn, without playing.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, with a toast naming the new one.
				ShuffleMode mode = getShuffleMode();
				String toast = null;
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					toast = getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = ShuffleMode.SEQUENTIAL;
					toast = getString(R.string.audio_shuffle_is_off);
				}
				
				setShuffleMode(mode, toast);
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				case ONE_TRACK: 
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				case ALL_TRACKS: 
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
				default:
				break;
				}
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (no fully visible row, -1, is stored as 0), plus the
	 * list's playback state name and current index, in this activity's private preferences; commit
	 * writes them synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisible == -1) {
				firstCompletelyVisible = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {					
					editor.putInt("listIndex", firstCompletelyVisible);
					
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
	 * Builds the two managed dialogs. The info dialog inflates a fresh view and keeps it in
	 * trackInfoView; both of its exits clear showingTrackInfo. Cancelling the progress dialog
	 * stops a running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress = null;
		switch (id) {
			case INFO_DIALOG: 
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)					
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
                        public final void onClick(DialogInterface dialog, int w) {
                        	showingTrackInfo = false;
    				    }
                    })					
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
                        }
					})
					.create();
			break;
			
			case ACTION_PROGRESS_DIALOG:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);	
							infoTask = null;
							pendingItem = null;
							removeDialog(ACTION_PROGRESS_DIALOG);
						}						
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Copies the saved fields into the info view each time it is shown: an empty title shows
		// track_has_no_title, and every other section is hidden when its text is empty.
		if (id == INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				titleText.setText(trackInfoTitle);
        			}
        			else {
        				titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {        			
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
	        		}
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
	        		}
	        	}
        		
        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
        		TextView albumText = trackInfoView.findViewById(R.id.album_text);
	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    			if (albumHeading != null) {
	    				albumHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (albumLine != null) {
	    				albumLine.setVisibility(View.VISIBLE);
	    			}
	    			if (albumText != null) {
	    				albumText.setText(trackInfoAlbum);
	    				albumText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (albumHeading != null) {
	    				albumHeading.setVisibility(View.GONE);
	    			}
	    			if (albumLine != null) {
	    				albumLine.setVisibility(View.GONE);
	    			}
	    			if (albumText != null) {
	    				albumText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
        		TextView yearText = trackInfoView.findViewById(R.id.year_text);
	    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    			if (yearHeading != null) {
	    				yearHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (yearLine != null) {
	    				yearLine.setVisibility(View.VISIBLE);
	    			}
	    			if (yearText != null) {
	    				yearText.setText(trackInfoYear);
	    				yearText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (yearHeading != null) {
	    				yearHeading.setVisibility(View.GONE);
	    			}
	    			if (yearLine != null) {
	    				yearLine.setVisibility(View.GONE);
	    			}
	    			if (yearText != null) {
	    				yearText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    			if (shoutcastHeading != null) {
	    				shoutcastHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastLine != null) {
	    				shoutcastLine.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastText != null) {
	    				shoutcastText.setText(trackInfoShoutcast);
	    				shoutcastText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (shoutcastHeading != null) {
	    				shoutcastHeading.setVisibility(View.GONE);
	    			}
	    			if (shoutcastLine != null) {
	    				shoutcastLine.setVisibility(View.GONE);
	    			}
	    			if (shoutcastText != null) {
	    				shoutcastText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        		
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
	        		if (descriptionText != null) {
	        			descriptionText.setText(trackInfoDescription);	
	        			descriptionText.setVisibility(View.VISIBLE);
	        			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null) {
	        				// The scroll is posted so it runs after this preparation returns, once
	        				// the scroll view holds the new text, restoring trackInfoScrollY.
	        				scrollView.post(new Runnable() {
		                        @Override
		                        public final void run() {
		                            scrollView.scrollTo(0, trackInfoScrollY);
		                        }
		                    });
		        		}
	        		}
        		}
        		else {        		
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.GONE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.GONE);
        			}
        			if (descriptionText != null) {
        				descriptionText.setVisibility(View.GONE);
        			}
        		}
			}
		}
		else if (id == ACTION_PROGRESS_DIALOG) {
			// Starts the fetch for pendingItem. Live streams fetch metadata only when their uri
			// differs from lastHtml and otherwise show an empty result at once; other tracks use
			// an asset task for packaged files and a remote task for the rest.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						pendingItem = item;
						MetadataListener listener = new MetadataListener() {
							@Override
							public final void onMetadataLoaded(final LoadResult result) {
								showTrackInfo(item, result);
							}
						};
						MetadataTask metadataTask = new MetadataTask(listener);
						infoTask = metadataTask;
	        			metadataTask.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else {
					pendingItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public final void onMetadataLoaded(final LoadResult result) {
							showTrackInfo(item, result);
						}
					};
					
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
	        			infoTask = assetTask;
	        			
	        			try {
	        				String assetUri = item.uri;
	                		// The asset path is folder plus uri: folder "Audio142707" and uri
	                		// "a.mp3" give "Audio142707/a.mp3". Without a playlist the folder
	                		// defaults to "Audio142707", and a null or empty folder leaves the uri
	                		// alone.
	                		String folder = playlist != null ? playlist.folder : "Audio142707";
	                		String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
	            			assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
	            		}
	            		catch (IOException e) {
	            			// An unreadable asset clears the fetch and, on the handler, closes the
	            			// progress dialog and shows an error toast.
	            			e.printStackTrace();
	            			infoTask = null;
	    					pendingItem = null;
	    					if (handler != null) {
	    						handler.post(new Runnable() {
	    							@Override
	    							public final void run() {
	    								removeDialog(ACTION_PROGRESS_DIALOG);
	    								Toast.makeText(Audio142707.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    							}							
	    						});
	    					}
	            		}    					
	    			}
	    			else {
	    				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
	    				infoTask = remoteTask;
	    				remoteTask.execute(new String[] {item.uri});
	    			}
				}
			}
			else if (handler != null) {
				// With no pending track the progress dialog is simply closed.
				handler.post(new Runnable() {
					@Override
					public final void run() {							
						removeDialog(ACTION_PROGRESS_DIALOG);
					}							
				});
			}
		}
	}
	
	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current list
	 * with the stored modes, merge it with the player's state and refresh the screen; LOADED also
	 * saves it back, EXPANDED hides the spinner. NOT_LOADED starts an expansion, and ERROR hides
	 * the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the player takes the new list only if it
				// had none or held the same playlist as the old one.
				boolean checkSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));						
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio142707_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio142707.this.playlist = newPlaylist;
					Audio142707.this.playlist.repeatMode = repeatMode;
					Audio142707.this.playlist.shuffleMode = shuffleMode;
					
					mergePlaylist(Audio142707.this.playlist);
					
					refreshList();
					refreshModes();
					
					savePlaylistToFile();
						
					if (checkSame) {
						audioService.setPlaylist(Audio142707.this.playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused player on this list makes the elapsed time blink.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startExpandPlaylist();
			}
			else if ("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean checkSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio142707_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio142707.this.playlist = newPlaylist;
					Audio142707.this.playlist.repeatMode = repeatMode;
					Audio142707.this.playlist.shuffleMode = shuffleMode;
					
					mergePlaylist(Audio142707.this.playlist);
					
					refreshList();
					refreshModes();
						
					if (checkSame) {
						audioService.setPlaylist(Audio142707.this.playlist);
						audioService.startPosition = 0;
					}
				}
				
				hideRefreshSpinner();
			}
			else if (!"com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch and SAVED needs no handling. The status extra
				// must name a PlaylistStatus, or valueOf throws.
				String status = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus actualStatus = PlaylistStatus.valueOf(status);
					switch (actualStatus) {
					case ERROR_EXPANDING: 
						hideRefreshSpinner();
					break;
					default:
					break;
					}
				}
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
	 * Plays a finished download only if its uri is in this list and the broadcast's autoplay extra
	 * is true; without a list the index is -1 and nothing happens.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) : -1;
			if (index != -1 && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
				playTrack(index);
			}
		}
	}
	
	/**
	 * Acts only while the player holds this activity's list; broadcasts that arrive while it holds
	 * another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
					
					// The STATE extra must name a PlaybackState; a missing or unknown name makes
					// valueOf throw.
					PlaybackState state = PlaybackState.valueOf(stateText);
					switch (state) {
					// Preparing already shows the pause button and resets the seek bar and time to
					// zero.
					case Preparing:
						if (audioService != null) {
							Audio142707.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio142707.this.updatePlayPauseButtons(true);
						Audio142707.this.stopBlink();
						if (Audio142707.this.seekBar != null) {
							Audio142707.this.seekBar.setProgress(0);
						}
						Audio142707.this.setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						Audio142707.this.updatePlayPauseButtons(false);
						// stopBlink shows the time steadily for Stopped, Preparing and Playing; only
						// Paused calls startBlink, which makes it blink.
						Audio142707.this.stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio142707.this.setTrackTitle("");
						}
						break;	
					case Playing:
						updateSeekBar();
						Audio142707.this.updatePlayPauseButtons(true);
						Audio142707.this.stopBlink();
						break;
					case Paused: 
						Audio142707.this.updatePlayPauseButtons(false);
						Audio142707.this.startBlink();
						break;
					default:
						break;
					}
					
					// Every state change redraws the rows and starts a cache sync task to update
					// each row's download status; owner is set before execute because
					// doInBackground reads everything through it.
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.owner = Audio142707.this;
					cacheSyncTask.execute();
				}
				else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED".equals(action)) {
					// A position broadcast moves the seek bar and time text, using 0 when the
					// extra is missing.
					if (seekBar != null) {	
						int seekPosition = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(seekPosition); 
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}	
				else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
					
					// An empty text becomes no_track. While the player is stopped, a non-empty
					// text is replaced by "" unless the title currently shows no_track.
					if (newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					}
					else if (audioService != null) {
						PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {						
								newText = "";
							}
						}							
					}
					Audio142707.this.setTrackTitle(newText);
				}	
				else if (!"com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev616728.app604422.broadcast.ERROR".equals(action)) {
					// An error broadcast puts its message in the title; TRACK_CHANGED changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio142707.this.setTrackTitle(errorMessage);
					}						
				}
			}
		}	
	}
	
	/**
	 * Read from the com.mivorio.dev616728.app604422.AudioActivity preferences under PLAYLIST_MODE,
	 * defaulting to SEQUENTIAL. A stored name the enum lacks makes valueOf throw. The playlist and
	 * service fallbacks run only when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.shuffleMode;
        	}
        	else if (audioService != null) {
        		mode = audioService.getShuffleMode();
        	}
        	else {
        		mode = ShuffleMode.SEQUENTIAL;
        	}
        }
        return mode;
	}
	
	/**
	 * Same lookup as getShuffleMode, under REPEAT_MODE with default OFF; a stored name the enum
	 * lacks makes valueOf throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.repeatMode;
        	}
        	else if (audioService != null) {
        		mode = audioService.getRepeatMode();
        	}
        	else {
        		mode = RepeatMode.OFF;
        	}
        }
        return mode;
	}
	
	/**
	 * Zeroes the seek bar and time text, looking up the seek bar again if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");	
	}
    
    /**
     * Looks up the seek bar anew on each call. It is disabled unless the player holds this list;
     * then, if prepared, max becomes the duration, progress and both times come from the player
     * (-1 shows 0:00), and the once-a-second updater starts when playing. An unprepared player
     * only zeroes the progress.
     */
    private void updateSeekBar() {
    	seekBar = findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	if (audioService == null || !isPlayingCurrentPlaylist()) {
	    		seekBar.setEnabled(false);
	    	}
	    	else {
	    		seekBar.setEnabled(true);
	    		
	    		if (audioService.isPrepared()) {	        	
		        	seekBar.setMax(audioService.getDuration());
		        	
		        	// The title is taken from the player only while the cached title view is
		        	// cleared, as playTrack and onStop leave it.
		        	if (trackTitleView == null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	
		        	int currentPosition = audioService.getCurrentPosition();
		        	if (currentPosition != -1) {
		        		seekBar.setProgress(currentPosition); 
		        		setCurrentTime(TimeFormatter.format(currentPosition));
		        	}
		        	else {
		        		seekBar.setProgress(0); 
		        		setCurrentTime("0:00");
		        	}
		        	
		        	int totalPosition = audioService.getDuration();
		        	if (totalPosition != -1) {
		        		setTotalTime(TimeFormatter.format(totalPosition));
		        	}
		        	else {
		        		setTotalTime("0:00");
		        	}
		        	
	            	boolean isPlaying = audioService.isPlaying(); 
		        	if (isPlaying) {
		        		seekBar.postDelayed(progressUpdater, TimeUnit.SECONDS.toMillis(1));
		        	}
	    		}
	    		else {
	        		seekBar.setProgress(0); 
	        	}
		        	
		        // A new listener is set on each call. A touch move seeks the player only while it
		        // holds this list, but the time text follows the thumb either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        
		            @Override
					public final void onStopTrackingTouch(SeekBar seekBar) { 
		            	
		            }
		        	
		            @Override
					public final void onStartTrackingTouch(SeekBar seekBar) { 
		            	
		            }
		 
		            @Override
					public final void onProgressChanged(SeekBar seekBar, 
		            		int currentPosition, boolean fromTouch) 
		            {
		            	if (fromTouch && audioService != null) {
		            		if (isPlayingCurrentPlaylist()) {
		            			audioService.seekTo(currentPosition);
		            		}
		            		
		            		setCurrentTime(TimeFormatter.format(currentPosition));
		            	}
		            }
		        });	    		
	    		
				updatePlayPauseButtons(audioService.isPlaying());				
	    	}
    	}
    }
    
    /**
     * True when the player holds the same playlist as the activity, whether playing, paused or
     * stopped; it does not check that audio is sounding.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * The list reaches the manager through its static setCurrentPlaylist; the intent carries only
     * the file name.
     */
    private void savePlaylistToFile() {
    	Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.action.SAVE", null, this, Audio142707_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142707_playlist.json");
		Audio142707_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Asks the manager to load the saved file, passing millisecs as MAX_AGE_MILLISECS; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long millisecs) {
    	Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.action.LOAD", null, this, Audio142707_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142707_playlist.json");
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(intent);
    }
	
	/**
	 * Sets an expander, with the stored modes, as the manager's current list, then asks the
	 * manager to expand from the four resource arrays and save to the file afterwards. The intent
	 * uses the application context; the result arrives as PLAYLIST_EXPANDED or ERROR, and the
	 * spinner shows meanwhile.
	 */
	private void startExpandPlaylist() {	
		Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142707.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142707_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.cacheKey = "Audio142707/playlist_604422_616728_142707";
		expander.expandPolicy = ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio142707_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142707_track_files);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142707_track_titles);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142707_track_descriptions);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142707_track_types);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142707_playlist.json");
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on first use with whatever cache manager is bound (null until the cache
	 * connects, which then sets it), or points the existing adapter at the current list. It then
	 * scrolls to the saved listIndex and applies the one-time auto-play.
	 */
	private void refreshList() {
    	if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142707));
				((PlaylistAdapter) recycler.getAdapter()).setCacheManager(audioCacheService);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();	
				if (adapter != null) {	        		
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {		
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
    }
	
	/**
	 * Updates the local list, then the player's. The local list is reshuffled and redrawn for
	 * SHUFFLE; the player's list gets the mode and is shuffled again only when there is no local
	 * list or sharesOrderWith reports false. The indicator, preference and toast follow.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows are redrawn in the new order, so a tapped row plays the track it shows.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		
		setShuffleIndicatorColors(mode);
		
		// Stored under PLAYLIST_MODE, where getShuffleMode reads it on every use.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	        }
        }
        
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	private void showToast(final String toast) {
		if (toast != null && toast.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor; every other mode resets
	 * the shuffle drawable and tints it with iconColor.
	 */
	private void setShuffleIndicatorColors(final ShuffleMode mode) {	   
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
	    	switch (mode) {
	    	case SEQUENTIAL:
	    		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		shuffleIndicator.setColorFilter(iconColor, Mode.SRC_IN);		    		
	    		break;
	    	case SHUFFLE:
	    		shuffleIndicator.setColorFilter(accentColor, Mode.SRC_IN);
	    		break;
	    	default: 
	    		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		shuffleIndicator.setColorFilter(iconColor, Mode.SRC_IN);
	    		break;
	    	}
	    }
	}
	
    /**
     * Applies the mode to the player, the local list, the indicator and REPEAT_MODE in
     * preferences, then shows any toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String toast) {
    	if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
    	if (playlist != null) {
			playlist.repeatMode = mode;
		}
    	updateRepeatIndicator(mode);
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
	        }
        }
        
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
    
    /**
     * OFF uses the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
    	ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		switch (mode) {
    		case OFF: 
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(iconColor, Mode.SRC_IN);
    			break;
    		case ONE_TRACK: 
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			repeatIndicator.setColorFilter(accentColor, Mode.SRC_IN);
    			break;
    		case ALL_TRACKS: 
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
    			repeatIndicator.setColorFilter(accentColor, Mode.SRC_IN);
    			break;
    		default: 
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(iconColor, Mode.SRC_IN);
    			break;
    		}
    	}
    }
    
    /**
     * Redraws both indicators from the stored preferences.
     */
    private void refreshModes() {
    	ShuffleMode shuffleMode = getShuffleMode();
    	setShuffleIndicatorColors(shuffleMode);
    	
    	RepeatMode repeatMode = getRepeatMode();		
    	updateRepeatIndicator(repeatMode);    	
    }
	
	/**
	 * Gives newPlaylist to the player while keeping the player's position. If the player's list
	 * differs in content (matches is false) but is the same playlist, the current index is carried
	 * into the new list. A player list of another playlist ends the merge, and the player keeps
	 * that list.
	 */
	private void mergePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The player's own index is kept when its item is the one playing. Otherwise,
					// say index 2 no longer names playing item X: X is looked up in the new list
					// by item, then by uri, and if found at 5, 5 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}							
						}
						else {
							index = -1;
						}
					}
					
					// An index not found (-1) or out of range leaves the new list's index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the player had a list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Sets the list's current index, then looks the track up through the adapter; nothing plays
	 * without an adapter item and a player. The player takes the list with resume off and is asked
	 * to play the index; if not bound, the play intent also binds the connection.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Cleared so the next updateSeekBar takes the title from the player.
			trackTitleView = null;
			
			if (!serviceBound) {
				serviceBinding = true;
            	this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
            	updateSeekBar();
            }
		}
	}
	
	/**
	 * Checks in order: external storage must be "mounted", the list must exist, the index must
	 * hold an item, that item must not be a live stream, and setAs 1
	 * (RingtoneManager.TYPE_RINGTONE) needs a phone radio. Then SetRingtoneService gets the item,
	 * the list folder and the type.
	 */
	private void startSetRingtone(final int index, final int setAs) {
    	boolean externalAccess = "mounted".equals(Environment.getExternalStorageState());
    	    	
    	if (!externalAccess) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
	    			, typeLabel(setAs)), Toast.LENGTH_LONG).show();
    	}
    	else if (playlist != null) {
    		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream
			    			, typeLabel(setAs)), Toast.LENGTH_LONG).show();
				}
				else if (!isCellular() && setAs == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_TYPE", setAs);							
					startService(intent);    						
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}   		
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the RingtoneManager types ringtone, notification and alarm are valid; any other type
	 * throws IllegalArgumentException.
	 */
	private String typeLabel(final int type) {
		String label = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: label = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: label = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: label = getString(R.string.alarm_sound); break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}
	
	/**
	 * Before API 23 (M) writing settings needs no runtime grant, so it reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}	
		return canWrite;
	}
	
	/**
	 * True when the phone type is anything but none; without a TelephonyManager it assumes true.
	 */
	private boolean isCellular() {
		boolean cellular = true;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			cellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return cellular;
	}
	
	/**
	 * Request 50 is the write-settings screen. Its resultCode is not used: canWriteSettings
	 * decides, continuing to the storage check with the remembered request or clearing it.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
		    		checkStoragePermission(pendingType, pendingIndex);
		    	}				
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}   	
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The request code is the menu group passed by checkStoragePermission. An empty grantResults
	 * or a denial does nothing, and the pending request is cleared in every case, after
	 * startSetRingtone has read pendingIndex.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
		break;
		
		case MENU_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		break;
		
		case MENU_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The alarm group is 3, but the type startSetRingtone takes for alarms is TYPE_ALARM, 4.
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
		break;
		
		default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Records the request, then checks storage permission. Granted starts the action now and
	 * clears it; not granted either shows a rationale dialog whose OK requests permission with
	 * pendingType as code, or requests at once with type as code, leaving the result to
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermission(final int type, final int track) {
		boolean showRationale = false;
    	
    	pendingType = type;
    	pendingIndex = track;
    	
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		showRationale = true;
    		}
    		else {
    			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);    					
    		}
    	}
    	else {
    		switch (type) {
    		case MENU_RINGTONE:
    			startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
    		break;
    		case MENU_NOTIFICATION: 
    			startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
    		break;
    		case MENU_ALARM:
    			startSetRingtone(track, RingtoneManager.TYPE_ALARM);
    		break;    		
    		default:
    		break;
    		}
    		pendingType = -1;
    		pendingIndex = -1;
    	}
    	
    	if (showRationale) {
    		DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
					break;
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio142707.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
					break;
					default: 
						pendingType = -1;
						pendingIndex = -1;
					break;
					}
				}    			
    		};
    		
    		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}    			
    		};
    		showConfirmDialog(getString(R.string.file_save_permission_request), okHandler, cancelHandler);		
    	}
	}
	
	/**
	 * Background pass over the owner's list: entries whose file is gone or whose storage is
	 * unavailable are marked unavailable, queued entries download when auto-download is on,
	 * PLAYING or STREAMING entries that are not current become STOPPED, and the current track gets
	 * STREAMING, PLAYING or PAUSED. It returns whether anything changed, and onPostExecute redraws
	 * the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose fields the background pass reads; it must be set before execute.
		 */
		Audio142707 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// With the player on another list, the empty item makes isCurrent false for
					// every row.
					AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// a cached file that can no longer be read is no longer downloaded
								if (cacheItem.available && !(storageAvailable && owner.cachedFileExists(uri))) {
									owner.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
								CacheItem.ItemStatus state = cacheItem.status;
								// Queued entries start downloading only if downloadable and not
								// live, and because of the else, a queued entry skips the stop
								// reset below.
								if (autoDownload && state == CacheItem.ItemStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										owner.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.ItemStatus.PLAYING || state == CacheItem.ItemStatus.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status is set whether or not the cache held an
							// entry for it.
							if (playingThisPlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
										changed = true;
									}
									else {
										owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the availability check runs.
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).available
									&& !(storageAvailable && owner.cachedFileExists(uri))) {
								owner.audioCacheService.setAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged pass leaves the rows as they are.
			if (!isCancelled() && changed && owner.recycler != null) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
