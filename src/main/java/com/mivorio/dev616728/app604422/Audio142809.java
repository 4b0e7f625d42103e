/*
 * Shows an audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives two bound services. It controls AudioService with action intents and
 * with direct calls once bound, and it uses AudioCacheService to download, cancel, delete and
 * track cached copies of tracks. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio142809_PlaylistManager, whose replies arrive as broadcasts that
 * replace the playlist and sync it into AudioService. Services are bound and receivers registered
 * in onStart, and all are released again in onStop. Shuffle and repeat modes persist in shared
 * preferences. Setting a track as a system sound runs a chain of permission steps that keep the
 * request in pendingType and pendingPosition.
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

public class Audio142809 extends
		MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled=true; 
	/**
	 * Context-menu actions are carried as the menu item's group id, while the item id carries the
	 * list position; onContextItemSelected switches on the group.
	 */
	private static final int MENU_RINGTONE=1;
	private static final int MENU_NOTIFICATION_SOUND=2;
	private static final int MENU_ALARM_SOUND=3;
	private static final int MENU_SHARE=4;
	private static final int MENU_TRACK_INFO = 6;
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
	 * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each value doubles as the pendingType code and as the runtime-permission request code, so
	 * onRequestPermissionsResult can tell which kind of system sound to set.
	 */
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE=1;
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND=2;
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND=3;
	/**
	 * Request code for the system write-settings screen; its result comes back through
	 * onActivityResult.
	 */
	protected static final int REQUEST_PERMISSION_TO_SET_RINGTONE=50;
	private int toolbarColor;
	int accentColor = -1;
	/**
	 * A system-sound request waiting on permission dialogs; -1 in either field means nothing is
	 * pending, and every outcome resets both to -1.
	 */
	private int pendingType=-1;
	private int pendingPosition=-1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private static ParentChecker parentChecker = new ParentChecker();
	private int primaryColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set before bindService returns, so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInOptionsMenu = true;
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that builds the activity's
	 * UI; the track-info task callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	private int displayRotation=-1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Registered on every onStart and unregistered on every onStop, so the two calls must stay
	 * paired.
	 */
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private PlaylistCacheTask cacheTask;
	/**
	 * True only on a fresh creation. The first time both a playlist and the service are present,
	 * playback of track 0 may start once, and then the flag is cleared.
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
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh action stays in the options menu; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The track-info strings are filled by setTrackInfo, shown by onPrepareDialog and kept across
	 * recreation by onSaveInstanceState.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackGenre;
	String trackComment;
	String trackUrl;
	/**
	 * Item whose info is being fetched while the progress dialog is up; it survives recreation
	 * under "GettingTrackInfo", so the fetch restarts.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TaskBase infoTask;
	/**
	 * Compared with a stream URI by isDifferentFromLastHtml and saved under "LastBad7Html";
	 * volatile because background callbacks and the UI thread both touch activity state.
	 */
	volatile String errorMessage;

	public Audio142809() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = null;
		
		title=getString(R.string.Audio142809_activity_title);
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
	
	@Override
	protected boolean isParentReachable(){
		String themeTag="material";
        
        // The fixed theme tag "material" is passed to the shared static checker.
        return parentChecker.isReachable(this,themeTag);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns here from the system write-settings screen. If writing is now allowed and a
		// request is pending, the flow continues to the storage-permission step; otherwise the
		// pending request is dropped.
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
		// Always forwarded, so the superclass still sees other request codes.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		if (view==null) return;
		final int id = view.getId();
		if (id == R.id.play) {
			// Play first hands the service this playlist, then sends the play action with the
			// current index, or 0 when there is no playlist.
			if (audioService!=null){
				audioService.setPlaylist(playlist);
				audioService.startPosition=0;
        	    intent = new Intent(audioService.getPlayAction(), null, this,
        	    		audioService.getClass());
        	    int trackIndex=(playlist!=null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX", trackIndex);
		  		// The player-type extra is always 0 on this path.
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
			// When the service plays this playlist, the service steps the track itself. Otherwise
			// only the local cursor moves and the whole list is redrawn so the highlighted row
			// follows it.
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
			// The toggle reads the persisted mode rather than the playlist field, so it flips
			// whatever was last saved.
			Playlist.ShuffleMode mode = this.loadShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = this.loadRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		boolean itemHandled = false;
		String text;
		Intent intent;
		// The item id is the list position set in onCreateItemContextMenu, and -1 marks items that
		// this menu did not add.
		final int position = item.getItemId();
		int groupIndex;

		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			groupIndex = item.getGroupId();
			switch (groupIndex) {
			// If system settings are already writable, the flow goes straight to the
			// storage-permission step. Otherwise the user is first sent to the write-settings
			// screen, and the flow resumes in onActivityResult.
			case MENU_RINGTONE:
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
			// Builds share text from the row's metadata; when buildListeningText returns empty,
			// the text falls back to the app name inside the listening_to string.
			case MENU_SHARE:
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
			// Only records the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
			case MENU_TRACK_INFO:
				if (playlist!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null){
                        this.pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_LOAD:
				if (playlist!=null){
					audioItem = playlist.getItem(position);
					// Live streams and non-downloadable items are skipped.
					if (audioItem!=null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()){
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY true starts it, and AudioCacheServiceReceiver plays the
						// track when a matching broadcast carries that flag.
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
			case MENU_CACHE_FOR_PLAYBACK:
				if (playlist!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()){
						if (cacheService!=null){
							cacheService.download(audioItem.uri, false, false);
							// This break leaves the switch, so the intent fallback below runs only
							// when the cache service is not bound.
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
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist!=null && cacheService!=null){
					audioItem = playlist.getItem(position);
					if (audioItem!=null){
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_PLAY:
				// Play and resume share playTrack, which restarts the row through the service.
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
				// Pause and stop act only when the row is the current track of the very playlist
				// the service holds. Otherwise the service may be playing something else, and the
				// command would hit that track.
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
				// Resets stored progress to 0. For the service's current track, it also seeks
				// playback to 0. The list is redrawn only when some reset happened.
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
			            	// As with caching, the break skips the DELETE intent whenever the
			            	// service is bound.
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
			default:
				return super.onContextItemSelected(item);
			}
			// Reached after every known group's break, so those groups report handled even when
			// their guards did nothing.
			itemHandled = true;
		}

		return itemHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo=false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio142809_activity_title);
		// Inflates the control bar into the stub. NO_ID as the inflated id leaves the layout
		// root's own id in place.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated==null){
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons may already be cached from an earlier call, and every control routes its clicks
		// to onClick.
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

		// The layout manager is kept because savePlaybackState and refreshList read and restore
		// the scroll position through it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved, so the accent color is looked up once.
		if (accentColor==-1) accentColor = AppInfo.getAccentColor(this);
		
		// A fetch that was running, or an info dialog that was showing, both count as getting
		// track info; that later forces a fresh playlist load with maximum age 0.
		if (savedInstanceState!=null){
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			errorMessage=savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem=(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem!=null){
				gettingTrackInfo=true;
			}
			else{
				gettingTrackInfo=showingTrackInfo;
			}
			trackTitle=savedInstanceState.getString("TrackInfoTitle");
			trackAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackArtist=savedInstanceState.getString("TrackInfoArtist");
			// The key names differ from the field names and must match onSaveInstanceState
			// exactly: genre under "TrackInfoYear", comment under "TrackInfoShoutcast", URL under
			// "TrackInfoDescription".
			trackGenre=savedInstanceState.getString("TrackInfoYear");
			trackComment=savedInstanceState.getString("TrackInfoShoutcast");
			trackUrl=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if (statusText!=null) setTrackTitle(statusText);
			refreshPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		needsRefresh = (savedInstanceState==null);
		// If the manager is already loading or expanding, no second request is sent; its broadcast
		// will deliver the playlist. Only an ongoing expansion shows the refresh animation.
		if (Audio142809_PlaylistManager.isLoadingOrExpanding(this)){
			if (savedInstanceState==null){
				playlistExpandable=Playlist.isExpandable(this,
						R.array.Audio142809_track_types,
						R.array.Audio142809_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio142809_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			// Expandable playlists are loaded asynchronously through the manager. Fixed ones are
			// built here from the resource arrays and shown at once.
			playlistExpandable=Playlist.isExpandable(this,
					R.array.Audio142809_track_types,
					R.array.Audio142809_track_files);
			if (playlistExpandable){
				needRefreshAction=true;
				// 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted; 0 is
				// passed when track info was showing or being fetched.
				long maxAgeMilliSecs=(!showingTrackInfo && !gettingTrackInfo) ? 
		        		86400000L : 0L;
			  	loadPlaylist(maxAgeMilliSecs);  
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Uses the same cache key as expandPlaylist.
				builder.cacheKey = "Audio142809/playlist_604422_616728_142809";
				builder = builder.fromResources(this,
						R.array.Audio142809_track_files,
						R.array.Audio142809_track_titles,
						R.array.Audio142809_track_descriptions,
						R.array.Audio142809_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;				
				builder.shuffleMode = this.loadShuffleMode();
				builder.repeatMode = this.loadRepeatMode();
				builder.activityClassName = this.getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) displayRotation = display.getRotation();
		
		// -1 makes applyColorTheme take its colors from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_INFO:
			// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll offset.
			trackInfoView=LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on both OK and cancel keeps a closed dialog from
							// being restored after recreation.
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
			ProgressDialog progressDialog=new
					ProgressDialog(this);
			dialog=progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancels the fetch and removes the dialog, so the next showDialog creates a
					// new one and onPrepareDialog starts a new fetch.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When enabled, share is always shown in the action bar with its icon; otherwise the item is
    // removed.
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
		
		// The refresh item is kept only when needRefreshAction is set, and a pending animation is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}		
		
		return super.onCreateOptionsMenu(inflater,menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Stops any running track-info fetch and drops the item and service references; the
        // service bindings themselves are released in onStop.
        if (infoTask!=null){
            infoTask.cancel(true);
            infoTask=null;
        }
        this.pendingTrackInfoItem=null;
		audioService=null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.share:
            String text="";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the URI when shareable. For example, "Song A" with a shareable uri u gives
			// listening_to("Song A") followed by " u".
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
                text = buildListeningText(playlist.getCurrentItem());
            }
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
			// Saves the scroll position first, because expansion replaces the playlist and
			// refreshList scrolls back to the saved index.
			savePlaybackState();
			expandPlaylist();
	        getEventName();
            getActivityTitleForAnalytics();
			returnValue = true;
			break;
		// These branches leave returnValue false, so the item is also passed to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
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
		// The scroll position and player state are written on each pause, so refreshList and
		// onRestart can use them.
		savePlaybackState();
		retainedInstance=false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		if (id == DIALOG_INFO){
			// Fills five sections of the info dialog. A section's heading, divider line and text
			// are hidden together when its string is null or empty.
			if (showingTrackInfo && trackInfoView!=null){
				textView=trackInfoView.findViewById(R.id.title_text);
				if (textView!=null){
					if (trackTitle!=null && trackTitle.length()>0){
						textView.setText(trackTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View div1=trackInfoView.findViewById(R.id.artist_heading);
				final View line1=trackInfoView.findViewById(R.id.artist_line);
				textView=trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist!=null && trackArtist.length()>0){
					if (div1!=null) div1.setVisibility(View.VISIBLE);
					if (line1!=null) line1.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackArtist);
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
				if (trackAlbum!=null && trackAlbum.length()>0){
					if (div2!=null) div2.setVisibility(View.VISIBLE);
					if (line2!=null) line2.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackAlbum);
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
				if (trackGenre!=null && trackGenre.length()>0){
					if (div3!=null) div3.setVisibility(View.VISIBLE);
					if (line3!=null) line3.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackGenre);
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
				if (trackComment!=null && trackComment.length()>0){
					if (div4!=null) div4.setVisibility(View.VISIBLE);
					if (line4!=null) line4.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackComment);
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
				if (trackUrl!=null && trackUrl.length()>0){
					if (div5!=null) div5.setVisibility(View.VISIBLE);
					if (line5!=null) line5.setVisibility(View.VISIBLE);
					if (textView!=null){
						textView.setText(trackUrl);
						textView.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable, after the new text has
						// been laid out; before layout the scroll view has no content height to
						// scroll into.
						final ScrollView scrollview=(ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollview!=null){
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
        	// Starts the fetch for the recorded item. Live streams use MetadataTask, bundled
        	// assets use AssetInfoTask, and all other items use RemoteInfoTask. Each path ends in
        	// showTrackInfo.
        	final AudioItem item=pendingTrackInfoItem;
        	if (item!=null){
				if (item.source.isLiveStream()) {
                	// A stream URI equal to errorMessage is not queried again, and the dialog
                	// shows only the basic item info.
                	if (isDifferentFromLastHtml(item.uri)){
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
 					pendingTrackInfoItem=item;
 					MetadataListener taskCompletedListener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(LoadResult result) {
                            // A null result is replaced by the empty result, so setTrackInfo takes
                            // its no-metadata branch.
                            showTrackInfo(item, (result instanceof LoadResult)
                            		? (LoadResult) result : LoadResult.empty());
                        }
                    };
	                if (item.isAsset()) {
	                	AssetInfoTask assetTask = new AssetInfoTask(
								taskCompletedListener);
	                	infoTask = assetTask;
	                	try {
							String url = item.uri;
							// The asset path is the playlist folder plus the URI. For example,
							// folder "Audio142809" and uri "a.mp3" give "Audio142809/a.mp3"; a
							// null or empty folder gives "a.mp3" alone.
							String folder = playlist != null ? playlist.folder : "Audio142809";
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
				            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
		                    infoTask = null;
		                    pendingTrackInfoItem = null;
		                    if (handler != null) {
		                        handler.post(new Runnable() {
		                            @Override
		                            public void run() {
		                            	Audio142809.this.showTrackInfo(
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
                // With no item to fetch, as after a recreation that lost it, the progress dialog
                // is removed in a posted runnable, after this prepare call returns.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the persisted shuffle and repeat modes each time the
		// menu is shown; any unknown repeat mode checks "off".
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the pendingType used when asking, and the sound is set for the
		// remembered pendingPosition only when the first result is a grant.
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPosition,RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPosition,RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingPosition,RingtoneManager.TYPE_ALARM);
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingType=-1;
		pendingPosition=-1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // When coming back from the stopped state, an expandable playlist is refreshed. EXPANDED
        // status triggers a new expansion, and SAVED reloads the stored copy if it is at most 24
        // hours old.
        if (playlistExpandable){
            AdHelper.onActivityRestart();
            PlaylistStatus status=Audio142809_PlaylistManager.readStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackInfoItem!=null){
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", errorMessage);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll offset is read from the live dialog view, so onPrepareDialog can restore it
        // after recreation.
        if (showingTrackInfo && trackInfoView!=null){
        	View view=trackInfoView.findViewById(R.id.scrollview);
			if (view!=null){
			    trackInfoScrollY=view.getScrollY();
			    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackArtist);
		savedInstanceState.putString("TrackInfoYear",trackGenre);
		savedInstanceState.putString("TrackInfoShoutcast",trackComment);
		savedInstanceState.putString("TrackInfoDescription",trackUrl);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText",statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type is read again on each start.
		playerType=PodcastPreferences.getPlayerType(this);
		
		// AudioService is bound only when neither bound nor already binding. The connection
		// callback then syncs the playlist and controls.
		if (!this.serviceBound) {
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
		// The cache service is bound and its receiver registered on every start without guards;
		// onStop undoes both.
		bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		IntentFilter cacheFilter = new IntentFilter(AudioCacheService.DOWNLOADED);
		cacheFilter.addAction(AudioCacheService.ALREADY_IN_CACHE);
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(cacheReceiver, cacheFilter);
		// Receivers are registered only when their field is null; onStop unregisters them and sets
		// the fields back to null.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Before the first connection audioService is null, so this only disables the bar;
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio142809_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylist();
		}

		if (cacheTask!=null){
			cacheTask.cancel(true);
			cacheTask=null;
		}
		unbindService(cacheConnection);
		unregisterReceiver(cacheReceiver);
		cacheBound = false;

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
         // Clearing the cached views makes the next lookup find them again; a null trackTitleView
         // also lets updateSeekBar rewrite the title from the service.
         trackTitleView = null;
         progressBar = null;
         stopRefreshAnimation();  
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int primaryColor) {
		// -1 means no title color was found, so only the theme colors are applied.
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

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as a row with no valid adapter position, are ignored.
		if (position<0) return;
		playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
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

	private void applyColorTheme(int themeColor) {
		// -1 takes the foreground color of the toolbar theme, if that theme attribute resolves;
		// any other value is used as is.
		if (themeColor==-1){
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	        if (themeId != 0)
	            this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else {
			this.primaryColor=themeColor;
		}
		// tintColor is the inactive variant used for the shuffle and repeat indicators when their
		// mode is off; the active state uses primaryColor in the update methods.
		tintColor=primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId!=0){
			tintColor=ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),primaryColor);
		}
		
		ImageView imageView = findViewById(R.id.play);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
    if (textView != null)
		  textView.setTextColor(primaryColor);

		textView = findViewById(R.id.time_current);
    if (textView != null)
		  textView.setTextColor(primaryColor);

		imageView = findViewById(R.id.prev);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
    if (imageView != null)
		  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null)
		  imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null)
		  imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
    if (textView != null)
		  textView.setTextColor(primaryColor);
	}

    /**
     * Builds "title (artist, album, year)", leaving out the empty parts and the parentheses when
     * all three are empty. For example, title T with artist A and year Y gives "T (A, Y)", and
     * with album B only it gives "T (B)". A shareable URI is appended after a space, and a missing
     * title falls back to the URI.
     */
    private String buildListeningText(AudioItem audioItem) {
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
            	if (hasArtist || hasAlbum || hasYear){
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
            		metadata=title;
            	}
                text= metadata;
                if (audioItem.isUrlShareable()){
                    if (text.length()>0) {
                        text+=" ";
                    }
                    text+=audioItem.uri;
                }
            }
            else {
                String url=audioItem.uri;
                if (url!=null && url.length()>0){
                    text=audioItem.uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can detect it and substitute their own
        // fallback.
        return text.length() == 0 ? text : getString(R.string.listening_to,text);
    }

	private void handleStoragePermission(final int type, final int position) {
		pendingType=type;
		pendingPosition=position;
		// If WRITE_EXTERNAL_STORAGE is missing, a rationale dialog is shown first when Android
		// asks for one, and then the permission is requested. The answer arrives in
		// onRequestPermissionsResult with the type as request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				String message = getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio142809.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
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
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// With the permission already granted, the sound is set at once and the pending
			// request is cleared.
			switch (type) {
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

	private void loadPlaylist(long maxAgeMilliSecs) {
		
    	// Asks the manager service for the saved playlist no older than maxAgeMilliSecs. The reply
    	// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver answers
    	// the latter by expanding.
    	Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.LOAD",
	    		null,
	    		this,Audio142809_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME","Audio142809_playlist.json");
	            intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void setTrackInfo(final AudioItem item,
			final LoadResult result) {
		String newLine = System.getProperty("line.separator");
		// The result is compared by identity with LoadResult.empty(); any other non-null result
		// adds its title under the item title after a blank line, plus status, listener and
		// bitrate lines in the comment section.
		if (result!=null && result!=LoadResult.empty()){
			String resultDesc=result.getTitle();
			if (resultDesc.length()>0){
				trackTitle=item.title
						+newLine+newLine
						+resultDesc;
			}
			else{
				trackTitle=item.title;
			}
			trackComment=getString(result.online!=0 ? 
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
				trackTitle=item.title;
				trackComment="";
		}
		// Artist, album and genre are always cleared, and the item description fills the
		// description section.
		trackArtist="";
		trackAlbum="";
		trackGenre="";
		trackUrl=item.description;
	}

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// May run on a task callback, so only the task state is cleared here; dialog changes are
		// posted to the handler.
		infoTask=null;
		pendingTrackInfoItem=null;
		if (handler!=null){
			handler.post(new Runnable() {
	            @Override
	            public void run() {
	            	removeDialog(DIALOG_GETTING_TRACK_INFO);
	            	setTrackInfo(item, result);
	            	// A new info dialog always starts scrolled to the top.
	            	trackInfoScrollY=0;
	            	showingTrackInfo=true;
				  	showDialog(DIALOG_INFO);
				  	isDifferentFromLastHtml(item.uri);
				}});
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Passes newPlaylist to the service while keeping its current track. When the service
		// holds a different version of the same playlist, the service's current item is looked up
		// in newPlaylist, first by item and then by URI, and made current there.
		if (audioService!=null && newPlaylist!=null){
			Playlist servicePlayList=audioService.getPlaylist();
			if (servicePlayList!=null){
				Playlist.checkConsistency();
				if (!servicePlayList.matches(playlist)){
					// A service playlist unrelated to newPlaylist is left alone, and the method
					// returns without replacing it.
					if (!servicePlayList.isSamePlaylist(newPlaylist)){
						return;
					}
					int trackIndex=servicePlayList.getCurrentIndex();
					// The service's index is trusted only if it is set and still points at the
					// item the service is playing; otherwise the item is searched for.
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
					if (newPlaylist.isValidIndex(trackIndex)){
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so savePlaybackState records the real
				// state of the shared playlist.
				newPlaylist.playbackState=audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition=0;
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator
	 * and persists the mode under "PLAYLIST_MODE". commit writes synchronously, so loadShuffleMode
	 * sees the new value at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows are redrawn in the new order, so a tapped row plays the track it shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist=(audioService!=null) ? audioService.getPlaylist() : null;
		if (servicePlaylist!=null){
			servicePlaylist.shuffleMode=mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when it does not share its
				// order with the local one; otherwise its order already matches.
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
	  	    editor.commit();
	      }
	    }
		if (message!=null && message.length()>0){
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView==null) return;
		// SHUFFLE keeps the current drawable and only tints it with the active color; every other
		// mode restores the plain icon in the inactive tint.
		switch (mode) {
		case SEQUENTIAL:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView==null) return;
		// ONE_TRACK has its own icon. ALL_TRACKS uses the plain icon in the active color, so it
		// differs from OFF only by color.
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
	 * The mode goes to the service, the local playlist and the preference "REPEAT_MODE", so
	 * loadRepeatMode and both players agree.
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

	private boolean canWriteSettings() {
		boolean result = false;
		// Before Android 6.0 (M), writing system settings needs no runtime grant, so the answer is
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
			// Both buttons share one listener that tells them apart by the which argument;
			// dismissing by back or outside touch goes to cancelListener.
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
		    .show();
  }

  private void showWriteSettingsDialog(final int type, final int position) {
		// Records the request before leaving for the settings screen, so onActivityResult can
		// continue it with handleStoragePermission.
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
					  // The settings screen opens for this app's package, and its result returns
					  // under REQUEST_PERMISSION_TO_SET_RINGTONE.
					  intent.setData(Uri.parse("package:com.mivorio.dev616728.app604422"));
					  startActivityForResult(intent, REQUEST_PERMISSION_TO_SET_RINGTONE);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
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

	private void showToast(String message) {
		if (message==null || message.length()==0) return;
		// A single Toast is reused, so rapid mode changes replace the text instead of queueing
		// several toasts.
		if (toast==null){
			toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast!=null){
			toast.setText(message);
			toast.show();
		}
	}

	private boolean hasPhoneService() {
		boolean idle=true;
		// Counts as having phone service unless a TelephonyManager exists and reports
		// PHONE_TYPE_NONE.
		TelephonyManager manager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager!=null){
			idle=(manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
		}
		return idle;
	}

	private void setSystemSound(int position, int type) {
		Intent intent;
        // In order, it requires mounted external storage, a valid row, a non-stream item and, for
        // ringtones, a phone radio. Each failure shows a toast naming the sound type, and success
        // hands item, folder and type to SetRingtoneService.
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
        	// Only the three RingtoneManager types used in this activity are accepted; any other
        	// value throws.
        	throw new IllegalArgumentException("Invalid type: "+type);
        }
        return name;
    }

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

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the adapter check, so the local cursor moves even when no
			// item is found there.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter!=null) ?
				adapter.getItem(position) : null;
		// Nothing plays when the adapter has no item at this position or the service is not bound.
		if (audioItem == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio142809.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev616728.app604422.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Cleared so updateSeekBar rewrites the title from the service's now-playing text.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind;
			// onServiceConnected then refreshes the controls.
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

	private static String getEventName() {
		// Always yields "audio_event".
		String eventName = (("Audio").toLowerCase()+"_event");
		return eventName;
	}

	private void setTrackTitle(String title) {
		// The text is also stored in statusText, which onSaveInstanceState keeps, so the title
		// survives recreation.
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

	private boolean cachedFileExists(String url) {
		// True only with a bound cache service, a non-empty URL and an existing file at the path
		// the service gives for it.
		return cacheService!=null && url!=null && url.length()>0
				&& new File(cacheService.getCacheFilePath(url)).exists();
	}

    public class AudioCacheServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A DOWNLOADED or ALREADY_IN_CACHE broadcast plays its track only when it carries
			// AUTOPLAY true and its URI is in the current playlist.
			int position = (playlist != null) ? playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) : -1;
			if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && position != -1) {
				playTrack(position);
			}
		}
	}

	public class AudioServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState state = null;
			String action = intent.getAction();
	        // Broadcasts are ignored unless the service is playing this playlist, so another
	        // screen's playback cannot change these controls.
	        if (isPlayingCurrentPlaylist()){
				if ("com.mivorio.dev616728.app604422.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateExtra = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.STATE");
					int playerExtra = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws on any
					// other string or null.
					state = AudioService.PlaybackState.valueOf(stateExtra);
					switch (state) {
						case Preparing:
							String title = "";
							if (audioService!=null){
								title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							// Every state except Paused stops the blinking time and leaves it
							// visible; Paused starts the blinker.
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
							// On stop, a real title is blanked, but the no_track placeholder is
							// left in place.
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
							updatePlayPauseButtons(false);
							if (blinker!=null) blinker.start();
							break;
						default:
							break;
					}
					// After any state change the rows are redrawn, and a new PlaylistCacheTask
					// reconciles the cache statuses with the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					cacheTask = new PlaylistCacheTask();
					cacheTask.execute();
				} else if ("com.mivorio.dev616728.app604422.broadcast.POSITION_CHANGED"
						.equals(action)) {
					int progress;
					// Position updates are shown only while the seek bar reference is cached,
					// which onStop clears.
					if (progressBar != null) {
						progress = intent.getIntExtra("com.mivorio.dev616728.app604422.extra.SEEK_POSITION", 0);
						progressBar.setProgress(progress);
						String totalTime = TimeFormatter.format(progress);
						setCurrentTimeText(totalTime);
					}
				} else if ("com.mivorio.dev616728.app604422.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev616728.app604422.extra.NOW_PLAYING_TEXT");
					// An empty title shows the no_track placeholder; a real title that arrives
					// while the service is stopped is blanked, unless the placeholder is showing.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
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
					String text = intent
							.getStringExtra("com.mivorio.dev616728.app604422.extra.ERROR_MESSAGE");
					// The error message replaces the track title.
					if (text != null) {
						setTrackTitle(text);
					}
				}
	        }
		}
	}
	
	/**
	 * Registered in onStart for the ringtone-set and error broadcasts and unregistered in onStop.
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

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands over the service through its serviceRef reference.
			audioService = (AudioService)(binder.serviceRef).get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused){
				if (blinker!=null) blinker.start();
			}
			// If the service already holds this same playlist, the activity adopts the service's
			// object so both share one index and order. If the service holds an empty or missing
			// playlist, it gets the activity's playlist; a different non-empty one is left alone.
			if (playlist != null && audioService!=null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist!=null && otherPlaylist.size()!=0){
					if (playlist.isSamePlaylist(otherPlaylist)){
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
     		    audioService.setPlaylist(playlist);
     		audioService.startPosition=0; 
     	    audioService.setResumeEnabled(false);
				}
				// On the first connection after a fresh creation, track 0 starts when the service
				// is stopped, or paused on a different playlist.
				if (needsRefresh) {
					if (audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist())==false)) {
						playTrack(0);
					}
					needsRefresh=false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)(binder.serviceRef).get();
			cacheBound = true;
			// Opens the cache file for this activity and gives the adapter the service as its
			// cache manager, if the adapter exists yet; refreshList does the same for a later
			// adapter.
			cacheService.requestCache("Audio142809_cache.dat");
			if (recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(cacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// cacheService itself is kept; only the cacheManager field is cleared.
			cacheBound = false;
			cacheManager=null;
		}
	};

	private BlinkController blinker= new BlinkController(new Runnable() {	
		@Override
		public void run() {
		 	// Each tick flips the current-time view between visible and invisible, so a paused
		 	// position blinks.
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
	private void updateSeekBar() {
		// Looked up again on each call because onStop clears the cached reference.
		progressBar=findViewById(R.id.seekbar);
		final SeekBar seekBar=progressBar;
		if (seekBar!=null){
			// The bar works only while the service plays this playlist; otherwise it is disabled.
			if (audioService!=null && isPlayingCurrentPlaylist()){
				seekBar.setEnabled(true);
				if (audioService.isPrepared()){
					seekBar.setMax(audioService.getDuration());
				 	// The title is written only when its view is not cached, which happens after
				 	// onStop or playTrack cleared it.
				 	if (trackTitleView==null){
				    	setTrackTitle(audioService.getNowPlayingText());
				 	}
					int progress = audioService.getCurrentPosition();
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
					// Position polling starts only while playing; progressRunnable then re-posts
					// itself every 1000 ms.
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
		 	else {
		 		seekBar.setProgress(0);
		 	}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek, and only for this playlist's playback;
						// changes made in code with setProgress are ignored.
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	 }

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Keeps polling once a second while the service is playing; it stops once playback
			// stops or onStop clears progressBar.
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
	 * The playlist object goes to the manager through its static setter before SAVE starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.SAVE",
				null,
				this,Audio142809_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME","Audio142809_playlist.json");
		Audio142809_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	public PlaylistManagerReceiver() {
    	}
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
         	// Worked out before the playlist is replaced. It is true when the bound service has no
         	// playlist, or holds the same playlist as the one about to be replaced, so the new one
         	// may take its place.
         	boolean refreshInSameList=(audioService!=null && 
         			(audioService.getPlaylist()==null ||
         					audioService.getPlaylist().isSamePlaylist(playlist)));
     		Playlist.RepeatMode repeatMode = loadRepeatMode();
     		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    		// A loaded playlist takes the persisted modes, is synced into the service, shown and
    		// saved back through the manager.
    		if("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist otherPlaylist=Audio142809_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist!=null){
                	playlist=otherPlaylist;
                	playlist.repeatMode=repeatMode;
                	playlist.shuffleMode=shuffleMode;
                	syncServicePlaylist(playlist);
					refreshList();
	         		updateShuffleIndicator(loadShuffleMode());
	         		updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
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
    		else if("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
    		}
    		else if("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist otherPlaylist=Audio142809_PlaylistManager.getCurrentPlaylist();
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
    		else if("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}
    		else if("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusExtra = intent.getStringExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.STATUS");
    			if (statusExtra!=null){
    				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
    				// needs action, stopping the refresh animation that expandPlaylist started.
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
    
	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once, with this activity as both click and context-menu
			// listener; later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio142809));
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(cacheService);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position saved by savePlaybackState under "listIndex",
			// defaulting to the top.
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
			      int  listIndex = preferences.getInt("listIndex", 0);
			      if (layoutManager != null) {
			    	  layoutManager.scrollToPosition(listIndex);
			      }
			}
			// Same first-run auto-start as onServiceConnected, for when the playlist arrives after
			// the service has connected.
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

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
	    // The preference is authoritative, with OFF when unset; the fallbacks below run only if no
	    // preferences object is returned. A stored name that is not a RepeatMode constant makes
	    // valueOf throw.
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

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
	    // Works like loadRepeatMode, with SEQUENTIAL as the default.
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

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player state and current track are stored only when a playlist exists; the
					// playlist's playbackState must be non-null for name().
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

	private void expandPlaylist() {
		String playlistPath="Audio142809/playlist_604422_616728_142809";
		Intent intent = new Intent("com.mivorio.dev616728.app604422.Audio142809.PlaylistManager.action.EXPAND",
				null,
  		        getApplicationContext(),Audio142809_PlaylistManager.class);
		// Seeds the manager with an unexpanded playlist that carries the cache key and modes, then
		// sends the resource-array ids it needs for expansion.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = playlistPath;	
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;				
		builder.shuffleMode = this.loadShuffleMode();
		builder.repeatMode = this.loadRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio142809_PlaylistManager.setCurrentPlaylist(builder.build());
		
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142809_track_files);
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142809_track_titles);
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142809_track_descriptions);
	    intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142809_track_types);    
			intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.FILENAME","Audio142809_playlist.json");
			// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
			// does not save.
			intent.putExtra("com.mivorio.dev616728.app604422.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, and in onStop.
			startRefreshAnimation();
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the bound service holds the same playlist as this screen.
		return audioService!=null &&
				playlist!=null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is stored in refreshPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service plays this playlist; otherwise
		// play shows. For example, playing true with the service on another playlist still shows
		// play.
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

   	private boolean isDifferentFromLastHtml(String url) {
   		// A null URL counts as not different.
   		return (url!=null && !url.equals(errorMessage));
   	}

      /**
       * Runs on a background thread to bring the cache service's per-URI records in line with the
       * playlist and the service's state, and returns true when the list needs redrawing.
       */
      final class PlaylistCacheTask extends AsyncTask<Object, Boolean, Boolean> {

    	@Override
        protected void onCancelled() {
        }

    	@Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never redraws, so onStop's cancel stops it from touching the list.
            if (!isCancelled()){
		        if (changed){
		        	Audio142809 myActivity=Audio142809.this;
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
    	  
    	@Override
		protected Boolean doInBackground(Object... requests) {
          int trackCount;
          boolean changed=false;
		  if (playlist!=null && cacheService!=null){
	            // Both policy flags are read once per run and apply to every track.
	            final boolean keepCached=CachePolicy.isStorageAvailable();
	            final boolean downloadQueued=CachePolicy.isAutoDownloadEnabled();

        		if (audioService!=null){
                  boolean sameList=playlist.isSamePlaylist(
                           audioService.getPlaylist());
                  // When the service plays another playlist, the empty item is used, so no row
                  // counts as current.
                  AudioItem currentItem=sameList ? audioService.getCurrentItem() : AudioItem.empty();
		          trackCount = playlist.size();
	              for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
		            AudioItem audioItem = playlist.getItem(i);
    		        if (audioItem!=null){
  			          final String uri=audioItem.uri;
    		          final boolean current=audioItem.isSameAs(currentItem);
    		          if (cacheService.hasItem(uri)){
    		        	  CacheItem cacheItem=cacheService.getItem(uri);
    		        	  // A record still marked available becomes unavailable when storage is
    		        	  // not usable or its file is gone.
    		        	  if (cacheItem.available && !(keepCached && cachedFileExists(uri))){
    		        		  cacheService.setAvailable(uri, false);
    		        		  changed = true;
    		        	  }
    		        	  CacheItem.ItemStatus status=cacheItem.status;
    		        	  // Queued records start downloading when auto-download is on, except for
    		        	  // live streams and items that cannot be downloaded.
    		        	  if (downloadQueued && status==CacheItem.ItemStatus.QUEUED){
    		        		  if(audioItem.isDownloadable() && !audioItem.source.isLiveStream()){
    		        			  cacheService.download(audioItem.uri, false, false);
    		        		  }
    		        	  }
    		        	  else if ((status==CacheItem.ItemStatus.PLAYING ||
    		        			  status==CacheItem.ItemStatus.STREAMING) && (!sameList || !current)){
    		        		  cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
    		        		  changed=true;
    		        	  }
    		          }
				    // The current item's record takes its status from the service: STREAMING or
				    // PLAYING while playing, PAUSED when paused.
				    if (sameList && current){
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
              // Without a bound audio service, only the availability check runs.
              trackCount = playlist.size();
              for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                AudioItem audioItem = playlist.getItem(i);
        		if (audioItem!=null){
    			   final String uri=audioItem.uri;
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
