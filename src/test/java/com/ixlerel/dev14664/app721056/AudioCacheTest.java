/*
 * Drives AudioCacheService, AudioCacheSaver, AudioCacheUpdater and FileDownloader through AppHost
 * against a LocalServer. The tests check cache records, files on disk and the local broadcasts the
 * services send. Each test gets a fresh AppHost, so the static cache maps and the broadcast
 * manager start empty. Requests go through host.run, which handles them on the calling thread, and
 * host.pump then delivers what they posted and runs the services they started.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service and the downloader, against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.ixlerel.dev14664.app721056.";
    private static final String URL = LocalServer.BASE + "/audio/song.ogg";
    /**
     * Five bytes are enough to compare the cached file byte for byte.
     */
    private static final byte[] SONG = {1, 2, 3, 4, 5};

    private AppHost host;
    private LocalServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new LocalServer().serve("/audio/song.ogg", "audio/ogg", SONG);
        cache = host.service(AudioCacheService.class);
        // The cache file is selected and pumped before each test, so its load has finished before
        // the test begins.
        cache.selectCache("audio_cache.dat");
        host.pump();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent download(String url, PendingIntent autoplay) {
        // The AUTOPLAY flag mirrors whether a pending intent is attached, so a request never
        // claims autoplay without one.
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", autoplay != null);
        return autoplay != null ? intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay) : intent;
    }

    @Test
    public void downloadsIntoTheCacheFolderAndFiresTheAutoplayIntent() throws Exception {
        AudioService player = host.service(AudioService.class);
        // A one-track playlist whose only track is the served URL, so the PLAY intent with index 0
        // names the downloaded file.
        player.setPlaylist(new Playlist.PlaylistExpander("p", "P")
                .addTracks(new String[]{URL}, new String[]{"Song"}, new String[]{""}, new String[]{"remote"}).build());
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 0);
        // The download runs at once on this thread; pump then runs the PLAY start that the fired
        // pending intent queued.
        host.run(download(URL, PendingIntent.getService(host.app, 7, play, 0)));
        host.pump();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheFile(URL).status);
        File file = new File(cache.getCachedFilePath(URL));
        // The copy must lie directly in the cache directory, not in a subfolder.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The autoplay intent played the track, from its cached copy.
        assertTrue(player.isPlaying());
        // Not streaming means playback came from the cached file rather than from the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void aNewServiceFindsTheRecordInTheCacheFile() {
        host.run(download(URL, null));
        host.pump();
        // The next process: no maps in memory, a new service selecting the same cache file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.selectCache("audio_cache.dat");
        host.pump();
        assertTrue(next.isCachedUrl(URL));
        assertTrue(new File(next.getCachedFilePath(URL)).isFile());
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception {
        // An empty map saved up front gives both loads a file to read.
        new AudioCacheMap().save(host.app, "other.dat", null);
        List<Intent> loaded = host.listen(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        // Loading the same file twice must broadcast LOADED both times, so a file that is already
        // loaded is not skipped.
        for (int i = 0; i < 2; i++) {
            host.run(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra(PREFIX + "extra.FILENAME", "other.dat"));
            host.pump();
        }
        assertEquals(2, loaded.size());
    }

    @Test
    public void aSaverStoppedDuringASaveReportsItCancelled() {
        final AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        List<Intent> results = host.listen(PREFIX + "AudioCacheSaver.broadcast.SAVED", PREFIX + "AudioCacheSaver.broadcast.CANCELLED");
        AudioCacheService.registerMap("stopped.dat", new AudioCacheMap() {
            @Override
            public void save(Context context, String filename, Cancellable task) throws IOException {
                // The system stops the service while it writes.
                saver.onDestroy();
                // Saving goes on after onDestroy, and the assertions below require it to end as a
                // cancel with no file written.
                super.save(context, filename, task);
            }
        });
        host.run(new Intent(host.app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "stopped.dat"));
        // Only the main looper is idled, not pumped, so the broadcasts are delivered without
        // starting anything else.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result is allowed: a cancelled save must not also report SAVED.
        assertEquals(1, results.size());
        assertEquals(PREFIX + "AudioCacheSaver.broadcast.CANCELLED", results.get(0).getAction());
        assertFalse(host.app.getFileStreamPath("stopped.dat").exists());
    }

    @Test
    public void aCancelLeavesTheQueuedSavesAndUpdatesToRun() {
        // Maps registered in memory give the saver something to write for each name.
        AudioCacheService.registerMap("a.dat", new AudioCacheMap());
        AudioCacheService.registerMap("b.dat", new AudioCacheMap());
        Intent[] saves = {
                new Intent(host.app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "a.dat"),
                new Intent(host.app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "b.dat")};
        Intent[] updates = new Intent[2];
        for (int i = 0; i < 2; i++) {
            // Two updates to c.dat, with keys ending in 0 and 1 and paths /song0 and /song1, so
            // neither overwrites the other.
            updates[i] = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                    .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "c.dat")
                    .putExtra(PREFIX + "extra.KEY", URL + i)
                    .putExtra(PREFIX + "extra.PATH", "/song" + i);
        }
        // The same helper checks both services, each with a listener on its own SAVED action.
        checkACancelLeavesTheQueueToRun(host.service(AudioCacheSaver.class), saves, "AudioCacheSaver");
        checkACancelLeavesTheQueueToRun(host.service(AudioCacheUpdater.class), updates, "AudioCacheUpdater");
    }

    private void checkACancelLeavesTheQueueToRun(IntentService service, Intent[] queued, String name) {
        List<Intent> saved = host.listen(PREFIX + name + ".broadcast.SAVED");
        // The worker waits while two requests and then a plain cancel come in.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // Pausing the worker looper holds the queued intents until all three have arrived.
        shadowOf(worker).pause();
        service.onStartCommand(queued[0], 0, 1);
        // Start ids rise 1, 2, 3, as the system would assign them.
        service.onStartCommand(queued[1], 0, 2);
        service.onStartCommand(new Intent(PREFIX + name + ".action.CANCEL", null, host.app, service.getClass()), 0, 3);
        // The cancel must not stop the service while requests still wait in its queue.
        assertFalse(name, shadowOf(service).isStoppedBySelf());
        // Idling the worker handles both queued requests, and idling the main looper then delivers
        // their broadcasts, which must number two.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, 2, saved.size());
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        host.run(download(URL, null));
        host.pump();
        // The path is taken while the record still exists.
        File file = new File(cache.getCachedFilePath(URL));
        host.run(new Intent(PREFIX + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", URL));
        host.pump();
        assertFalse(file.exists());
        // Both the file and the record must be gone.
        assertFalse(cache.isCachedUrl(URL));
    }

    @Test
    public void aWebPageOrAMissingFileEndsInAnError() {
        // An HTML reply at an .ogg path and a path the server was never given must both fail.
        server.serve("/page.ogg", "text/html; charset=utf-8", "<html></html>");
        List<Intent> errors = host.listen(PREFIX + "AudioCache.broadcast.ERROR");
        for (String url : new String[]{LocalServer.BASE + "/page.ogg", LocalServer.BASE + "/gone.ogg"}) {
            host.run(download(url, null));
            host.pump();
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheFile(url).status);
            assertFalse(cache.isCachedUrl(url));
            // The newest ERROR broadcast must name this url in extra.FILE, so each failure is
            // checked right after its own request.
            assertEquals(url, errors.get(errors.size() - 1).getStringExtra(PREFIX + "extra.FILE"));
        }
        // One error per url, with no duplicates.
        assertEquals(2, errors.size());
    }

    @Test
    public void cancelStopsTheRunningDownloadWithoutAFile() throws Exception {
        final CountDownLatch firstPart = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The handler promises 3 << 20 = 3145728 bytes and sends the first 1048576. It then holds
        // the connection until the test cancels, so the download is caught midway.
        server.handle("/audio/long.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                firstPart.countDown();
                // The wait gives up after 10 seconds, so a stuck run still ends. Writing the
                // remaining 2097152 bytes can fail once the client has closed, and the catch
                // absorbs that.
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (Exception e) {
                // the client went away
            }
        });
        final String url = LocalServer.BASE + "/audio/long.ogg";
        final File target = new File(host.app.getFilesDir(), "long.ogg");
        final FileDownloader downloader = host.service(FileDownloader.class);
        List<Intent> results = host.listen(PREFIX + "FileDownloader.broadcast.CANCELLED", PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        final Intent request = new Intent(host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TO_PATH", target.getPath())
                .putExtra(PREFIX + "extra.OVERWRITE", false);
        // The download runs on its own thread through host.run, which calls onHandleIntent
        // directly, so the test thread stays free to send the cancel.
        Thread worker = new Thread(() -> host.run(request));
        worker.start();
        // Waiting for the first megabyte makes sure the cancel reaches a download already in
        // progress.
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));
        // The cancel goes through host.run on the test thread, alongside the running download, and
        // names the same url.
        host.run(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", url));
        // Releasing the server only after the cancel means the download cannot finish before it.
        cancelled.countDown();
        // join waits up to 10 seconds for the download to return.
        worker.join(10000);
        // Broadcasts sent from the worker thread are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(target.exists());
        // Neither the final file nor the partial .part file may remain.
        assertFalse(new File(target.getPath() + ".part").exists());
        // Only one broadcast may arrive, and it must be CANCELLED, not DOWNLOADED.
        assertEquals(1, results.size());
        assertEquals(FileDownloader.ACTION_CANCELLED, results.get(0).getAction());
    }
}
