/*
 * Stand-in: the ad service is not rebuilt. load() leaves the ad layout empty and resume() does
 * nothing, so the screens run without ads.
 */
package ma.music.aghani.AlanWalker;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would fill contentAdLayout with an ad; the stand-in leaves it empty. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ad after the screen restarts; the stand-in has none. */
    public static void resume() {
    }
}
