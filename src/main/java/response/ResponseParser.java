package response;

import android.os.Bundle;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.orchestrator.api.response.DrateRiaResponse;

/**
 * Reads the response an SDK screen returned in its result extras.
 */
public class ResponseParser {

    /**
     * @return the error when there is one, otherwise the response, or null when the extras carry neither
     */
    public static DrateRiaResponse parse(Bundle extras) {
        if (extras == null) {
            return null;
        }
        // The error is read first. When the extras carry both, the error wins and the response is
        // ignored.
        DrateRiaResponse error = extras.getParcelable(VeridiumMobileSDK.DRATERIA_KEY_ERROR_EXTRA);
        if (error != null) {
            return error;
        }
        return extras.getParcelable(VeridiumMobileSDK.DRATERIA_KEY_RESPONSE_EXTRA);
    }
}
