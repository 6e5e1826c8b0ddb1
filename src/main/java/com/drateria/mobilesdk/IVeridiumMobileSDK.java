/*
 * Declares the package-private contract of the mobile SDK entry point. Flows that need the user
 * (authenticate, enroll, activateProfile, processNotification, authenticateMessage) return a
 * DrateRiaPendingIntent directly, while profile, account and notification operations report
 * through a Callback. The push registration id is stored through setPushRegistrationId and read
 * back through getPushRegistrationId.
 */
package com.drateria.mobilesdk;

import android.content.Context;

import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.NotificationsListener;
import com.drateria.sdk.orchestrator.api.request.DrateRiaRegisterRequest;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaNotification;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import java.util.List;
import java.util.Map;

interface IVeridiumMobileSDK {

    void setNotificationListener(NotificationsListener notificationsListener);

    void updateSettings();

    /**
     * Only the overloads without a profile and authenticateMessage declare DrateRiaException; the
     * profile-taking overloads below do not.
     */
    DrateRiaPendingIntent authenticate() throws DrateRiaException;

    DrateRiaPendingIntent authenticate(final Map<String, Object> parameters) throws DrateRiaException;

    DrateRiaPendingIntent authenticate(DrateRiaProfile profile);

    DrateRiaPendingIntent authenticate(DrateRiaProfile profile, Map<String, Object> parameters);

    DrateRiaPendingIntent authenticate(DrateRiaProfile profile, String authenticationMethod);

    DrateRiaPendingIntent authenticate(DrateRiaProfile profile, String authenticationMethod, Map<String, Object> parameters);

    /**
     * Kept for callers passing only a user token; it builds a DrateRiaRegisterRequest and
     * forwards to enroll(DrateRiaRegisterRequest).
     */
    @Deprecated
    DrateRiaPendingIntent enroll(String userToken);

    /**
     * Deprecated like the single-token form; enroll(DrateRiaRegisterRequest) further down carries
     * both tokens in one request.
     */
    @Deprecated
    DrateRiaPendingIntent enroll(String pairingToken, String userToken);

    DrateRiaPendingIntent activateProfile(DrateRiaProfile profile);

    /**
     * The pending intent comes back through the callback rather than as a return value, as it does
     * for deleteProfile and resetAuthenticationMethod.
     */
    void updateProfile(DrateRiaProfile profile, Callback<DrateRiaPendingIntent> callback);

    void deleteProfile(DrateRiaProfile profile, Callback<DrateRiaPendingIntent> callback);

    void getProfiles(Callback<List<DrateRiaProfile>> callback);

    /**
     * Takes a whole DrateRiaProfile despite the parameter name.
     */
    void resetAuthenticationMethod(DrateRiaProfile profileId, String authenticationMethod, Callback<DrateRiaPendingIntent> callback);

    void connect(Callback<List<DrateRiaAccount>> callback);

    void refreshNotifications(Callback<Void> callback);

    /**
     * The account to remove is passed as a DrateRiaAccount, whatever the parameter name suggests.
     */
    void deleteAccount(DrateRiaAccount environmentConfiguration, Callback<Void> callback);

    DrateRiaPendingIntent processNotification(DrateRiaNotification notification);

    /**
     * Accepts the raw push data map rather than a parsed DrateRiaNotification.
     */
    DrateRiaPendingIntent processNotification(Map<String, String> vdIdNotification);

    void setPushRegistrationId(String mPushNotificationId);

    String getPushRegistrationId();

    DrateRiaPendingIntent authenticateMessage(DrateRiaProfile drateRiaProfile, String message) throws DrateRiaException;

    /**
     * Target of both deprecated enroll overloads.
     */
    DrateRiaPendingIntent enroll(DrateRiaRegisterRequest registerRequest);

    String getDeviceId();

    Context getApplicationContext();

    VeridiumConfiguration getConfiguration();
}
