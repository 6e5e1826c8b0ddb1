/*
 * Tests the pairing screen and the registration form it leads to. The host's server is given a
 * login definition for member-1 whose form has a required phone field and an optional team field.
 * pairAndOpenTheForm pairs with a token, follows the pairing screen into RegisterActivity, and
 * waits until the register button is enabled. The tests cover how the form is rendered, the
 * required-field check, the stored account and profile, forwarding the result to the caller, an
 * unreadable token, and back cancelling. Results arrive asynchronously, so waitUntil polls by
 * advancing the main looper and sleeping a little real time.
 */
package com.drateria.mobilesdk.view.ui.screen.impl;

import static host.Screens.registerAuthenticators;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import host.AppHost;

/**
 * The pairing screen and the registration form, with the program started by the host behind the licence check
 * (ValidLicenceShadow); the stand-in server hands out the member's registration form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class PairServerActivityTest {

    /**
     * One registration mode, "employee", whose title becomes the screen title; phone is required
     * and labelled "Phone", team has no required flag.
     */
    private static final String LOGIN_DEFINITION = "{\"registrationModes\":[{\"identifier\":\"employee\","
            + "\"title\":\"Employee sign-up\",\"fields\":[{\"name\":\"phone\",\"label\":\"Phone\",\"required\":true},"
            + "{\"name\":\"team\",\"label\":\"Team\"}]}],\"options\":{}}";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pairsRendersTheServersFormAndRegistersWhenTheRequiredFieldIsFilled() throws Exception {
        RegisterActivity register = pairAndOpenTheForm();
        assertEquals("Employee sign-up", register.getTitle().toString());
        // Fields are looked up by a tag equal to their name, and the label shows as the hint.
        EditText phone = register.getViewContainer().findViewWithTag("phone");
        assertEquals("Phone", phone.getHint().toString());
        assertNotNull(register.getViewContainer().findViewWithTag("team"));

        // the empty required field is marked and nothing is sent
        register.findViewById(R.id.btn_register).performClick();
        // An empty required field gets the localized required-field error.
        assertEquals(register.getString(R.string.drateria_error_required_field), phone.getError().toString());
        // Idles once and then checks that nothing was started, so validation blocked the request
        // rather than merely delaying it.
        idle();
        assertNull(shadowOf(register).getNextStartedActivityForResult());

        phone.setText("+15550100");
        register.findViewById(R.id.btn_register).performClick();
        // With the phone filled in, registration proceeds and starts the register-authenticators
        // screen for a result.
        waitUntil(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult steps = shadowOf(register).getNextStartedActivityForResult();
        assertEquals("com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity",
                steps.intent.getComponent().getClassName());

        // The callback writes into this holder; it is read right after the call without any
        // waiting, so the test relies on the callback having already run.
        AtomicReference<List<DrateRiaAccount>> accounts = new AtomicReference<>();
        VeridiumMobileSDK.getInstance().getAccounts(new com.drateria.sdk.core.Callback<List<DrateRiaAccount>>() {
            @Override
            public void onSuccess(List<DrateRiaAccount> result) {
                accounts.set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // Turns a failure into an AssertionError, which fails the test if it is thrown on
                // the test thread.
                throw new AssertionError(t);
            }
        });
        // Exactly one account, the environment just paired.
        assertEquals(1, accounts.get().size());
        // The next screen carries the paired environment's id, which must equal the account id.
        String environmentId = steps.intent.getStringExtra("com.drateria.sdk.ENVIRONMENT_ID");
        assertEquals(environmentId, accounts.get().get(0).getId());
        assertNotNull(accounts.get().get(0).getDeviceId());
        // The first authenticator profile of that environment is the one registered through the
        // form.
        AuthenticatorProfile profile = VeridiumMobileSDK.getInstance().getSDKProvider().getEnvironmentPairingManager()
                .getPairedEnvironmentProvider(environmentId).getAccountModel().getAuthenticatorProfiles().get(0);
        assertEquals(profile.getId(), steps.intent.getStringExtra("com.drateria.sdk.PROFILE_ID"));
        // The login comes from the pairing token, and the phone value is stored under the field
        // name in externalValues.
        assertEquals("alice@example.com", profile.getDrateRiaProfile().loginData);
        assertEquals("+15550100", profile.getDrateRiaProfile().externalValues.get("phone"));

        // the additional steps' result goes back to the caller
        registerAuthenticators(register, steps.intent, false);
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The forwarded OK result carries a DRATERIA_RESPONSE extra.
        assertTrue(shadowOf(register).getResultIntent().hasExtra("com.drateria.orchestrator.DRATERIA_RESPONSE"));
    }

    @Test
    public void unreadableTokenAnswersTheLocalizedError() throws Exception {
        // A token string the pairing screen cannot read.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PairServerActivity.class)
                .putExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN", "not a pairing token");
        PairServerActivity pairing = Robolectric.buildActivity(PairServerActivity.class, start).setup().get();
        waitUntil(pairing::isFinishing);

        // Nothing is opened; the screen finishes with an error result whose code must be 1001.
        assertNull(shadowOf(pairing).getNextStartedActivity());
        DrateRiaErrorResponse error = shadowOf(pairing).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR");
        assertEquals(1001, error.getCode());
    }

    @Test
    public void backBeforeRegisteringCancels() throws Exception {
        RegisterActivity register = pairAndOpenTheForm();

        // Back on the form before anything is sent finishes with RESULT_CANCELED.
        register.onBackPressed();

        waitUntil(register::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
    }

    /** The pairing screen with a token of the stand-in, then the registration screen it opens. */
    private RegisterActivity pairAndOpenTheForm() throws Exception {
        // Set before the token is issued and paired, so the form the server hands out is this
        // definition.
        host.server.setLoginDefinition("member-1", LOGIN_DEFINITION);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PairServerActivity.class)
                .putExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN", host.server.issuePairingToken("member-1", "alice@example.com"));
        PairServerActivity pairing = Robolectric.buildActivity(PairServerActivity.class, start).setup().get();
        // The pairing screen finishes after it starts RegisterActivity.
        waitUntil(pairing::isFinishing);
        Intent next = shadowOf(pairing).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // Drops the pairing screen's recorded starts once the form intent has been read.
        shadowOf(pairing).clearNextStartedActivities();

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // The button is enabled only once the form has loaded, so waiting on it makes the form's
        // views present for the tests.
        waitUntil(() -> register.findViewById(R.id.btn_register).isEnabled());
        return register;
    }

    /**
     * Tries up to 200 rounds, each idling the looper and sleeping 50 ms (about 10 s of real time
     * at most), then asserts, so a condition that never holds fails the test.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() throws InterruptedException {
        // Advances the looper's clock 200 ms and runs due tasks; the real sleep gives other
        // threads time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(50);
    }
}
