/*
 * Checks where the splash sends the user: to set-up on a fresh install, and to the profiles list
 * when a profile is registered but no default is stored. When the app preferences name a
 * registered default profile, it goes straight to biometric authentication. A stored OTP account
 * list that can't be read makes the load fail and shows an alert whose positive button finishes
 * the splash. The last test builds the profiles screen with an error extra and checks the message
 * it shows and its About button.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import static host.Screens.idle;
import static host.Screens.launched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

/**
 * The splash's routes and the profiles screen, with the program started by the host behind the licence check
 * (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class SplashActivityTest {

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
    public void freshInstallOpensTheSetUpScreen() throws Exception {
        Activity splash = launch();

        Intent next = nextStartedActivity(splash);
        assertNotNull(next);
        assertEquals(SetupDrateRiaActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has opened set-up.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pairedAccountWithoutDefaultProfileOpensTheProfilesList() throws Exception {
        // One paired and registered profile, with no defaultProfileId written.
        host.pairAndRegister("alice@example.com");

        Intent next = nextStartedActivity(launch());
        assertEquals(ProfilesActivity.class.getName(), next.getComponent().getClassName());
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, next).setup().get();
        ListView list = profiles.findViewById(R.id.lv_profiles);
        // The list loads its rows asynchronously, so this idles until the adapter has a row, up to
        // 100 times.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void activeDefaultProfileLaunchesAuthentication() throws Exception {
        RegisteringProfile registered = host.pairAndRegister("alice@example.com");
        // Writes the default profile id into the app's preferences before launch; commit writes
        // synchronously, so the value is stored before the splash starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.drateria.authenticator.appPreferences",
                Context.MODE_PRIVATE).edit().putString("defaultProfileId", registered.profile.getId()).commit();

        Activity splash = launch();
        // Authentication starts through an intent-sender request, so this waits for one to be
        // recorded before launched reads it.
        for (int i = 0; i < 100 && shadowOf(splash).getLastIntentSenderRequest() == null; i++) {
            idle();
        }
        assertEquals("com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity",
                launched(splash).getComponent().getClassName());
    }

    @Test
    public void failingAccountLoadShowsTheError() throws Exception {
        // an unreadable list of stored OTP accounts makes the account load fail
        RuntimeEnvironment.getApplication().getSharedPreferences("com.drateria.sdk.otp_accounts",
                Context.MODE_PRIVATE).edit().putString("otp_accounts", "{not a list").commit();

        Activity splash = launch();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            idle();
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button closes the splash rather than retrying the load.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void profilesScreenShowsTheAuthenticationErrorAndReachesAbout() {
        // An error response with code 1 and message "refused" is carried as the error extra, and
        // the screen shows it prefixed with "Authentication failed: ".
        Intent withResult = new Intent(RuntimeEnvironment.getApplication(), ProfilesActivity.class)
                .putExtra(VeridiumMobileSDK.DRATERIA_KEY_ERROR_EXTRA, new DrateRiaErrorResponse(1, "refused"));
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, withResult).setup().get();

        TextView result = profiles.findViewById(R.id.tv_auth_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("Authentication failed: refused", result.getText().toString());
        profiles.findViewById(R.id.btn_about).performClick();
        assertEquals("com.drateria.authenticator.view.ui.screen.impl.AboutActivity",
                shadowOf(profiles).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity launch() {
        // Starts the splash with the host's launcher intent.
        return Robolectric.buildActivity(SplashActivity.class, host.launcher()).setup().get();
    }

    /** The accounts are read off the main thread; waits for the screen the splash opens. */
    private static Intent nextStartedActivity(Activity splash) throws InterruptedException {
        // Each round idles once and then polls the started-activity queue, for up to 100 rounds;
        // it returns null if nothing opened, which assertNotNull reports in the first test and
        // which fails on getComponent in the others.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }
}
