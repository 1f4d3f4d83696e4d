package com.garlevex.fulltudj.viralmo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings in the default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The PlayerType named by the "PLAYER_TYPE" preference; STREAM when unset. */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
