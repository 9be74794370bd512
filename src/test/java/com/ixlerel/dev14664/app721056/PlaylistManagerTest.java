/*
 * Drives the six playlist manager services with the same intents the player screens send, then
 * checks the broadcasts and playlists that come back. Manager bundles each service class with its
 * action prefix and the static setter and getter of its playlist, so one loop can run a test over
 * ALL. expandIntent first puts a placeholder playlist into the manager's slot and then builds an
 * EXPAND intent that names that player's track resource arrays. Each test runs intents through
 * AppHost, pumps queued work, and compares the broadcasts that listen collected, in the order they
 * arrived.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers, driven with the intents the player screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The trailing dot lets action and extra names be built by plain concatenation; intent()
     * strips it again to get the bare package for the component name.
     */
    private static final String PREFIX = "com.ixlerel.dev14664.app721056.";
    /**
     * Extra keys share this one prefix for every manager, while actions and broadcasts carry the
     * player name.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh host.
     */
    private final AppHost host = new AppHost();

    /** One manager: its class, its name in the actions, and its static playlist slot. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String player;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends Service> type, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            // For example, Audioplayer_1588591193_644527b99f_PlaylistManager gives
            // Audioplayer_1588591193_644527b99f, which then names the actions, broadcasts, saved
            // files and resource arrays.
            this.player = type.getSimpleName().replace("_PlaylistManager", "");
            this.set = set;
            this.get = get;
        }

        /**
         * The explicit component sends the intent to this service class whatever the action says;
         * CANCEL passes a null filename.
         */
        Intent intent(String action, String filename) {
            Intent intent = new Intent(PREFIX + player + ".PlaylistManager.action." + action);
            intent.setClassName(PREFIX.substring(0, PREFIX.length() - 1), type.getName());
            return intent.putExtra(EXTRA + "FILENAME", filename);
        }

        String broadcast(String name) {
            return PREFIX + player + ".PlaylistManager.broadcast." + name;
        }
    }

    /**
     * Kept by itself for the single-manager tests, and also listed first in ALL.
     */
    private static final Manager M1193 = new Manager(Audioplayer_1588591193_644527b99f_PlaylistManager.class,
            Audioplayer_1588591193_644527b99f_PlaylistManager::setCurrentPlaylist, Audioplayer_1588591193_644527b99f_PlaylistManager::getCurrentPlaylist);

    /**
     * One service names its accessors setPlaylist and getPlaylist; the method references hide that
     * difference from the tests.
     */
    private static final Manager[] ALL = {
            M1193,
            new Manager(Audioplayer_1588591526_ee248106a9_PlaylistManager.class,
                    Audioplayer_1588591526_ee248106a9_PlaylistManager::setCurrentPlaylist, Audioplayer_1588591526_ee248106a9_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1588591762_607c07be9a_PlaylistManager.class,
                    Audioplayer_1588591762_607c07be9a_PlaylistManager::setPlaylist, Audioplayer_1588591762_607c07be9a_PlaylistManager::getPlaylist),
            new Manager(Audioplayer_1588592009_51b65eb967_PlaylistManager.class,
                    Audioplayer_1588592009_51b65eb967_PlaylistManager::setCurrentPlaylist, Audioplayer_1588592009_51b65eb967_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1588592248_3bcc780114_PlaylistManager.class,
                    Audioplayer_1588592248_3bcc780114_PlaylistManager::setCurrentPlaylist, Audioplayer_1588592248_3bcc780114_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1588592434_75af604290_PlaylistManager.class,
                    Audioplayer_1588592434_75af604290_PlaylistManager::setCurrentPlaylist, Audioplayer_1588592434_75af604290_PlaylistManager::getCurrentPlaylist),
    };

    /**
     * The placeholder goes into the slot before the intent is built, so a test can read its id (as
     * the play test does) before the expansion replaces it. getIdentifier returns 0 for an array
     * name that does not exist. SAVE_AFTER_EXPANDING makes the expansion also write the file,
     * which is why a PLAYLIST_SAVED broadcast follows and a later LOAD of the same name finds it.
     */
    private Intent expandIntent(Manager manager, String filename) {
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(host.app);
        placeholder.name = manager.player + "/playlist_0";
        manager.set.accept(placeholder.build());
        String arrays = manager.player + "_track_";
        android.content.res.Resources res = host.app.getResources();
        String pkg = host.app.getPackageName();
        return manager.intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(arrays + "files", "array", pkg))
                .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(arrays + "titles", "array", pkg))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(arrays + "descriptions", "array", pkg))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(arrays + "types", "array", pkg))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Reads the status extra that NOT_LOADED and ERROR broadcasts carry.
     */
    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsAFeedSavesAndLoadsThePlaylistBackEqual() throws Exception {
        // The feed has one item whose enclosure points back at the same server; the test expects
        // it as the fifth track, and the channel description as the playlist description.
        try (LocalServer server = new LocalServer()) {
            server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><description>Talks</description>"
                    + "<item><title>Talk</title><enclosure url=\"" + LocalServer.BASE + "/t.ogg\"/></item></channel></rss>");
            // The three broadcasts are expected in exactly this order: expanded, saved, loaded.
            List<Intent> heard = host.listen(M1193.broadcast("PLAYLIST_EXPANDED"), M1193.broadcast("PLAYLIST_SAVED"), M1193.broadcast("PLAYLIST_LOADED"));
            host.run(expandIntent(M1193, "list.json"));
            Playlist expanded = M1193.get.get();
            assertEquals(5, expanded.size());
            assertEquals("Talk", expanded.getItem(4).title);
            assertEquals("Talks", expanded.description);
            // The test expects a zero maximum age still to load the file just saved and to leave
            // the status FRESH.
            host.run(M1193.intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            host.pump();
            assertEquals(3, heard.size());
            assertEquals(M1193.broadcast("PLAYLIST_LOADED"), heard.get(2).getAction());
            Playlist loaded = M1193.get.get();
            // A new object that compares equal, so the load really read the file and did not hand
            // back the expanded instance.
            assertTrue(loaded != expanded && loaded.isEqualTo(expanded));
            assertEquals(PlaylistStatus.FRESH, Audioplayer_1588591193_644527b99f_PlaylistManager.getStatus(host.app));
        }
    }

    @Test
    public void everyManagerExpandsSavesAndLoads() {
        for (Manager manager : ALL) {
            // ERROR is also heard, so any failure makes the count differ from three.
            List<Intent> heard = host.listen(manager.broadcast("PLAYLIST_EXPANDED"), manager.broadcast("PLAYLIST_SAVED"),
                    manager.broadcast("PLAYLIST_LOADED"), manager.broadcast("ERROR"));
            host.run(expandIntent(manager, manager.player + ".json"));
            Playlist expanded = manager.get.get();
            host.run(manager.intent("LOAD", manager.player + ".json"));
            host.pump();
            assertEquals(manager.player, 3, heard.size());
            assertEquals(manager.player, manager.broadcast("PLAYLIST_LOADED"), heard.get(2).getAction());
            assertTrue(manager.player, manager.get.get().isEqualTo(expanded));
        }
    }

    @Test
    public void everyManagerHandsTheExpandedPlaylistToAPlayThatWaitsForIt() {
        // The expand intent is not run directly: it rides inside a PendingIntent, with request
        // code 1, for the audio service to fire.
        AudioService service = host.service(AudioService.class);
        for (Manager manager : ALL) {
            Intent expand = expandIntent(manager, manager.player + ".json");
            // The player waits for the second track of a playlist that its manager still expands.
            host.run(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                    .putExtra(PREFIX + "extra.PLAYLIST_ID", manager.get.get().id)
                    .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, expand, 0)));
            host.pump();
            // After pumping, the slot holds the expanded playlist, not the placeholder, so this is
            // the title of its second track.
            assertEquals(manager.player, manager.get.get().getItem(1).title, service.getNowPlayingText());
        }
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() {
        // Only NOT_LOADED is heard; the missing file is asked for first, so its report comes
        // first.
        List<Intent> heard = host.listen(M1193.broadcast("PLAYLIST_NOT_LOADED"));
        host.run(M1193.intent("LOAD", "missing.json"));
        host.run(expandIntent(M1193, "old.json"));
        File saved = host.app.getFileStreamPath("old.json");
        // Backdates the saved file by 25 hours (25 × 3,600,000 = 90,000,000 ms, long arithmetic
        // through the L suffix); with no MAX_AGE extra, the test expects that age to count as
        // STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        host.run(M1193.intent("LOAD", "old.json"));
        host.pump();
        assertEquals(2, heard.size());
        assertEquals("NOT_FOUND", status(heard.get(0)));
        assertEquals("STALE", status(heard.get(1)));
    }

    @Test
    public void aCancelStopsTheExpansionWithOneReport() {
        // PLAYLIST_EXPANDED is heard too, so a count of one also proves that the expansion never
        // finished.
        List<Intent> errors = host.listen(M1193.broadcast("ERROR"), M1193.broadcast("PLAYLIST_EXPANDED"));
        Intent expand = expandIntent(M1193, "list.json");
        // The cancel arrives before the expansion starts, yet the test expects it to stop that
        // later expansion.
        host.run(M1193.intent("CANCEL", null));
        host.run(expand);
        host.pump();
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", status(errors.get(0)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1588591193_644527b99f_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void everyManagerReportsACancelThatComesDuringTheExpansion() throws Exception {
        // Each loop pass replaces the feed handler, so the cancel inside it names the current
        // manager.
        try (LocalServer server = new LocalServer()) {
            for (Manager manager : ALL) {
                List<Intent> heard = host.listen(manager.broadcast("ERROR"), manager.broadcast("PLAYLIST_EXPANDED"));
                Intent expand = expandIntent(manager, manager.player + ".json");
                // The cancel comes while the manager reads the feed.
                server.handle("/feed.xml", exchange -> {
                    host.run(manager.intent("CANCEL", null));
                    // A length of -1 sends a 404 with no body. The test still expects only the
                    // cancellation report, not a second error for the failed feed.
                    exchange.sendResponseHeaders(404, -1);
                });
                host.run(expand);
                host.pump();
                assertEquals(manager.player, 1, heard.size());
                assertEquals(manager.player, "CANCELLED_EXPANDING", status(heard.get(0)));
            }
        }
    }
}
