/*
 * Drives the certificate authenticator end to end against the host's server. setUp pairs and
 * registers a profile, sets its PIN 1234 on RegisterAuthenticatorsActivity, and gives the member a
 * CERTIFICATE method listing one issuer certificate. answerSession then walks the screens in
 * order: the session screen, the aggregate activity it starts, and the certificate activity the
 * aggregate starts. Each result is handed back up the chain with receiveResult. TappedKeyShadow
 * stores yubikit's NFC callback, so a test can deliver a key exactly when it taps.
 */
package com.drateria.sdk.authenticator.certificate;

import static host.Screens.click;
import static host.Screens.idle;
import static host.Screens.launch;
import static host.Screens.answerPin;
import static host.Screens.nextStarted;
import static host.Screens.openSession;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.authenticator.piv.R;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;
import com.yubico.yubikit.android.YubiKitManager;
import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.core.util.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Base64;

import host.AppHost;
import stubs.securitykey.SecurityKeyStandIn;

/**
 * The certificate authenticator, with the program started by the host behind the licence check: a
 * registered profile answers a CERTIFICATE session with a security key (the stand-in, tapped where
 * yubikit's NFC discovery hands a key over) whose certificate one of the member's issuers signed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ValidLicenceShadow.class, CertificateAuthenticatorActivityTest.TappedKeyShadow.class},
        instrumentedPackages = {"com.drateria.sdk.orchestrator.internal.device.integrity", "com.yubico.yubikit.android.YubiKitManager"})
public class CertificateAuthenticatorActivityTest {

    private AppHost host;
    // Profile registered in setUp; its id opens each session's screen.
    private RegisteringProfile registered;
    // The only issuer the member's CERTIFICATE method lists; a key certified by any other issuer
    // is refused.
    private SecurityKeyStandIn.Issuer issuer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        // Pairing and registration are awaited in turn: registration runs on the registration
        // manager of the environment that the pairing returned.
        registered = sdk.getSDKProvider().getEnvironmentPairingManager().pair(host.server.issuePairingToken("member-1", "alice@example.com"))
                .await().getRegistrationManager().register("alice@example.com", null, sdk.getPushRegistrationId()).await();
        // activateProfile's intent opens the registration screen, and its PIN must be set and the
        // screen finished before the certificate method is configured.
        Activity register = launch(sdk.activateProfile(new DrateRiaProfile(registered.profile)), RegisterAuthenticatorsActivity.class);
        answerPin(register, "1234");
        waitFinished(register);
        issuer = new SecurityKeyStandIn.Issuer("CN=Member CA");
        // The method's options are JSON whose issuers array holds the issuer certificate as Base64
        // of its DER encoding.
        host.server.setAuthenticationMethod("member-1", "CERTIFICATE",
                "{\"issuers\":[\"" + Base64.getEncoder().encodeToString(issuer.certificate.getEncoded()) + "\"]}");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void sessionIsApprovedWithTheSignatureOfTheKeysCertificate() throws Exception {
        String sessionId = host.server.openSession("alice@example.com", null, "CERTIFICATE");
        // The key's PIN and the entered PIN are both 123456 and no second PIN is given, so the
        // flow goes straight from tap to finish.
        AuthenticateBiometricsActivity screen = answerSession(sessionId, new SecurityKeyStandIn("123456", issuer), "123456", null);

        // The session screen's result intent carries the response as a parcelable under the
        // DRATERIA_RESPONSE extra.
        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.AUTHENTICATED, response.getAuthenticationStatus());
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(sessionId));
    }

    @Test
    public void wrongPinShowsTheTriesLeftAndACertificateOfAnotherIssuerIsRefused() throws Exception {
        String sessionId = host.server.openSession("alice@example.com", null, "CERTIFICATE");
        // The key's PIN is 123456 and its certificate comes from Other CA, which is not in the
        // member's issuer list.
        SecurityKeyStandIn key = new SecurityKeyStandIn("123456", new SecurityKeyStandIn.Issuer("CN=Other CA"));
        // 000000 is refused with two tries left; 123456 is then accepted, but the certificate
        // finds no listed issuer, so the user cancels and the session ends CANCELED.
        answerSession(sessionId, key, "000000", "123456");

        assertEquals("CANCELED", host.server.getSessionStatus(sessionId));
    }

    @Test
    public void requestWithoutOptionsEndsWithTheErrorResult() {
        // An AUTHENTICATE request whose EXTERNAL_PARAMETERS bundle is empty carries no options, so
        // the activity finishes during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CertificateAuthenticatorActivity.class)
                .setAction("com.drateria.sdk.AUTHENTICATE")
                .putExtra("com.drateria.sdk.EXTERNAL_PARAMETERS", new Bundle());

        CertificateAuthenticatorActivity activity = Robolectric.buildActivity(CertificateAuthenticatorActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Integer.MIN_VALUE, shadowOf(activity).getResultCode());
        Bundle error = shadowOf(activity).getResultIntent().getBundleExtra(CertificateAuthenticator.KEY_ERROR_EXTRA);
        // The error bundle repeats Integer.MIN_VALUE as its code, the same value as the result
        // code.
        assertEquals(Integer.MIN_VALUE, error.getInt("com.drateria.sdk.authenticator.certificate.ERROR_CODE"));
    }

    /**
     * Accepts the session, enters the PIN on the certificate dialog and taps the key; a second PIN
     * (after the first was refused with the tries left shown) is entered on the same tap, and an
     * error the dialog then shows is cancelled by the user.
     */
    private AuthenticateBiometricsActivity answerSession(String sessionId, SecurityKeyStandIn key, String pin, String secondPin) throws Exception {
        // Accepting the authentication context on the opened session screen is what makes it start
        // the aggregate flow.
        AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
        click(com.drateria.sdk.orchestrator.R.id.authentication_context_accept);
        // Robolectric only records started activities, so each screen in the chain is built here
        // from its recorded intent.
        ShadowActivity.IntentForResult flow = nextStarted(screen, BiometricsAggregateActivity.class);
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, flow.intent).setup().get();
        ShadowActivity.IntentForResult component = nextStarted(aggregate, CertificateAuthenticatorActivity.class);
        CertificateAuthenticatorActivity certificate = Robolectric.buildActivity(CertificateAuthenticatorActivity.class, component.intent).setup().get();

        // enterPin waits up to 100 idle rounds for the PIN field before typing, then the tap hands
        // the key to the stored NFC callback.
        enterPin(pin);
        TappedKeyShadow.tap(key);
        if (secondPin != null) {
            // The wrong-PIN text is formatted with 2 tries left, so a different retry count
            // changes the expected string.
            assertShown(R.id.certificate_authenticator_description, RuntimeEnvironment.getApplication().getString(R.string.drateria_certificate_error_wrong_pin, 2));
            enterPin(secondPin);
            assertShown(R.id.status_message, RuntimeEnvironment.getApplication().getString(R.string.drateria_certificate_error_no_certificates));
            click(R.id.certificate_authenticator_cancel);
        }
        // The key's work runs off the main looper, so each round idles the looper for 100 ms and
        // sleeps 50 ms, for at most 100 rounds (about 15 s), until the certificate screen
        // finishes.
        for (int i = 0; i < 100 && !certificate.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The results travel back in reverse launch order: certificate to aggregate, then
        // aggregate to session screen, each keyed by the intent that started it.
        shadowOf(aggregate).receiveResult(component.intent, shadowOf(certificate).getResultCode(), shadowOf(certificate).getResultIntent());
        waitFinished(aggregate);
        shadowOf(screen).receiveResult(flow.intent, shadowOf(aggregate).getResultCode(), shadowOf(aggregate).getResultIntent());
        waitFinished(screen);
        return screen;
    }

    /** Types the PIN on the dialog and confirms it, then gives the key's thread a moment. */
    private static void enterPin(String pin) throws InterruptedException {
        waitFor(R.id.security_key_pin_input);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.security_key_pin_input)).setText(pin);
        click(R.id.certificate_authenticator_confirm);
        idle();
    }

    private static void assertShown(int id, String expected) throws InterruptedException {
        // Idles up to 100 rounds until the text matches, then asserts once, so a timeout fails
        // showing the last text seen.
        for (int i = 0; i < 100 && !expected.equals(text(id)); i++) {
            idle();
        }
        assertEquals(expected, text(id));
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    // Polls the latest dialog up to 100 idle rounds for a shown view with this id; it returns
    // without failing if none appears.
    private static void waitFor(int id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.findViewById(id) != null && dialog.findViewById(id).isShown()) {
                return;
            }
            idle();
        }
    }

    /** yubikit's discovery with NFC on: the key the test taps is handed to the discovery's callback. */
    @Implements(YubiKitManager.class)
    public static class TappedKeyShadow {

        /**
         * Static so that the static tap can reach the callback stored through the shadow instance;
         * only the latest discovery's callback is kept.
         */
        private static Callback<? super NfcYubiKeyDevice> sNfcCallback;

        /**
         * Replaces yubikit's discovery: no NFC is started, and the callback is only stored for a
         * later tap.
         */
        @Implementation
        protected void startNfcDiscovery(NfcConfiguration configuration, Activity activity, Callback<? super NfcYubiKeyDevice> callback) {
            sNfcCallback = callback;
        }

        static void tap(NfcYubiKeyDevice key) throws InterruptedException {
            // tap must follow startNfcDiscovery, because before that sNfcCallback is still null.
            sNfcCallback.invoke(key);
            idle();
        }
    }
}
