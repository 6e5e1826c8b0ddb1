package com.drateria.sdk.integrations.fingerprintdefaultui.activity;

import static host.Screens.idle;
import static host.Screens.waitFinished;
import static host.Screens.launch;
import static host.Screens.answerPin;
import static host.Screens.click;
import static host.Screens.openSession;
import static host.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.IsolatedIntegrityService;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;

import java.util.Arrays;

import host.AppHost;

/**
 * The platform fingerprint (TOUCHID) through the biometric SDK's module registry, with the program
 * started by the host behind the licence check and the biometric shadows as the sensor (Robolectric's
 * for the BiometricManager, RecognisingBiometricPromptShadow for the prompt):
 * the authentication screen runs the SDK's aggregate flow, which runs the fingerprint screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ValidLicenceShadow.class, RecognisingBiometricPromptShadow.class},
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class FingerprintScannerBiometricsActivityTest {

    private AppHost host;
    private VeridiumMobileSDK sdk;
    private RegisteringProfile registered;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void sessionIsApprovedWithARecognisedFingerAndRefusedWithARejectedOne() throws Exception {
        start(true);
        registerTouchId();

        String sessionId = host.server.openSession("alice@example.com", null, "TOUCHID");
        AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
        click(R.id.authentication_context_accept);
        answerFinger(screen, true);
        waitFinished(screen);
        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.AUTHENTICATED, response.getAuthenticationStatus());
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(sessionId));

        String refused = host.server.openSession("alice@example.com", null, "TOUCHID");
        screen = openSession(registered.profile.getId(), refused);
        click(R.id.authentication_context_accept);
        answerFinger(screen, false);
        waitFinished(screen);
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("com.drateria.orchestrator.DRATERIA_ERROR"));
        assertEquals("FAILED", host.server.getSessionStatus(refused));
    }

    @Test
    public void withoutAnEnrolledFingerTheModuleIsUnavailable() throws Exception {
        start(false);
        assertFalse(Arrays.asList(VeridiumSDK.getSingleton().getAvailableAuthenticatorIds(false)).contains("TOUCHID"));

        // the aggregate flow for TOUCHID then ends with an error, starting no fingerprint screen
        Intent intent = VeridiumSDK.getSingleton().authenticate("TOUCHID");
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, intent).setup().get();
        assertTrue(aggregate.isFinishing());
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
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IsolatedIntegrityService.class),
                new IsolatedIntegrityService().onBind(null));
        sdk = VeridiumMobileSDK.getInstance();
    }

    /**
     * Pairs and registers a profile; the screen that registers its authenticators sets its PIN, then
     * enrols TOUCHID through the biometric SDK's flow and sends the fingerprint's signing key.
     */
    private void registerTouchId() throws Exception {
        PairedEnvironmentProvider provider = sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(host.server.issuePairingToken("member-1", "alice@example.com")).await();
        registered = provider.getRegistrationManager().register("alice@example.com", null, sdk.getPushRegistrationId()).await();
        Activity register = launch(sdk.activateProfile(new DrateRiaProfile(registered.profile)), RegisterAuthenticatorsActivity.class);
        answerPin(register, "1234");
        answerFinger(register, true);
        waitFinished(register);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(shadowOf(register).getResultIntent().hasExtra("com.drateria.orchestrator.DRATERIA_RESPONSE"));
    }

    /**
     * The screen's SDK flow: the aggregate activity it starts, and the fingerprint screen that one
     * starts, where the shadowed prompt recognises the finger, or rejects it three times.
     */
    private static void answerFinger(Activity screen, boolean recognised) throws InterruptedException {
        ShadowActivity.IntentForResult flow = nextStarted(screen, BiometricsAggregateActivity.class);
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, flow.intent).setup().get();
        ShadowActivity.IntentForResult component = nextStarted(aggregate, FingerprintScannerBiometricsActivity.class);
        FingerprintScannerBiometricsActivity fingerprint = Robolectric.buildActivity(
                FingerprintScannerBiometricsActivity.class, component.intent).setup().get();
        if (fingerprint.isFinishing()) {
            // enrolment: the device's finger is already enrolled, so the screen ends at once
        } else if (recognised) {
            RecognisingBiometricPromptShadow.recognise();
        } else {
            for (int i = 0; i < 3; i++) {
                RecognisingBiometricPromptShadow.reject();
                idle();
            }
        }
        waitFinished(fingerprint);
        shadowOf(aggregate).receiveResult(component.intent, shadowOf(fingerprint).getResultCode(), shadowOf(fingerprint).getResultIntent());
        waitFinished(aggregate);
        shadowOf(screen).receiveResult(flow.intent, shadowOf(aggregate).getResultCode(), shadowOf(aggregate).getResultIntent());
    }
}
