/*
 * Keeps a remaining-time value that a Handler decrements by interval on each tick while started.
 * Ticks keep rescheduling while stopped, so stop only pauses the countdown. Once millis reaches
 * zero or below, the tick is not reposted and the countdown ends for good.
 */
package com.drateria.sdk.support.help;

import android.os.Handler;

public class CustomCountDownTimer {
    private final static String LOG_TAG = CustomCountDownTimer.class.getCanonicalName();

    private long millis;
    private long interval;
    private boolean isStarted;

    public CustomCountDownTimer(long millis, long interval) {
        this.millis = millis;
        this.interval = interval;
        this.isStarted = false;

        initialize();
    }

    public void initialize() {

        // The Handler binds to the looper of the constructing thread, so the timer must be built
        // on a thread that has a Looper.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStarted) {
                    if (millis <= 0) {
                        //finish
                    } else {
                        // millis can drop below zero: with 1000 and 300 it runs 700, 400, 100,
                        // -200, then stops.
                        millis -= interval;
                        handler.postDelayed(this, interval);
                    }
                } else {
                    handler.postDelayed(this, interval);
                }

            }
        }, interval);
    }

    public long getCurrentTime() {
        return millis;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void start() {
        isStarted = true;
    }

    public void stop() {
        isStarted = false;
    }
}
