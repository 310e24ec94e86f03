/*
 * Reads the user's player type from the default shared preferences by name, giving STREAM when
 * nothing is stored under the key.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
