/*
 * Calls the given tick on the main thread every 500 ms. start first removes any pending loop and
 * then posts one, so the first tick comes one interval after start; stop removes the pending loop.
 */
package com.mivorio.dev842139.app982428;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; used to blink the time of a
 * paused track. Starting a running timer does not add a second schedule.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Each pass runs the tick and then reposts itself, so ticks stay one interval apart until stop
     * removes the loop.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
