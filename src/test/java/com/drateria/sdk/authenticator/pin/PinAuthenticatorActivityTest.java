/*
 * Tests PIN enrolment on the registration screen. setUp pairs and registers a profile and opens
 * RegisterAuthenticatorsActivity with activateProfile's intent. It then polls the shared
 * started-activity queue until it finds the PinAuthenticatorActivity request with the ENROLL
 * action. Each test builds the PIN screen from that request and taps digits on its keypad. A
 * matching confirmation finishes the screen with RESULT_OK; that result is handed back to the
 * register screen, and then the server's enrolment and the stored profile are checked.
 */
package com.drateria.sdk.authenticator.pin;

import static host.Screens.idle;
import static host.Screens.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.client.api.model.domain.client.registration.GetEnrollmentStatusResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;
import com.drateria.sdk.task.TaskCompletionSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import host.AppHost;

/**
 * A registered profile sets its PIN on the screen that registers its authenticators, opened as the
 * SDK opens it (activateProfile), with the program started by the host behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class PinAuthenticatorActivityTest {

    private AppHost host;
    /**
     * Paired environment, kept to reach its client and account model after enrolment.
     */
    private PairedEnvironmentProvider provider;
    private RegisteringProfile registered;
    private RegisterAuthenticatorsActivity register;
    /**
     * The PIN screen's launch request found in setUp; each test builds its activity from this
     * intent.
     */
    private ShadowActivity.IntentForResult pinRequest;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        provider = sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(host.server.issuePairingToken("member-1", "alice@example.com")).await();
        registered = provider.getRegistrationManager().register("alice@example.com", null, sdk.getPushRegistrationId()).await();

        register = launch(sdk.activateProfile(new DrateRiaProfile(registered.profile)), RegisterAuthenticatorsActivity.class);
        // Robolectric keeps one queue of started activities for all activities: the caller's launch of the
        // pending intent may stand before the PIN screen's
        for (int i = 0; i < 100 && (pinRequest == null
                || !PinAuthenticatorActivity.class.getName().equals(pinRequest.intent.getComponent().getClassName())); i++) {
            // Each of up to 100 rounds idles and takes the next recorded start; requests for other
            // components are read and skipped.
            idle();
            pinRequest = shadowOf(register).getNextStartedActivityForResult();
        }
        // If no PIN request turned up within 100 rounds, this line fails, either on a null
        // pinRequest or on another component's action.
        assertEquals("com.drateria.sdk.ENROLL", pinRequest.intent.getAction());
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pinSetTwiceIsEnrolledWithTheServer() throws Exception {
        PinAuthenticatorActivity pin = Robolectric.buildActivity(PinAuthenticatorActivity.class, pinRequest.intent).setup().get();
        enter(pin, "1234");
        // The same four digits a second time form the confirmation; four digits submit each entry.
        enter(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // Robolectric does not deliver results, so the PIN screen's result is passed to the
        // register screen for its request.
        shadowOf(register).receiveResult(pinRequest.intent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        // The register screen finishes only after further work on the looper, so it is idled for
        // up to 100 rounds.
        for (int i = 0; i < 100 && !register.isFinishing(); i++) {
            idle();
        }
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(shadowOf(register).getResultIntent().hasExtra("com.drateria.orchestrator.DRATERIA_RESPONSE"));

        // the server's enrolment no longer asks for the PIN; the profile keeps its key
        TaskCompletionSource<GetEnrollmentStatusResponse> status = new TaskCompletionSource<>();
        provider.getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient().getEnrollmentChallengeById(
                registered.profile.getEnrolmentTrackerId(), IDrateRiaListener.completing(status));
        // PIN missing from the enrolment's authentication methods shows that the server no longer
        // asks for it.
        assertFalse(status.getTask().await().authenticationMethods.containsKey("PIN"));
        AuthenticatorProfile stored = provider.getAccountModel().getAuthenticatorProfileById(registered.profile.getId());
        // The stored profile's key alias map has an entry for PIN after enrolment.
        assertNotNull(stored.getAuthenticatorKeyAlias().get("PIN"));
    }

    @Test
    public void confirmationThatDiffersIsRefused() throws Exception {
        PinAuthenticatorActivity pin = Robolectric.buildActivity(PinAuthenticatorActivity.class, pinRequest.intent).setup().get();
        enter(pin, "1234");
        enter(pin, "5678");
        // A mismatched confirmation keeps the screen open and shows the mismatch text in
        // pin_description.
        assertFalse(pin.isFinishing());
        assertEquals(pin.getString(R.string.drateria_pin_enroll_mismatch),
                ((TextView) pin.findViewById(R.id.pin_description)).getText().toString());
    }

    /** Taps the digits on the keypad (1-9 at 0-8, 0 at 10); the fourth submits after 150 ms. */
    private static void enter(Activity pin, String digits) {
        ViewGroup keyboard = pin.findViewById(R.id.keyboard);
        for (char digit : digits.toCharArray()) {
            // Index is digit - '1' except for '0', so "1234" clicks children 0, 1, 2 and 3, and
            // '9' clicks child 8.
            keyboard.getChildAt(digit == '0' ? 10 : digit - '1').performClick();
        }
        // Idling 200 ms covers the 150 ms submit delay after the fourth digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
