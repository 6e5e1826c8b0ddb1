/*
 * Checks that the authentication screen, opened by authenticate(profile) from a caller activity,
 * still authenticates after the user denies location. The test pairs and registers a profile, sets
 * PIN 1234 on the register-authenticators screen, and then launches the pending intent from a
 * caller. The screen asks for fine and coarse location once, and both are answered as denied. The
 * PIN then yields an AUTHENTICATED response. Unlike the other screen tests, no location permission
 * is granted beforehand, so the request is actually made.
 */
package com.drateria.mobilesdk.view.ui.screen.impl;

import static host.Screens.answerPin;
import static host.Screens.launch;
import static host.Screens.launched;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import host.AppHost;

/**
 * The authentication screen on its local action, as VeridiumMobileSDK.authenticate(profile) opens it,
 * with the program started by the host behind the licence check (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class LocalAuthenticationTest {

    /**
     * Built in setUp and stopped in tearDown for each test.
     */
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
    public void registeredProfileAuthenticatesWithItsPinWhenOptionalLocationIsDenied() throws Exception {
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        // pairAndRegister pairs alice with the host's server and returns the registered profile.
        RegisteringProfile registered = host.pairAndRegister("alice@example.com");
        DrateRiaProfile profile = new DrateRiaProfile(registered.profile);
        // Activating the profile opens the register-authenticators screen, where PIN 1234 is set
        // before authentication can use it.
        Activity register = launch(sdk.activateProfile(profile), RegisterAuthenticatorsActivity.class);
        answerPin(register, "1234");
        waitFinished(register);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 1; launched(caller) then returns the intent this started on the caller.
        sdk.authenticate(profile).launchPendingIntent(caller, 1);
        ActivityController<AuthenticateBiometricsActivity> controller =
                Robolectric.buildActivity(AuthenticateBiometricsActivity.class, launched(caller));
        // Set before setup() so the screen has its caller while it is created and can return its
        // result to it.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        AuthenticateBiometricsActivity screen = controller.setup().get();
        // no location policy: the screen asks once, and a denial still authenticates
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS; this is how the test sees that the screen asked.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // Fine and coarse location, in that order, in one request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        // Answers with the screen's own request code, denying both, as the system would after the
        // user refuses.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The PIN prompt still follows the denial.
        answerPin(screen, "1234");
        waitFinished(screen);

        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.AUTHENTICATED, response.getAuthenticationStatus());
    }
}
