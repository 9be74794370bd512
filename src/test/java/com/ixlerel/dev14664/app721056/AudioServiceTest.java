/*
 * Runs the player service under Robolectric and drives it only through the intents the screens
 * send, much as a screen would. setUp obtains the service from an AppHost, gives it a three-track
 * playlist and starts collecting its state-change broadcasts. Each test then sends action intents
 * through send, optionally lets playback time pass with host.play, and checks the service's
 * getters and the collected broadcasts. The first test expects the state list to hold only the
 * states its own play request produced, so anything setPlaylist may broadcast must not show up in
 * it.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The player service, driven with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package name plus a dot; every action, extra and broadcast name the service uses is built on
     * it.
     */
    private static final String PREFIX = "com.ixlerel.dev14664.app721056.";

    private AppHost host;
    private AudioService service;
    private Playlist playlist;
    /**
     * STATE_CHANGED broadcasts in the order they arrive; stateNames turns them into the STATE
     * extra strings.
     */
    private List<Intent> states;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
        // track1.ogg is listed twice, so index 0 and index 2 play the same file under different
        // titles, and only the title shows which index is playing.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1588591193_644527b99f/playlist_0", "Tones");
        // Four parallel arrays with one entry per track; all must have the same length, three
        // here.
        playlist = expander.addTracks(new String[]{"track1.ogg", "track2.ogg", "track1.ogg"},
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        service.setPlaylist(playlist);
        states = host.listen(PREFIX + "broadcast.STATE_CHANGED");
    }

    /**
     * Sends an explicit intent to AudioService with the action and a TRACK_INDEX extra, then pumps
     * so the assertions see the result; callers pass -1 when the action needs no track.
     */
    private void send(String action, int track) {
        host.run(new Intent(action, null, host.app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", track));
        host.pump();
    }

    private List<String> stateNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : states) {
            names.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return names;
    }

    @Test
    public void playPreparesAndPlaysTheChosenTrack() {
        List<Intent> texts = host.listen(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // Index 1 must become current and its title "Two" must be the first now-playing text
        // broadcast.
        send(service.getPlayAction(), 1);
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), stateNames());
        assertEquals("Two", texts.get(0).getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        // The duration the service reports must be the track length that AppHost gives its media.
        assertEquals(AppHost.TRACK_MILLIS, service.getDuration());
    }

    @Test
    public void pauseStopNextAndPreviousDoWhatTheySay() {
        // The steps depend on each other: play with -1 must resume the paused track at index 0,
        // next then moves to index 1 ("Two"), previous back to index 0 ("One"), and stop must
        // leave position -1.
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        // Plays index 2, then runs 100 ms past its end; ONE_TRACK must replay "Three" rather than
        // move on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        host.play(AppHost.TRACK_MILLIS + 100);
        assertEquals("Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // The mode is changed while playing: at the end of index 2, the last track, ALL_TRACKS
        // must wrap to index 0, "One".
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.play(AppHost.TRACK_MILLIS);
        assertEquals("One", service.getNowPlayingText());

        // With OFF, the end of the last track must stop playback and clear the current track
        // instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        host.play(AppHost.TRACK_MILLIS + 100);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // A second playlist whose id the service has not been given, holding one track.
        Playlist other = new Playlist.PlaylistExpander("Audioplayer_1588592009_51b65eb967/playlist_0", "Other")
                .addTracks(new String[]{"track1.ogg"}, new String[]{"Other One"}, new String[]{""}, new String[]{"asset"}).build();
        Intent load = new Intent(PREFIX + "Audioplayer_1588592009_51b65eb967.PlaylistManager.action.LOAD", null, host.app,
                Audioplayer_1588592009_51b65eb967_PlaylistManager.class);
        // The play request names that playlist by PLAYLIST_ID and carries a PendingIntent that
        // starts the playlist manager's LOAD action.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 0)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", other.id)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1, load, 0));
        host.run(play);
        // Instead of playing at once, the service must fire the PendingIntent it was handed.
        assertEquals(load.getAction(), org.robolectric.Shadows.shadowOf(host.app).getNextStartedService().getAction());
        // Hands the loaded playlist over the way the manager would, after which the waiting play
        // request must run against it.
        AudioService.onPlaylistLoaded(other);
        host.pump();
        assertEquals("Other One", service.getNowPlayingText());
        // Identity, not equality: the service must keep the very object that was passed in.
        assertTrue(service.getPlaylist() == other);
    }
}
