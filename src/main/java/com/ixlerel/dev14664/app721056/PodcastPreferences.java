/*
 * Reads the player type from a private preferences file and falls back to STREAM when none is
 * stored. A stored name that matches no PlayerType constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;

/**
 * The player settings kept in shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.ixlerel.dev14664.app721056.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
