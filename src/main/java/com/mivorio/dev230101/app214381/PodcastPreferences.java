package com.mivorio.dev230101.app214381;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's playback settings, kept in its default preferences file (package name +
 * "_preferences").
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The PlayerType stored by name under "PLAYER_TYPE"; STREAM when nothing is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        String name = prefs.getString("PLAYER_TYPE", null);
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
