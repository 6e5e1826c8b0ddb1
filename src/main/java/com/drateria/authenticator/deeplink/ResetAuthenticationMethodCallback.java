package com.drateria.authenticator.deeplink;

import android.app.Activity;
import android.content.IntentSender;

import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.log.Timber;

/**
 * Opens the screen that registers the authentication method again, with request code 2; its result
 * closes the deep link screen. When it cannot be opened the screen closes at once.
 */
public class ResetAuthenticationMethodCallback implements Callback<DrateRiaPendingIntent> {

    private final Activity activity;

    public ResetAuthenticationMethodCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(DrateRiaPendingIntent pendingIntent) {
        try {
            // The activity stays open, and its onActivityResult receives request code 2.
            pendingIntent.launchPendingIntent(activity, 2);
        } catch (IntentSender.SendIntentException e) {
            Timber.e(e, "Could not open the authentication method reset");
            // No result will arrive to close the screen, so it closes here.
            activity.finish();
        }
    }

    @Override
    public void onFailure(Throwable t) {
        Timber.e(t, "Authentication method reset failed");
        // No result will arrive to close the screen, so it closes here.
        activity.finish();
    }
}
