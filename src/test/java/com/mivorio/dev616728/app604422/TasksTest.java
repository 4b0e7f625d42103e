/*
 * Tests the app's background tasks and ringtone service against a local HTTP server, shadow media
 * metadata and the shadow content resolver. The tasks report through one listener that stores the
 * result in a field; finish waits for a task and runs the main looper so that callback has fired
 * before the test reads it. setAs runs SetRingtoneService's work synchronously and returns the
 * last broadcast it sent, which is how success and failure are observed.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private LoadResult loaded;

    /**
     * Port 0 lets the system pick a free port; only the given path answers, with status 200 and
     * the fixed body. The server sits in one field for stopServer, so each test calls this once.
     */
    private String serve(String path, final byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * get() only waits for the background step; the listener is called from the result step posted
     * to the main looper, so that looper must be idled before loaded is read.
     */
    private LoadResult finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    private final MetadataListener listener = result -> loaded = result;

    @Test
    public void streamStatusComesFromTheServersSevenHtmlPage() throws Exception {
        String base = serve("/7.html",
                "<html><body>5,1,10,100,3,128,Artist - Song, Live</body></html>".getBytes("UTF-8"));
        // The server answers only /7.html, so the test relies on the task turning base/stream into
        // base/7.html.
        LoadResult result = finish(new MetadataTask(listener).execute(base + "/stream"));
        // The first six comma fields are numbers in the order current listeners, online, peak,
        // max, listener limit and bitrate; everything after them, commas included, is the title,
        // here "Artist - Song, Live".
        assertEquals("Artist - Song, Live", result.getTitle());
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(10, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(3, result.listenerLimit);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void unreadableStatusPageGivesTheEmptyResult() throws Exception {
        String base = serve("/7.html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
        // A page without those fields yields the shared empty result itself, checked with
        // assertSame.
        assertSame(LoadResult.empty(), finish(new MetadataTask(listener).execute(base + "/stream")));
    }

    @Test
    public void assetTagsGiveTitleAndBitrateAndUnreadableTagsTheEmptyResult() throws Exception {
        AssetFileDescriptor asset = context.getAssets().openFd("Audio142707/tone_a.wav");
        // The key is built from the same descriptor, offset and length the task is given, so the
        // shadow retriever finds these tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        LoadResult result = finish(new AssetInfoTask(listener).execute(asset));
        assertEquals("Tone", result.getTitle());
        // "128000" bits per second comes back as 128.
        assertEquals(128, result.bitrate);

        AssetFileDescriptor broken = context.getAssets().openFd("Audio142707/tone_b.wav");
        // A retriever failure on this source gives the empty result rather than an exception.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException());
        assertSame(LoadResult.empty(), finish(new AssetInfoTask(listener).execute(broken)));
    }

    /**
     * onHandleIntent runs on the test thread, so the service's broadcast is already recorded when
     * it returns.
     */
    private Intent setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachSoundTypeIsCopiedAndSetAsDefault() throws Exception {
        String base = serve("/tone.mp3", new byte[] {1, 2, 3});
        AudioItem asset = new AudioItem("tone_a.wav", "Tone", "", AudioItem.TrackType.ASSET);
        AudioItem remote = new AudioItem(base + "/tone.mp3", "Tone", "", AudioItem.TrackType.FILE);
        // Two assets then two remote files, covering ringtone, notification and alarm, with the
        // alarm case once per kind.
        AudioItem[] items = {asset, asset, remote, remote};
        long assetSize = context.getAssets().openFd("Audio142707/tone_a.wav").getLength();
        // Expected bytes copied: the asset's full length twice, 3 from the server, then 5 from the
        // cached file written when i is 3.
        long[] sizes = {assetSize, assetSize, 3, 5};
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        int alarm = RingtoneManager.TYPE_ALARM;
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, alarm, alarm};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms", "Alarms"};
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                // Before the last case a 5-byte file is put at the cache path for the remote URI;
                // expecting 5 bytes rather than 3 shows the service copies the cached file instead
                // of downloading.
                File cached = new File(new AudioCacheMap().createFilePath(remote.uri));
                cached.getParentFile().mkdirs();
                Files.write(cached.toPath(), new byte[5]);
            }
            // The i-th insert is expected to receive id i + 1; the output stream registered for
            // that URI captures what the service writes.
            Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            resolver.registerOutputStream(uri, copy);

            Intent broadcast = setAs(items[i], "Audio142707", types[i]);

            assertEquals(SetRingtoneService.RINGTONE_SET, broadcast.getAction());
            // The broadcast is limited to this app's package.
            assertEquals(context.getPackageName(), broadcast.getPackage());
            // Insert statements accumulate across the loop, so index i is this case's insert.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(true, values.getAsBoolean(flags[i]));
            assertEquals(sizes[i], copy.size());
            // The new entry must also become the default for that sound type.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void missingAssetBroadcastsAnError() {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);
        Intent broadcast = setAs(item, "Audio142707", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, broadcast.getAction());
        // Only a non-empty message is required, not its text.
        assertEquals(true, broadcast.getStringExtra(SetRingtoneService.EXTRA_MESSAGE).length() > 0);
    }
}
