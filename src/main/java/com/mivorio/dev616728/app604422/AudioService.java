/*
 * Plays Playlist tracks through one MediaPlayer at a time and reports every change as broadcasts
 * restricted to this package. Started intents and bound screens drive it. prepare() releases the
 * old player, builds a new one and picks the source: an APK asset, a cached copy from the cache
 * service, or the network URL. onPrepared then sets Playing, which takes audio focus, starts the
 * player and posts the foreground notification. onCompletion either advances the playlist and
 * prepares again or calls stop(), and onError releases the player and broadcasts a message;
 * playbackState is what every is* query reads.
 */
package com.mivorio.dev616728.app604422;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mivorio.dev616728.app604422.Playlist.AdvanceReason;
import com.mivorio.dev616728.app604422.Playlist.RepeatMode;
import com.mivorio.dev616728.app604422.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the playlist the screens hand over with setPlaylist. The screens bind it with the START
 * action and drive it with the play, pause, stop, next and previous actions; it reports back
 * through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepare() until onPrepared or onError; only Playing and Paused mean a
	 * player is ready for pause, seek, position and duration.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	public enum AudioFocus { Focused, NoFocus }

	/**
	 * onStartCommand compares actions through the public getters, so a subclass overriding a
	 * getter changes which action string it answers to.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev616728.app604422.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev616728.app604422.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev616728.app604422.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev616728.app604422.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev616728.app604422.audio.action.PREVIOUS";
	/**
	 * Broadcast names and extra keys are these prefixes plus a suffix, e.g. BROADCAST_PREFIX +
	 * "STATE_CHANGED"; receivers must match the full strings.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev616728.app604422.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev616728.app604422.extra.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Offset in milliseconds that onPrepared seeks to when resume is on and the value is above 0;
	 * nothing here resets it, so each track prepared while resume stays on starts there.
	 */
	public int startPosition;
	PlaybackState playbackState = PlaybackState.Stopped;
	PlaybackController controller;
	/**
	 * Written by FocusRequester and updateAudioFocus; updateAudioFocus reads it so focus is not
	 * requested again while already held.
	 */
	AudioFocus audioFocus = AudioFocus.NoFocus;
	FocusRequester focusRequester;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private CacheManager cacheManager;
	/**
	 * Reset to false by each prepare() and set true only in the network branch.
	 */
	private boolean streaming;
	private boolean resumeEnabled;
	private String nowPlayingText = "";
	private String notificationText = "";

	/**
	 * Asks for audio focus; losing it pauses playback.
	 */
	class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * True only when the system grants focus immediately; later changes arrive in
		 * onAudioFocusChange because this object is the listener.
		 */
		boolean request(int durationHint) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * Setting NoFocus makes the next updateAudioFocus ask for focus again.
		 */
		void abandon() {
			((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
			audioFocus = AudioFocus.NoFocus;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Any change other than a full gain pauses, including transient losses. It passes
			// false so the listener stays registered and a later gain still arrives, though a gain
			// only records focus and does not resume.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocus = AudioFocus.Focused;
			}
			else {
				audioFocus = AudioFocus.NoFocus;
				pause(false);
			}
		}
	}

	/**
	 * The cache tells whether a file track is downloaded and where.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service behind a reference; the cast expects the bound service
			// to be AudioCacheService. Until this runs, cacheManager is null and file tracks
			// stream.
			cacheManager = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheManager = null;
		}
	};

	/**
	 * Sent as the PLAYER_TYPE extra with every state broadcast; subclasses can override it.
	 */
	int getType() {
		return 0;
	}

	int getPriority() {
		return NotificationCompat.PRIORITY_DEFAULT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before anything else, because pause, stop and onDestroy all call into it.
		focusRequester = new FocusRequester();
		// BIND_AUTO_CREATE starts the cache service if needed; the connection completes later,
		// asynchronously.
		bindService(new Intent("com.mivorio.dev616728.app604422.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// The player is released before focus is given up and the cache unbound.
		release();
		focusRequester.abandon();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only binds; it and unknown actions do nothing.
		if (intent != null) {
			String action = intent.getAction();
			// A null action makes equals return false in every branch, so an intent with no action
			// is ignored.
			if (getPlayAction().equals(action)) {
				play(intent);
			}
			else if (getPauseAction().equals(action)) {
				pause(true);
			}
			else if (getStopAction().equals(action)) {
				stop();
			}
			else if (getNextAction().equals(action)) {
				skip();
			}
			else if (getPreviousAction().equals(action)) {
				rewind();
			}
		}
		// Not sticky, so after the process is killed the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Plays the track at TRACK_INDEX (default: the playlist's current index). The track already
	 * prepared goes on from where it is.
	 */
	void play(Intent intent) {
		if (playlist != null) {
			// Without TRACK_INDEX the playlist's current index is used, e.g. 3 stays 3. A null
			// item leaves the index and the player untouched.
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				playlist.setCurrentIndex(index);
				// For the same prepared item, setting Playing starts the existing player from
				// where it stopped; any other item is prepared from the beginning.
				if (isPrepared() && AudioItem.areSame(item, currentItem)) {
					setPlaybackState(PlaybackState.Playing);
				}
				else {
					prepare(item);
				}
			}
		}
	}

	/**
	 * abandonFocus is false when the pause comes from losing focus.
	 */
	void pause(boolean abandonFocus) {
		// While Preparing this does nothing, so the track still starts once onPrepared runs.
		if (isPrepared()) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			if (abandonFocus) {
				focusRequester.abandon();
			}
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	/**
	 * stopSelf ends the started service; clients still bound keep it alive until they unbind.
	 */
	void stop() {
		release();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		focusRequester.abandon();
		onTrackStop();
		stopSelf();
	}

	void skip() {
		if (playlist != null) {
			// The current item after the advance is prepared whatever the repeat mode.
			playlist.next(AdvanceReason.MANUAL);
			prepare(playlist.getCurrentItem());
		}
	}

	void rewind() {
		if (playlist != null) {
			playlist.previous();
			prepare(playlist.getCurrentItem());
		}
	}

	/**
	 * Plays the URL in the AUDIO_URL extra, outside the playlist.
	 */
	void loadUrl(Intent intent) {
		// The URL serves as both uri and title of a FILE item, so prepare picks a cached copy or
		// streams it as it does for playlist tracks.
		String audioUrl = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_URL");
		onAudioUrl(audioUrl);
		prepare(new AudioItem(audioUrl, audioUrl, "", AudioItem.TrackType.FILE));
	}

	/**
	 * An asset comes from assets/<playlist folder>/, any other track from its URL.
	 */
	private void prepare(AudioItem item) {
		// Releasing first keeps only one MediaPlayer alive; currentItem is set before any player
		// callback can read it.
		release();
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running during playback; it needs the WAKE_LOCK
		// permission.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The flag is true unless the source is a live stream; seekTo asks the controller whether
		// SEEK_TO is supported before seeking.
		controller = new PlaybackController(player, !item.source.isLiveStream());
		setNowPlayingText(item.title);
		// TRACK_CHANGED goes out before the Preparing state; Preparing does not start the player,
		// because only Playing does.
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		setPlaybackState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; an empty or
				// null folder gives "a.mp3". openFd only opens assets stored uncompressed.
				AssetFileDescriptor descriptor = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// Closing is allowed once setDataSource has returned, since MediaPlayer keeps its
				// own handle.
				descriptor.close();
			}
			else if (cacheManager != null && cacheManager.isDownloaded(item.uri)) {
				player.setDataSource(cacheManager.getCacheFilePath(item.uri));
			}
			else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows later through the listeners set
			// above.
			player.prepareAsync();
		}
		catch (IOException e) {
			// An IOException takes the same path as a player error, so cleanup and the ERROR
			// broadcast happen once in onError.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (player != null) {
			// The controller wraps this player, so it is dropped too; onTrackReset fires only when
			// a player existed.
			player.release();
			player = null;
			controller = null;
			onTrackReset();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The seek happens before Playing starts the player, so playback begins at the saved
		// offset.
		if (resumeEnabled && startPosition > 0) {
			player.seekTo(startPosition);
		}
		setPlaybackState(PlaybackState.Playing);
		// The notification text is the current item's title, or "" when there is none.
		setNotificationText(getTitle());
		showNotification();
	}

	/**
	 * After the last track, playback stops unless the whole list repeats; ONE_TRACK plays the
	 * same track again.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		onTrackComplete();
		// With repeat OFF, five tracks and current index 4, index 5 is invalid, so playback stops;
		// with no playlist it also stops. Otherwise next(COMPLETED) picks the following item.
		if (playlist == null || (getRepeatMode() == RepeatMode.OFF && !playlist.isValidIndex(playlist.getCurrentIndex() + 1))) {
			stop();
		}
		else {
			playlist.next(AdvanceReason.COMPLETED);
			prepare(playlist.getCurrentItem());
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// afterwards. Unlike stop(), this neither calls stopSelf nor onTrackStop.
		onTrackError();
		String title = getTitle();
		release();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
		broadcast(intent);
		return true;
	}

	protected void onAction(String action, long actionCode) {
	}

	/**
	 * Subclass hooks: onAudioUrl runs in loadUrl before prepare, onTrackComplete and onTrackError
	 * first in their callbacks, onTrackReset whenever a player is released, and onTrackStop from
	 * stop().
	 */
	protected void onAudioUrl(String audioUrl) {
	}

	protected void onTrackComplete() {
	}

	protected void onTrackError() {
	}

	protected void onTrackReset() {
	}

	protected void onTrackStop() {
	}

	void updateAudioFocus() {
		// A refused request leaves NoFocus, yet setPlaybackState still starts the player.
		if (audioFocus != AudioFocus.Focused && focusRequester.request(AudioManager.AUDIOFOCUS_GAIN)) {
			audioFocus = AudioFocus.Focused;
		}
	}

	/**
	 * Playing starts the prepared player when it is not running yet.
	 */
	void setPlaybackState(PlaybackState state) {
		// The isPlaying check keeps start() from being called on a running player; Playing may
		// only be set while a player exists.
		if (state == PlaybackState.Playing && !player.isPlaying()) {
			updateAudioFocus();
			player.start();
		}
		playbackState = state;
		if (playlist != null) {
			// Mirrored so code holding the Playlist object can read the state without the service.
			playlist.playbackState = state;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		// The state goes out by enum name, e.g. "Paused".
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", getType());
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	/**
	 * The ongoing notification keeps the service in the foreground; a tap opens the screen that
	 * owns the playlist.
	 */
	void showNotification() {
		// Channels exist from API 26; creating one that already exists with the same values does
		// nothing.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification_player)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setPriority(getPriority())
				.setOngoing(true);
		// A tap target is set only when the playlist names an activity class; request code 0 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE is required on newer
		// platforms.
		if (playlist != null && playlist.activityClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.activityClassName);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Each call replaces the notification under the same id and keeps the service in the
		// foreground.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private void broadcast(Intent intent) {
		// setPackage limits delivery to this app; because CATEGORY_DEFAULT is added, a receiver's
		// filter must list that category to match.
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public void seekTo(int position) {
		// POSITION_CHANGED is broadcast only when a seek was actually made.
		if (isPrepared() && controller.supports(PlaybackController.MediaAction.SEEK_TO)) {
			controller.seekTo(position);
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Switching to a different playlist clears currentItem, so the next play() prepares afresh
		// instead of resuming; the running player is not touched here.
		if (this.playlist != null && !this.playlist.isSamePlaylist(playlist)) {
			currentItem = null;
		}
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	String getTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * -1 until a track is prepared.
	 */
	public int getCurrentPosition() {
		// Milliseconds, read from the player while Playing or Paused.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPrepared() {
		// Preparing and Stopped count as not prepared.
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * True when the current track comes from the network rather than from the APK or the cache.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist these report OFF and SEQUENTIAL, so onCompletion treats the list as
		// non-repeating.
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * With resume on, the next prepared track starts at startPosition.
	 */
	public void setResumeEnabled(boolean resumeEnabled) {
		this.resumeEnabled = resumeEnabled;
	}
}
