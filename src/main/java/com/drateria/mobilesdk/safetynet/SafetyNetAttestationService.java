package com.drateria.mobilesdk.safetynet;

import android.util.Base64;

import c.a.a.b.d.d_2;
import c.a.a.b.d.f_2;
import c.a.b.a.a.j.a_2;
import c.a.b.a.a.j.b_2;
import c.a.b.a.c.i;

import com.google.android.gms.tasks.g_2;
import com.google.android.gms.tasks.j;
import com.drateria.sdk.log.Timber;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;

/**
 * Handles attestation process against Google Play Services SafetyNet API
 */
public class SafetyNetAttestationService {

    private final f_2 mSafetyNetClient;
    private final SecureRandom mSecureRandom = new SecureRandom();

    public SafetyNetAttestationService(f_2 mSafetyNetClient) {
        this.mSafetyNetClient = mSafetyNetClient;
    }

    /**
     * A fresh nonce is made per request. 16 bytes encode to 24 Base64 characters, ending in "==".
     */
    private byte[] generateNonce() {
        byte[] nonce = new byte[16];
        mSecureRandom.nextBytes(nonce);
        return nonce;
    }

    @Deprecated
    public void asyncVerifyDeviceIntegrity(String apiKey,
                                           final OnAttestationCallback callback) {
        g_2<AttestationResult> task = asyncVerifyDeviceIntegrity(apiKey);
        task.f(callback::onAttestationSuccessful);
        task.d(callback::onAttestationError);
    }

    public AttestationResult verifyDeviceIntegrity(String apiKey) throws InterruptedException, ExecutionException {
        return j.a(asyncVerifyDeviceIntegrity(apiKey));
    }

    /**
     * Asynchronous attestation of the Android device.<br>
     * Results are delivered on the returned task.
     *
     * @param apiKey - the SafetyNet API key
     */
    public g_2<AttestationResult> asyncVerifyDeviceIntegrity(String apiKey) {
        // The lambda captures this nonce, so a response is only accepted for the request that made
        // it.
        final byte[] nonce = generateNonce();
        return mSafetyNetClient.n(nonce, apiKey)
                .h(response -> {
                    d_2 jwsResponse = response.l();
                    // Rejected before parsing so the parser never sees a null string.
                    if (jwsResponse == null || jwsResponse.c() == null) {
                        throw new SafetyNetAttestationException("Invalid response from SafetyNet API");
                    }

                    String jwsResult = jwsResponse.c();
                    b_2 jwsPayload;

                    try {
                        a_2.b_2 builder =
                                a_2.b(c.a.b.a.a.i.a_2.j());
                        builder.b(b_2.b_3.class);
                        jwsPayload = builder.a(jwsResult);
                    } catch (IOException e) {
                        // Parse failures surface as this exception, with the IOException kept as
                        // cause.
                        throw new SafetyNetAttestationException(
                                "Failed to parse" + AttestationResult.class, e);
                    }

                    @SuppressWarnings("java:S5320")
                    i payload = jwsPayload.a();
                    if (payload == null) {
                        throw new SafetyNetAttestationException("Payload is empty");
                    }

                    // Validate the response and nonce
                    final String expectedNonce = Base64.encodeToString(nonce, Base64.NO_WRAP);
                    final String actualNonce = (String) (jwsPayload.a().get("nonce"));

                    // expectedNonce is never null, so a missing nonce in the payload also fails
                    // here.
                    if (!expectedNonce.equals(actualNonce)) {
                        Timber.d("expectedNonce=[%s], actualNonce=[%s]", expectedNonce, actualNonce);
                        throw new SafetyNetAttestationException("Failed to match request/response nonce");
                    }

                    // A null or non-Boolean value makes the cast or unboxing throw rather than
                    // default to false.
                    boolean ctsProfileMatch = (Boolean) payload.get("ctsProfileMatch");
                    boolean basicIntegrity = (Boolean) payload.get("basicIntegrity");
                    // advice may be null. It is stored as is, and toString prints it as 'null'.
                    String advice = (String) payload.get("advice");

                    return new AttestationResult(ctsProfileMatch, basicIntegrity, advice);
                });
    }

    @Deprecated
    public interface OnAttestationCallback {
        void onAttestationSuccessful(AttestationResult result);
        void onAttestationError(Throwable t);
    }

    /**
     * Immutable: all fields are final and set only in the constructor.
     */
    public static class AttestationResult {
        public final boolean ctsProfileMatch;
        public final boolean basicIntegrity;
        public final String advice;

        public AttestationResult(boolean ctsProfileMatch, boolean basicIntegrity, String advice) {
            this.ctsProfileMatch = ctsProfileMatch;
            this.basicIntegrity = basicIntegrity;
            this.advice = advice;
        }

        @Override
        public String toString() {
            return "AttestationResult{" +
                    "ctsProfileMatch=" + ctsProfileMatch +
                    ", basicIntegrity=" + basicIntegrity +
                    ", advice='" + advice + '\'' +
                    '}';
        }
    }

}
