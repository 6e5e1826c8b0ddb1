/*
 * Drives the app's Firebase messaging service end to end under Robolectric. Each test starts the
 * program with a valid licence, pairs with a token issued by the host's server, and registers a
 * profile under the SDK's push registration id. The tests cover a push while the profiles screen
 * is in front, two background pushes collapsing into one notification whose tap leads through the
 * splash to each queued session, a new token reaching the server and the preferences, and a push
 * with no action being dropped. Bounded loops of at most 100 idle rounds wait for asynchronous
 * work.
 */
package com.drateria.authenticator;

import static host.Screens.click;
import static host.Screens.idle;
import static host.Screens.launched;
import static host.Screens.sessionScreen;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.drateria.authenticator.view.ui.screen.impl.ProfilesActivity;
import com.drateria.authenticator.view.ui.screen.impl.SplashActivity;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.AppHost;

/**
 * Pushes as Firebase delivers them to the app's messaging service, with the program started by the host behind
 * the licence check (ValidLicenceShadow) and a profile registered on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class FCMListeningServiceTest {

    /**
     * Compared as a class-name string against the component of the launched intent.
     */
    private static final String AUTHENTICATE_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity";

    private AppHost host;
    private FCMListeningService service;
    private String profileId;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        // Pairing waits for the server's answer and yields the provider of the paired environment.
        PairedEnvironmentProvider provider = sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(host.server.issuePairingToken("member-1", "alice@example.com")).await();
        // Registers with the SDK's push id so the server's pushes target this device; the profile
        // id is kept for opening sessions.
        profileId = provider.getRegistrationManager().register("alice@example.com", null, sdk.getPushRegistrationId())
                .await().profile.getId();
        // Built through Robolectric so the service's create lifecycle runs before the tests call
        // it.
        service = Robolectric.buildService(FCMListeningService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pushWhileTheProfilesScreenIsInFrontOpensTheAuthentication() throws Exception {
        // With the profiles screen set up and in front, its presenter is attached and takes the
        // push directly.
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        String sessionId = host.server.openSession(profileId, "Sign in to the bank");

        service.onMessageReceived(message(host.server.getPushPayload(sessionId)));

        assertOpensAuthentication(profiles, sessionId);
    }

    @Test
    public void pushesInTheBackgroundPostANotificationWhoseTapOpensEachSessionFromTheQueue() throws Exception {
        // the device hands its pushes to the manifest's receiver
        Application app = RuntimeEnvironment.getApplication();
        // The intent the system uses to deliver a push, limited to this app's package.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo;
        // The manifest must route it to Firebase's receiver, guarded by the SEND permission, so
        // only holders of that permission can deliver pushes.
        assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", receiver.name);
        assertEquals("com.google.android.c2dm.permission.SEND", receiver.permission);
        String first = host.server.openSession(profileId, "Sign in to the bank");
        String second = host.server.openSession(profileId, "Pay the rent");

        service.onMessageReceived(message(host.server.getPushPayload(first)));
        service.onMessageReceived(message(host.server.getPushPayload(second)));

        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        // Two pushes give one notification, because PresenterHost posts every notification under
        // the same id.
        assertEquals(1, notifications.size());
        // The saved intent is the app's launch intent, so building the splash with it acts like
        // tapping the notification.
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent next = null;
        // Polls until the splash starts its next screen, giving up after 100 rounds.
        for (int i = 0; i < 100 && next == null; i++) {
            idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(ProfilesActivity.class.getName(), next.getComponent().getClassName());
        // the app's coming to the front also fetches the server's pending pushes: the same two sessions, queued behind
        for (int i = 0; i < 100 && VeridiumApplication.getInstance().getNotificationListener().getPendingIntents().size() < 4; i++) {
            idle();
        }
        ActivityController<ProfilesActivity> profiles = Robolectric.buildActivity(ProfilesActivity.class, next).setup();
        // the device's location grant and the isolated integrity service the session's device context binds to
        // the device's location grant, which the session's device context reads
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Sessions are expected in the order their pushes arrived.
        for (String sessionId : new String[]{first, second}) {
            // the screen comes to the front again (back from the first session) and opens the next one queued
            if (sessionId.equals(second)) {
                // Only before the second session, since the first one opens on the initial setup.
                profiles.pause().resume();
            }
            // Builds the authentication screen from the launched intent, as started by the
            // profiles screen.
            AuthenticateBiometricsActivity screen = sessionScreen(assertOpensAuthentication(profiles.get(), sessionId),
                    profiles.get().getComponentName());
            click(R.id.authentication_context_decline);
            waitFinished(screen);
            // Declining must reach the server and mark the session as canceled.
            assertEquals("CANCELED", host.server.getSessionStatus(sessionId));
        }
    }

    @Test
    public void newTokenReachesTheServerThroughTheSdk() throws Exception {
        service.onNewToken("fcm-token-2");

        // The token travels to the server asynchronously, so poll until the server records it.
        for (int i = 0; i < 100 && host.server.getPushServiceId(profileId) == null; i++) {
            idle();
        }
        assertEquals("fcm-token-2", host.server.getPushServiceId(profileId));
        // The token is also kept in the app's own session store.
        assertEquals("fcm-token-2", VeridiumApplication.getInstance().getPreferences().getPushToken());
    }

    @Test
    public void messageWithoutAnActionIsDropped() {
        // The payload has a session id but no action, so the SDK yields no pending intent and
        // deliver returns before queueing or notifying.
        service.onMessageReceived(message(Collections.singletonMap("sessionId", "session-1")));

        assertFalse(VeridiumApplication.getInstance().getNotificationListener().hasPendingNotification());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    /**
     * Checks that the screen launched the authentication activity for this session as a push
     * authentication, and returns that intent for further use.
     */
    private static Intent assertOpensAuthentication(Activity screen, String sessionId) {
        Intent authentication = launched(screen);
        assertEquals(AUTHENTICATE_ACTIVITY, authentication.getComponent().getClassName());
        assertEquals(sessionId, authentication.getStringExtra("com.drateria.sdk.orchestrator.SESSION_ID"));
        assertTrue(authentication.getBooleanExtra("com.drateria.sdk.orchestrator.PUSH_AUTHENTICATION", false));
        return authentication;
    }

    private static RemoteMessage message(Map<String, String> data) {
        // Only the data map matters to the service; the sender string is just what the builder
        // requires.
        return new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(data).build();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
