package com.drateria.sdk.vface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.drateria.sdk.licensing.ValidLicenceShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import host.AppHost;

/**
 * The VFACE capture screen started from the program's start: the face engine is not loaded here, so the
 * module's licence check refuses and the screen ends with the licence error before any native call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class DefaultVFaceBiometricsActivityTest {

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
    public void unlicensedFaceModuleEndsWithTheLicenceError() {
        DefaultVFaceBiometricsActivity activity =
                Robolectric.buildActivity(DefaultVFaceBiometricsActivity.class).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Integer.MIN_VALUE, shadow.getResultCode());
        assertEquals("Invalid Licence", shadow.getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG"));
    }
}
