/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token goes to the SDK as its push
 * registration id and is saved in the application's session store. Each incoming message is passed
 * to the application's notification listener. The store is fetched in onCreate, so it must run
 * before onNewToken.
 */
package com.drateria.authenticator;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.log.Timber;

import storage.SessionStore;

public class FCMListeningService extends FirebaseMessagingService {

    private SessionStore tokenStore;

    @Override
    public void onCreate() {
        super.onCreate();
        tokenStore = VeridiumApplication.getInstance().getPreferences();
    }

    @Override
    public void onNewToken(String token) {
        Timber.d("On Firebase token updated");
        VeridiumMobileSDK.getInstance().setPushRegistrationId(token);
        tokenStore.setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        VeridiumApplication.getInstance().getNotificationListener().handlePushMessage(remoteMessage);
    }
}
