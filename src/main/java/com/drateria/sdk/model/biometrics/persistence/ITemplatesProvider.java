package com.drateria.sdk.model.biometrics.persistence;

/**
 * Encapsulation of obtaining raw templates data
 */
public interface ITemplatesProvider {

    /**
     * @return raw templates data
     */
    byte[][] provideTemplates();
}
