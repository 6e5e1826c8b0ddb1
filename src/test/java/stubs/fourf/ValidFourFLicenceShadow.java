package stubs.fourf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * TEST SCOPE ONLY: a Robolectric shadow of the 4F engine stand-in's licence check that answers as
 * for a valid 4F licence (Success), so that a test begins behind the module's licence check. A test
 * names it in {@code @Config(shadows = ...)}; the stand-in itself keeps refusing every licence.
 */
@Implements(FourFEngineStandIn.class)
public class ValidFourFLicenceShadow {

    /** A 4F module licence that never expires, as tests hand it in (Base64 of its JSON). */
    public static final String LICENCE = java.util.Base64.getEncoder().encodeToString(
            ("{\"type\":\"BIOLIBS\",\"name\":\"4F\",\"startDate\":0,\"expirationDate\":" + Long.MAX_VALUE + "}")
                    .getBytes(StandardCharsets.UTF_8));

    @Implementation
    protected static int initLicence(String licence) {
        return 0;
    }
}
