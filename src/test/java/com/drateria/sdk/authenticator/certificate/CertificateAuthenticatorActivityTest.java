package com.drateria.sdk.authenticator.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.drateria.sdk.licensing.ValidLicenceShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.AppHost;

/**
 * The certificate authenticator screen, with the program started by the host behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class CertificateAuthenticatorActivityTest {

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
    public void requestWithoutOptionsEndsWithTheErrorResult() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CertificateAuthenticatorActivity.class)
                .setAction("com.drateria.sdk.AUTHENTICATE")
                .putExtra("com.drateria.sdk.EXTERNAL_PARAMETERS", new Bundle());

        CertificateAuthenticatorActivity activity = Robolectric.buildActivity(CertificateAuthenticatorActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Integer.MIN_VALUE, shadowOf(activity).getResultCode());
        Bundle error = shadowOf(activity).getResultIntent().getBundleExtra(CertificateAuthenticator.KEY_ERROR_EXTRA);
        assertEquals(Integer.MIN_VALUE, error.getInt("errorCode"));
    }
}
