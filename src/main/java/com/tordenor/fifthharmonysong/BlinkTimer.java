package com.tordenor.fifthharmonysong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The screens use it
 * to blink the current time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * The task runs first, then the next run is posted, so runs are always one interval apart.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starting again restarts the interval rather than adding a second tick. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
