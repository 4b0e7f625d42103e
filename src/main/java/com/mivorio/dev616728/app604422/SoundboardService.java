/*
 * A soundboard playback service driven by intents. onStartCommand maps each action string to a
 * playback method on the AudioService base, and the five getters hand the play, pause, skip, stop
 * and rewind strings back to it. play restarts an already playing sound from zero before
 * delegating. onPrepared marks the state Playing and shows a notification. Audio focus is
 * requested as transient and duckable. The track lifecycle and action callbacks do nothing here.
 */
package com.mivorio.dev616728.app604422;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class SoundboardService extends AudioService {
    private static final String ACTION_PLAY = "com.mivorio.dev616728.app604422.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev616728.app604422.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev616728.app604422.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.mivorio.dev616728.app604422.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.mivorio.dev616728.app604422.soundboard.action.REWIND";

    @Override
    final int getType() {
        return 1;
    }

    @Override
    final int getPriority() {
        return NotificationCompat.PRIORITY_MAX;
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing) {
            // Seeking happens only when a controller exists and reports SEEK_TO support; otherwise
            // the base play runs without a rewind.
            if (controller != null &&
                    controller.supports(PlaybackController.MediaAction.SEEK_TO)) {
                controller.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    protected final void onAction(String action, long actionCode) {
    }

    @Override
    protected final void onAudioUrl(String audioUrl)
    {
    }

    @Override
    protected final void onTrackComplete() {
    }

    @Override
    protected final void onTrackError() {
    }

    @Override
    protected final void onTrackReset() {
    }

    @Override
    protected final void onTrackStop() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);

        // For a title of Bell the text is Bell, a space, then the playing label in parentheses.
        String notificationText = getTitle() + " (" + getString(R.string.audio_notification_playing) + ")";

        setNotificationText(notificationText);

        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Comparing from the constant side keeps a null action from throwing; it matches no
            // branch.
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            }
            else if (ACTION_SKIP.equals(action)) {
                skip();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev616728.app604422.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            }
            else if ("com.mivorio.dev616728.app604422.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev616728.app604422.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    final void updateAudioFocus() {
        // A request is made only when focus is not already held and a requester exists; a refused
        // request leaves audioFocus unchanged. AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK lets other audio
        // lower its volume instead of stopping.
        if (audioFocus != AudioFocus.Focused && focusRequester != null && focusRequester.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getNextAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getPreviousAction() {
        return ACTION_REWIND;
    }
}
