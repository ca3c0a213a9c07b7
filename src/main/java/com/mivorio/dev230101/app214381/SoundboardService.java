package com.mivorio.dev230101.app214381;

/**
 * The player the soundboard screen binds ("com.mivorio.dev230101.app214381.soundboard.action.START");
 * an AudioService whose actions use the "soundboard" prefix.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.mivorio.dev230101.app214381.soundboard.action.";
    }
}
