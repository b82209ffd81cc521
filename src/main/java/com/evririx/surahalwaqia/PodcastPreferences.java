package com.evririx.surahalwaqia;

import android.content.Context;

/**
 * Static helpers only; the answer is the same for every context.
 */
public final class PodcastPreferences {

    /**
     * Tracks are always streamed by the audio service; no other player type is offered.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
