/*
 * Resolves theme attributes into resource ids and colours, and wraps a context in another theme.
 * getForegroundColor and getSecondaryColor read from whatever theme the given context carries,
 * such as one returned by getThemeWrapper.
 */
package ma.music.aghani.AlanWalker;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Theme look-ups for the toolbar theme and the colours the player controls take from it. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource the attribute points at, or 0 when the theme doesn't set it. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so value.resourceId is the theme that the attribute
        // finally points to.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context styled by the given theme on top of the context's own. */
    public static Context getThemeWrapper(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The primary text colour of the (toolbar) theme: the colour of text drawn on the toolbar. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, for controls that are off; the active colour if it has none. */
    public static int getSecondaryColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, activeColor);
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws, for example
            // on a value that is not a colour.
            a.recycle();
        }
    }

    /** The colour the attribute has in the context's theme (0 when unset). */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour state list gives its default colour here.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
