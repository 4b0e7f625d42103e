/*
 * Shows one resource-defined playlist with transport controls, a seek bar, shuffle and repeat
 * toggles and per-track context actions, and drives playback through the bound AudioService while
 * AudioCacheService tracks downloads. The list either comes straight from the track resource
 * arrays in onCreate or, when expandable, from Audio142703_PlaylistManager, which is started with
 * intents and answers with broadcasts handled by PlaylistManagerReceiver. When the service's
 * playlist isSamePlaylist as the local one, the two are aligned, and most UI updates are gated on
 * that match. onStart binds both services and registers four receivers; onStop saves, cancels,
 * unbinds and unregisters them in turn.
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

/**
 * Acts as the click listener for every control button and as the adapter's row-click and
 * context-menu listener, so all user actions arrive through methods of this class.
 */
public class Audio142703 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate replaces it with the theme accent from AppInfo, and the
	 * share paths pass it on to AppInfo.getAppName.
	 */
	int appColor = -1;
	/**
	 * Background colour from the toolbar swatch, painted onto the music controls bar in
	 * onToolbarSwatchReady; left unset when the swatch reports -1.
	 */
	private int toolbarColor;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
	 * string.
	 */
	private String statusText;
	
	/**
	 * Each receiver field doubles as a registered flag: onStart registers only when it is null,
	 * and onStop unregisters it and sets it to null, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Set when cacheConnection connects and cleared on disconnect or in onStop; audioCacheService
	 * itself is kept, so code here checks audioCacheService for null rather than this flag.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Latest reconciliation task started by AudioServiceReceiver; onStop cancels it so its loop
	 * stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated once per INFO_DIALOG creation in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll view offset.
	 */
	private View trackInfoView;
	/**
	 * Restored from saved state; when a live-stream item's uri equals it, onPrepareDialog skips
	 * the network fetch and shows the item's own fields.
	 */
	volatile String lastErrorMessage;
	/**
	 * Vertical scroll of the info dialog, reset to 0 for freshly loaded info, stored on save while
	 * the dialog is up, and re-applied after the description is filled.
	 */
	int trackInfoScrollY;	
	/**
	 * The six info strings are filled by applyTrackInfo and survive recreation through the Bundle,
	 * and onPrepareDialog hides any section whose string is null or empty.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;	
	String infoComment;	
	String infoDescription;
	final static String TrackInfoEmpty = "";
	
	/**
	 * True when the track list goes through Audio142703_PlaylistManager; it decides between
	 * loading and building in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a first create (no saved state); whichever of onServiceConnected or refreshList
	 * first sees both a playlist and the service may start track 0, then clears it so this happens
	 * once.
	 */
	private boolean pendingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;
	
	/**
	 * Menu group and row index waiting on the write-settings screen or the storage permission
	 * dialog; -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	/**
	 * Context menu group ids added in onCreateItemContextMenu; the first three also serve as
	 * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
	 * for.
	 */
	private final static int MENU_RINGTONE = 1;
	private final static int MENU_NOTIFICATION = 2;
	private final static int MENU_ALARM = 3;
	private final static int MENU_SHARE = 4;
	private final static int MENU_TRACK_INFO = 6;
    
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so repeated mode taps replace its text rather than creating a
	 * new toast each time.
	 */
	private Toast toast = null;
	
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	
	/**
	 * The refresh action while needRefreshAction keeps it in the menu, otherwise null;
	 * showRefreshSpinner and hideRefreshSpinner expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Spinner request made before the menu existed; onCreateOptionsMenu replays it, and it is
	 * saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the context menu entries and the share action; all start true.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareMenu = true;
	/**
	 * Flipped by the blinker on every tick; its value decides whether the current time is shown or
	 * hidden next.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * touch views and dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it to start the fetch, and it is
	 * saved as a Parcelable so a recreated activity sees that a fetch was underway and onCreate
	 * passes 0 as the playlist max age.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed; showTrackInfo clears it when a result arrives.
	 */
	TaskBase infoTask;
	/**
	 * True from the moment info is ready until the info dialog is dismissed; onPrepareDialog fills
	 * the dialog only while it is true, and it is saved across recreation.
	 */
	boolean infoReady;
	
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
	 * Connection for AudioService. On connect it aligns the playlists: if the service already
	 * holds a non-empty playlist that isSamePlaylist as the local one, the activity adopts the
	 * service's instance so both work on the same object; if the service holds none or an empty
	 * one, the local playlist is handed over; a non-empty, different playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			// A service left paused shows a blinking time display straight away.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlink();
			}
			
			if (Audio142703.this.playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio142703.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio142703.this.playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						
						// The adapter may not exist yet; refreshList later builds it from
						// this.playlist, which already points at the service's instance.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(Audio142703.this.playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				}
				
				// First-launch autoplay: track 0 starts when the service is stopped, or paused on
				// a different playlist; a service that is playing anything keeps playing.
				if (pendingRefresh) {
					if (audioService.isStopped() || (audioService.isPaused() && !Audio142703.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
			
			// Indicators are repainted from the stored modes whether or not a playlist exists.
			refreshModes();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService still points at the old service, so null
			// checks on it do not detect this state.
			serviceBound = false;
		}		
    };
	
	/**
	 * Connection for AudioCacheService, which also serves as the adapter's cache manager for row
	 * download state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio142703_cache.dat");
			// If the adapter is not built yet, refreshList passes audioCacheService to it when it
			// creates it.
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
	 * Each tick toggles the current-time view, giving the blink shown while paused; startBlink is
	 * called on Paused, and stopBlink forces the view visible again.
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
	 * Refreshes the position once a second while playing: each run reads the position, updates the
	 * bar and text, and posts itself again only if the service still reports playing, so the chain
	 * ends on pause or stop. It also ends once onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getCurrentPosition();
					// -1 means the position is unknown; the text falls back to 0:00.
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
	 * Yields "audio_event": the lower-cased "Audio" plus "_event".
	 */
	private static String eventName() {
    	return "Audio".toLowerCase() + "_event";
    }
	
	/**
	 * Called with the task's result. It clears infoTask and pendingItem first, so a state save
	 * after this point no longer restarts the fetch, then posts the dialog work to the main-thread
	 * handler. Inside, infoReady must be set before showDialog because onPrepareDialog fills the
	 * views only while it is true.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog rather than dismiss, so the next ACTION_PROGRESS_DIALOG is
					// created anew through onCreateDialog.
					removeDialog(ACTION_PROGRESS_DIALOG);
					
					applyTrackInfo(item, result);
					
					trackInfoScrollY = 0;
					
					infoReady = true;
					showDialog(INFO_DIALOG);
				}
				
			});
		}
	}
	
	/**
	 * Fills the info fields from the item and an optional stream result. A null result, or the
	 * LoadResult.empty() instance compared by reference, counts as no data: the title is the
	 * item's and the comment is blank. Album, artist and year are blanked in every case, so their
	 * dialog sections stay hidden.
	 */
	private void applyTrackInfo(final AudioItem item, final LoadResult result) {		
		boolean hasRealData = (result != null && result != LoadResult.empty());

		if (!hasRealData) {
			infoTitle = item.title;
			infoComment = TrackInfoEmpty;
			
		}
		else {
			String br = System.getProperty("line.separator");
			
			// With a fetched title, the item title gets it after a blank line; for example "Radio"
			// and "Song" give "Radio", two line separators, then "Song".
			if (result.getTitle().length() > 0) {
				infoTitle = item.title + br + br + result.getTitle();
			}
			else {
				infoTitle = item.title;
			}
			
			// Any non-zero online value counts as online.
			String status = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			int listen = result.currentListeners;
			int listeners = result.listenerLimit;
			int maxlisteners = result.maxListeners;
			int peak = result.peakListeners;
			int bitrate = result.bitrate;
			
			// The listener line takes two values, current listeners then the listener limit;
			// status, listeners, peak, max and bitrate then go one per line.
			String listenText = getString(R.string.metadata_current_listeners, listen, listeners);
			String maxListenText = getString(R.string.metadata_max_listeners, maxlisteners);
			String bitrateText = getString(R.string.metadata_bitrate, bitrate);
			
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
			
			infoComment = sb.toString();
		}
		
		infoAlbum = TrackInfoEmpty;
		infoArtist = TrackInfoEmpty;
		infoYear = TrackInfoEmpty;
		
		// The description comes from the item even when a fetch returned data.
		infoDescription = item.description;
	}

	/**
	 * Builds the share text for one item. An empty or null title falls back to the uri with
	 * nothing added; otherwise the album, artist and year that are present go in parentheses
	 * joined by ", ", and a shareable uri is appended. Example: title "T", no album, artist "A",
	 * year "1999" gives "T (A, 1999)". A null item or an empty result returns empty, letting
	 * callers substitute the app name; anything else is wrapped in the listening_to string.
	 */
	private String listeningToText(final AudioItem item) {
		String t = "";
		if (item != null) {
			t = item.title;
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
	 * trackTitleView is looked up again here after onStop or playTrack has set it to null.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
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
     * Only acts once the time view exists; forcing VISIBLE keeps a blink that ended in its hidden
     * phase from leaving the time hidden.
     */
    private void stopBlink() {
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);	
    	}
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and its
     * playlist isSamePlaylist as the local one.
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
     * Returns false for null input, which makes onPrepareDialog show the item without fetching.
     */
    private boolean differsFromLastHtml(final String html) {
    	return html != null && !html.equals(lastErrorMessage);
    }
    
    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise checks the
     * file at the path the service maps the uri to.
     */
    private boolean cachedFileExists(final String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }
    
    /**
     * Checks the submenu entries matching the stored modes before the menu is shown: SEQUENTIAL
     * maps to shuffle off and any other shuffle mode to on, while repeat maps OFF, ONE_TRACK and
     * ALL_TRACKS to their own entries.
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
     * -1 asks for the toolbar theme's foreground colour; if the theme attribute is missing, the
     * previous accent stays. iconColor is the theme's inactive shade of the accent, or the accent
     * itself without a theme. Transport buttons, title and times take the accent; the shuffle and
     * repeat indicators take iconColor, and setShuffleIndicatorColors and updateRepeatIndicator
     * switch active modes to the accent.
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
	
    /**
     * A -1 background leaves the controls bar unchanged; the foreground, -1 included, goes to
     * setAccentColor, where -1 means theme colours.
     */
    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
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
    
    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int INFO_DIALOG = 2;
    static final int ACTION_PROGRESS_DIALOG = 3;
    
    /**
     * Inflates the controls, wires the buttons and restores state, then either asks the playlist
     * manager for the list or builds it at once, before theming the controls.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setToolbarTitle(R.string.Audio142703_activity_title);
    	    	
        ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			// With inflated id -1 (View.NO_ID) the inflated root keeps the id from its own layout
			// instead of taking the stub's.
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
        
        // The layout must contain the recycler; it is used here and in several later methods
        // without a null check.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        boolean pendingInfo = false;
        
        if (appColor == -1) {
			appColor = AppInfo.getAccentColor(this);
		}
        
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastErrorMessage = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A saved pendingItem means a track info fetch was in progress when the activity went
        	// away.
        	if (pendingItem != null) {
        		pendingInfo = true;
        	}
        	
        	infoTitle = savedInstanceState.getString("TrackInfoTitle");
        	infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	infoArtist = savedInstanceState.getString("TrackInfoArtist");
        	infoYear = savedInstanceState.getString("TrackInfoYear");
        	infoComment = savedInstanceState.getString("TrackInfoShoutcast");
        	infoDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a first create may trigger autoplay; a recreation keeps whatever the service is
        // doing.
        pendingRefresh = savedInstanceState == null;
        
        // When the manager is idle, an expandable list is loaded through it, with max age 0 if the
        // info dialog was showing or being fetched and otherwise one day (86,400,000 ms); a fixed
        // list is built here from the four track arrays and shown.
        if (!Audio142703_PlaylistManager.isLoadingOrExpanding(this)) {	
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio142703_track_types, R.array.Audio142703_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		boolean justLoad = infoReady || pendingInfo;
	    		loadPlaylist(justLoad ? 0 : TimeUnit.DAYS.toMillis(1));
        	}
        	else {
        		// The expander carries the cache key, the stored modes and this class name into
        		// the built playlist.
        		PlaylistExpander expander = new PlaylistExpander(this);
        		expander.cacheKey = "Audio142703/playlist_604422_616728_142703";
        		PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio142703_track_files, R.array.Audio142703_track_titles, 
        				R.array.Audio142703_track_descriptions, R.array.Audio142703_track_types);
        		trackExpander.expandPolicy = ExpandPolicy.AUTOMATIC;
        		trackExpander.shuffleMode = getShuffleMode();
        		trackExpander.repeatMode = getRepeatMode();
        		trackExpander.activityClassName = getClass().getName();
        		playlist = trackExpander.build();
        		refreshList();
        	}
        }
        else {
        	if (savedInstanceState == null) {        	
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio142703_track_types, R.array.Audio142703_track_files);
        	}
        	if (Audio142703_PlaylistManager.isExpanding(this)) {
        		showRefreshSpinner();
        	}
        }
        
        // Volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// Applies theme-derived colours; onToolbarSwatchReady may override them.
		setAccentColor(-1);
    }

    /**
     * Share is pinned as an always-shown action with its icon when showShareMenu is set; refresh
     * stays only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now that refreshItem is known.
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

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            	// The share text prefers the service's now-playing text when the service is
            	// prepared, skipping the no_track placeholder, plus the current uri if shareable;
            	// without a prepared service it uses the local current item through
            	// listeningToText; if both give nothing, it shares the app name.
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
            		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(stopIntent);
            	}
            	handled = true;
            	break;
            	
            // The scroll position is saved first so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
        		saveListPosition();
        		startExpandPlaylist();
        		eventName();
        		getActivityTitleForAnalytics();
                handled = true;
                break;
                
            // The shuffle choices leave handled false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	break;
            	
            case R.id.shuffle_mode_off:
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	break;
            	
            // Repeat choices need a local playlist; without one they fall through to super.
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
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Binds the player only when no bind is connected or pending, binds the cache service on every
     * start (onStop unbinds it on every stop), registers each receiver once, then refreshes the
     * seek bar from whatever service reference is held.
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
    		IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
    	}
    	
    	if (audioCacheServiceReceiver == null) {
    		// AudioCacheServiceReceiver listens only for the DOWNLOADED action.
    		IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    		registerReceiver(audioCacheServiceReceiver, filter);
    	}
    	
    	updateSeekBar();
    }
    
    /**
     * Row actions arrive with the row index as item id and the action as group id; an id of -1
     * goes to super. Sound-type actions first need WRITE_SETTINGS and then storage permission,
     * with the request parked in pendingType and pendingIndex while dialogs are up.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
    	final int key = item.getItemId();
    	Intent intent;
    	AudioItem adapterItem;
    	if (key != -1) {
    		switch (item.getGroupId()) {
    		case MENU_RINGTONE:
    			if (showRingtone) {
    				// canWriteSettings is true below API 23, so older devices go straight to the
    				// storage check.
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
    			if (showShare) {
    				// Sharing one row builds the same listeningToText message, falls back to the
    				// app name when it is empty, and shows a toast when the playlist or row is
    				// missing.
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
    		// Only records the item and shows the progress dialog; onPrepareDialog then starts the
    		// fetch that matches the item's source.
    		case MENU_TRACK_INFO:
    			if (playlist != null) {    				
    				AudioItem playItem = playlist.getItem(key);
    				if (playItem != null) {
    					pendingItem = playItem;
    					showDialog(ACTION_PROGRESS_DIALOG);
    				}
    			}
    			break;
    		// Group 11 downloads with autoplay set, so AudioCacheServiceReceiver starts the track
    		// on its DOWNLOADED broadcast when that extra comes back true; items that are not
    		// downloadable or are live streams are skipped. Without a bound cache service the same
    		// request goes out as a DOWNLOAD intent.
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
        	// Group 12 is the same download without autoplay.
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
        		
        	// Cancelling needs a bound cache service; there is no intent fallback.
        	case 13:
        		adapterItem = null;
        		if (playlist != null && audioCacheService != null) {
        			adapterItem = playlist.getItem(key);
        			if (adapterItem != null) {
	        			audioCacheService.cancelDownload(adapterItem.uri);		
        			}
        		}
        		break;
        	
        	// Groups 14 and 15 both start playback of the row.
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
        	
        	// Pause applies only when the row is the current track of the playlist the service is
        	// playing; otherwise nothing happens.
        	case 16:
        		if (audioService != null && playlist != null) {
        			boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(key);
        			if (allowed) {
        				audioService.startPosition = 0;
	        			audioService.setResumeEnabled(false);
	        			
        				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        				startService(pauseIntent);
        			}
        		}
        		break;
        	// Stop has the same guard as pause.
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
        	// Rewinds a row: for the service's current track it also seeks to 0, otherwise only
        	// the stored cache progress is zeroed, which needs the cache service. Rows are redrawn
        	// only if one of these happened.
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
        	// Deletes the cached copy through the bound service or, when unbound, through a DELETE
        	// intent.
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
     * The scroll position, playback state and current index are saved on every pause.
     */
    @Override
    protected void onPause() {
    	super.onPause();    	
    	saveListPosition();	
    	retaining = false;
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, releases both services and all four receivers, and drops cached views.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if (playlistExpandable) {
        	if (!Audio142703_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylistToFile();
        	}
    	}
    	
    	if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
    	}
    	// Unbound unconditionally, matching the unconditional bind in onStart.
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
    	
    	trackTitleView = null;
    	// With seekBar null, the pending progressUpdater run does not reschedule, which ends the
    	// once-a-second loop; updateSeekBar looks the view up again later.
    	seekBar = null;
    	hideRefreshSpinner();
    }
    
    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu starts the spinner once the menu is built.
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
     * Parks the request, then asks whether to open the system write-settings screen for this
     * package; OK launches it with request code 50, read back in onActivityResult, while cancel,
     * dismiss or any other button clears the parked request.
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
					// Request code 50 ties the settings screen to the branch in onActivityResult.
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
     * The same listener serves both buttons and tells them apart by its which argument.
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
     * A fetch still running is cancelled and the service reference dropped; the bindings are
     * released in onStop.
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
     * Mirrors the keys read in onCreate. The dialog's scroll offset is written only while the
     * dialog is showing and inflated; otherwise restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	outState.putString("LastBad7Html", lastErrorMessage);    	
    	outState.putBoolean("ShowingTrackInfo", infoReady);
    	
    	if (infoReady && trackInfoView != null) {		
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
    	
    	outState.putString("TrackInfoTitle", infoTitle);
    	outState.putString("TrackInfoAlbum", infoAlbum);
    	outState.putString("TrackInfoArtist", infoArtist);
    	outState.putString("TrackInfoYear", infoYear);
    	outState.putString("TrackInfoShoutcast", infoComment);
    	outState.putString("TrackInfoDescription", infoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }
    
    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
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
     * Each entry uses the row position as its item id, which onContextItemSelected reads back as
     * the track index. Track info needs an item; ringtone is offered only on devices with a phone
     * radio, matching the check in startSetRingtone.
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
		return getString(R.string.Audio142703_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * For an expandable list the manager's saved status picks the step: EXPANDED re-runs
	 * expansion, SAVED reloads with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio142703_PlaylistManager.readStatus(this);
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
			// Play hands the local playlist to the service and plays its current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				// Playback controls need the service reference, so before the first connection the
				// play, pause and stop taps do nothing.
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
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index; commit writes synchronously.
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
	 * The framework builds each dialog once per id and reuses it until removeDialog. The info
	 * dialog keeps its inflated view in trackInfoView, and OK or cancel clears infoReady.
	 * Cancelling the progress dialog cancels a running fetch and removes the dialog only when a
	 * task exists.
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
                        	infoReady = false;
    				    }
                    })					
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							infoReady = false;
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
	
	/**
	 * Runs on every showDialog. For info, each section's heading, divider and text appear only
	 * when its string is non-empty, and the title falls back to track_has_no_title. For progress,
	 * this is where the fetch for pendingItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == INFO_DIALOG) {
			if (infoReady && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			if (infoTitle != null && infoTitle.length() > 0) {
        				titleText.setText(infoTitle);
        			}
        			else {
        				titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        		if (infoArtist != null && infoArtist.length() > 0) {        			
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
        				artistText.setText(infoArtist);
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
	    		if (infoAlbum != null && infoAlbum.length() > 0) {
	    			if (albumHeading != null) {
	    				albumHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (albumLine != null) {
	    				albumLine.setVisibility(View.VISIBLE);
	    			}
	    			if (albumText != null) {
	    				albumText.setText(infoAlbum);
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
	    		if (infoYear != null && infoYear.length() > 0) {
	    			if (yearHeading != null) {
	    				yearHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (yearLine != null) {
	    				yearLine.setVisibility(View.VISIBLE);
	    			}
	    			if (yearText != null) {
	    				yearText.setText(infoYear);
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
	    		if (infoComment != null && infoComment.length() > 0) {
	    			if (shoutcastHeading != null) {
	    				shoutcastHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastLine != null) {
	    				shoutcastLine.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastText != null) {
	    				shoutcastText.setText(infoComment);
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
        		
        		if (infoDescription != null && infoDescription.length() > 0) {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
	        		if (descriptionText != null) {
	        			descriptionText.setText(infoDescription);	
	        			descriptionText.setVisibility(View.VISIBLE);
	        			// Posted to the scroll view's queue rather than run now, so the scroll
	        			// happens after this prepare step; it is restored only when the
	        			// description section is visible.
	        			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null) {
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
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata unless the uri equals lastErrorMessage, in
				// which case the dialog shows the item with an empty result.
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
					
					// Bundled assets are opened under the playlist folder, or "Audio142703" with
					// no playlist; an empty or null folder uses the bare uri. Example: folder
					// "Audio142703" and uri "a.mp3" open "Audio142703/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
	        			infoTask = assetTask;
	        			
	        			try {
	        				String assetUri = item.uri;
	                		String folder = playlist != null ? playlist.folder : "Audio142703";
	                		String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
	            			assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
	            		}
	            		catch (IOException e) {
	            			e.printStackTrace();
	            			infoTask = null;
	    					pendingItem = null;
	    					if (handler != null) {
	    						handler.post(new Runnable() {
	    							@Override
	    							public final void run() {
	    								removeDialog(ACTION_PROGRESS_DIALOG);
	    								Toast.makeText(Audio142703.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    							}							
	    						});
	    					}
	            		}    					
	    			}
	    			else {
	    				// Any other source is read remotely from its uri.
	    				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
	    				infoTask = remoteTask;
	    				remoteTask.execute(new String[] {item.uri});
	    			}
				}
			}
			else if (handler != null) {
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
	 * Receives the manager's results. LOADED and EXPANDED both swap in the manager's list with the
	 * stored modes, merge it with the service and repaint; LOADED also saves it back, and EXPANDED
	 * hides the spinner. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: the service should get the new list only if it had
				// none or was on the old local one.
				boolean checkSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));						
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio142703_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					Audio142703.this.playlist = newPlaylist;
					Audio142703.this.playlist.repeatMode = repeatMode;
					Audio142703.this.playlist.shuffleMode = shuffleMode;
					
					mergePlaylist(Audio142703.this.playlist);
					
					refreshList();
					refreshModes();
					
					// LOADED writes the adopted list back to the playlist file.
					savePlaylistToFile();
						
					if (checkSame) {
						audioService.setPlaylist(Audio142703.this.playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startExpandPlaylist();
			}
			else if ("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean checkSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio142703_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					Audio142703.this.playlist = newPlaylist;
					Audio142703.this.playlist.repeatMode = repeatMode;
					Audio142703.this.playlist.shuffleMode = shuffleMode;
					
					mergePlaylist(Audio142703.this.playlist);
					
					refreshList();
					refreshModes();
						
					if (checkSame) {
						// EXPANDED does not save here; the expansion request already asked the
						// manager to save after expanding.
						audioService.setPlaylist(Audio142703.this.playlist);
						audioService.startPosition = 0;
					}
				}
				
				hideRefreshSpinner();
			}
			else if (!"com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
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
	 * On a finished download, plays the track when its uri is in the local playlist and the
	 * AUTOPLAY extra is true; the index is -1 without a playlist.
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
	 * Player broadcasts change the UI only while the service plays the local playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
					
					// valueOf throws on a null or unknown state name.
					PlaybackState state = PlaybackState.valueOf(stateText);
					switch (state) {
					// Preparing shows the new title and the pause button, stops any blink and
					// resets the bar and time to 0.
					case Preparing:
						if (audioService != null) {
							Audio142703.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio142703.this.updatePlayPauseButtons(true);
						Audio142703.this.stopBlink();
						if (Audio142703.this.seekBar != null) {
							Audio142703.this.seekBar.setProgress(0);
						}
						Audio142703.this.setCurrentTime("0:00");
						break;
					// Stopped clears the title unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						Audio142703.this.updatePlayPauseButtons(false);
						Audio142703.this.stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio142703.this.setTrackTitle("");
						}
						break;	
					// Playing goes through updateSeekBar, which restarts the once-a-second
					// progress loop.
					case Playing:
						updateSeekBar();
						Audio142703.this.updatePlayPauseButtons(true);
						Audio142703.this.stopBlink();
						break;
					// Paused keeps the position and blinks the time.
					case Paused: 
						Audio142703.this.updatePlayPauseButtons(false);
						Audio142703.this.startBlink();
						break;
					default:
						break;
					}
					
					// After any state change the rows are redrawn and a fresh CacheSyncTask
					// reconciles cache statuses; the field keeps only the latest task.
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.owner = Audio142703.this;
					cacheSyncTask.execute();
				}
				else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {	
						int seekPosition = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(seekPosition); 
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}	
				else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
					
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
					Audio142703.this.setTrackTitle(newText);
				}	
				else if (!"com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev616728.app604422.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title.
					String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio142703.this.setTrackTitle(errorMessage);
					}						
				}
			}
		}	
	}
	
	/**
	 * The stored preference wins, with SEQUENTIAL as the default; Enum.valueOf throws rather than
	 * returning null, so a stored name that is not a constant raises IllegalArgumentException.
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
	 * Same lookup for repeat, defaulting to OFF.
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
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");	
	}
    
    private void updateSeekBar() {
    	// Looked up every time because onStop sets seekBar to null.
    	seekBar = findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	// Seeking is disabled unless the service holds the local playlist; when prepared, the
	    	// max becomes the duration, position and times are shown (0:00 for -1), and the
	    	// progress loop starts a second later if playing.
	    	if (audioService == null || !isPlayingCurrentPlaylist()) {
	    		seekBar.setEnabled(false);
	    	}
	    	else {
	    		seekBar.setEnabled(true);
	    		
	    		if (audioService.isPrepared()) {	        	
		        	seekBar.setMax(audioService.getDuration());
		        	
		        	// Sets the title only when the view reference was cleared, as playTrack does,
		        	// so the playing track's title shows after a new track is chosen.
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
		            	// Only user drags seek, and only on the local playlist; the time text
		            	// follows the drag either way.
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
     * Compares playlists only, so it is true also when the service is paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * The playlist goes through Audio142703_PlaylistManager.setPlaylist before the service is
     * started; the intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
    	Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.action.SAVE", null, this, Audio142703_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142703_playlist.json");
		Audio142703_PlaylistManager.setPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and handles PLAYLIST_NOT_LOADED by starting
     * an expansion.
     */
    private void loadPlaylist(final long millisecs) {
    	Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.action.LOAD", null, this, Audio142703_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142703_playlist.json");
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(intent);
    }
	
	/**
	 * Seeds the manager with a playlist built without fromResources, carrying the cache key, modes
	 * and class name; the track arrays go as resource ids, with the file name and a request to
	 * save after expanding. The spinner runs until PlaylistManagerReceiver sees EXPANDED or an
	 * expansion error.
	 */
	private void startExpandPlaylist() {	
		Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142703_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.cacheKey = "Audio142703/playlist_604422_616728_142703";
		expander.expandPolicy = ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio142703_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142703_track_files);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142703_track_titles);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142703_track_descriptions);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142703_track_types);
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME", "Audio142703_playlist.json");
		intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on first use, passing the cache service if it is already bound, and
	 * later only swaps its playlist. It restores the scroll row stored by saveListPosition and
	 * handles first-launch autoplay the same way onServiceConnected does.
	 */
	private void refreshList() {
    	if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142703));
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
	 * Turning shuffle on reorders the local list and, unless sharesOrderWith says the service's
	 * list already follows it, the service's list too; turning it off only changes the mode. The
	 * mode is stored for getShuffleMode and the indicator repainted.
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
	 * SHUFFLE takes the accent colour; every other mode resets the icon and uses iconColor.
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
     * Sets the mode on the service and the local playlist, repaints the indicator and stores the
     * mode for getRepeatMode.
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
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent,
     * and OFF with iconColor.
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
     * Repaints both indicators from the stored modes.
     */
    private void refreshModes() {
    	ShuffleMode shuffleMode = getShuffleMode();
    	setShuffleIndicatorColors(shuffleMode);
    	
    	RepeatMode repeatMode = getRepeatMode();		
    	updateRepeatIndicator(repeatMode);    	
    }
	
	/**
	 * Hands newPlaylist to the service while keeping the service's current track. Call sites have
	 * already set this.playlist to newPlaylist, so the matches check compares against it; when
	 * that fails and the service's list isSamePlaylist as the new one, the current index is
	 * carried over: reused if it still points at the service's current item, else found in
	 * newPlaylist by item and then by uri. Example: the service is on uri U, U sits at row 5 in
	 * the new list, so row 5 becomes current.
	 */
	private void mergePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist in the service is left untouched.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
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
					
					// An index of -1, or one outside the new list, leaves newPlaylist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service held a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Moves the local cursor even when nothing can be played. Playback needs both a row item from
	 * the adapter and a service; the playlist is then handed over and played at index, and
	 * trackTitleView is cleared so updateSeekBar sets the title from the service. Without a live
	 * binding, the play intent is also used to bind.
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
			
			trackTitleView = null;
			
			if (!serviceBound) {
				// serviceBinding is raised so onStop unbinds this bind even if the connection has
				// not arrived yet.
				serviceBinding = true;
            	this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
            	updateSeekBar();
            }
		}
	}
	
	/**
	 * Sets a track as ringtone, notification or alarm through SetRingtoneService, after requiring
	 * mounted external storage, rejecting live streams and rejecting ringtones (type 1,
	 * RingtoneManager.TYPE_RINGTONE) on devices without a phone radio.
	 */
	private void startSetRingtone(final int index, final int setAs) {
    	boolean externalAccess = "mounted".equals(Environment.getExternalStorageState());
    	    	
    	if (!externalAccess) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
	    			, typeLabel(setAs)), Toast.LENGTH_LONG).show();
    	}
    	else if (playlist != null) {
    		// An invalid index is treated like a missing item and reported with a toast.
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
	 * Maps a RingtoneManager type to its label; any other value throws.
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
	 * Before API 23 this permission is granted at install time, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}	
		return canWrite;
	}
	
	/**
	 * True when telephony cannot be queried; false for PHONE_TYPE_NONE devices.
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
	 * Request 50 is the write-settings screen; its result code is ignored and the grant is checked
	 * again, then the parked request goes on to the storage check or is dropped.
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
	 * Request codes are the menu groups passed by checkStoragePermission; a grant starts the
	 * matching sound type, and the parked request is cleared afterwards whatever the code or
	 * result.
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
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
		break;
		
		default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Parks the request first so later dialogs and results can read it. When granted, it starts at
	 * once and clears the request. When not granted, it either asks directly with the menu group
	 * as request code, or first shows a rationale whose OK asks with pendingType.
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
						// pendingType, set above, is reused as the request code so
						// onRequestPermissionsResult picks the matching sound type.
						ActivityCompat.requestPermissions(Audio142703.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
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
	 * Reconciles cache entries with disk and playback off the main thread; owner must be set
	 * before execute. For each playlist row it marks entries unavailable when storage is gone or
	 * the file is missing, starts queued auto-downloads, moves stale PLAYING or STREAMING entries
	 * to STOPPED, and sets the current track to STREAMING, PLAYING or PAUSED. It returns whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio142703 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// Outside the service's playlist, isCurrent is computed against
					// AudioItem.empty(), and the current-track branch also needs
					// playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					// isCancelled is checked for each row, so onStop's cancel ends the scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// An entry stays available only while storage is available and the
								// cached file exists; if either fails, it is set unavailable.
								if (cacheItem.available && !(storageAvailable && owner.cachedFileExists(uri))) {
									owner.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
								CacheItem.ItemStatus state = cacheItem.status;
								// Auto-download starts QUEUED entries, skipping items that are not
								// downloadable or are live streams.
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
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and untouched when stopped.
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

		/**
		 * Rows are redrawn only for a completed, uncancelled run that changed something, and only
		 * while the recycler exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recycler != null) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
