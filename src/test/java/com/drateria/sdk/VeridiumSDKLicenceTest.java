/*
 * Tests the licence gate that decides whether the SDK singleton can be made. setUp writes a
 * licence string into the application's manifest meta-data under com.drateria.sdk.LICENSE, then
 * initialises VeridiumIDSDK with the two model factories before each test. The tests differ only
 * in the shadow they run with. Without ValidLicenceShadow, getSingleton throws LicenseException.
 * With it, the SDK is made, and getMultiton answers a null key with the same instance.
 */
package com.drateria.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.drateria.mobilesdk.model.MyVeridiumIDSDKModelFactory;
import com.drateria.mobilesdk.model.MyVeridiumSDKModelFactory;
import com.drateria.sdk.drateria.VeridiumIDSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.licensing.exception.LicenseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The SDK licence gate: the application's SDK licence is validated when the biometric SDK is made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VeridiumSDKLicenceTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.drateria.sdk.LICENSE", ValidLicenceShadow.LICENCE);
        // The package manager's shadow exposes the installed package info, so this meta-data is
        // what the app's ApplicationInfo reports.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // init runs before every test, so both tests reach getSingleton with the SDK already
        // initialised.
        VeridiumIDSDK.init(app, new MyVeridiumSDKModelFactory(app), new MyVeridiumIDSDKModelFactory());
    }

    @Test
    public void refusedLicenceMakesNoSdk() {
        try {
            VeridiumSDK.getSingleton();
            fail("the SDK was made with a refused licence");
        } catch (LicenseException expected) {
            // The exact message is pinned, error code included, so any change to its wording fails
            // this test.
            assertEquals("VeridiumSDK failed to init. Code:3", expected.getMessage());
        }
    }

    @Test
    @Config(shadows = ValidLicenceShadow.class)
    public void validLicenceMakesTheSdk() throws Exception {
        IVeridiumSDK sdk = VeridiumSDK.getSingleton();

        assertNotNull(sdk);
        // assertSame shows that the null key of the multiton maps to the very object the singleton
        // returned.
        assertSame(sdk, VeridiumSDK.getMultiton(null));
        // the manifest's components: the 4F, certificate and face screens (no validator); TOUCHID's validator
        // finds no biometric here
        String[] ids = sdk.getAvailableAuthenticatorIds(false);
        // Sorting makes the comparison independent of the order in which the SDK lists its
        // authenticator ids.
        Arrays.sort(ids);
        assertArrayEquals(new String[]{"4F", "CERTIFICATE", "VFACE"}, ids);
    }
}
