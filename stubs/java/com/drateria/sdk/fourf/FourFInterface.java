package com.drateria.sdk.fourf;

/**
 * STAND-IN for the constants of the maker's four-finger engine (a native library, not served).
 * With no engine there is no version to report, so PUBLIC_VERSION is null and the module is left
 * out of the SDK's list of biometric versions.
 */
public interface FourFInterface {

    String PUBLIC_VERSION = null;
}
