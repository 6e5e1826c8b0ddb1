package com.drateria.sdk.fourf;

/**
 * STAND-IN for the Java side of the maker's four-finger engine (a native library, not served):
 * only the licence result its loader reports. No 4F licence exists here, so the stand-in loader
 * only ever reports the refusal.
 */
public class FourFIntegrationWrapper {

    private FourFIntegrationWrapper() {
    }

    public enum InitResult {
        FailLicenceDecode(-5);

        private final int code;

        InitResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
