/*
 * Reads the player type from the default shared preferences, stored by constant name, falling back
 * to STREAM when unset.
 */
package com.obmemex.djrasasayangemp3;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
