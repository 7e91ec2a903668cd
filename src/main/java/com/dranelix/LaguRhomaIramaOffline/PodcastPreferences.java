package com.dranelix.LaguRhomaIramaOffline;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The playback mode from the default preferences; STREAM when none is saved.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
