/*
 * Checks the Playlist cursor rules the player moves by: how next and previous change the current
 * index in order and in shuffle mode.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The cursor rules the player moves by.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The file names also serve as titles and descriptions, and every track is of type asset.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("p", "P").addTracks(files, files, files, types).build();
    }

    @Test
    public void manualMovesWrapButTheEndOfTheLastTrackStopsWithRepeatOff() {
        // At the last of three tracks, an automatic next returns false and stops, a manual next
        // wraps to 0, and previous from 0 wraps back to 2.
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.ChangeReason.AUTOMATIC));
        assertTrue(playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist playlist = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 5 must keep 5 current.
        playlist.shuffle();
        assertEquals(5, playlist.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        seen.add(5);
        // The loop ends when an automatic next returns false. A failed add means a repeat, and
        // eight entries, counting the start, mean every track played once.
        while (playlist.next(Playlist.ChangeReason.AUTOMATIC)) {
            assertTrue("visited twice", seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, seen.size());
    }
}
