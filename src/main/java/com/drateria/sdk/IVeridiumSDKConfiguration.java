package com.drateria.sdk;

import com.drateria.sdk.model.domain.MetaBiometricComponent;

/**
 * Where the biometric SDK finds its components.
 */
public interface IVeridiumSDKConfiguration {

    /**
     * Returns the components found for this configuration.
     */
    MetaBiometricComponent[] detectComponents();
}
