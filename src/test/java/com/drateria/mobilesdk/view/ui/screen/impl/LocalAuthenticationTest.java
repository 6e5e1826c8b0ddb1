package com.drateria.mobilesdk.view.ui.screen.impl;

import static host.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.authenticator.pin.PinAuthenticatorActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.IsolatedIntegrityService;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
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
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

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

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
        // the device integrity check binds its service; Robolectric hands out the service's own binder
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IsolatedIntegrityService.class),
                new IsolatedIntegrityService().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void registeredProfileAuthenticatesWithItsPinWhenOptionalLocationIsDenied() throws Exception {
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        RegisteringProfile registered = host.pairAndRegister("alice@example.com");
        DrateRiaProfile profile = new DrateRiaProfile(registered.profile);
        Activity register = Robolectric.buildActivity(RegisterAuthenticatorsActivity.class,
                savedIntent(sdk.activateProfile(profile))).setup().get();
        answerPin(register, "1234");

        ActivityController<AuthenticateBiometricsActivity> controller =
                Robolectric.buildActivity(AuthenticateBiometricsActivity.class, savedIntent(sdk.authenticate(profile)));
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), Activity.class));
        AuthenticateBiometricsActivity screen = controller.setup().get();
        // no location policy: the screen asks once, and a denial still authenticates
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        answerPin(screen, "1234");

        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.AUTHENTICATED, response.getAuthenticationStatus());
    }

    /** The intent a pending intent starts, as an activity launching it would. */
    private static Intent savedIntent(DrateRiaPendingIntent pendingIntent) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        pendingIntent.launchPendingIntent(caller, 1);
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    /** Enters the PIN on the PIN screen the activity opens, hands its result back and waits for the activity to finish. */
    private static void answerPin(Activity activity, String digits) throws InterruptedException {
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            idle();
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(PinAuthenticatorActivity.class.getName(), request.intent.getComponent().getClassName());
        PinAuthenticatorActivity pin = Robolectric.buildActivity(PinAuthenticatorActivity.class, request.intent).setup().get();
        ViewGroup keyboard = pin.findViewById(R.id.keyboard);
        for (int repeat = "com.drateria.sdk.ENROLL".equals(request.intent.getAction()) ? 2 : 1; repeat > 0; repeat--) {
            for (char digit : digits.toCharArray()) {
                keyboard.getChildAt(digit == '0' ? 10 : digit - '1').performClick();
            }
            // a PIN of no fixed length (no PIN configuration synchronised yet) is confirmed by the user
            if (pin.findViewById(R.id.key_confirm).getVisibility() == View.VISIBLE) {
                pin.findViewById(R.id.key_confirm).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue(activity.isFinishing());
    }
}
