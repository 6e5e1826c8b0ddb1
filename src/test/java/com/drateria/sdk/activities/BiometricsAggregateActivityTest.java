/*
 * Checks that a refused licence stops the aggregate biometric flow before it starts anything. The
 * host starts the program with an SDK licence, and the test tolerates that start failing. It then
 * confirms that the singleton still refuses the licence. Finally it builds
 * BiometricsAggregateActivity from an AUTHENTICATE intent asking for TOUCHID, and expects the
 * activity to finish during setup with the error result and no started activity.
 */
package com.drateria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.licensing.exception.LicenseException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import host.AppHost;

/**
 * Without a valid licence (no licence shadow: the licence check refuses it), the biometric SDK's
 * aggregate flow ends at once with the error result, starting no biometric component.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class BiometricsAggregateActivityTest {

    /**
     * A Base64-encoded JSON licence of type SDK, whose dates run from 0 to Long.MAX_VALUE; no
     * licence shadow is configured, so the check refuses it anyway.
     */
    private static final String LICENCE = Base64.getEncoder().encodeToString(
            ("{\"type\":\"SDK\",\"name\":\"SDK\",\"startDate\":0,\"expirationDate\":" + Long.MAX_VALUE + "}")
                    .getBytes(StandardCharsets.UTF_8));

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        // host is assigned only inside the test, and tearDown stops it after each run.
        host.stop();
    }

    @Test
    public void refusedLicenceEndsTheFlowWithTheError() throws Exception {
        host = new AppHost();
        try {
            // Any exception is swallowed here, because the start is expected to stop at the
            // licence check and the assertions below cover the outcome either way.
            host.startProgram(LICENCE);
        } catch (Exception refused) {
            // the program's start stops at the licence check
        }
        try {
            VeridiumSDK.getSingleton();
            fail("the licence was accepted");
        } catch (LicenseException expected) {
            // the SDK's own check refuses it
        }

        Intent intent = new Intent("com.drateria.sdk.AUTHENTICATE")
                .setClass(RuntimeEnvironment.getApplication(), BiometricsAggregateActivity.class)
                .putExtra("com.drateria.sdk.BIOMETRICIDS", new String[]{"TOUCHID"});
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, intent).setup().get();
        assertTrue(aggregate.isFinishing());
        // Integer.MIN_VALUE is the result code the flow ends with on error, which is distinct from
        // RESULT_OK (-1) and RESULT_CANCELED (0).
        assertEquals(Integer.MIN_VALUE, shadowOf(aggregate).getResultCode());
        // A null next started activity shows that no component was launched for TOUCHID.
        assertNull(shadowOf(aggregate).getNextStartedActivity());
    }
}
