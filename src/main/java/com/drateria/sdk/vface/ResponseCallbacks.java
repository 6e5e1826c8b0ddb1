/*
 * Declares the two outcomes of a capture: a success carrying response bytes, and a failure
 * carrying an int code. The nested enum maps those codes to named reasons and readable messages.
 */
package com.drateria.sdk.vface;

public interface ResponseCallbacks {
    void onSuccess(byte[] response);

    void onFailure(int code);

    enum FailureCallbackReason {
        CANCEL(0),
        TIMEOUT(1),
        LIVENESS(2),
        MISMATCH(3),
        BAD_CONFIG(4),
        EXCEPTON(5)
        ;

        private final int code;

        FailureCallbackReason(int c){
            code = c;
        }

        /**
         * Linear search over values(). A code with no matching constant, such as 6 or -1, yields
         * null, so callers must handle null.
         */
        public static FailureCallbackReason resolve(int value){
            FailureCallbackReason[] v = values();
            for (FailureCallbackReason reason : v) {
                if( reason.code == value ){
                    return reason;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public String toString() {
            switch (this) {
                case CANCEL:
                    return "Cancelled";
                case TIMEOUT:
                    return "Capture timed out";
                case LIVENESS:
                    return "Liveness failed";
                case MISMATCH:
                    return "Internal face mismatch";
                case BAD_CONFIG:
                    return "Bad configuration";
                case EXCEPTON:
                    return "Unrecoverable error";

            }
            // Java needs this return after a switch that has no default, even though every
            // constant has its own case.
            return "Unknown failure reason";
        }
    }
}
