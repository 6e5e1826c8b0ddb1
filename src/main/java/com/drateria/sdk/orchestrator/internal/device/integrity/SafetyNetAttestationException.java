/*
 * Unchecked SecurityException subtype for SafetyNet attestation failures; its four constructors
 * pass message and cause straight to SecurityException.
 */
package com.drateria.sdk.orchestrator.internal.device.integrity;

public class SafetyNetAttestationException extends SecurityException {

    public SafetyNetAttestationException() {
    }

    public SafetyNetAttestationException(String message) {
        super(message);
    }

    public SafetyNetAttestationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SafetyNetAttestationException(Throwable cause) {
        super(cause);
    }
}
