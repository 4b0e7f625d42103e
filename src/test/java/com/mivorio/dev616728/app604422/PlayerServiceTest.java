/*
 * Plays a three-track playlist, two assets and one downloadable file URL, through AudioService and
 * SoundboardService under Robolectric, with ShadowMediaPlayer supplying fake durations of 1000 ms
 * for assets and 2000 ms for the file. Each test builds a service, hands it the playlist, sends
 * start commands as the system would and idles the main looper so the fake player's prepare, play
 * and completion callbacks run. A real AudioCacheService is bound in place of a system binding, so
 * the player can ask whether the file track is cached. Expectations are read from the order and
 * extras of the broadcasts the service sends, from its state queries, and from the playlist's own
 * current index and playback state.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import com.mivorio.dev616728.app604422.AudioService.PlaybackState;
import com.mivorio.dev616728.app604422.Playlist.RepeatMode;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private static final String P = "com.mivorio.dev616728.app604422.";
    /**
     * Track index 2 in every test; it plays from the cache when the cache marks it available and
     * is streamed otherwise.
     */
    private static final String FILE_URL = "http://localhost:8765/Audio142707/episode.wav";
    private final Application context = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Assets reach the player as a file descriptor; every asset is registered under one name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(1000, 0) makes an asset last 1000 ms with no preparation delay, which the 1100
        // ms idles in the completion test rely on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_URL), new MediaInfo(2000, 0));
        // Built fresh for each test and shared with the service, so tests read the current index
        // and playback state straight from it.
        playlist = new Playlist.PlaylistExpander("Audio142707/playlist_test", "Test")
                .expand(new String[] {"tone_a.wav", "tone_b.wav", FILE_URL},
                        new String[] {"First Tone", "Second Tone", "Downloadable Track"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "file"})
                .build();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes binding to AudioCacheService return this instance's binder, so the player sees the
        // cache state that tests set.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Removes the file descriptor transform set in setUp.
        DataSource.reset();
    }

    /**
     * setPlaylist comes before any command, and the looper is idled so work it posts has run
     * before the test acts.
     */
    private <T extends AudioService> T start(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        service.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * A negative trackIndex sends no TRACK_INDEX extra, as pause, next and previous need; the
     * intent names the service's own class.
     */
    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the broadcasts sent so far as short strings, adding the state, text or error message
     * for the three actions that carry one, and clears them so the next call sees only newer ones.
     */
    private List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Every broadcast action is expected to start with P, which is cut off.
            String action = intent.getAction().substring(P.length());
            if (action.equals("broadcast.STATE_CHANGED")) {
                action += ":" + intent.getStringExtra(P + "extra.STATE");
            } else if (action.equals("broadcast.NOW_PLAYING_TEXT_CHANGED")) {
                action += ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            } else if (action.equals("broadcast.ERROR")) {
                action += ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            seen.add(action);
        }
        shadowOf(context).clearBroadcastIntents();
        return seen;
    }

    @Test
    public void playsAnAssetAndBroadcastsWhatTheScreensRead() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 1);

        // Order matters: the text and track change come before the state moves from Preparing to
        // Playing.
        assertEquals(List.of("broadcast.NOW_PLAYING_TEXT_CHANGED:Second Tone", "broadcast.TRACK_CHANGED",
                "broadcast.STATE_CHANGED:Preparing", "broadcast.STATE_CHANGED:Playing"), broadcasts());
        assertTrue(service.isPlaying());
        // 1000 is the asset duration registered in setUp.
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.playbackState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Broadcasts were drained just above, so index 0 is the seek broadcast, sent to this
        // package only and with CATEGORY_DEFAULT.
        service.seekTo(400);
        Intent position = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(context.getPackageName(), position.getPackage());
        assertTrue(position.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(400, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void pauseKeepsThePlaceAndPlayResumesIt() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 2);
        // Advances the fake clock 500 ms so the paused position is at least 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service, service.getPauseAction(), -1);
        int paused = service.getCurrentPosition();
        broadcasts();

        // Playing the same index while paused resumes: only a Playing state change is sent and the
        // position is unchanged.
        send(service, service.getPlayAction(), 2);

        assertEquals(List.of("broadcast.STATE_CHANGED:Playing"), broadcasts());
        assertEquals(paused, service.getCurrentPosition());
        assertTrue(paused >= 500);
        // Not cached in this test, so the file track is streamed from its URL.
        assertTrue(service.isStreaming());
    }

    @Test
    public void aDownloadedFileTrackPlaysFromTheCache() {
        // Marks the URL as cached at a local path and registers media for that path, so the player
        // can open it instead of streaming.
        cache.setFilePath(FILE_URL, "/cache/episode.wav");
        cache.setAvailable(FILE_URL, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/episode.wav"), new MediaInfo(2000, 0));
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 2);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        AudioService service = start(AudioService.class);
        // Before any repeat mode is set, next at the last track stays at index 2.
        send(service, service.getPlayAction(), 2);
        send(service, service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service, service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.OFF);
        // Back at track 0 with OFF, previous stays at 0.
        send(service, service.getPlayAction(), 0);
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK still lets a manual next move from 0 to 1.
        send(service, service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void completionRepeatsOneTrackWrapsAllAndStopsAtTheEnd() {
        AudioService service = start(AudioService.class);
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        // 1100 ms runs past the 1000 ms asset, and ONE_TRACK restarts the same track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.OFF);
        // With OFF the asset completes and play moves to index 2; the next 2100 ms runs past its
        // 2000 ms and, as it is the last track, playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // From the last track, ALL_TRACKS completion wraps to index 0 and keeps playing.
        send(service, service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeLoadedSendsError() {
        // Setting the data source for the file URL throws, so the player cannot load track 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE_URL), new IOException("unreachable"));
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 2);

        List<String> seen = broadcasts();
        // The last two broadcasts are a Stopped state change followed by the error text naming the
        // track's title.
        assertEquals("broadcast.STATE_CHANGED:Stopped", seen.get(seen.size() - 2));
        assertEquals("broadcast.ERROR:" + context.getString(R.string.audio_error_playing, "Downloadable Track"),
                seen.get(seen.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardActionsDriveTheSounds() {
        SoundboardService service = start(SoundboardService.class);
        String sb = P + "soundboard.action.";

        send(service, sb + "PLAY", 0);
        assertTrue(service.isPlaying());
        // Soundboard playback asks for transient focus that lets other audio duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
        // After 600 ms of play, PLAY on the same index restarts from near the start instead of
        // resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        send(service, sb + "PLAY", 0);
        assertTrue(service.getCurrentPosition() < 100);

        send(service, sb + "PAUSE", -1);
        assertTrue(service.isPaused());
        // Each conditional action takes effect here because the service is in the state it names.
        send(service, sb + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(service, sb + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        // SKIP and REWIND move the playlist forward and back one track, and REWIND leaves it
        // playing.
        send(service, sb + "SKIP", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service, sb + "REWIND", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // URL plays an address given in the AUDIO_URL extra, which becomes the current item's uri.
        Intent url = new Intent(sb + "URL", null, context, SoundboardService.class);
        url.putExtra(P + "extra.AUDIO_URL", FILE_URL);
        service.onStartCommand(url, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FILE_URL, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service, sb + "STOP", -1);
        assertTrue(service.isStopped());
    }
}
