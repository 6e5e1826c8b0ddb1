/*
 * Runnable that, when run, sends the callback error code 12 with the hardware-not-available
 * message, resolved through the prompt's context.
 */
package com.drateria.sdk.biometric;

import com.drateria.sdk.integrations.fingerprint.R;

class HardwareNotAvailableRunnable implements Runnable {
    final BiometricPrompt prompt;
    final PlatformBiometricAuthenticator.AuthenticationCallback callback;
    @Override
    public void run() {
        callback.onAuthenticationError(12, prompt.mContext.getString(R.string.drateria_fingerprint_error_hw_not_available));
    }

    HardwareNotAvailableRunnable(BiometricPrompt prompt, PlatformBiometricAuthenticator.AuthenticationCallback callback) {
        this.prompt = prompt;
        this.callback = callback;
    }
}
