package com.drateria.sdk.biometric;

/**
 * Implemented by the prompt and the authenticator; the codes they report are the framework's
 * biometric codes, written as literals where they are used.
 */
public interface BiometricConstants {
}
