/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and controls playback by sending command intents to AudioService while updating the UI from that
 * service's broadcasts. Two bound services are shared through fields: audioService for playback
 * and cacheService for downloads and cache status. Both are bound in onStart and unbound in
 * onStop, together with four broadcast receivers. Expandable playlists go through
 * Audio142806_PlaylistManager, whose broadcasts replace the playlist field and copy it into the
 * service; fixed playlists are built from resource arrays in onCreate. Shuffle and repeat modes
 * are stored in SharedPreferences and applied to both the local and the service playlist.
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
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's row-tap and
 * row-context-menu listener, so every playback command from the UI enters through onClick,
 * onItemClick or onContextItemSelected.
 */
public class Audio142806 extends
		MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled=true; 
	/**
	 * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
	 * group and the track position as its item id, and onContextItemSelected switches on the group
	 * to pick the action.
	 */
	private static final int MENU_RINGTONE=1;
	private static final int MENU_NOTIFICATION_SOUND=2;
	private static final int MENU_ALARM_SOUND=3;
	private static final int MENU_SHARE=4;
	private static final int MENU_TRACK_INFO = 6;
	//NOTE:  Highest used value here is 19 for MENU_DELETE_FROM_CACHE.
	private static final int MENU_LOAD=11;
	private static final int MENU_CACHE_FOR_PLAYBACK=12;
	private static final int MENU_CANCEL_CACHING=13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_CLEAR_CACHED_STATUS = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
	 * the progress dialog is the step that starts the metadata fetch.
	 */
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Storage permission request codes. The same value is kept in pendingType, so
	 * onRequestPermissionsResult can map the returned code back to a RingtoneManager sound type.
	 */
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE=1;
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND=2;
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND=3;
	//Not an Android request code
	protected static final int REQUEST_PERMISSION_TO_SET_RINGTONE=50;
	private int toolbarColor;
	/**
	 * -1 means not read yet; onCreate fills it from AppInfo once and keeps it for the rest of the
	 * instance.
	 */
	int accentColor = -1;
	/**
	 * Sound request in progress across dialogs and permission prompts. pendingType holds a
	 * REQUEST_WRITE_EXTERNAL_STORAGE_FOR_* code and pendingPosition the track row. Both go back to
	 * -1 when the request is declined, cancelled or completed.
	 */
	private int pendingType=-1;
	private int pendingPosition=-1;
	/**
	 * Replaced from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily and reused by showToast, which only changes its text before each show, so
	 * quick mode changes update a single toast.
	 */
	private Toast toast = null;
	/**
	 * Static, so all instances share it; isParentReachable queries it with a fixed theme tag.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	//Save white with alpha as default color
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Starts equal to primaryColor. applyColorTheme replaces it with ThemeUtils.getInactiveColor
	 * when the toolbar theme attribute resolves. The shuffle and repeat indicators use it for
	 * their off state and primaryColor for their on state.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false. onStop unbinds if either is true and then
	 * clears both, so a connection that is still pending is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Feature switches, checked both when the row context menu is built and again when an entry is
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * true pins the share action to the toolbar as an icon; false removes it from the options
	 * menu.
	 */
	private boolean shareInOptionsMenu = true;
	/**
	 * Last text written to the title view by setTrackTitle. It is saved in the instance state so
	 * the title can be restored after recreation.
	 */
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display as read in onCreate; -1 until then.
	 */
	private int displayRotation=-1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created once and then registered in every onStart and unregistered in every onStop. The
	 * other three receivers are instead recreated on each start.
	 */
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	// Configuration change
	private boolean retainedInstance;
	protected LinearLayoutManager layoutManager;
	// Status Values
	private boolean playlistExpandable;
	/**
	 * Latest PlaylistCacheTask. A new one starts after each playback state broadcast, and onStop
	 * cancels the one held here.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * true only after an onCreate without saved state. The first refreshList or service connection
	 * that finds both a playlist and the service may auto-play track 0, then sets this to false so
	 * rotations do not play it again.
	 */
	private boolean needsRefresh;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar progressBar;
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheManager cacheManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before refreshMenuItem exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item. It is restored from the saved state and set
	 * from playlistExpandable in onCreate.
	 */
	private boolean needRefreshAction;
	// Track Info
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is open and is
	 * saved as a Parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TaskBase infoTask;
	/**
	 * URL compared by isDifferentFromLastHtml. A live-stream item whose uri equals it skips
	 * MetadataTask and shows empty info. volatile makes a write on one thread visible to reads on
	 * another.
	 */
	volatile String lastBadHtml;

	public Audio142806() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = null;
		
		title=getString(R.string.Audio142806_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Audio";
		
		return type;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Delegates to the shared ParentChecker with the fixed "material" tag.
	 */
	@Override
	protected boolean isParentReachable(){
		String themeTag="material";
        
        return parentChecker.isReachable(this,themeTag);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. The saved request continues only if
	 * writing settings is now allowed and a type and position were recorded; otherwise it is
	 * dropped. In both cases the result is still passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode==REQUEST_PERMISSION_TO_SET_RINGTONE){
			if (canWriteSettings()) {
				if (pendingType!=-1
						&& pendingPosition!=-1){
					handleStoragePermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType=-1;
				pendingPosition=-1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sends transport commands as intents to the bound service's own class. A button pressed
	 * before the service is bound does nothing, except prev and next, which can still move the
	 * local index.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view==null) return;
		final int id = view.getId();
		// Hands the local playlist to the service and asks it to play the playlist's current
		// index, or index 0 when there is no playlist. startPosition is zeroed before the intent
		// is sent.
		if (id == R.id.play) {
			if (audioService!=null){
				audioService.setPlaylist(playlist);
				audioService.startPosition=0;
        	    intent = new Intent(audioService.getPlayAction(), null, this,
        	    		audioService.getClass());
        	    int trackIndex=(playlist!=null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", trackIndex);
		  		intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
  			    startService(intent);
        	    getEventName();
                getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService!=null){
        	    intent = new Intent(audioService.getPauseAction(), null, this,
        	    		audioService.getClass());
  			    startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService!=null){
        	    intent = new Intent(audioService.getStopAction(), null, this,
        	    		audioService.getClass());
  			    startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// While the service holds this same playlist, the service moves to the other track.
			// Otherwise only the local current index moves and the rows redraw to show the new
			// index. With no playlist the user gets an error toast.
			if (isPlayingCurrentPlaylist()){
	        	    intent = new Intent(audioService.getPreviousAction(), null, this,
	        	    		audioService.getClass());
	  			    startService(intent);
			}
			else if (playlist!=null){
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Same split as prev. Locally the index advances with AdvanceReason.MANUAL, so the
			// playlist can tell a user skip apart from other kinds of advance.
			if (isPlayingCurrentPlaylist()){
        	    intent = new Intent(audioService.getNextAction(), null, this,
        	    		audioService.getClass());
  			    startService(intent);
			}
			else if (playlist!=null){
				playlist.next(Playlist.AdvanceReason.MANUAL);
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Uses the saved mode, not the playlist's, and toggles only between SEQUENTIAL and
			// SHUFFLE. Each choice is stored and shown with a toast.
			Playlist.ShuffleMode mode = this.loadShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
			// mode.
			Playlist.RepeatMode mode = this.loadRepeatMode();
			switch (mode) {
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

	/**
	 * The row position arrives as the item id and the action as the group id. Every recognised
	 * group returns true, even when a null check skipped the action; only unknown groups and id -1
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		boolean itemHandled = false;
		String text;
		Intent intent;
		/* item.getItemId() is set to the position selected in the list. */
		final int position = item.getItemId();
		int groupIndex;

		// An item id of -1 is handed straight to the superclass without checking the group.
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			// The group is one of the MENU_* values set in onCreateItemContextMenu.
			groupIndex = item.getGroupId();
			switch (groupIndex) {
			case MENU_RINGTONE:
				// Each sound type first needs permission to write system settings. If it is
				// allowed, the flow goes on to the storage check. If not, the request is recorded
				// and the settings prompt opens; the flow then resumes in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						this.handleStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
					} else {
						showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
					}
				}
				break;
			case MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
					} else {
						showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
					} else {
						showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
					}
				}
				break;
			case MENU_SHARE:
				// Shares buildListeningText as plain text through ACTION_SEND. An item with no
				// title and no URL falls back to the listening_to string with the app name. A
				// missing playlist or item shows a toast and sends nothing.
				if (shareEnabled) {
					Intent smsIntent = null;
	
					if (playlist!=null){
						audioItem = playlist.getItem(position);
						if (audioItem!=null){
							text=buildListeningText(audioItem);
							if (text.length()==0){
								text = getString(R.string.listening_to, AppInfo.getAppName(this,accentColor));
							}
							smsIntent = new Intent(android.content.Intent.ACTION_SEND);
							smsIntent.setType("text/plain");
							smsIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	
					if (smsIntent != null) {
						startActivity(smsIntent);
					}
				}
				break;
			case MENU_TRACK_INFO:
				// Only records the item and shows the progress dialog. onPrepareDialog for that
				// dialog is what starts the fetch.
				if (playlist!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null){
                        this.pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download with autoplay, skipped for live streams and items that are not
			// downloadable. It uses the bound cache service if there is one, and otherwise a
			// DOWNLOAD intent with AUTOPLAY true. AudioCacheServiceReceiver plays the row when a
			// cache broadcast for its uri carries the AUTOPLAY flag.
			case MENU_LOAD:
				if (playlist!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()){
						if (cacheService!=null){
							cacheService.download(audioItem.uri, false, true);
						}
						else {
							intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as MENU_LOAD but with autoplay off, so the file is only stored for later
			// playback.
			case MENU_CACHE_FOR_PLAYBACK:
				if (playlist!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()){
						if (cacheService!=null){
							cacheService.download(audioItem.uri, false, false);
							// Leaves the switch early so the intent fallback is not also sent; the
							// item is still reported as handled.
							break;
						}
						intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev616728.app604422.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case MENU_CANCEL_CACHING:
				if (playlist!=null && cacheService!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null){
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_PLAY:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// Acts only when the chosen row is the current track of the playlist the service
				// holds. Resume is turned off and startPosition zeroed before the pause intent is
				// sent.
				if (audioService!=null && playlist!=null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)){
					audioService.startPosition=0;
		     		audioService.setResumeEnabled(false);
            	    intent = new Intent(audioService.getPauseAction(), null, this,
            	    		audioService.getClass());
      			    startService(intent);
				}
                break;
			case MENU_STOP:
				if (audioService!=null && playlist!=null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)){
					audioService.startPosition=0;
		     		audioService.setResumeEnabled(false);
            	    intent = new Intent(audioService.getStopAction(), null, this,
            	    		audioService.getClass());
      			    startService(intent);
				}
                break;
			case MENU_CLEAR_CACHED_STATUS:
				// Resets the row's saved progress to 0. For the service's current track it also
				// zeroes startPosition, turns off resume and seeks to 0. For other rows only the
				// cache record changes. Nothing happens at all without the audio service, and the
				// list redraws only when something changed.
				if (audioService!=null && playlist!=null){
		            boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)){
		            	audioService.startPosition=0;
			     		audioService.setResumeEnabled(false);
		      			audioService.seekTo(0);
		      			if (cacheService!=null){
		      				cacheService.setProgress(playlist.uriAt(position),0);
		      			}
		            	changed = true;
					}
					else if (cacheService!=null){
						cacheService.setProgress(playlist.uriAt(position),0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed){
						RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
						if (adapter2 !=null) {
							adapter2.notifyDataSetChanged();
						}
					}
				}
                break;
			case MENU_DELETE_FROM_CACHE:
				if (playlist!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null){
						if (cacheService!=null){
			            	cacheService.deleteItem(audioItem.uri);
			            	break;
			            }
						intent = new Intent("com.mivorio.dev616728.app604422.AudioCache.action.DELETE",
								null,
								getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.mivorio.dev616728.app604422.extra.FROM_URI",  audioItem.uri);
					    startService(intent);    
					}
	             }
				break;
			// Unknown groups return here directly, so itemHandled stays false for them.
			default:
				return super.onContextItemSelected(item);
			}
			itemHandled = true;
		}

		return itemHandled;
	}

	/**
	 * Builds the view in a fixed order: inflate the control bar, wire the buttons, set up the
	 * recycler, restore saved state, then load or build the playlist. The playlist steps need
	 * recyclerView and layoutManager to exist already.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo=false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio142806_activity_title);
		// The control bar is inflated into the stub's place. If inflation returns no view, the
		// stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated==null){
				stub.setVisibility(View.GONE);
			}
		}
		
		// Lookups run after the stub is inflated. Each button is optional and is wired only when
		// found; the cached play and pause references are reused later by updatePlayPauseButtons.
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
		
		ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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

		// recyclerView and layoutManager are used without null checks from here on, so the layout
		// must contain the recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor==-1) accentColor = AppInfo.getAccentColor(this);
		
		// Restores state for rotation: the info dialog fields, the title text and the refresh
		// flags.
		if (savedInstanceState!=null){
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			
			// A saved pending item means a fetch was running and must be redone. Without one, a
			// refetch is needed only if the info dialog was open. gettingTrackInfo later forces a
			// playlist load that ignores the cached copy.
			pendingTrackInfoItem=(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem!=null){
				gettingTrackInfo=true;
			}
			else{
				gettingTrackInfo=showingTrackInfo;
			}
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if (statusText!=null) setTrackTitle(statusText);
			refreshPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// true only on a fresh start, which allows refreshList or the service connection to
		// auto-play track 0 once.
		needsRefresh = (savedInstanceState==null);
		// If the manager is already loading or expanding, no new load starts and its broadcast
		// will supply the list. On a fresh start the expandable flag is still computed so the
		// refresh item appears, and the animation resumes if the manager is expanding.
		if (Audio142806_PlaylistManager.isLoadingOrExpanding(this)){
			if (savedInstanceState==null){
				playlistExpandable=Playlist.isExpandable(this,
						R.array.Audio142806_track_types,
						R.array.Audio142806_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio142806_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable=Playlist.isExpandable(this,
					R.array.Audio142806_track_types,
					R.array.Audio142806_track_files);
			if (playlistExpandable){
				needRefreshAction=true;
	            // Only use cache on first load and orientation changes
				long maxAgeMilliSecs=(!showingTrackInfo && !gettingTrackInfo) ? 
		        		86400000L : 0L;
			  	// 86400000 ms is 24 hours. A saved copy up to a day old is accepted, but 0 is
			  	// passed while the info dialog is open or being fetched.
			  	loadPlaylist(maxAgeMilliSecs);  
			}
			else {
				// A fixed playlist is built right here from the four resource arrays, with the
				// saved shuffle and repeat modes and this activity's class name, and is shown at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Audio142806/playlist_604422_616728_142806";
				builder = builder.fromResources(this,
						R.array.Audio142806_track_files,
						R.array.Audio142806_track_titles,
						R.array.Audio142806_track_descriptions,
						R.array.Audio142806_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;				
				builder.shuffleMode = this.loadShuffleMode();
				builder.repeatMode = this.loadRepeatMode();
				builder.activityClassName = this.getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) displayRotation = display.getRotation();
		
		// -1 means: take the foreground color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Managed dialogs are built once per id and kept until removeDialog. onPrepareDialog fills
	 * them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_INFO:
			// Keeps trackInfoView so onPrepareDialog can fill it on every show. Both OK and cancel
			// clear showingTrackInfo so a later recreation does not reopen the dialog.
			trackInfoView=LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo=false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate, because none of the info tasks reports progress to it.
			ProgressDialog progressDialog=new
					ProgressDialog(this);
			dialog=progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running task and drops the pending item. removeDialog discards
			// the instance, so the next showDialog builds and prepares a new one, which starts a
			// new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask!=null){
						infoTask.cancel(true);
						infoTask=null;
						pendingTrackInfoItem=null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share and refresh are each kept or removed here. Their state cannot change later without the
	 * menu being rebuilt.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareInOptionsMenu) {
        MenuItem item = menu.findItem(R.id.share);
        if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else {
        menu.removeItem(R.id.share);
    }
		
		// Store a reference to the refreshMenuItem for animation
		if (needRefreshAction) {
			// Kept for the animation methods. A start requested before the menu existed
			// (refreshPending) is replayed now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			// Without the refresh action the reference is cleared, so startRefreshAnimation only
			// sets refreshPending.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}		
		
		// Return the result
		return super.onCreateOptionsMenu(inflater,menu, false);
	}

	/**
	 * Cancels any running info task and drops the service reference. The unbind itself already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (infoTask!=null){
            infoTask.cancel(true);
            infoTask=null;
        }
        this.pendingTrackInfoItem=null;
		audioService=null;
	}

	/**
	 * Share, stop and refresh always report handled. The repeat entries report handled only when a
	 * playlist exists. The shuffle entries leave returnValue false, so they are also passed to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		Intent intent;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.share:
            String text="";
			// Prefers what the service reports: its now-playing text, unless empty or the no-track
			// placeholder, followed by the current item's URI when it is shareable.
			if (audioService!=null && audioService.isPrepared()){
                String trackTitle=audioService.getNowPlayingText();
                if (trackTitle!=null && trackTitle.length()>0){
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                }

                AudioItem currentItem=audioService.getCurrentItem();
                if (currentItem!=null && currentItem.isUrlShareable()){
                    if (text.length()>0) {
                        text+=" ";
                    }
                    text+=currentItem.uri;
                }
			}
            else if (playlist!=null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service, the local current item is used through
                // buildListeningText.
                text = buildListeningText(playlist.getCurrentItem());
            }
            // If nothing produced any text, the app name fills the listening_to string so the
            // share is never empty.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					text);
			startActivity(intent);
			returnValue = true;
			break;
		case R.id.stop:
			if (audioService!=null){
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService
                        .getClass());
                startService(intent);
            }
			returnValue = true;
			break;
		case R.id.refresh:
			// Saves the scroll position before the manager replaces the list, so refreshList can
			// scroll back to it.
			savePlaybackState();
			// Need to display progress animation here
			expandPlaylist();
	        getEventName();
            getActivityTitleForAnalytics();
			returnValue = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries need a playlist; without one they do nothing and fall through to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				returnValue = true;
			}
			break;
		case R.id.goto_current_track:
			// Only shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		default:
			break;
		}

		return returnValue || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first fully visible row and the playback position so refreshList can restore
		// them.
		savePlaybackState();
		retainedInstance=false;
	}

	/**
	 * Runs on every showDialog. For DIALOG_INFO it copies the saved fields into trackInfoView. For
	 * DIALOG_GETTING_TRACK_INFO it starts the task that fetches the info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		if (id == DIALOG_INFO){
			// Fills the dialog only while showingTrackInfo is set. The title is always shown, with
			// a placeholder when empty. Artist, album, year, stream status and description each
			// show their heading, divider and text only when the value is non-empty, and are
			// hidden otherwise.
			if (showingTrackInfo && trackInfoView!=null){
				textView=trackInfoView.findViewById(R.id.title_text);
				if (textView!=null){
					if (trackInfoTitle!=null && trackInfoTitle.length()>0){
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View div1=trackInfoView.findViewById(R.id.artist_heading);
				final View line1=trackInfoView.findViewById(R.id.artist_line);
				textView=trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist!=null && trackInfoArtist.length()>0){
					if (div1!=null) div1.setVisibility(View.VISIBLE);
					if (line1!=null) line1.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (div1!=null) div1.setVisibility(View.GONE);
					if (line1!=null) line1.setVisibility(View.GONE);
					if (textView!=null){
						textView.setVisibility(View.GONE);
					}
				}

				final View div2=trackInfoView.findViewById(R.id.album_heading);
				final View line2=trackInfoView.findViewById(R.id.album_line);
				textView=trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0){
					if (div2!=null) div2.setVisibility(View.VISIBLE);
					if (line2!=null) line2.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (div2!=null) div2.setVisibility(View.GONE);
					if (line2!=null) line2.setVisibility(View.GONE);
					if (textView!=null){
						textView.setVisibility(View.GONE);
					}
				}

				final View div3=trackInfoView.findViewById(R.id.year_heading);
				final View line3=trackInfoView.findViewById(R.id.year_line);
				textView=trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0){
					if (div3!=null) div3.setVisibility(View.VISIBLE);
					if (line3!=null) line3.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (div3!=null) div3.setVisibility(View.GONE);
					if (line3!=null) line3.setVisibility(View.GONE);
					if (textView!=null){
						textView.setVisibility(View.GONE);
					}
				}

				final View div4=trackInfoView.findViewById(R.id.shoutcast_heading);
				final View line4=trackInfoView.findViewById(R.id.shoutcast_line);
				textView=trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0){
					if (div4!=null) div4.setVisibility(View.VISIBLE);
					if (line4!=null) line4.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (div4!=null) div4.setVisibility(View.GONE);
					if (line4!=null) line4.setVisibility(View.GONE);
					if (textView!=null){
						textView.setVisibility(View.GONE);
					}
				}

				final View div5=trackInfoView.findViewById(R.id.description_heading);
				final View line5=trackInfoView.findViewById(R.id.description_line);
				textView=trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null && trackInfoDescription.length()>0){
					if (div5!=null) div5.setVisibility(View.VISIBLE);
					if (line5!=null) line5.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only when a description is shown,
						// since that is the long part of the dialog.
						final ScrollView scrollview=(ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollview!=null){
							// Posted so it runs after layout, when the content has a height to
							// scroll within.
							scrollview.post(new Runnable(){
							    @Override
							    public void run() {
							        scrollview.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				}
				else{
					if (div5!=null) div5.setVisibility(View.GONE);
					if (line5!=null) line5.setVisibility(View.GONE);
					if (textView!=null){
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO){
        	// Because the fetch starts during dialog preparation, a dialog recreated after
        	// rotation restarts it for the saved item.
        	final AudioItem item=pendingTrackInfoItem;
        	if (item!=null){
				// Live streams use MetadataTask on the URL, unless the URL equals lastBadHtml, in
				// which case empty info is shown at once.
				if (item.source.isLiveStream()) {
					//Skip loading metadata for the last URL that returned bad HTML
                	if (isDifferentFromLastHtml(item.uri)){
    	                // Set again so a recreation during the fetch saves the item and restarts
    	                // it.
    	                pendingTrackInfoItem=item;
    	                MetadataTask metadataTask = new MetadataTask(new MetadataListener() {
    	                    @Override
    	                    public void onMetadataLoaded(LoadResult result) {
    	                        showTrackInfo(item, result);
    	                    }
    	                });
    	                infoTask = metadataTask;
    	                metadataTask.execute(new String[]{item.uri});
                	}
                	else {
                		showTrackInfo(item,LoadResult.empty());
                	}
                }
 				else {
 					// Non-stream items always load their info: assets are read by AssetInfoTask
 					// and other URIs by RemoteInfoTask. Both report to the same listener, which
 					// turns any other result type into LoadResult.empty().
 					pendingTrackInfoItem=item;
 					MetadataListener taskCompletedListener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(LoadResult result) {
                            showTrackInfo(item, (result instanceof LoadResult)
                            		? (LoadResult) result : LoadResult.empty());
                        }
                    };
                    //Always load info if not from URL (ID3)
	                if (item.isAsset()) {
	                	AssetInfoTask assetTask = new AssetInfoTask(
								taskCompletedListener);
	                	infoTask = assetTask;
	                	try {
							// The asset path is the playlist folder plus the uri. For example,
							// folder "Audio142806" and uri "a.mp3" give "Audio142806/a.mp3"; a
							// null or empty folder uses the uri alone. The folder falls back to
							// "Audio142806" when there is no playlist.
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : "Audio142806";
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
				            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the task never runs, so empty info is
							// posted instead to close the progress dialog.
							e.printStackTrace();
		                    infoTask = null;
		                    pendingTrackInfoItem = null;
		                    if (handler != null) {
		                        handler.post(new Runnable() {
		                            @Override
		                            public void run() {
		                            	Audio142806.this.showTrackInfo(
												item,
												LoadResult.empty());
		                            }
		                        });
		                    }
						}
					}
	                else {
                		RemoteInfoTask remoteTask = new RemoteInfoTask(
									taskCompletedListener);
                		infoTask = remoteTask;
		                remoteTask.execute(new String[]{item.uri});
                }
            }
            }
            else {
                // With no pending item the dialog closes itself. The removal is posted so it runs
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
	}

	/**
	 * Checks the submenu entry that matches the saved modes each time the menu opens. An unknown
	 * repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final int id = R.id.shuffle_mode;
		MenuItem top = menu.findItem(id);
		if (top != null) {
			SubMenu sub = top.getSubMenu();
			if (sub != null) {
				MenuItem item;
				Playlist.ShuffleMode mode = this.loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = sub.findItem(R.id.shuffle_mode_off);
				} else {
					item = sub.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		final int id2 = R.id.repeat_mode;
		MenuItem top2 = menu.findItem(id2);
		if (top2 != null) {
			SubMenu sub2 = top2.getSubMenu();
			if (sub2 != null) {
				MenuItem item;
				Playlist.RepeatMode mode = this.loadRepeatMode();
				int selectedId;
				switch (mode) {
				case OFF:
					selectedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				default:
					selectedId = R.id.repeat_mode_off;
				}
				item = sub2.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty result array means the request was cancelled, and nothing is set. The sound is set
	 * only when the first permission was granted, using the position saved before the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//Permission granted
				setSystemSound(pendingPosition,RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//Permission granted
				setSystemSound(pendingPosition,RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//Permission granted
				setSystemSound(pendingPosition,RingtoneManager.TYPE_ALARM);
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
		// The pending request is cleared after every code, including codes passed to super.
		pendingType=-1;
		pendingPosition=-1;
	}

	/**
	 * Runs when coming back from stopped, only for expandable playlists. The manager's last status
	 * decides what happens: EXPANDED runs a new expansion, SAVED reloads from the file with a
	 * 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable){
            AdHelper.onActivityRestart();
            PlaylistStatus status=Audio142806_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status==PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch, the dialog fields, the menu flags and the title so onCreate can
	 * rebuild the same state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is running; its presence in the Bundle is what tells onCreate
        // to restart the fetch.
        if (this.pendingTrackInfoItem!=null){
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView!=null){
        	View view=trackInfoView.findViewById(R.id.scrollview);
			if (view!=null){
			    trackInfoScrollY=view.getScrollY();
			    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText",statusText);
	}

	/**
	 * Pairs with onStop: two service bindings and four receivers are made here and released there,
	 * so each start/stop cycle leaves nothing registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Get Preferences
		playerType=PodcastPreferences.getPlayerType(this);
		
		// Obtain Audio Service
		if (!this.serviceBound) {
			// serviceBinding prevents a second bindService while the first is still connecting.
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent(
						"com.mivorio.dev616728.app604422.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start with no guard, matching the unconditional
		// unbind in onStop.
		bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		IntentFilter cacheFilter = new IntentFilter(AudioCacheService.DOWNLOADED);
		cacheFilter.addAction(AudioCacheService.ALREADY_IN_CACHE);
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Listens for downloaded and already-cached results so AudioCacheServiceReceiver can start
		// autoplay.
		registerReceiver(cacheReceiver, cacheFilter);
		// Registered only when null; onStop unregisters the receiver and sets it back to null, so
		// each start registers a fresh instance.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev616728.app604422.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Sets up the seek bar now if the service is already bound; otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	/**
	 * Releases everything onStart acquired, after saving the playlist while the list is still
	 * available.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Skipped while the manager is already saving or expanding, since an expansion started
		// with SAVE_AFTER_EXPANDING saves on its own.
		if (playlistExpandable && !Audio142806_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylist();
		}

		// Cancelling lets doInBackground stop at its next isCancelled check, and onPostExecute
		// then skips the redraw.
		if (cacheTask!=null){
			cacheTask.cancel(true);
			cacheTask=null;
		}
		unbindService(cacheConnection);
		unregisterReceiver(cacheReceiver);
		cacheBound = false;

		// Unbinds even if the connection has not completed yet, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
         // The cached views are looked up again on next use. With progressBar null, a pending
         // progressRunnable finds no bar and does not post itself again.
         trackTitleView = null;
         progressBar = null;
         stopRefreshAnimation();  
	}

	/**
	 * A titleColor of -1 leaves the control bar background unchanged. primaryColor is passed on,
	 * where -1 again means the theme foreground.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int primaryColor) {
		if (titleColor != -1) {
			this.toolbarColor = titleColor;
			LinearLayout llayout = findViewById(R.id.music_controls);
			if (llayout!=null){
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		this.applyColorTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position<0) return;
		playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press context menu for the track at the given position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries use the row position as item id so onContextItemSelected can find the track.
		// Invalid positions add nothing. Track info is offered only when the item exists, and
		// ringtone only when hasPhoneService is true.
		AudioItem audioItem;
        if (playlist==null) return;
        if (!playlist.isValidIndex(position)) return;
        audioItem=playlist.getItem(position);
		if (audioItem!=null){
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && this.hasPhoneService()) {
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
        	menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
		if (alarmEnabled) {
        	menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		if (shareEnabled) {
        	menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * -1 reads the foreground color of the toolbar theme, keeping the current value if the theme
	 * attribute is missing; any other value is used as is. The buttons and time texts take
	 * primaryColor, and the shuffle and repeat indicators take tintColor, their off color.
	 */
	private void applyColorTheme(int themeColor) {
		if (themeColor==-1){
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	        if (themeId != 0)
	            this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else {
			this.primaryColor=themeColor;
		}
		// tintColor is recomputed from the new primaryColor every time, so the two colors always
		// match the same theme.
		tintColor=primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId!=0){
			tintColor=ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),primaryColor);
		}
		
		//COLOR PLAY BUTTON
		ImageView imageView = findViewById(R.id.play);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		//COLOR PAUSE BUTTON
		imageView = findViewById(R.id.pause);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		//COLOR TRACK TITLE
		TextView textView = findViewById(R.id.track_title);
    if (textView != null)
		  textView.setTextColor(primaryColor);

		//COLOR CURRENT TIME
		textView = findViewById(R.id.time_current);
    if (textView != null)
		  textView.setTextColor(primaryColor);

		//COLOR PREVIOUS BUTTON
		imageView = findViewById(R.id.prev);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		//COLOR NEXT BUTTON
		imageView = findViewById(R.id.next);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		//COLOR INDICATOR_SHUFFLE
		imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null)
		  imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		//COLOR INDICATOR_REPEAT
		imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null)
		  imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		//COLOR TOTAL TIME
		textView = findViewById(R.id.time_total);
    if (textView != null)
		  textView.setTextColor(primaryColor);
	}

    /**
     * Builds the share text for one item. For example, title "Song", artist "Band" and album
     * "Disc" give "Song (Band, Disc)", and album alone gives "Song (Disc)". A shareable URL
     * follows after one space, and with no title the URL is used alone. A non-empty result is
     * wrapped in the listening_to string; with no title and no URL it is "".
     */
    private String buildListeningText(AudioItem audioItem) {
        // The result starts empty and is wrapped only at the end, so callers can test for "" and
        // substitute their own fallback.
        String text="";
        if (audioItem!=null){
            String title=audioItem.title;
            if (title!=null && title.length()>0){
            	String artist=audioItem.artist;
            	String album=audioItem.album;
            	String year=audioItem.year;
            	String metadata="";
            	boolean hasArtist=artist!=null && artist.length()>0;
            	boolean hasAlbum=album!=null && album.length()>0;
            	boolean hasYear=year!=null && year.length()>0;
            	// The other combinations follow the same rule: artist and year give "Song (Band,
            	// 1999)", year alone gives "Song (1999)", and all three give "Song (Band, Disc,
            	// 1999)".
            	if (hasArtist || hasAlbum || hasYear){
            		//Show ID3 metadata if any is present
            		metadata=title+" (";
            		if (hasArtist){
            			metadata+=artist;
            			if (hasAlbum){
            				metadata+=", "+album;
            			}
            			if (hasYear){
            				metadata+=", "+year;
            			}
            		}
            		else if (hasAlbum){
            			metadata+=album;
            			if (hasYear){
            				metadata+=", "+year;
            			}
            		}
            		else if (hasYear){
            			metadata+=year;
            		}
            		metadata+=")";
            	}
            	else {
            		//Just show title
            		metadata=title;
            	}
                // The uri is appended only when the item reports it as shareable, so a local file
                // path is not shared.
                text= metadata;
                if (audioItem.isUrlShareable()){
                    if (text.length()>0) {
                        text+=" ";
                    }
                    text+=audioItem.uri;
                }
            }
            else {
                //Fall back to the URL
                String url=audioItem.uri;
                // Without a title, the uri is used only when non-empty; otherwise the result stays
                // "".
                if (url!=null && url.length()>0){
                    text=audioItem.uri;
                }
            }
        }
        // A non-empty text is placed into the listening_to format string; "" is returned
        // unchanged.
        return text.length() == 0 ? text : getString(R.string.listening_to,text);
    }

	/**
	 * Sets the system sound once external storage may be written.
	 * @param type one of the REQUEST_WRITE_EXTERNAL_STORAGE_FOR_* codes
	 * @param position track position in the playlist
	 */
	private void handleStoragePermission(final int type, final int position) {
		// Check if the Manifest.permission.WRITE_EXTERNAL_STORAGE permission
		// is granted
		pendingType=type;
		// Both fields are set before asking, because the permission result arrives later in
		// onRequestPermissionsResult, which reads pendingPosition.
		pendingPosition=position;
		// Storage permission is checked on top of write-settings permission, so a sound can only
		// be set when both are granted.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says an explanation is due, a confirm dialog comes first. OK requests
			// the permission with pendingType as the request code; cancel, the back button or any
			// other button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							//Yes button clicked
							ActivityCompat.requestPermissions(Audio142806.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						// The negative button deliberately falls into default, so declining and
						// any unexpected button both clear the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
						default:
							pendingType=-1;
							pendingPosition=-1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType=-1;
						pendingPosition=-1;
					}
				});				
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
			// Permission already granted: the sound is set now, and the pending request is cleared
			// right after.
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setSystemSound(position,RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
				setSystemSound(position,RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
				setSystemSound(position,RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType=-1;
			pendingPosition=-1;
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if it is at most maxAgeMilliSecs old. The
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		
    	Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.LOAD",
	    		null,
	    		this,Audio142806_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME","Audio142806_playlist.json");
	            intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and an optional result. Artist, album and year are
	 * always set to "", so those sections stay hidden whatever the source.
	 */
	private void setTrackInfo(final AudioItem item,
			final LoadResult result) {
		String newLine = System.getProperty("line.separator");
		// A real result adds its title below the item title. For example, "News" and "Live show"
		// give "News", two line breaks, then "Live show". It also adds a five-line status block:
		// online state, current/limit listeners, peak, max and bitrate.
		if (result!=null && result!=LoadResult.empty()){
			String resultDesc=result.getTitle();
			if (resultDesc.length()>0){
				trackInfoTitle=item.title
						+newLine+newLine
						+resultDesc;
			}
			else{
				trackInfoTitle=item.title;
			}
			// Any nonzero online value shows as online.
			trackInfoShoutcast=getString(result.online!=0 ? 
						R.string.metadata_status_online :
							R.string.metadata_status_offline)
                    +newLine+getString(R.string.metadata_current_listeners,
                            result.currentListeners,result.listenerLimit)
                            +newLine+getString(R.string.metadata_peak_listeners,
                                    result.peakListeners)
                                    +newLine+getString(R.string.metadata_max_listeners,
                                            result.maxListeners)
                                            +newLine+getString(R.string.metadata_bitrate,
                                                    result.bitrate);

		}
		else{
				trackInfoTitle=item.title;
				trackInfoShoutcast="";
		}
		// The description always comes from the item, not from the result.
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=item.description;
	}

	/**
	 * Safe to call from task callbacks: the task fields are cleared at once, and all dialog work
	 * is posted to the main thread. The posted work removes the progress dialog, fills the fields,
	 * resets the scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask=null;
		pendingTrackInfoItem=null;
		if (handler!=null){
			handler.post(new Runnable() {
	            @Override
	            public void run() {
	            	removeDialog(DIALOG_GETTING_TRACK_INFO);
	            	setTrackInfo(item, result);
	            	trackInfoScrollY=0;
	            	showingTrackInfo=true;
				  	showDialog(DIALOG_INFO);
				  	isDifferentFromLastHtml(item.uri);
				}});
		}
	}

	/**
	 * Makes newPlaylist the service's playlist while keeping the service's current track when
	 * possible. If the service already holds a different list that does not match the playlist
	 * field (which callers here have already set to newPlaylist), the service is left alone. In
	 * every other case the service's playback state is copied onto the new list before it is
	 * handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService!=null && newPlaylist!=null){
			Playlist servicePlayList=audioService.getPlaylist();
			if (servicePlayList!=null){
				Playlist.checkConsistency();
				// The index is carried over only when the service's list differs from the playlist
				// field but isSamePlaylist says it is the same list as newPlaylist.
				if (!servicePlayList.matches(playlist)){
					if (!servicePlayList.isSamePlaylist(newPlaylist)){
						return;
					}
					// The service's own index is trusted only if it still points at the service's
					// current item. Otherwise the item is searched in the new list, first by item
					// and then by uri. For example, if index 3 no longer matches and the item is
					// found at 5, the new list's index becomes 5.
					int trackIndex=servicePlayList.getCurrentIndex();
					if (trackIndex==-1 || !AudioItem.areSame(servicePlayList.getItem(trackIndex),audioService.getCurrentItem())){
						AudioItem currentItem=audioService.getCurrentItem();
						if (currentItem!=null){
							trackIndex=newPlaylist.indexOf(currentItem);
							if (trackIndex==-1){
								trackIndex=newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex=-1;
						}
					}
					// An index of -1 is invalid here, so the new list keeps its own current index.
					if (newPlaylist.isValidIndex(trackIndex)){
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied even when no index was carried over, so the new list reports the
				// service's real state.
				newPlaylist.playbackState=audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition=0;
		}
	}

	/**
	 * Applies the mode to the local list first, then to the service's list, then to the indicator
	 * and preferences. A null message shows no toast, as when the mode is chosen from the options
	 * menu.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			//Shuffle immediately
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows are redrawn in the new order, so a tapped row plays the track it shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		// Switching back to SEQUENTIAL only changes the mode field on both lists; neither list is
		// reordered here.
		Playlist servicePlaylist=(audioService!=null) ? audioService.getPlaylist() : null;
		if (servicePlaylist!=null){
			//Shuffle the service playlist unless it has the same tracks as this one
			servicePlaylist.shuffleMode=mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist the service list is always reshuffled; otherwise it is
				// reshuffled only when it does not share the local list's order.
				if (playlist!=null ? !servicePlaylist.sharesOrderWith(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
	    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
	      SharedPreferences.Editor editor = preferences.edit();
	      if (editor != null) {
	        editor.putString("PLAYLIST_MODE", mode.name());
	  	    // commit writes synchronously, so loadShuffleMode sees the new mode right after this
	  	    // call.
	  	    editor.commit();
	      }
	    }
		if (message!=null && message.length()>0){
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps whatever icon is set and changes only the color to primaryColor; off and
	 * any other value restore the shuffle icon in tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView==null) return;
		switch (mode) {
		case SEQUENTIAL:
			//SHUFFLE OFF :  Switch to different icon, but keep color same on play controls bar.
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			//SHUFFLE ON : Use primary color of current theme
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:  //Invalid:  Reset to default
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * OFF and ALL_TRACKS use the same icon and differ only in color, tintColor versus
	 * primaryColor; ONE_TRACK has its own icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView==null) return;
		switch (mode) {
		case OFF:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		
	}

	/**
	 * Pushes the mode to the service and the local list, updates the indicator, and saves the mode
	 * with commit so the next loadRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message!=null && message.length()>0){
			showToast(message);
		}
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so this always returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		     /* check if writing system settings is allowed:
			   *  for the API level 23 and later, you need the system
			   *  permission "Manifest.permission.WRITE_SETTINGS".
			   */
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}

  /**
   * @param message May be null
   * @param clickListener
   * @param cancelListener
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
			// The same listener handles both buttons and tells them apart by its which argument;
			// the cancel listener covers dismissal by back or touching outside.
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
		    .show();
  }

  /**
   * Stores the request, then asks whether to open the system write-settings screen for this
   * package. OK starts it with REQUEST_PERMISSION_TO_SET_RINGTONE so onActivityResult can continue
   * the request; any other answer clears it.
   */
  private void showWriteSettingsDialog(final int type, final int position) {
		// Ask the user to allow writing system settings.
		pendingType=type;
		pendingPosition=position;
	      String message = getString(R.string.write_settings_permission_request);
	      this.showConfirmDialog(message,
	 			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					{
					  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					  intent.setData(Uri.parse("package:com.mivorio.dev616728.app604422"));
					  startActivityForResult(intent, REQUEST_PERMISSION_TO_SET_RINGTONE);
					}
					break;
				// Falls through to default on purpose, so both the negative button and any other
				// button clear the pending request.
				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
				default:
					pendingType=-1;
					pendingPosition=-1;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType=-1;
				pendingPosition=-1;
			}
		});
}

	/**
	 * Null or empty messages are ignored, so callers may pass an optional message directly.
	 */
	private void showToast(String message) {
		if (message==null || message.length()==0) return;
		if (toast==null){
			toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast!=null){
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * @return true if there is no telephony service or the device has a phone radio
	 */
	private boolean hasPhoneService() {
		// Only a TelephonyManager that reports PHONE_TYPE_NONE gives false; a missing manager
		// leaves the result true.
		boolean idle=true;
		TelephonyManager manager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager!=null){
			idle=(manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
		}
		return idle;
	}

	/**
	 * @param type will be one of:
	 *  RingtoneManager.TYPE_RINGTONE
	 *  RingtoneManager.TYPE_NOTIFICATION
	 *  RingtoneManager.TYPE_ALARM
	 */
	private void setSystemSound(int position, int type) {
		// Checks in order: external storage mounted, playlist present, valid row, not a live
		// stream, and for ringtones a phone radio. Each failure shows a toast naming the sound
		// type. On success, SetRingtoneService gets the item, the playlist folder and the type.
		Intent intent;
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state blocks the
        // request.
        if (!("mounted".equals(Environment.getExternalStorageState()))){
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        			getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem audioItem=(playlist.isValidIndex(position)) ?
                    playlist.getItem(position) : null;

            if (audioItem!=null){
          	boolean remote=audioItem.source.isLiveStream(); 
          	if (remote){
              	Toast.makeText(this, getString(
                    	R.string.unable_to_set_live_stream,getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          	}
          	else if (!hasPhoneService() && type==RingtoneManager.TYPE_RINGTONE){
          		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();        		
          	}
          	else {
          	    intent = new Intent(this,SetRingtoneService.class);
          	    intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_ITEM", audioItem);
          	    intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.AUDIO_FOLDER",
          	    		playlist.folder);
          	    intent.putExtra("com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_TYPE", type);
          	    startService(intent);
          	}
            }
            else{
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type){
        case RingtoneManager.TYPE_RINGTONE :
        	name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION :
        	name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM :
        	name = getString(R.string.alarm_sound);
            break;
        default:
        	throw new IllegalArgumentException("Invalid type: "+type);
        }
        return name;
    }

	/**
	 * The view is looked up once and cached; onStop does not clear it, so it stays cached across
	 * restarts.
	 */
	private void setTotalTimeText(String text) {
		TextView textView = timeTotalView;
		if (textView==null){
			textView = findViewById(R.id.time_total);
			timeTotalView=textView;
		}
		if (textView!=null){
			textView.setText(text);
		}
	}

	/**
	 * Sets the local current index, then reads the row through the adapter as a bounds check. A
	 * missing adapter or item stops here before anything is sent to the service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter!=null) ?
				adapter.getItem(position) : null;
		if (audioItem == null) return;
		// Without a bound service nothing plays; the local index has still moved.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Every path that hands the service a playlist also zeroes startPosition and clears
			// resume before sending a command.
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio142806.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Clearing trackTitleView makes the next updateSeekBar, once the service is prepared,
			// rewrite the title from its now-playing text.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind, so
			// onServiceConnected will set up the seek bar; otherwise the bar is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		TextView textView = timeCurrentView;
		if (textView==null){
			textView = findViewById(R.id.time_current);
			timeCurrentView=textView;
		}
		if (textView!=null){
			textView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName() {
		String eventName = (("Audio").toLowerCase()+"_event");
		return eventName;
	}

	/**
	 * Also records the text in statusText so onSaveInstanceState keeps it.
	 */
	private void setTrackTitle(String title) {
		statusText=title;
		TextView textView = this.trackTitleView;
		if (textView==null){
			textView = findViewById(R.id.track_title);
			trackTitleView=textView;
		}
		if (textView!=null){
			textView.setText(title);
		}
	}

	/**
	 * False without a cache service or a non-empty url; otherwise it checks the file at the path
	 * the cache service gives for that url.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService!=null && url!=null && url.length()>0
				&& new File(cacheService.getCacheFilePath(url)).exists();
	}

    /**
     * Plays a track once its download finishes, but only when the broadcast carries AUTOPLAY and
     * its uri is found in the current playlist.
     */
    public class AudioCacheServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int position = (playlist != null) ? playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) : -1;
			if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && position != -1) {
				playTrack(position);
			}
		}
	}

	/**
	 * Updates the UI from AudioService broadcasts. Every broadcast is ignored unless the service
	 * holds this activity's playlist, so another list's events do not change this screen.
	 */
	public class AudioServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState state = null;
			String action = intent.getAction();
	        if (isPlayingCurrentPlaylist()){
				if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateExtra = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
					int playerExtra = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
					// The state travels as an enum name string; valueOf turns it back into the
					// constant.
					state = AudioService.PlaybackState.valueOf(stateExtra);
					switch (state) {
						case Preparing:
							String title = "";
							if (audioService!=null){
								title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							// Preparing shows the pause button, stops any blinking and resets the
							// bar and the time to zero.
							updatePlayPauseButtons(true);
							if (blinker!=null && timeCurrentView!=null){
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (progressBar!=null){
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (progressBar==null)
								progressBar=findViewById(R.id.seekbar);
							if (progressBar!=null)
								progressBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker!=null && timeCurrentView!=null){
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked unless it already shows the no-track
							// placeholder.
							if (statusText!=null && !statusText.equals(getString(R.string.no_track))){
								setTrackTitle("");
							}
							break;
						case Playing :
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker!=null && timeCurrentView!=null){
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Paused shows the play button and starts blinking the current time;
							// the other states stop the blink.
							updatePlayPauseButtons(false);
							//Blink the current time while paused
							if (blinker!=null) blinker.start();
							break;
						default:
							break;
					}
					// Every state change redraws the rows and starts a PlaylistCacheTask to bring
					// cache statuses in line with the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					cacheTask = new PlaylistCacheTask();
					cacheTask.execute();
				} else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED"
						.equals(action)) {
					int progress;
					// Position updates are dropped while no bar is cached, for example between
					// onStop and the next updateSeekBar.
					if (progressBar != null) {
						progress = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
						progressBar.setProgress(progress);
						String totalTime = TimeFormatter.format(progress);
						setCurrentTimeText(totalTime);
					}
				} else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the no-track placeholder.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						// While the service is stopped, a new text is shown as blank, unless the
						// title already holds the placeholder.
						if (audioService!=null
								&& audioService.getPlaybackState()==AudioService.PlaybackState.Stopped
								&& statusText!=null
								&& !statusText.equals(getString(R.string.no_track))){
							title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.mivorio.dev616728.app604422.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.mivorio.dev616728.app604422.broadcast.ERROR".equals(action)) {
					// Errors replace the title with the service's message; without a message the
					// title stays as is.
					String text = intent
							.getStringExtra("com.mivorio.dev616728.app604422.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
	        }
		}
	}
	
	/**
	 * Receives broadcast messages from service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev616728.app604422.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev616728.app604422.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Callback for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder, restores the seek bar and blink state, then settles
		// which playlist both sides use.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get MyService instance
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)(binder.serviceRef).get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused){
				if (blinker!=null) blinker.start();
			}
			// If the service already holds an equivalent non-empty list, this activity adopts that
			// instance so both share one object and one current index; an empty or missing service
			// list is replaced by the local one.
			if (playlist != null && audioService!=null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist!=null && otherPlaylist.size()!=0){
					if (playlist.isSamePlaylist(otherPlaylist)){
						//IF other playlist is equivalent to this one, use it
						playlist=otherPlaylist;
						audioService.startPosition=0;
		     		    audioService.setResumeEnabled(false);
					      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					      if (adapter != null) {
					    	  adapter.setPlaylist(otherPlaylist);
					      }
					}
				}
				else {
					//Set the playlist in service if it is not already set
     		    audioService.setPlaylist(playlist);
     		audioService.startPosition=0; 
     	    audioService.setResumeEnabled(false);
				}
				// needsRefresh is true only on a fresh start, so track 0 is requested once and not
				// again after a rotation, and only if the service is stopped or paused on another list.
				if (needsRefresh) {
					if (audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist())==false)) {
						playTrack(0);
					}
					needsRefresh=false;
				}
			}
			// Indicators are refreshed here because their colors depend on the modes saved before
			// the service was available.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Callback for service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Makes the cache service known to the adapter so rows can show cache status, and asks it
		// to use this screen's cache file.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get MyService instance
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)(binder.serviceRef).get();
			cacheBound = true;
			cacheService.requestCache("Audio142806_cache.dat");
			// The adapter may not exist yet; refreshList passes cacheService when it creates one.
			if (recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(cacheService);
			}
		}

		// Clears the flag and cacheManager; cacheService keeps its reference.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheManager=null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible. The stop paths in
	 * AudioServiceReceiver make it visible again.
	 */
	private BlinkController blinker= new BlinkController(new Runnable() {	
		@Override
		public void run() {
		 	if (timeCurrentView != null){
			    if (blinkOn){
			    	timeCurrentView.setVisibility(View.VISIBLE);
			    }
			    else{
			        	timeCurrentView.setVisibility(View.INVISIBLE);
			        }
		    	blinkOn=!blinkOn;
		    }
			}
	}
			);
	/**
	 * Looks the bar up again on each call, since onStop clears it. The bar is enabled only while
	 * the service holds this playlist; otherwise it is disabled and left as is.
	 */
	private void updateSeekBar() {
		progressBar=findViewById(R.id.seekbar);
		final SeekBar seekBar=progressBar;
		if (seekBar!=null){
			if (audioService!=null && isPlayingCurrentPlaylist()){
				seekBar.setEnabled(true);
				if (audioService.isPrepared()){
					// Max is the track duration, so progress values are in the same units as
					// getCurrentPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
				 	if (trackTitleView==null){
				    	setTrackTitle(audioService.getNowPlayingText());
				 	}
					int progress = audioService.getCurrentPosition();
				 	// -1 means the position is unknown, and it is shown as 0:00.
				 	if (progress!=-1){
						seekBar.setProgress(progress);
						String currentTime=TimeFormatter.format(progress);
						setCurrentTimeText(currentTime);
					}
					else{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration=audioService.getDuration();
					if (duration!=-1){
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else{
						setTotalTimeText("0:00");
					}
					// Starts the progress loop only while playing; progressRunnable keeps posting
					// itself once per second.
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
		 	else {
		 		seekBar.setProgress(0);
		 	}
				// A user drag seeks only when the service still holds this playlist, but the time
				// text follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null){
								if (isPlayingCurrentPlaylist()){
									audioService.seekTo(progress);
								}
						    	String currentTime=TimeFormatter.format(progress);
						    	setCurrentTimeText(currentTime);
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
				//SHOW IF PAUSED FROM SEEK
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	 }

	/**
	 * Polls the service once a second. It stops posting itself once the service is no longer
	 * playing, the service reference is gone, or the bar is cleared.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
			 	if (progressBar != null) {
				int progress = audioService.getCurrentPosition();
						if (progress!=-1){
							progressBar.setProgress(progress);
							String currentTime=TimeFormatter.format(progress);
							setCurrentTimeText(currentTime);
					}
					else{
							progressBar.setProgress(progress);
							setCurrentTimeText("0:00");
						}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * The list travels through the static Audio142806_PlaylistManager.setPlaylist rather than the
	 * intent; only the file name goes as an extra. The reply arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.SAVE",
				null,
				this,Audio142806_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME","Audio142806_playlist.json");
		Audio142806_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
    /**
     * Receives broadcast messages from service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	public PlaylistManagerReceiver() {
    	}
    	
    	/**
    	 * Applies the manager's results. A loaded or expanded list replaces the playlist field,
    	 * gets the saved modes, is synced into the service and is shown.
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
         	// Computed before the playlist is replaced: true when the service has no list or holds
         	// the one this activity showed until now. It can only be true when audioService is
         	// non-null, so the dereferences below are covered.
         	boolean refreshInSameList=(audioService!=null && 
         			(audioService.getPlaylist()==null ||
         					audioService.getPlaylist().isSamePlaylist(playlist)));
     		// The saved modes are reapplied because a loaded or expanded list brings its own
     		// stored modes.
     		Playlist.RepeatMode repeatMode = loadRepeatMode();
     		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    		if("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist otherPlaylist=Audio142806_PlaylistManager.getPlaylist();
                if (otherPlaylist!=null){
                	playlist=otherPlaylist;
                	playlist.repeatMode=repeatMode;
                	playlist.shuffleMode=shuffleMode;
                	syncServicePlaylist(playlist);
					refreshList();
	         		updateShuffleIndicator(loadShuffleMode());
	         		updateRepeatIndicator(loadRepeatMode());
					// A freshly loaded list is saved back at once; an expansion instead saves
					// through its SAVE_AFTER_EXPANDING extra.
					savePlaylist();
	         		// When the service was on the old version of this list, it is switched to the
	         		// new instance even if syncServicePlaylist returned early.
	         		if(refreshInSameList){
	                    audioService.setPlaylist(playlist);
	         		    audioService.startPosition=0; 
	         		}
	                updateSeekBar();
					if (audioService!=null && isPlayingCurrentPlaylist()){
						if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused){
							if (blinker!=null) blinker.start();
						}
					}
				}
    		}
    		else if("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resources.
				expandPlaylist();
    		}
    		else if("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, and the refresh animation is
                // stopped whether or not a list came back.
                Playlist otherPlaylist=Audio142806_PlaylistManager.getPlaylist();
                if (otherPlaylist!=null){
                	playlist=otherPlaylist;
                	playlist.repeatMode=repeatMode;
                	playlist.shuffleMode=shuffleMode;
                	syncServicePlaylist(playlist);
					refreshList();
	         		updateShuffleIndicator(loadShuffleMode());
	         		updateRepeatIndicator(loadRepeatMode());
					if(refreshInSameList){
	                    audioService.setPlaylist(playlist);
	         		    audioService.startPosition=0; 
	         		}
				}
				stopRefreshAnimation();
    		}
    		else if("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}
    		else if("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusExtra = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
    			if (statusExtra!=null){
    				// Only ERROR_EXPANDING affects this screen, by stopping the refresh animation;
    				// other error statuses are ignored.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
    				switch (status){
    				case ERROR_EXPANDING:
    					stopRefreshAnimation();
    					break;
    				default:
    				}
    			}
    		}
    	}
    }
    
	/**
	 * Creates the adapter on first use, with cacheService, which may still be null, and afterwards
	 * only swaps its playlist. It then scrolls to the row saved by savePlaybackState.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio142806));
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(cacheService);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
			      int  listIndex = preferences.getInt("listIndex", 0);
			      if (layoutManager != null) {
			    	  layoutManager.scrollToPosition(listIndex);
			      }
			}
			// First-start autoplay: track 0 plays only if the service is stopped, or paused on a
			// different list. needsRefresh is cleared either way, so this happens at most once.
			if (this.needsRefresh && playlist!=null && audioService!=null){
				boolean activePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && activePlaylist==false)) {
				  playTrack(0);
				}
				needsRefresh=false;
			}
		}
	}

	/**
	 * The saved name wins, with OFF when nothing is saved. Enum.valueOf throws on a name that is
	 * not a constant, so the fallbacks below run only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
	    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
		    String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		    repeatMode = Playlist.RepeatMode.valueOf(mode);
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
	 * Same lookup as loadRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
	    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev616728.app604422.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
		    String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		    shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, so refreshList can
	 * scroll back to it. Also stores the playlist's playback state name and current index when a
	 * playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						AudioService.PlaybackState playerState = playlist.playbackState;
						int currentTrack = playlist.getCurrentIndex();
	
						editor.putString("playerState", playerState.name());
						editor.putInt("currentTrack", currentTrack);
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty list that has this screen's cache key and the saved modes,
	 * then asks it to expand the four resource arrays. The result is saved to the JSON file
	 * afterwards and arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		String playlistPath="Audio142806/playlist_604422_616728_142806";
		Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142806.PlaylistManager.action.EXPAND",
				null,
  		        getApplicationContext(),Audio142806_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = playlistPath;	
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;				
		builder.shuffleMode = this.loadShuffleMode();
		builder.repeatMode = this.loadRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// Set before the intent starts, so the list already exists when the manager works on the
		// request.
		Audio142806_PlaylistManager.setPlaylist(builder.build());
		
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142806_track_files);
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142806_track_titles);
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142806_track_descriptions);
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142806_track_types);    
			intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME","Audio142806_playlist.json");
			intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startRefreshAnimation();
	}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService!=null &&
				playlist!=null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts the refresh animation, or defers it until the menu item exists.
	 */
	private void startRefreshAnimation() {
		// If the menu item does not exist yet, only refreshPending is set, and onCreateOptionsMenu
		// starts the animation later.
		if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	/**
	 * Always clears refreshPending, so a stop before the menu exists also cancels a deferred
	 * start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist; a playing service on another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean notPlaying=!(playing && isPlayingCurrentPlaylist());
		ImageButton button =playButton;
		if (button==null){
			button = findViewById(R.id.play);
			playButton=button;
		}
		if (button!=null){
			if (!notPlaying){
				button.setVisibility(View.GONE);
			}
			else{
				button.setVisibility(View.VISIBLE);
			}
		}
		button =pauseButton;
		if (button==null){
			button = findViewById(R.id.pause);
			pauseButton=button;
		}
		if (button!=null){
			if (!notPlaying){
				button.setVisibility(View.VISIBLE);
			}
			else{
				button.setVisibility(View.GONE);
			}
		}
	}

   	/**
   	 * A null url gives false, so a null uri is treated like the last bad URL.
   	 */
   	private boolean isDifferentFromLastHtml(String url) {
   		return (url!=null && !url.equals(lastBadHtml));
   	}

      /**
       * Brings the cache service's per-track records in line with files on disk and with the
       * playback state, off the UI thread. It returns whether any record changed.
       */
      final class PlaylistCacheTask extends AsyncTask<Object, Boolean, Boolean> {

    	@Override
        protected void onCancelled() {
        }

    	@Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when a record changed and the task was not cancelled.
            if (!isCancelled()){
		        if (changed){
		        	Audio142806 myActivity=Audio142806.this;
				    RecyclerView myRecyclerView=myActivity.recyclerView;
				    if (myRecyclerView!=null){
                        RecyclerView.Adapter myAdapter = myRecyclerView.getAdapter();
    			    if (myAdapter!=null){
				          myAdapter.notifyDataSetChanged();
		              }
				    }
	           }
            }
       }
    	  
		/* 
		 * Background Task: keeps cache entries consistent with files and playback state
		 */
    	@Override
		protected Boolean doInBackground(Object... requests) {
          // Does nothing and reports no change without both a playlist and a cache service. Every
          // loop checks isCancelled so onStop can end it early.
          int trackCount;
          boolean changed=false;
		  if (playlist!=null && cacheService!=null){
	            // keepCached turns false when storage is unavailable, which marks every available
	            // entry unavailable. downloadQueued lets queued entries start downloading.
	            final boolean keepCached=CachePolicy.isStorageAvailable();
	            final boolean downloadQueued=CachePolicy.isAutoDownloadEnabled();

        		if (audioService!=null){
                  boolean sameList=playlist.isSamePlaylist(
                           audioService.getPlaylist());
                  // AudioItem.empty() stands in for the current item when the service holds
                  // another list, so no row counts as current.
                  AudioItem currentItem=sameList ? audioService.getCurrentItem() : AudioItem.empty();
		          trackCount = playlist.size();
	              for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
		            AudioItem audioItem = playlist.getItem(i);
    		        if (audioItem!=null){
  			          final String uri=audioItem.uri;
    		          final boolean current=audioItem.isSameAs(currentItem);
    		          if (cacheService.hasItem(uri)){
    		        	  // An entry stays available only while storage is usable and its file
    		        	  // exists; otherwise it is marked unavailable.
    		        	  CacheItem cacheItem=cacheService.getItem(uri);
    		        	  //ENFORCE DELETE POLICY
    		        	  if (cacheItem.available && !(keepCached && cachedFileExists(uri))){
    		        		  //Remove from cache service to resolve inconsistency
    		        		  cacheService.setAvailable(uri, false);
    		        		  changed = true;
    		        	  }
    		        	  //ENFORCE DOWNLOAD POLICY
    		        	  CacheItem.ItemStatus status=cacheItem.status;
    		        	  // Queued entries start a plain download only for downloadable items that
    		        	  // are not live streams.
    		        	  if (downloadQueued && status==CacheItem.ItemStatus.QUEUED){
    		        		  if(audioItem.isDownloadable() && !audioItem.source.isLiveStream()){
    		        			  cacheService.download(audioItem.uri, false, false);
    		        		  }
    		        	  }
    		        	  else if ((status==CacheItem.ItemStatus.PLAYING ||
    		        			  status==CacheItem.ItemStatus.STREAMING) && (!sameList || !current)){
    		        		  // A PLAYING or STREAMING mark on any row other than the service's
    		        		  // current track is reset to STOPPED.
    		        		  cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
    		        		  changed=true;
    		        	  }
    		          }
		            //MAKE SURE CACHE SERVICE KNOWS WHAT'S GOING ON
				    if (sameList && current){
				    	// The current track's entry is set to STREAMING or PLAYING while playing,
				    	// and to PAUSED while paused; a stopped service leaves it unchanged.
				    	if (audioService.isPlaying()){
				           if (audioService.isStreaming()){
						    	    cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
	        				        changed=true;
					           }
					           else {
							    	    cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
		           				        changed=true;
					           }
					       }
					       else if (audioService.isPaused()){
							   	    cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
			          				changed=true;
					       }
				     }
	              }
		       }
	        }
        	else{
              // Without the audio service, only the availability rule runs; no status changes are
              // made.
              trackCount = playlist.size();
              for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                AudioItem audioItem = playlist.getItem(i);
        		if (audioItem!=null){
    			   final String uri=audioItem.uri;
		           //ENFORCE DELETE POLICY
    			   if (cacheService.hasItem(uri) && cacheService.getItem(uri).available
    					   && !(keepCached && cachedFileExists(uri))){
    				   cacheService.setAvailable(uri, false);
    				   changed = true;
    			   }
        		}
              }
        	}
		}   	
		else {
			changed=false;
		}
		return changed;
    }
    }
}
