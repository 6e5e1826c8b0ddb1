package com.drateria.sdk.fourf;

import android.content.Context;

import com.drateria.sdk.fourf.camera.IFourFCamera;

import stubs.fourf.FourFEngineStandIn;

/**
 * The FourF engine's entry points: licence init, the screen and camera it drives, enrolment and
 * authentication captures, and matching. The engine is a native library that is not here; these
 * calls go to its stand-in, stubs.fourf.FourFEngineStandIn.
 */
public class FourFIntegrationWrapper {
    /**
     * Init status codes. Negative values are failures, zero and above are successes.
     */
    public enum InitResult {
        /**
         * resolve(-5) gives FailLicenceDecode; resolve(3) gives FailUnspecified.
         */
        FailLicenceDecode(-5),
        FailUnspecified(-1),
        Success(0),
        SuccessWithGrace(1),
        SuccessAlreadyInitted(2);
        private final int code;

        InitResult(int code) {
            this.code = code;
        }

        /**
         * An unlisted code counts as FailUnspecified.
         */
        public static InitResult resolve(int code) {
            for (InitResult r : values()) {
                if (r.code == code) {
                    return r;
                }
            }
            return FailUnspecified;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The end of a capture: the template on success, else why it ended.
     */
    public interface ResponseCallbacks {
        void onSuccess(byte[] template);

        void onFailure(FourFUIInterface.FourFFinishReason reason);
    }

    /**
     * Any code the engine returns that is not listed becomes FailUnspecified.
     */
    public static InitResult init(String licence, Context context) {
        return InitResult.resolve(FourFEngineStandIn.initLicence(licence));
    }

    public static String version() {
        return FourFEngineStandIn.version();
    }

    public static void registerGui(FourFUIInterface gui) {
        FourFEngineStandIn.registerGui(gui);
    }

    public static void registerCamera(IFourFCamera camera) {
        FourFEngineStandIn.registerCamera(camera);
    }

    /**
     * Captures the hand and returns its template; the user may pick the hand when
     * selectHand is set.
     */
    public static void enroll(boolean selectHand, ResponseCallbacks callbacks) {
        // The first flag marks the capture as an enrolment.
        FourFEngineStandIn.capture(true, selectHand, callbacks);
    }

    public static void authenticate(ResponseCallbacks callbacks) {
        // An authentication never lets the user pick the hand.
        FourFEngineStandIn.capture(false, false, callbacks);
    }

    /**
     * Whether the probe is the hand of the enrolled template.
     */
    public static boolean bioMatch(byte[] gallery, byte[] probe) {
        // The order matters: the enrolled template first, then the fresh capture.
        return FourFEngineStandIn.bioMatch(gallery, probe);
    }
}
