/*
 * Checks the PIN renewal driven from Help. A pushed authentication that comes back with error 1050
 * and the profile's id makes Help show an alert. Confirming that alert starts a request with code
 * 109, and an OK result for 109 ends with the renewed message. The host pairs and registers one
 * profile first, so the error names a real profile id.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import static host.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationErrorResponse;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

/**
 * The PIN renewal that the Help screen's presenter (RenewPresenter) runs, with the program started by the
 * host behind the licence check (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class PinRenewalTest {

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
    public void helpRenewsTheMethodAnAuthenticationRefusedAndEndsWithTheRenewedMessage() throws Exception {
        RegisteringProfile alice = host.pairAndRegister("alice@example.com");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        // a pushed authentication, launched from Help, refused: the biometry changed
        help.onActivityResult(108, Activity.RESULT_OK, new Intent().putExtra(VeridiumMobileSDK.DRATERIA_KEY_ERROR_EXTRA,
                new DrateRiaAuthenticationErrorResponse(1050, "biometry changed", alice.profile.getId())));
        // Lets the presenter handle the result and show its alert before the positive button is
        // pressed.
        idle();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The renewal request starts asynchronously, so this idles up to 100 times until one is
        // recorded; if none comes, the next line fails.
        for (int i = 0; i < 100 && shadowOf(help).getLastIntentSenderRequest() == null; i++) {
            idle();
        }
        assertEquals(109, shadowOf(help).getLastIntentSenderRequest().requestCode);

        // A plain OK result with an empty intent under 109 is enough for Help to report the
        // renewal as done.
        help.onActivityResult(109, Activity.RESULT_OK, new Intent());
        idle();

        assertEquals("Your PIN has been renewed.",
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
    }

    private static AlertDialog latestAlert() {
        // Casts the newest dialog, so it throws if that dialog isn't an AndroidX AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
