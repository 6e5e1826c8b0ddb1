/*
 * Covers the screen where a pairing token is typed in. A typed token padded with a space and a
 * newline reaches the pairing intent trimmed, while blank input sends the user to the QR scanner
 * instead. The first test walks the whole route from the splash through set-up, then pairs and
 * registers through Screens.register. It feeds the outcome back under request code 100 and expects
 * the profiles list to show the new profile as its only row.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import static host.Screens.launched;
import static host.Screens.next;
import static host.Screens.register;
import static host.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.EditText;

import com.drateria.authenticator.R;
import com.drateria.sdk.licensing.ValidLicenceShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import host.AppHost;

/**
 * The pairing token screen, with the program started by the host behind the licence check (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class PairServerViaTokenActivityTest {

    /**
     * Key of the extra that carries the token to pairing; the blank case asserts that it is
     * absent.
     */
    private static final String PAIRING_TOKEN_EXTRA = "com.drateria.sdk.orchestrator.PAIRING_TOKEN";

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
    public void typedTokenPairsRegistersAndEndsOnTheProfilesListWithTheNewProfile() throws Exception {
        // The token is issued before the splash starts, so the server knows it when pairing runs.
        String token = host.server.issuePairingToken("member-1", "alice@example.com");
        SetupDrateRiaActivity setup = next(Robolectric.buildActivity(SplashActivity.class, host.launcher()).setup().get(),
                SetupDrateRiaActivity.class);
        setup.findViewById(R.id.btn_enter_token).performClick();
        PairServerViaTokenActivity screen = next(setup, PairServerViaTokenActivity.class);

        // The leading space and trailing newline are stripped, so the extra equals the bare token.
        Intent pairing = typeAndPressNext(screen, " " + token + "\n");
        assertEquals(token, pairing.getStringExtra(PAIRING_TOKEN_EXTRA));
        Instrumentation.ActivityResult registered = register(pairing);
        // Returns the registration outcome under the same request code 100 the screen used when it
        // launched the pending intent.
        shadowOf(screen).callOnActivityResult(100, registered.getResultCode(), registered.getResultData());

        assertTrue(screen.isFinishing());
        // The new profile appears under its user name as the list's only row.
        assertEquals(Collections.singletonList("alice@example.com"), rows(next(screen, ProfilesActivity.class)));
    }

    @Test
    public void blankTokenGoesToTheQrScannerInsteadOfPairing() {
        // Three spaces count as blank, so Next launches the scanner rather than pairing.
        Intent next = typeAndPressNext(Robolectric.buildActivity(PairServerViaTokenActivity.class).setup().get(), "   ");

        assertEquals("com.drateria.mobilesdk.view.ui.screen.impl.qrscanner.QRScannerActivity",
                next.getComponent().getClassName());
        assertFalse(next.hasExtra(PAIRING_TOKEN_EXTRA));
    }

    /** Types the text, presses Next and returns the intent the launched pending intent starts. */
    static Intent typeAndPressNext(PairServerViaTokenActivity screen, String typed) {
        ((EditText) screen.findViewById(R.id.et_token)).setText(typed);
        screen.findViewById(R.id.btn_next).performClick();
        // Next goes out as an intent-sender request with code 100 for both a token and blank
        // input; launched then yields the intent behind that request.
        assertEquals(100, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        return launched(screen);
    }
}
