package com.drateria.sdk.model.domain;

/**
 * How a biometric template is packaged before it is sent or stored.
 */
public enum PackagingFormat {
    /**
     * This is the only format, so any packager's getSupportedFormat returns FULL or null.
     */
    FULL
}
