/*
 * Gives each caller a new int from a process-wide atomic counter that starts at 1000, so
 * concurrent callers never receive the same code.
 */
package ma.music.aghani.AlanWalker;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct PendingIntent request codes, so one PendingIntent never replaces another. */
public final class RequestCodeGenerator {

    // Kept clear of the permission and activity request codes (1-3, 50).
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
