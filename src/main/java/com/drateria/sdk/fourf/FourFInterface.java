package com.drateria.sdk.fourf;

/**
 * First use of PUBLIC_VERSION initialises this interface and calls the engine for its version.
 */
public interface FourFInterface {
    /**
     * The engine's version, read from FourFIntegrationWrapper at class init.
     */
    String PUBLIC_VERSION = FourFIntegrationWrapper.version();
}
