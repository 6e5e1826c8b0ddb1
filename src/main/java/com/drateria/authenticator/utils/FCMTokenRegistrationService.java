/*
 * Enqueues and runs a job that obtains the messaging token. registerPushToken decides whether to
 * enqueue, under the fixed job id 1000. When the job runs, onHandleWork requests the token
 * asynchronously. onTokenResult then stores it both in the SDK and in the session store, the same
 * two places FCMListeningService updates.
 */
package com.drateria.authenticator.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessaging;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.VeridiumMobileSDK;

import storage.SessionStore;

/**
 * Background job that fetches the Firebase Cloud Messaging registration token and stores it as the
 * push registration id.
 */
public class FCMTokenRegistrationService extends JobIntentService {

    private SessionStore tokenStore;
    private FirebaseMessaging messaging;

    private void onTokenResult(String token) {
        VeridiumMobileSDK.getInstance().setPushRegistrationId(token);
        tokenStore.setPushToken(token);
    }

    /**
     * Returns true whenever a job is enqueued. That happens every time when forced, otherwise only
     * when the stored token is null or empty. For example, a stored "abc" with forced false
     * returns false and enqueues nothing.
     */
    public static boolean registerPushToken(Context context, boolean forced) {
        SessionStore preferences = VeridiumApplication.getInstance().getPreferences();
        String oldToken = preferences.getPushToken();
        if (forced) {
            FCMTokenRegistrationService.enqueueWork(context, FCMTokenRegistrationService.class, 1000, new Intent());
            return true;
        } else if (oldToken == null || oldToken.isEmpty()) {
            FCMTokenRegistrationService.enqueueWork(context, FCMTokenRegistrationService.class, 1000, new Intent());
            return true;
        } else
            return false;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Only the success path is handled. If getToken fails, nothing is stored and the previous
        // token stays.
        messaging.getToken().addOnSuccessListener(this::onTokenResult);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields are filled here, which runs before onHandleWork uses them.
        tokenStore = VeridiumApplication.getInstance().getPreferences();
        messaging = FirebaseMessaging.getInstance();
    }
}
