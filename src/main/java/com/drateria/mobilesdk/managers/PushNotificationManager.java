/*
 * Connects push messaging with the paired environments. The registration id is kept in the SDK's
 * shared preferences and, on each set, sent to every paired environment's client, with the outcome
 * only logged. Incoming pushes arrive as JSON strings, are parsed into string maps and handed to
 * the current listener as one list. A notification passed back to processNotification becomes an
 * activity pending intent only for authentication pushes, carrying the session, the profile and
 * the environment that holds that profile.
 */
package com.drateria.mobilesdk.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.client.api.DrateRiaPushInterface;
import com.drateria.sdk.client.api.model.domain.push.DrateRiaPushType;
import com.drateria.sdk.client.api.request.RegisterPushRegistrationIdRequest;
import com.drateria.sdk.client.api.response.RegisterPushRegistrationIdResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.NotificationsListener;
import com.drateria.sdk.orchestrator.api.response.DrateRiaNotification;
import com.drateria.sdk.orchestrator.internal.SdkContextStorage;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the push registration id and tells it to every paired environment, hands the pushes the
 * servers send to the app's listener, and turns an authentication push into the pending intent
 * of the authentication screen.
 */
public class PushNotificationManager {

    private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";
    private static final String AUTHENTICATE_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity";
    private static final String ACTION_AUTHENTICATE_SESSION = "com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_SESSION";
    /**
     * Gson needs the full generic type to parse each push into a Map<String, String>; a plain
     * Map.class would lose the value type.
     */
    private static final Type PUSH_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    private final Context mContext;
    private final Gson mGson;
    private final EnvironmentPairingManager mEnvironmentPairingManager;
    private final SdkContextStorage mSdkContextStorage;
    /**
     * Volatile because it may be set and read on different threads; while it is null, pushes are
     * dropped.
     */
    private volatile NotificationsListener mNotificationsListener;

    public PushNotificationManager(Context context, Gson gson, EnvironmentPairingManager environmentPairingManager,
                                   SdkContextStorage sdkContextStorage) {
        mContext = context;
        mGson = gson;
        mEnvironmentPairingManager = environmentPairingManager;
        mSdkContextStorage = sdkContextStorage;
    }

    public String getPushRegistrationId() {
        // Null until an id has been stored.
        return mSdkContextStorage.getSharedPreferences().getString(KEY_PUSH_REGISTRATION_ID, null);
    }

    /**
     * Stores the id and sends it to each paired environment; the same id again is sent again.
     */
    public void setPushRegistrationId(String pushRegistrationId) {
        // A null id is ignored, leaving the stored id and the environments unchanged.
        if (pushRegistrationId == null) {
            return;
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // getPushRegistrationId returns the new id right away.
        mSdkContextStorage.getSharedPreferences().edit().putString(KEY_PUSH_REGISTRATION_ID, pushRegistrationId).apply();
        // Each environment gets its own request; one failing does not stop the others.
        for (final PairedEnvironmentProvider provider : mEnvironmentPairingManager.getPairedEnvironmentProviders()) {
            provider.getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient().registerPushNotificationRegistrationId(
                    new RegisterPushRegistrationIdRequest(pushRegistrationId),
                    new IDrateRiaListener<RegisterPushRegistrationIdRequest, RegisterPushRegistrationIdResponse>() {
                        @Override
                        public void onSuccess(RegisterPushRegistrationIdResponse response) {
                            Timber.d("Push registration id sent to environment %s", provider.getEnvironmentId());
                        }

                        @Override
                        public void onFailure(RegisterPushRegistrationIdRequest request, Throwable error) {
                            Timber.w(error, "Failed to send the push registration id to environment %s", provider.getEnvironmentId());
                        }
                    });
        }
    }

    public void setNotificationsListener(NotificationsListener notificationsListener) {
        mNotificationsListener = notificationsListener;
    }

    /**
     * Hands the pushes (each the JSON of its values) to the listener in one batch.
     */
    public void dispatchNotifications(String[] pushes) {
        // Read once into a local so the null check and the call use the same listener even if
        // another thread replaces it meanwhile.
        NotificationsListener listener = mNotificationsListener;
        // Nothing is parsed without a listener, so pushes arriving before one is set are lost.
        if (pushes == null || pushes.length == 0 || listener == null) {
            return;
        }
        List<DrateRiaNotification> notifications = new ArrayList<>(pushes.length);
        for (String push : pushes) {
            // A push that is not valid JSON makes Gson throw here, and then none of the batch is
            // delivered.
            Map<String, String> data = mGson.fromJson(push, PUSH_TYPE);
            notifications.add(new DrateRiaNotification(data));
        }
        listener.onNotificationsReceived(notifications);
    }

    public DrateRiaPendingIntent processNotification(DrateRiaNotification notification) {
        return processNotification(notification.getData());
    }

    /**
     * An authentication push opens the authentication screen on its session; any other push has
     * nothing to open.
     */
    public DrateRiaPendingIntent processNotification(Map<String, String> notification) {
        // The type comes from the ACTION_NAME key; any type other than auth gives a pending intent
        // wrapping null.
        if (DrateRiaPushType.fromString(notification.get(DrateRiaPushInterface.ACTION_NAME)) != DrateRiaPushType.auth) {
            return new DrateRiaPendingIntent(null);
        }
        String profileId = notification.get("profileId");
        String environmentId = null;
        // Every paired environment is checked and the last one holding the profile wins; if none
        // does, environmentId stays null and still goes into the intent.
        for (PairedEnvironmentProvider provider : mEnvironmentPairingManager.getPairedEnvironmentProviders()) {
            if (provider.getAccountModel().getAuthenticatorProfileById(profileId) != null) {
                environmentId = provider.getEnvironmentId();
            }
        }
        Intent intent = new Intent(ACTION_AUTHENTICATE_SESSION)
                .setClassName(mContext, AUTHENTICATE_ACTIVITY)
                .putExtra("com.drateria.sdk.ENVIRONMENT_ID", environmentId)
                .putExtra("com.drateria.sdk.PROFILE_ID", profileId)
                .putExtra("com.drateria.sdk.orchestrator.SESSION_ID", notification.get("sessionId"))
                .putExtra("com.drateria.sdk.orchestrator.PUSH_AUTHENTICATION", true);
        // The session id's hash is the request code, so different sessions normally get different
        // pending intents while the same session reuses one and FLAG_UPDATE_CURRENT refreshes its
        // extras; a null session id gives 0. FLAG_IMMUTABLE keeps the receiver from changing the
        // intent.
        return new DrateRiaPendingIntent(PendingIntent.getActivity(mContext, Objects.hashCode(notification.get("sessionId")), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
