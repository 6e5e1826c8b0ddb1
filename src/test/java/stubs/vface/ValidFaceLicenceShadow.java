package stubs.vface;

import android.content.Context;

import com.drateria.sdk.vface.VFaceIntegrationWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * TEST SCOPE ONLY: a Robolectric shadow of the face engine's stand-in whose licence check answers
 * as for a valid face licence, so that a test begins behind the face module's own licence check.
 * A test names it in {@code @Config(shadows = ...)}; main code, stubs and the program's start never
 * use it, and VFaceEngineStandIn itself keeps refusing every licence.
 */
@Implements(VFaceEngineStandIn.class)
public class ValidFaceLicenceShadow {

    @Implementation
    protected static int checkLicence(String licence, Context context) {
        return VFaceIntegrationWrapper.InitResult.Success.getCode();
    }
}
