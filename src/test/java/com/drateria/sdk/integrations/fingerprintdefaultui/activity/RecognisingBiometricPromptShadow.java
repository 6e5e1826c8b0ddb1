package com.drateria.sdk.integrations.fingerprintdefaultui.activity;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/**
 * TEST SCOPE ONLY: the system's biometric prompt as the sensor, like Robolectric's
 * ShadowBiometricPrompt, but a recognised finger hands back the CryptoObject the prompt was given
 * (as the device does: the key it unlocks signs), where Robolectric's hands back none.
 */
@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = 28, isInAndroidSdk = false)
public class RecognisingBiometricPromptShadow {

    /**
     * Static so that the static recognise and reject reach the last prompt's crypto, executor and
     * callback; each authenticate call overwrites all three.
     */
    private static BiometricPrompt.CryptoObject sCrypto;
    private static Executor sExecutor;
    private static BiometricPrompt.AuthenticationCallback sCallback;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // Stored with a null crypto, so a recognised finger then hands back no CryptoObject.
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        sCrypto = crypto;
        sExecutor = executor;
        sCallback = callback;
    }

    /** The finger on the sensor is an enrolled one. */
    public static void recognise() {
        // The result's constructor is not public, so it is called by reflection. authenticate must
        // have run first, or sExecutor is still null.
        final BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, sCrypto),
                ReflectionHelpers.ClassParameter.from(int.class, 2));
        // Copied to a local so that the queued call reaches this prompt's callback even if a later
        // authenticate replaces sCallback before the executor runs it.
        final BiometricPrompt.AuthenticationCallback callback = sCallback;
        sExecutor.execute(() -> callback.onAuthenticationSucceeded(result));
    }

    /** The finger on the sensor is not one of the enrolled ones. */
    public static void reject() {
        final BiometricPrompt.AuthenticationCallback callback = sCallback;
        sExecutor.execute(callback::onAuthenticationFailed);
    }
}
