package com.drateria.sdk.model.help;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class AndroidHelper {

    /**
     * Runs the runnable on the handler's thread and returns when it has finished. On that thread
     * already, it runs inline, since waiting for a posted runnable there would never end.
     */
    public static void runWithHandlerAndWait(final Runnable runnable, Handler handler) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt, this returns without waiting and restores the flag; the runnable may
            // still run later.
            Thread.currentThread().interrupt();
        }
    }
}
