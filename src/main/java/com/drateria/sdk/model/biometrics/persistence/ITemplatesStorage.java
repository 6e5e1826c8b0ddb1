package com.drateria.sdk.model.biometrics.persistence;

/**
 * Encapsulates persisting raw templates data
 */
public interface ITemplatesStorage {
    /**
     * Removes template data
     */
    void clear();

    /**
     * @return true if template data is present
     */
    boolean isEnrolled();

    /**
     * @return restored enrolled biometrics templates
     */
    byte[][] restore();

    /**
     * Stores enrolled biometrics templates
     *
     * @param templateData to store
     */
    void store(byte[][] templateData);
}
