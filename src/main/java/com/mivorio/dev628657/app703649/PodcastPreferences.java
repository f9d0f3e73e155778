/*
 * Reads the player's stream mode from the default shared preferences, using STREAM when nothing is
 * stored.
 */
package com.mivorio.dev628657.app703649;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static StreamMode getStreamMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored name is not a StreamMode constant.
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("StreamMode", StreamMode.STREAM.name()));
    }
}
