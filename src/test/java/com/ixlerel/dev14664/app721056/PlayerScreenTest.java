/*
 * Shared tests for every player screen, with each subclass supplying only the activity class.
 * Before each test a fresh AppHost and a LocalServer that serves the podcast feed are created, the
 * screen is opened, and the bundled titles are read from the "<simple name>_track_titles" array.
 * Tests act through the activity's own callbacks (row clicks, row context menus built by item and
 * chosen by pick, option items), pump, and then check the views, the AudioService and
 * AudioCacheService, toasts, dialogs and the content resolver. The server is closed after each
 * test so the next one can bind its port.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The jobs of a player screen, run from the screen as a user would. Each screen's playlist holds
 * two bundled tones, a remote file, a live stream and a podcast feed, in that order.
 */
public abstract class PlayerScreenTest<T extends AndromoActivity & PlaylistAdapter.OnRowClickListener & PlaylistAdapter.OnRowContextMenuListener> {
    /**
     * A one-item RSS feed whose enclosure points at the local server; the refresh test adds a
     * second item in front of this one.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Local</title><description>Episodes</description><itunes:author>Ann</itunes:author>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + LocalServer.BASE + "/audio/ep1.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    private AppHost host;
    private LocalServer server;
    private ActivityController<T> screen;
    /**
     * Titles of the bundled tracks by row index; the tests use indexes 0 to 2.
     */
    private String[] titles;

    protected abstract Class<T> screenClass();

    private String player() {
        // The simple class name, used both as the prefix of resource names and as the asset
        // folder.
        return screenClass().getSimpleName();
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        // The feed is served before the screen opens, because the listing test expects the episode
        // row right after opening without any extra step.
        server = new LocalServer().serve("/feed.xml", "application/rss+xml", FEED);
        screen = host.open(screenClass(), new Intent());
        // The array is found by its name at run time, so every screen must define "<simple
        // name>_track_titles".
        titles = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                player() + "_track_titles", "array", host.app.getPackageName()));
    }

    @After
    public void close() {
        // Frees port 8089 for the next test's server.
        server.close();
    }

    private T activity() {
        return screen.get();
    }

    private String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity().findViewById(id).performClick();
        host.pump();
    }

    /** The item of the group in the row's context menu, null when the menu does not offer it. */
    private MenuItem item(int row, int group) {
        // A real menu is filled in through the screen's own row context menu callback, so item
        // sees exactly what a long press would offer.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        activity().onCreateRowContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group, or null when the screen does not offer it for
            // that row.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the item of the group from the row's context menu, if the menu offers it. */
    private boolean pick(int row, int group) {
        MenuItem item = item(row, group);
        if (item != null) {
            activity().onContextItemSelected(item);
            host.pump();
        }
        // Returns false when the option is missing, so assertTrue(pick(...)) fails instead of the
        // test passing without doing anything.
        return item != null;
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void listsThePlaylistWithTheFeedsEpisodes() {
        // Five rows: two tones, the remote file at 2, the stream at 3 ("Local Radio") and the
        // feed's one episode at 4.
        assertEquals(5, adapter().getItemCount());
        assertEquals(titles[0], adapter().getItem(0).title);
        assertEquals("Local Radio", adapter().getItem(3).title);
        assertEquals("Episode 1", adapter().getItem(4).title);
    }

    @Test
    public void tappingARowPlaysItAndTheTitleAndTimesFollow() {
        activity().onRowClicked(1);
        host.pump();
        // After 1000 ms of playback the current time must read "0:01".
        host.play(1000);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        // Its ongoing notification opens this screen.
        Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass().getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aStreamThatFailsToPlaySaysSoInTheTitle() {
        // Any source given to the media player gets this info: the host's track length, ready at
        // once, and an IO error 10 ms into playback.
        ShadowMediaPlayer.MediaInfo unreachable = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        unreachable.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> unreachable);
        activity().onRowClicked(3);
        host.pump();
        // Playing 100 ms passes the 10 ms mark of the error, which must stop the service and show
        // the failure in the title.
        host.play(100);
        assertTrue(host.service(AudioService.class).isStopped());
        assertEquals("Unable to play Local Radio", text(R.id.track_title));
        // A track that the player refuses at once says the same, not the exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.BASE + "/audio/remote.ogg"), new IOException("open failed: ENOENT"));
        activity().onRowClicked(2);
        host.pump();
        assertEquals("Unable to play " + titles[2], text(R.id.track_title));
    }

    @Test
    public void transportButtonsPauseResumeAndMoveOn() {
        // Each step depends on the one before: pause and play act on row 0, next moves to row 1,
        // and prev returns to row 0.
        activity().onRowClicked(0);
        host.pump();
        AudioService service = host.service(AudioService.class);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getNowPlayingText());
        tap(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void playButtonStartsTheFirstTrackWhenNoneIsCurrent() {
        // With no row tapped yet, play must start row 0.
        tap(R.id.play);
        assertEquals(titles[0], host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatSurviveARestartOfTheScreen() {
        // From the screen's starting modes, one shuffle tap and two repeat taps must end at
        // SHUFFLE and ALL_TRACKS.
        tap(R.id.indicator_shuffle);
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        // The screen is destroyed and reopened in the same host, so only what the screen keeps
        // across a restart can bring the modes back.
        screen.pause().stop().destroy();
        screen = host.open(screenClass(), new Intent());
        activity().onRowClicked(0);
        host.pump();
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        AssetFileDescriptor afd = activity().getAssets().openFd(player() + "/track1.ogg");
        // The tags are keyed on the asset's file descriptor, offset and length, so they are found
        // only if the screen reads the same region of track1.ogg.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // Group 6 on row 0 must be offered and must open the track info dialog.
        assertTrue(pick(0, 6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        // The third tag shown, whichever a screen shows, stands under the heading that names it.
        java.util.Map<String, String> tags = new java.util.HashMap<>();
        tags.put("Year", "2020");
        tags.put("Title", "Tone Title");
        tags.put("Genre", "Ambient");
        String heading = ((TextView) dialog.findViewById(R.id.year_heading)).getText().toString();
        // The heading is passed as the failure message, and the expected value is looked up by
        // that heading.
        assertEquals(heading, tags.get(heading), ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The description comes from the track's data, not from its tags.
        assertEquals("A short bundled tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationEndsAfterIt() {
        // The tags are still being read when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        assertTrue(pick(0, 6));
        screen.recreate();
        // Android shows the saved progress dialog again before the playlist is back; Robolectric
        // keeps no managed dialogs, so the test does it.
        activity().showDialog(3);
        host.pump();
        // After the screen turns, dialog 3 must be gone rather than left showing.
        assertEquals(null, shadowOf(activity()).getDialogById(3));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() {
        // A stream status page of comma-separated values; the asserts expect 3 and 100 as
        // listeners and maximum, and 128 as the bitrate.
        server.serve("/7.html", "text/html", "<html><body>3,1,9,100,2,128,Some Song</body></html>");
        assertTrue(pick(3, 6));
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(status, status.contains("Listeners: 3 of 100"));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheErrorAndIsNotFetchedAgain() {
        // With no status page served the request gets a 404, which must lead to the error toast.
        assertTrue(pick(3, 6));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The second pick must show no toast but open a dialog titled "Local Radio", so the failed
        // fetch is remembered rather than tried again.
        assertTrue(pick(3, 6));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("Local Radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        // Mounted storage and both permissions are required before the screen will write a sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS);
        ShadowContentResolver media = shadowOf(host.app.getContentResolver());
        // A remote track that can't be fetched leaves no sound in the media store.
        assertTrue(pick(2, 2));
        assertEquals(0, media.getInsertStatements().size());
        // Nor does one whose connection drops after 1000 bytes: its row is deleted again.
        server.handle("/audio/remote.ogg", exchange -> {
            // With a length of 0 the JDK server sends a chunked body, so the 1000 bytes go out
            // before the handler throws and the connection breaks.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        assertTrue(pick(2, 2));
        assertEquals(1, media.getInsertStatements().size());
        assertEquals(1, media.getDeletedUris().size());
        // The deleted URI is a child of the inserted row's URI, that is, the row that had just
        // been inserted.
        assertTrue(media.getDeletedUris().get(0).toString().startsWith(media.getInsertStatements().get(0).getUri() + "/"));
        // A failed copy must leave the default notification sound unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(pick(0, 2));
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (java.io.InputStream copy = host.app.getContentResolver().openInputStream(sound);
             java.io.InputStream bundled = host.app.getAssets().open(player() + "/track1.ogg")) {
            // The stored copy of the bundled track must be as long as the asset itself.
            assertEquals(bundled.available(), copy.available());
        }
    }

    @Test
    public void sharesARemoteTrackWithItsAddress() {
        assertTrue(pick(2, 4));
        Intent share = shadowOf(host.app).getNextStartedActivity();
        // The share text is "Listening to", the title, a space and the track's URL.
        assertEquals("Listening to Remote Tone " + LocalServer.BASE + "/audio/remote.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesWhatIsPlayingFromTheMenu() {
        activity().onRowClicked(0);
        host.pump();
        activity().onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With a bundled track playing, the shared text has the title only, with no address.
        assertEquals("Listening to " + titles[0], shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        activity().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Before anything has played, the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity().onRowClicked(0);
        host.pump();
        RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
        list.scrollToPosition(4);
        host.play(100);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Scrolling to row 4 and letting layout run must move row 0 out of view before the menu
        // item is chosen.
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        activity().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        host.play(100);
        // The list must be back at the playing row 0, with no toast.
        assertEquals(0, rows.findFirstVisibleItemPosition());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsItCurrentWhenANewOneComesAbove() {
        activity().onRowClicked(4);
        host.pump();
        // The new episode comes before the old one, so after the refresh the rows are the tones,
        // the remote track, the stream, Episode 2 at 4 and Episode 1 at 5.
        server.serve("/feed.xml", "application/rss+xml", FEED.replace("<item>",
                "<item><title>Episode 2</title><enclosure url=\"" + LocalServer.BASE + "/audio/ep2.ogg\" type=\"audio/ogg\"/></item><item>"));
        activity().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.pump();
        assertEquals("Episode 2", adapter().getItem(4).title);
        Playlist playing = host.service(AudioService.class).getPlaylist();
        // The playing episode moved from 4 to 5, and the current index must follow it.
        assertEquals(5, playing.getCurrentIndex());
        assertTrue(adapter().getItem(5).matches(host.service(AudioService.class).getCurrentItem()));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        activity().onRowClicked(0);
        host.pump();
        activity().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertTrue(host.service(AudioService.class).isStopped());
        // Stopping must reset the current time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void makesARemoteTrackAvailableOfflineThenDeletesIt() {
        server.serve("/audio/remote.ogg", "audio/ogg", new byte[]{1, 2, 3});
        // Both cache broadcasts are collected, so the assert that there is one also proves nothing
        // was deleted.
        List<Intent> cache = host.listen("com.ixlerel.dev14664.app721056.AudioCache.broadcast.DOWNLOADED",
                "com.ixlerel.dev14664.app721056.AudioCache.broadcast.DELETED");
        assertTrue(pick(2, 11));
        assertEquals(1, cache.size());
        // TO_PATH of the DOWNLOADED broadcast gives where the three bytes were written.
        File file = new File(cache.get(0).getStringExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH"));
        assertTrue(file.isFile());
        // The download's play request plays the track from its cached copy.
        assertEquals("Remote Tone", host.service(AudioService.class).getNowPlayingText());
        // The track must play from the cached file, not as a stream.
        assertFalse(host.service(AudioService.class).isStreaming());
        // Once the file is cached, group 19 is offered on row 2 and must delete it.
        assertTrue(pick(2, 19));
        assertFalse(file.exists());
    }

    @Test
    public void downloadsARemoteTrackWithoutPlayingIt() {
        server.serve("/audio/remote.ogg", "audio/ogg", new byte[]{1, 2, 3});
        // Group 12 must download the file while the player stays stopped.
        assertTrue(pick(2, 12));
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCachedUrl(LocalServer.BASE + "/audio/remote.ogg"));
        assertTrue(new File(cache.getCachedFilePath(LocalServer.BASE + "/audio/remote.ogg")).isFile());
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void aFreshOpenFindsThatADownloadedFileIsGone() {
        server.serve("/audio/remote.ogg", "audio/ogg", new byte[]{1, 2, 3});
        assertTrue(pick(2, 12));
        // After the download, row 2 offers group 19; after the file goes away it must offer 11
        // again instead.
        assertNotNull(item(2, 19));
        screen.pause().stop().destroy();
        // The file is deleted while the screen is closed, so only the fresh open can notice that
        // it is gone.
        assertTrue(new File(host.service(AudioCacheService.class).getCachedFilePath(LocalServer.BASE + "/audio/remote.ogg")).delete());
        screen = host.open(screenClass(), new Intent());
        assertEquals(null, item(2, 19));
        assertNotNull(item(2, 11));
    }

    @Test
    public void aFreshOpenAfterARestartFindsThatADownloadedFileIsGone() {
        server.serve("/audio/remote.ogg", "audio/ogg", new byte[]{1, 2, 3});
        assertTrue(pick(2, 12));
        screen.pause().stop().destroy();
        // The path is read from the old host's cache service before the host is replaced.
        File file = new File(host.service(AudioCacheService.class).getCachedFilePath(LocalServer.BASE + "/audio/remote.ogg"));
        // A new process: the cache records come from audio_cache.dat once the screen is open.
        host = new AppHost();
        assertTrue(file.delete());
        screen = host.open(screenClass(), new Intent());
        assertEquals(null, item(2, 19));
        assertNotNull(item(2, 11));
    }

    @Test
    public void cancelsAQueuedDownload() {
        String url = LocalServer.BASE + "/audio/remote.ogg";
        server.serve("/audio/remote.ogg", "audio/ogg", new byte[]{1, 2, 3});
        List<Intent> cancelled = host.listen(FileDownloader.ACTION_CANCELLED);
        // Chosen directly and without a pump, so the download's start stays queued instead of
        // running.
        activity().onContextItemSelected(item(2, 12));
        // The download waits in the downloader's queue while the cancel comes in.
        Intent queued = shadowOf(host.app).getNextStartedService();
        assertEquals(url, queued.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // While the download is queued, the row must not offer group 11.
        assertEquals(null, item(2, 11));
        activity().onContextItemSelected(item(2, 13));
        host.pump();
        // The queued request runs only after the cancel, and must leave no file and no cache
        // record behind.
        host.run(queued);
        host.pump();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isCachedUrl(url));
        assertFalse(new File(cache.getCachedFilePath(url)).exists());
        assertEquals(1, cancelled.size());
        // Once cancelled, group 11 must be offered again on row 2.
        assertNotNull(item(2, 11));
    }
}
