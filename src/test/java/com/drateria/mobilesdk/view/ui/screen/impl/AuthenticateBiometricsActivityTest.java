/*
 * Drives the authentication screen end to end under Robolectric. setUp pairs a profile with the
 * host's server and registers it with PIN 1234. Each test then reaches a session in one of three
 * ways: opened by the server, read from a scanned session QR, or taken from an offline login QR.
 * It checks the result intent the screen leaves and, for server sessions, the status the server
 * records. The host.Screens helpers launch screens, click, enter PINs and wait, so each flow
 * follows the order open, accept or pick, answer PIN, waitFinished, read result. A fresh host is
 * built before each test and stopped after it.
 */
package com.drateria.mobilesdk.view.ui.screen.impl;

import static host.Screens.waitFinished;
import static host.Screens.launch;
import static host.Screens.answerPin;
import static host.Screens.click;
import static host.Screens.openSession;
import static host.Screens.sessionScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.mobilesdk.otp.SystemWallClock;
import com.drateria.mobilesdk.otp.TotpClock;
import com.drateria.mobilesdk.otp.TotpOptions;
import com.drateria.mobilesdk.view.ui.screen.impl.qrscanner.QRScannerActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import host.AppHost;

/**
 * The authentication screen, with the program started by the host behind the licence check: a
 * registered profile that set its PIN answers a session the stand-in server opened (opened from
 * the server's push), and an offline login QR.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class AuthenticateBiometricsActivityTest {

    /**
     * Built anew for every test; its server field issues pairing tokens, opens sessions and
     * reports their status.
     */
    private AppHost host;
    private VeridiumMobileSDK sdk;
    /**
     * The paired environment; it registers the profile here and supplies the environment storage
     * that the offline test edits.
     */
    private PairedEnvironmentProvider provider;
    /**
     * The profile registered in setUp; its id addresses every session screen below.
     */
    private RegisteringProfile registered;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Uses the licence constant of ValidLicenceShadow, the shadow the Config installs, so the
        // licence check passes.
        host.startProgram(ValidLicenceShadow.LICENCE);
        Application app = RuntimeEnvironment.getApplication();
        // Location and camera are granted up front, so the screens under test find them already
        // granted; LocalAuthenticationTest covers the denied case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        sdk = VeridiumMobileSDK.getInstance();
        provider = sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(host.server.issuePairingToken("member-1", "alice@example.com")).await();
        // Registers alice with a null second argument and the SDK's push registration id.
        registered = provider.getRegistrationManager().register("alice@example.com", null, sdk.getPushRegistrationId()).await();

        // the profile sets its PIN on the screen that registers its authenticators
        Activity register = launch(sdk.activateProfile(new DrateRiaProfile(registered.profile)), RegisterAuthenticatorsActivity.class);
        // PIN 1234 set here is the right PIN in every test; 9999 serves as the wrong one.
        answerPin(register, "1234");
        waitFinished(register);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void sessionIsApprovedWithTheRightPinAndRefusedWithAWrongOne() throws Exception {
        String sessionId = host.server.openSession("alice@example.com", null);
        // Returns the screen for this session and profile; the context must be accepted before the
        // PIN is asked.
        AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
        click(R.id.authentication_context_accept);
        answerPin(screen, "1234");
        waitFinished(screen);
        // A success result is carried under the DRATERIA_RESPONSE extra.
        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.AUTHENTICATED, response.getAuthenticationStatus());
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(sessionId));

        // A second, fresh session, so the wrong PIN is tried on a session that has not yet been
        // answered.
        String refused = host.server.openSession("alice@example.com", null);
        screen = openSession(registered.profile.getId(), refused);
        click(R.id.authentication_context_accept);
        answerPin(screen, "9999");
        waitFinished(screen);
        // A wrong PIN leaves its result under the DRATERIA_ERROR extra instead, naming the
        // profile, and the server marks the session FAILED.
        DrateRiaAuthenticationErrorResponse error = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR");
        assertEquals(registered.profile.getId(), error.getProfileId());
        assertEquals("FAILED", host.server.getSessionStatus(refused));
    }

    @Test
    public void theCodeTheRequesterShowsApprovesTheSessionAndAnotherCodeFailsIt() throws Exception {
        // Runs the flow twice on new sessions: first picking the suggestion equal to the server's
        // code, then one that differs from it.
        for (boolean rightCode : new boolean[]{true, false}) {
            String sessionId = host.server.openSession("alice@example.com", null);
            // The code the requester shows; the dialog offers three suggestion buttons, one of
            // which is expected to carry it.
            String code = host.server.requireUserPresence(sessionId);
            AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
            for (int button : new int[]{R.id.up_code_1, R.id.up_code_2, R.id.up_code_3}) {
                Button suggestion = ShadowDialog.getLatestDialog().findViewById(button);
                // Comparing the match with rightCode picks the target in both passes: with code
                // "42" and buttons "17", "42", "88", the true pass clicks "42" and the false pass
                // clicks "17", the first mismatch.
                if (code.equals(suggestion.getText().toString()) == rightCode) {
                    suggestion.performClick();
                    break;
                }
            }
            // Only the right code leads on to the PIN prompt; in the wrong-code pass no PIN is
            // entered and the session still ends, as FAILED.
            if (rightCode) {
                answerPin(screen, "1234");
            }
            waitFinished(screen);
            assertEquals(rightCode ? "AUTHENTICATED" : "FAILED", host.server.getSessionStatus(sessionId));
        }
    }

    @Test
    public void sessionQrScannedForTheProfileTheSdkIsAskedForIsApprovedWithItsPin() throws Exception {
        // Pairs and registers a second profile, so the PROFILE_ID extra, not a lone profile,
        // decides who answers.
        host.pairAndRegister("bob@example.com");
        String sessionId = host.server.openSession("alice@example.com", null);
        // A plain activity whose component becomes the calling activity of the session screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        QRScannerActivity scanner = launch(sdk.authenticate(
                Collections.singletonMap("com.drateria.sdk.PROFILE_ID", registered.profile.getId())), QRScannerActivity.class);
        // The scanner starts its capture screen for a result at once; the test answers that
        // request itself.
        Intent capture = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // A session QR is "ENTERPRISE/1/" followed by the session id.
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "ENTERPRISE/1/" + sessionId));

        // Builds the screen from the intent the scanner started, with the caller set as its
        // calling activity.
        AuthenticateBiometricsActivity screen = sessionScreen(shadowOf(scanner).getNextStartedActivity(), caller.getComponentName());
        click(R.id.authentication_context_accept);
        answerPin(screen, "1234");
        waitFinished(screen);
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(sessionId));
    }

    @Test
    public void declinedContextEndsTheSessionCanceled() throws Exception {
        String sessionId = host.server.openSession("alice@example.com", null);
        AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
        // Declining ends the flow without a PIN prompt, with a CANCELED response and session
        // status.
        click(R.id.authentication_context_decline);
        waitFinished(screen);
        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.CANCELED, response.getAuthenticationStatus());
        assertEquals("CANCELED", host.server.getSessionStatus(sessionId));
    }

    @Test
    public void offlineQrGivesThePasscodeOfTheOtpRule() throws Exception {
        // the environment's TOTP method, as the server's authentication methods carry it
        EnvironmentStorage storage = provider.getEnvironmentStorage();
        // Copies any methods already stored, guarding against null, so adding TOTP keeps the
        // others.
        Map<String, Object> methods = new HashMap<>();
        if (storage.getAuthenticationMethods() != null) {
            methods.putAll(storage.getAuthenticationMethods());
        }
        methods.put("TOTP", new Gson().fromJson("{\"options\":{\"totpAlgorithm\":\"SHA-1\","
                + "\"totpLength\":6,\"totpValidity\":30},\"guiConfiguration\":{\"title\":\"OTP\","
                + "\"pageDescription\":\"\",\"parameters\":[]}}", Map.class));
        storage.setAuthenticationMethods(methods);

        // the SDK's scanner, for the only profile paired
        QRScannerActivity scanner = launch(sdk.authenticate(), QRScannerActivity.class);
        Intent capture = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // An offline QR has six slash-separated parts: session-1, machine-7, alice's login and
        // salt-42.
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, "ENTERPRISE/1/session-1/machine-7/alice@example.com/salt-42"));
        // Advances the main looper 300 ms so the scanner handles the result and starts the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The caller here is a component for the plain Activity class, not a built activity.
        AuthenticateBiometricsActivity screen = openScreen(shadowOf(scanner).getNextStartedActivity(),
                new ComponentName(RuntimeEnvironment.getApplication(), Activity.class));
        // the rule's passcode, seeded with the QR's machine id and salt, before and after (a period may end meanwhile)
        OtpProvider rule = new OtpProvider(new TotpClock(new SystemWallClock(), storage.getServerTimeOffset()),
                new TotpOptions("HmacSHA1", 30, 6));
        // The seed is the machine id and the salt joined with no separator.
        byte[] seed = "machine-7salt-42".getBytes(StandardCharsets.UTF_8);
        // Computed before the PIN and again after the screen finishes; either may match, since a
        // 30-second period can roll over in between.
        String before = rule.computeCurrentToken(seed);
        answerPin(screen, "1234");
        waitFinished(screen);
        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertTrue(Arrays.asList(before, rule.computeCurrentToken(seed)).contains(response.getOfflineOtp()));
    }

    /** The screen started for a result by the caller. */
    private static AuthenticateBiometricsActivity openScreen(Intent intent, ComponentName caller) {
        // The calling activity is set before setup() runs the lifecycle, so the screen already has
        // its caller while it is created.
        ActivityController<AuthenticateBiometricsActivity> controller =
                Robolectric.buildActivity(AuthenticateBiometricsActivity.class, intent);
        shadowOf(controller.get()).setCallingActivity(caller);
        return controller.setup().get();
    }
}
