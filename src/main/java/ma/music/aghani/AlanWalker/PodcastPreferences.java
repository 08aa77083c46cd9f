/*
 * Reads the player type from the app's default shared preferences and falls back to STREAM.
 */
package ma.music.aghani.AlanWalker;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching names in a loop instead of calling valueOf means a stored name that no constant
        // has returns STREAM rather than throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
