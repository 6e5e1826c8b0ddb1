/*
 * Subclasses SecurityException, so it is unchecked, and each constructor forwards its message and
 * cause unchanged to the superclass.
 */
package com.drateria.mobilesdk.safetynet;

public class SafetyNetAttestationException extends SecurityException {
    public SafetyNetAttestationException() {
        super();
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
