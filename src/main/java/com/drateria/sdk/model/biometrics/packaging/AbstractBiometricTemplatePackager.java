package com.drateria.sdk.model.biometrics.packaging;

/**
 * Base of the modules' template packagers.
 */
public abstract class AbstractBiometricTemplatePackager implements IBiometricTemplatePackager {
}
