package com.mivorio.dev230101.app214381;

/**
 * How the player gets remote audio. Stored by name in the preferences PodcastPreferences reads.
 */
public enum PlayerType {
    STREAM
}
