/*
 * Static-only holder whose getPlayerType ignores its context and always answers PlayerType.STREAM.
 */
package com.mivorio.dev842139.app982428;

import android.content.Context;

/**
 * Player settings. The app offers no setting for the player type, so every screen plays through
 * the one player there is.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
