/*
 * Repeats a given Runnable on the main looper every 500 ms between start and stop. The running
 * flag and the self-reposting loop Runnable together keep at most one chain of posts alive.
 */
package ma.music.aghani.AlanWalker;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed rate until stopped (blinks the time while paused). */
public class ProgressBlinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // A loop that was already dequeued when stop ran sees running as false, so it neither
            // ticks nor reposts.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public ProgressBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking now; a second start while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Removing pending posts lets a later start begin a fresh chain without an old one still
        // queued.
        handler.removeCallbacks(loop);
    }
}
