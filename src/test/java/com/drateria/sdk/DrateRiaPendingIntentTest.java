/*
 * Checks that DrateRiaPendingIntent launches its wrapped PendingIntent from an activity as an
 * intent-sender-for-result request. Robolectric's activity shadow records that request instead of
 * running it, so the test reads the request back and compares its request code and intent sender
 * with the values it passed in.
 */
package com.drateria.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DrateRiaPendingIntentTest {

    @Test
    public void launchStartsTheIntentSenderForResultWithTheRequestCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent("com.drateria.sdk.AUTHENTICATE"), PendingIntent.FLAG_IMMUTABLE);

        // 104 has no meaning of its own; the assertion only shows that the request code reaches
        // the launch unchanged.
        new DrateRiaPendingIntent(pendingIntent).launchPendingIntent(activity, 104);

        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(104, request.requestCode);
        assertEquals(pendingIntent.getIntentSender(), request.intentSender);
    }
}
