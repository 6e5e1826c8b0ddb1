package com.drateria.sdk.core.biometric;

import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/**
 * A biometric authenticator of the device: whether it is there and enrolled, and an authentication
 * whose outcome reaches the callback through the executor.
 */
public interface BiometricAuthenticator {

    /**
     * Receives the outcome of an authentication; each method does nothing unless overridden. An
     * authenticator adds the success method for its own result type.
     */
    abstract class AuthenticationCallback {

        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        }
    }

    /**
     * The result of a successful authentication; an authenticator's result carries what it unlocked.
     */
    class AuthenticationResult {
    }

    void authenticate(CancellationSignal cancel, Executor executor, AuthenticationCallback callback);

    void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor, AuthenticationCallback callback);

    boolean hasEnrolledTemplates();

    boolean isHardwareDetected();
}
