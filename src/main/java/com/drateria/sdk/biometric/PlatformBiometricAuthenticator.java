/*
 * Creates signing key pairs in the Android keystore, shows biometric prompts, and publishes device
 * biometric availability in two static flags. The constructor, reached only through from(), asks
 * PlatformBiometricManager for hardware and enrollment state and stores the answers in isAvailable
 * and isEnrollmentSupported, which PlatformBiometricModuleValidator reads later.
 * registerSigningKeys builds a spec through generateParameterSpec and generates the pair under a
 * fresh alias. The interface authenticate overloads build a default prompt and hand it to the
 * public overloads, which validate their arguments and start the prompt.
 */
package com.drateria.sdk.biometric;

import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Pair;

import com.drateria.sdk.core.biometric.BiometricAuthenticator;
import com.drateria.sdk.core.biometric.CryptoObject;
import com.drateria.sdk.integrations.fingerprint.R;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.security.auth.x500.X500Principal;

public class PlatformBiometricAuthenticator implements BiometricAuthenticator, BiometricConstants {

    /**
     * Module id that PlatformBiometricModuleInitializer.getId returns.
     */
    public static final String UID = "TOUCHID";

    /**
     * Written by every constructor call from isHardwareDetected and read by the validator; it
     * stays false until the first instance is built, and each new instance overwrites it.
     */
    static boolean isAvailable;
    /**
     * Set from hasEnrolledTemplates, so it reports whether authentication can succeed now, not
     * merely whether a sensor exists.
     */
    static boolean isEnrollmentSupported;

    private final Context mContext;
    private final PlatformBiometricManager mBiometricManager;

    /**
     * The interface authenticate overloads cast their callback to this type, so callers must pass
     * this subclass or a ClassCastException is thrown.
     */
    public static class AuthenticationCallback extends BiometricAuthenticator.AuthenticationCallback {
        public void onAuthenticationSucceeded(PlatformBiometricAuthenticator.AuthenticationResult result) {
        }
    }

    /**
     * Holds the CryptoObject given at construction and returns it unchanged.
     */
    public static class AuthenticationResult extends BiometricAuthenticator.AuthenticationResult {

        private final CryptoObject mCryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            mCryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return mCryptoObject;
        }

    }

    /**
     * Both checks need mBiometricManager, so it must be assigned before the static flags are
     * computed.
     */
    private PlatformBiometricAuthenticator(Context context) {
        mContext = context;
        mBiometricManager = new PlatformBiometricManager(mContext);
        isAvailable = isHardwareDetected();
        isEnrollmentSupported = hasEnrolledTemplates();
    }

    /**
     * Returns the alias together with the public key, while the private key stays in
     * AndroidKeyStore under that alias. Because the alias is a random UUID, every call adds a new
     * entry, and the caller must keep the alias. Any algorithm other than EC or RSA throws
     * NoSuchAlgorithmException before the generator is created.
     */
    public Pair<String, PublicKey> registerSigningKeys(
            String algo,
            boolean isBiometricRequired
    ) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {

        String alias = UUID.randomUUID().toString();

        KeyGenParameterSpec keyGenerationParameterSpec = generateParameterSpec(alias, algo, isBiometricRequired);

        KeyPairGenerator gen = KeyPairGenerator.getInstance(algo, "AndroidKeyStore");
        gen.initialize(keyGenerationParameterSpec);
        KeyPair keyPair = gen.generateKeyPair();

        return Pair.<String, PublicKey>create(alias, keyPair.getPublic());
    }

    /**
     * Builds a sign-only spec. EC keys use the secp256r1 curve with SHA-256, SHA-384 or SHA-512
     * digests. RSA keys use PKCS#1 padding with SHA-256 and a self-signed certificate, subject
     * CN=alias, valid for ten years from now.
     */
    private KeyGenParameterSpec generateParameterSpec(
            String alias,
            String algo,
            boolean biometricsRequired) throws NoSuchAlgorithmException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN);
        if (KeyProperties.KEY_ALGORITHM_EC.equals(algo)) {
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384,
                            KeyProperties.DIGEST_SHA512);
        } else if (KeyProperties.KEY_ALGORITHM_RSA.equals(algo)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 10);
            builder.setCertificateSubject(new X500Principal("CN=" + alias))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setCertificateSerialNumber(new BigInteger(256, new SecureRandom()))
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime());
        } else {
            throw new NoSuchAlgorithmException("Algorithm " + algo + " is not supported!");
        }

        // On API 26 and below, the flag decides whether user authentication is needed at all.
        // Above API 26, authentication is always required and the flag only controls invalidation.
        // For example, false on API 30 still gives a key that needs user authentication.
        if (Build.VERSION.SDK_INT <= 26) {
            builder.setUserAuthenticationRequired(biometricsRequired);
        } else if (Build.VERSION.SDK_INT > 26) {
            builder.setUserAuthenticationRequired(true);
            builder.setInvalidatedByBiometricEnrollment(
                    biometricsRequired); // invalidate only if biometrics are required
        }
        return builder.build();
    }

    /**
     * Starts a prompt without a crypto object, using the resource title and negative button text,
     * with confirmation not required.
     */
    @Override
    public void authenticate(
            CancellationSignal cancel,
            Executor executor,
            BiometricAuthenticator.AuthenticationCallback callback) {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(mContext.getString(R.string.drateria_biometric_prompt_default_title))
                .setNegativeButtonText(mContext.getString(R.string.drateria_biometric_prompt_default_negative_button_text))
                .setConfirmationRequired(false)
                .build();
        authenticate(
                promptInfo,
                cancel,
                executor,
                (AuthenticationCallback) callback
        );
    }

    /**
     * Uses the same defaults as the overload above, but binds the prompt to the given
     * CryptoObject, which must not be null.
     */
    @Override
    public void authenticate(
            CryptoObject crypto, CancellationSignal cancel,
            Executor executor,
            BiometricAuthenticator.AuthenticationCallback callback) {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(mContext.getString(R.string.drateria_biometric_prompt_default_title))
                .setNegativeButtonText(mContext.getString(R.string.drateria_biometric_prompt_default_negative_button_text))
                .setConfirmationRequired(false)
                .build();
        authenticate(
                promptInfo,
                crypto,
                cancel,
                executor,
                (AuthenticationCallback) callback
        );
    }

    /**
     * Throws IllegalStateException for a null crypto, cancel, executor or callback before any
     * prompt is built; promptInfo is not checked. A new BiometricPrompt is created on every call.
     */
    public void authenticate(
            BiometricPrompt.PromptInfo promptInfo,
            CryptoObject crypto,
            CancellationSignal cancel,
            Executor executor,
            AuthenticationCallback callback) {
        if (crypto == null) {
            throw new IllegalStateException("CryptoObject is null");
        }
        if (cancel == null) {
            throw new IllegalStateException("CancellationSignal is null");
        }
        if (executor == null) {
            throw new IllegalStateException("Executor is null");
        }
        if (callback == null) {
            throw new IllegalStateException("AuthenticationCallback is null");
        }

        BiometricPrompt biometricPrompt = new BiometricPrompt(mContext, promptInfo);
        biometricPrompt.authenticate(crypto, cancel, executor, callback);
    }

    /**
     * Performs the same checks as the crypto overload, minus the crypto one, and passes null as
     * the prompt's crypto object.
     */
    public void authenticate(
            BiometricPrompt.PromptInfo promptInfo,
            CancellationSignal cancel,
            Executor executor,
            AuthenticationCallback callback) {
        if (cancel == null) {
            throw new IllegalStateException("CancellationSignal is null");
        }
        if (executor == null) {
            throw new IllegalStateException("Executor is null");
        }
        if (callback == null) {
            throw new IllegalStateException("AuthenticationCallback is null");
        }

        BiometricPrompt biometricPrompt = new BiometricPrompt(mContext, promptInfo);
        biometricPrompt.authenticate(null, cancel, executor, callback);
    }

    /**
     * Builds a legacy KeyPairGeneratorSpec for the alias, with subject CN=alias, a random 256-bit
     * serial and a ten-year validity.
     */
    private static KeyPairGeneratorSpec generateParameterSpec(Context context, String alias) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 10);

        return new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(new BigInteger(256, new SecureRandom()))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
    }

    // Initialization part

    public static PlatformBiometricAuthenticator from(Context context) {
        // Each call builds a new instance and thereby refreshes the static availability flags.
        return new PlatformBiometricAuthenticator(context);
    }

    /**
     * True only when PlatformBiometricManager.canAuthenticate reports that authentication is
     * usable now.
     */
    @Override
    public boolean hasEnrolledTemplates() {
        return mBiometricManager.canAuthenticate();
    }

    /**
     * True when a sensor is present, even if nothing is enrolled.
     */
    @Override
    public boolean isHardwareDetected() {
        return mBiometricManager.hasBiometrics();
    }

}
