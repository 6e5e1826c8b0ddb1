package com.drateria.authenticator.view.ui.screen.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StandInServer;

/**
 * The start screen and the profiles screen behind the licence check (ValidLicenceShadow), with the SDK started by the test
 * as in VeridiumMobileSDKTest. The splash reads the application's preferences through
 * VeridiumApplication.getInstance(), so the test puts an instance there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class SplashActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        AndroidKeyStoreStandIn.install();
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.drateria.sdk.LICENSE", Base64.getEncoder().encodeToString(
                ("{\"type\":\"SDK\",\"name\":\"SDK\",\"startDate\":0,\"expirationDate\":" + Long.MAX_VALUE + "}")
                        .getBytes(StandardCharsets.UTF_8)));
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
        VeridiumMobileSDK.init(application, new VeridiumConfiguration.Builder(application).build());
        setStatic(VeridiumApplication.class, "instance", new VeridiumApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        setStatic(VeridiumMobileSDK.class, "sInstance", null);
        setStatic(VeridiumApplication.class, "instance", null);
    }

    @Test
    public void freshInstallOpensTheSetUpScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = nextStartedActivity(splash);
        assertNotNull(next);
        assertEquals(SetupDrateRiaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void profilesScreenShowsTheAuthenticationErrorAndReachesAbout() {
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

    /** The accounts are read off the main thread; waits for the screen the splash opens. */
    private static Intent nextStartedActivity(SplashActivity splash) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
