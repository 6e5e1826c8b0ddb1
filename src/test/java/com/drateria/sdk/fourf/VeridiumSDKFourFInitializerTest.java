package com.drateria.sdk.fourf;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import host.AppHost;
import stubs.fourf.ValidFourFLicenceShadow;

/**
 * The 4F module's own licence check, from the program's start behind the SDK's licence check but
 * with no shadow of the 4F engine's: the 4F licence is refused and the module does not start, while
 * the modules the app adds after it are registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class VeridiumSDKFourFInitializerTest {

    @Test
    public void unlicensedFourFModuleRefusesToStartAndLaterModulesAreRegistered() throws Exception {
        AppHost host = new AppHost();
        try {
            host.startProgram(ValidLicenceShadow.LICENCE);
            // Without ValidFourFLicenceShadow here, this 4F licence is refused.
            VeridiumSDK.getSingleton().init(Collections.singletonList(ValidFourFLicenceShadow.LICENCE));

            // A null loader means the 4F module did not start.
            assertNull(FourFLoader.getInstance());
            Map<String, IVeridiumSDKModuleInitializer> modules = VeridiumSDK.getModules();
            // "4F" is still a key in the registry, and so are VFACE and CERTIFICATE, which are
            // added after it.
            assertTrue(modules.containsKey("4F"));
            assertTrue(modules.containsKey("VFACE"));
            assertTrue(modules.containsKey("CERTIFICATE"));
        } finally {
            // The host is stopped even when an assert fails.
            host.stop();
        }
    }
}
