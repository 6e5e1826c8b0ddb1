package com.drateria.sdk.model.time;

/**
 * Measures time from start(). stop() freezes the elapsed time; start() and restart() begin again
 * from zero.
 */
public class SimpleChronometer {

    private long mStartNanos;
    private long mStopNanos;
    private boolean mRunning;

    /**
     * Also used by restart. Calling it while running moves the start to now.
     */
    public void start() {
        mStartNanos = System.nanoTime();
        mRunning = true;
    }

    public void stop() {
        // A second stop keeps the first stop time, and a stop before any start does nothing.
        if (mRunning) {
            mStopNanos = System.nanoTime();
            mRunning = false;
        }
    }

    public void restart() {
        start();
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Before any start this gives 0. Milliseconds are truncated: 1,999,999 ns gives 1.
     */
    public long getElapsedMillis() {
        long end = mRunning ? System.nanoTime() : mStopNanos;
        return (end - mStartNanos) / 1000000L;
    }
}
