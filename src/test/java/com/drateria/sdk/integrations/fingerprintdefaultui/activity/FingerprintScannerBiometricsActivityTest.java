package com.drateria.sdk.integrations.fingerprintdefaultui.activity;

import static host.Screens.answerFinger;
import static host.Screens.answerPin;
import static host.Screens.click;
import static host.Screens.idle;
import static host.Screens.launched;
import static host.Screens.next;
import static host.Screens.register;
import static host.Screens.sessionScreen;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.IntentSender;
import android.hardware.biometrics.BiometricManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.drateria.authenticator.FCMListeningService;
import com.drateria.authenticator.view.ui.screen.impl.PairServerViaTokenActivity;
import com.drateria.authenticator.view.ui.screen.impl.ProfilesActivity;
import com.drateria.authenticator.view.ui.screen.impl.SetupDrateRiaActivity;
import com.drateria.authenticator.view.ui.screen.impl.SplashActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import host.AppHost;
import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * The platform fingerprint (TOUCHID) through the biometric SDK's module registry, with the program
 * started by the host behind the licence check and the biometric shadows as the sensor (Robolectric's
 * for the BiometricManager, RecognisingBiometricPromptShadow for the prompt):
 * the authentication screen runs the SDK's aggregate flow, which runs the fingerprint screen; the key store
 * stand-in's biometricEnrolled() is the device's new finger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ValidLicenceShadow.class, RecognisingBiometricPromptShadow.class},
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class FingerprintScannerBiometricsActivityTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        // Stops the host that start() created for the test.
        host.stop();
    }

    /**
     * From the launcher: pairing by token registers the PIN and the fingerprint, and ends on the profiles list,
     * which opens each pushed session and shows what it ended in. After the device's biometrics change, the
     * fingerprint's key fails the session with the offer to revalidate it, which enrols a new key.
     */
    @Test
    public void pushedSessionsEndOnTheProfilesListAndAChangedFingerprintIsRevalidated() throws Exception {
        start(true);
        String token = host.server.issuePairingToken("member-1", "alice@example.com");
        SetupDrateRiaActivity setup = next(Robolectric.buildActivity(SplashActivity.class, host.launcher()).setup().get(),
                SetupDrateRiaActivity.class);
        setup.findViewById(com.drateria.authenticator.R.id.btn_enter_token).performClick();
        PairServerViaTokenActivity tokenScreen = next(setup, PairServerViaTokenActivity.class);
        ((EditText) tokenScreen.findViewById(com.drateria.authenticator.R.id.et_token)).setText(token);
        tokenScreen.findViewById(com.drateria.authenticator.R.id.btn_next).performClick();
        Instrumentation.ActivityResult registered = register(launched(tokenScreen), true);
        // The registration's result is handed to the token screen with request code 100, which
        // then moves on to the profiles list.
        shadowOf(tokenScreen).callOnActivityResult(100, registered.getResultCode(), registered.getResultData());
        ProfilesActivity profiles = next(tokenScreen, ProfilesActivity.class);

        // Opens a session asking for TOUCHID.
        String approved = host.server.openSession("alice@example.com", null, "TOUCHID");
        AuthenticateBiometricsActivity screen = push(profiles, approved);
        answerFinger(screen, true);
        handBack(profiles, screen);
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(approved));
        assertEquals("Authentication successful",
                ((TextView) profiles.findViewById(com.drateria.authenticator.R.id.tv_auth_result)).getText().toString());

        String rejected = host.server.openSession("alice@example.com", null, "TOUCHID");
        screen = push(profiles, rejected);
        answerFinger(screen, false);
        handBack(profiles, screen);
        assertEquals("FAILED", host.server.getSessionStatus(rejected));
        // A plain failure offers only OK.
        assertEquals("OK", failure().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // a new finger enrolled on the device: the fingerprint's key is gone for good
        AndroidKeyStoreStandIn.biometricEnrolled();
        String invalidated = host.server.openSession("alice@example.com", null, "TOUCHID");
        screen = push(profiles, invalidated);
        answerFinger(screen, true);
        handBack(profiles, screen);
        assertEquals("FAILED", host.server.getSessionStatus(invalidated));
        // After the key is invalidated, the failure dialog offers revalidation in place of OK.
        Button revalidate = failure().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Revalidate biometry", revalidate.getText().toString());
        // The current IntentSender is kept so the wait below can tell when revalidation has
        // launched a new one.
        IntentSender pushed = shadowOf(profiles).getLastIntentSenderRequest().intentSender;
        revalidate.performClick();
        // Idles up to 100 times for a new IntentSender request; if none comes, the steps below
        // fail.
        for (int i = 0; i < 100 && shadowOf(profiles).getLastIntentSenderRequest().intentSender == pushed; i++) {
            idle();
        }
        // the registration steps enrol the fingerprint again and send its new key
        Activity steps = Robolectric.buildActivity(RegisterAuthenticatorsActivity.class, launched(profiles)).setup().get();
        answerFinger(steps, true);
        waitFinished(steps);
        assertEquals(Activity.RESULT_OK, shadowOf(steps).getResultCode());
        String revalidated = host.server.openSession("alice@example.com", null, "TOUCHID");
        screen = push(profiles, revalidated);
        answerFinger(screen, true);
        handBack(profiles, screen);
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(revalidated));

        String wrongPin = host.server.openSession("alice@example.com", null, "PIN");
        screen = push(profiles, wrongPin);
        // 9999 must be refused, ending the session FAILED with the plain OK failure.
        answerPin(screen, "9999");
        handBack(profiles, screen);
        assertEquals("FAILED", host.server.getSessionStatus(wrongPin));
        assertEquals("OK", failure().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withoutAnEnrolledFingerTheModuleIsUnavailable() throws Exception {
        start(false);
        // With no enrolled finger, TOUCHID must be absent from
        // getAvailableAuthenticatorIds(false).
        assertFalse(Arrays.asList(VeridiumSDK.getSingleton().getAvailableAuthenticatorIds(false)).contains("TOUCHID"));

        // the aggregate flow for TOUCHID then ends with an error, starting no fingerprint screen
        Intent intent = VeridiumSDK.getSingleton().authenticate("TOUCHID");
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, intent).setup().get();
        assertTrue(aggregate.isFinishing());
        // The aggregate ends with Integer.MIN_VALUE, distinct from RESULT_OK and RESULT_CANCELED.
        assertEquals(Integer.MIN_VALUE, shadowOf(aggregate).getResultCode());
    }

    /** The program's start on a device whose biometric sensor has (or has not) an enrolled finger. */
    private void start(boolean enrolledFinger) throws Exception {
        host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(enrolledFinger);
        host.server.setAuthenticationMethod("member-1", "TOUCHID", "{\"options\":{},\"guiConfiguration\":"
                + "{\"title\":\"Fingerprint\",\"pageDescription\":\"\",\"parameters\":[]}}");
        host.startProgram(ValidLicenceShadow.LICENCE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    }

    /** The session as Firebase pushes it; the authentication screen the profiles list opens for it, accepted. */
    private AuthenticateBiometricsActivity push(ProfilesActivity profiles, String sessionId) throws Exception {
        // Delivers the server's push data through FCMListeningService as a received Firebase
        // message.
        Robolectric.buildService(FCMListeningService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(host.server.getPushPayload(sessionId)).build());
        AuthenticateBiometricsActivity screen = sessionScreen(launched(profiles), profiles.getComponentName());
        click(R.id.authentication_context_accept);
        return screen;
    }

    /** The authentication screen's end, handed to the profiles list that launched it. */
    private static void handBack(ProfilesActivity profiles, Activity screen) throws InterruptedException {
        waitFinished(screen);
        // The request code comes from the profiles list's last IntentSender request, so the result
        // matches what it asked for.
        shadowOf(profiles).callOnActivityResult(shadowOf(profiles).getLastIntentSenderRequest().requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Idles so the profiles list shows its result text or dialog before the asserts.
        idle();
    }

    /** The failure the profiles list shows, titled as such. */
    private static AlertDialog failure() {
        // The latest dialog must be the one titled "Authentication failed".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Authentication failed",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }
}
