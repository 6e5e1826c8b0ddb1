package com.drateria.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import app.intent.IntentSenderLauncher;

/**
 * The next screen of an SDK flow, for the caller to start for a result; it may hold nothing to
 * start.
 */
public class DrateRiaPendingIntent {

    private final PendingIntent mPendingIntent;

    public DrateRiaPendingIntent(PendingIntent pendingIntent) {
        this.mPendingIntent = pendingIntent;
    }

    public boolean hasPendingIntent() {
        return mPendingIntent != null;
    }

    /**
     * The result comes back to the activity's onActivityResult with the given request code.
     */
    public void launchPendingIntent(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // The method reference adapts startIntentSenderForResult to IntentSenderLauncher.
        IntentSenderLauncher launcher = activity::startIntentSenderForResult;
        // Call hasPendingIntent first: with no PendingIntent held, this line throws
        // NullPointerException.
        launcher.startIntentSender(mPendingIntent.getIntentSender(), requestCode, null, 0, 0, 0, null);
    }
}
