/*
 * Turns a millisecond position into minutes and zero-padded seconds for display.
 */
package ma.music.aghani.AlanWalker;

import java.util.Locale;

/** Formats a play position for the time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss" (minutes are not wrapped into hours); negatives show as "0:00". */
    public static String format(int ms) {
        // Division truncates, so 65999 ms shows as "1:05" and 3723000 ms shows as "62:03".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
