/*
 * Requests a SafetyNet attestation for a fresh random nonce, then checks the signed JWS reply
 * before turning its payload into an AttestationResult. The task-returning
 * asyncVerifyDeviceIntegrity holds all the logic. The blocking variant awaits that task, and the
 * callback variant forwards the task's success or failure to a listener. Each call makes its own
 * nonce and keeps it in the continuation, so a reply is matched only to the request that produced
 * it. Any failed check throws SafetyNetAttestationException inside the continuation, which makes
 * the returned task fail.
 */
package com.drateria.mobilesdk.safetynet;

import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.drateria.sdk.log.Timber;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;

/**
 * Handles attestation process against Google Play Services SafetyNet API
 */
public class SafetyNetAttestationService {

    private final SafetyNetClient mSafetyNetClient;
    /**
     * Shared by all calls on this instance; each request draws its own nonce from it.
     */
    private final SecureRandom mSecureRandom = new SecureRandom();

    public SafetyNetAttestationService(SafetyNetClient mSafetyNetClient) {
        this.mSafetyNetClient = mSafetyNetClient;
    }

    /**
     * Sends 16 random bytes to attest, then Base64-encodes the same array to compare with the
     * nonce echoed back in the payload.
     */
    private byte[] generateNonce() {
        byte[] nonce = new byte[16];
        mSecureRandom.nextBytes(nonce);
        return nonce;
    }

    @Deprecated
    public void asyncVerifyDeviceIntegrity(String apiKey,
                                           final OnAttestationCallback callback) {
        // Registers both listeners on one task, so one of them runs, depending on how the task
        // completes.
        Task<AttestationResult> task = asyncVerifyDeviceIntegrity(apiKey);
        task.addOnSuccessListener(callback::onAttestationSuccessful);
        task.addOnFailureListener(callback::onAttestationError);
    }

    public AttestationResult verifyDeviceIntegrity(String apiKey) throws InterruptedException, ExecutionException {
        // Blocks until the task completes, and Tasks.await refuses to run on the main thread. A
        // failed check surfaces as an ExecutionException wrapping the
        // SafetyNetAttestationException.
        return Tasks.await(asyncVerifyDeviceIntegrity(apiKey));
    }

    /**
     * Asynchronous attestation of the Android device.<br>
     * Results are delivered on the returned task.
     *
     * @param apiKey - the SafetyNet API key
     */
    public Task<AttestationResult> asyncVerifyDeviceIntegrity(String apiKey) {
        // Makes the nonce before the request and captures it in the lambda, so the continuation
        // compares against this exact value.
        final byte[] nonce = generateNonce();
        return mSafetyNetClient.attest(nonce, apiKey)
                .continueWith(response -> {
                    // If the attest task itself failed, getResult rethrows that failure and the
                    // returned task fails with it.
                    SafetyNetApi.AttestationResponse jwsResponse = response.getResult();
                    if (jwsResponse == null || jwsResponse.getJwsResult() == null) {
                        throw new SafetyNetAttestationException("Invalid response from SafetyNet API");
                    }

                    String jwsResult = jwsResponse.getJwsResult();
                    JsonWebSignature jwsPayload;

                    try {
                        JsonWebSignature.Parser builder =
                                JsonWebSignature.parser(JacksonFactory.getDefaultInstance());
                        // Parses the body as a JsonWebToken.Payload, so later fields are read by
                        // key through get.
                        builder.setPayloadClass(JsonWebToken.Payload.class);
                        jwsPayload = builder.parse(jwsResult);
                    } catch (IOException e) {
                        throw new SafetyNetAttestationException(
                                "Failed to parse" + AttestationResult.class, e);
                    }

                    try {
                        // Signature verification can fail two ways: a null result or a thrown
                        // GeneralSecurityException. Both map to the same exception.
                        if (jwsPayload.verifySignature() == null) {
                            throw new SafetyNetAttestationException("Failed to verify signature");
                        }
                    } catch (GeneralSecurityException e) {
                        throw new SafetyNetAttestationException("Failed to verify signature", e);
                    }

                    @SuppressWarnings("java:S5320")
                    GenericJson payload = jwsPayload.getPayload();
                    if (payload == null) {
                        throw new SafetyNetAttestationException("Payload is empty");
                    }

                    // Validate the response and nonce
                    final String expectedNonce = Base64.encodeToString(nonce, Base64.NO_WRAP);
                    // The expected value above uses NO_WRAP, so 16 bytes encode to one
                    // 24-character string with no newline. If the payload has no nonce, this is
                    // null and the equals check fails.
                    final String actualNonce = (String) (jwsPayload.getPayload().get("nonce"));

                    if (!expectedNonce.equals(actualNonce)) {
                        Timber.d("expectedNonce=[%s], actualNonce=[%s]", expectedNonce, actualNonce);
                        throw new SafetyNetAttestationException("Failed to match request/response nonce");
                    }

                    boolean ctsProfileMatch = (Boolean) payload.get("ctsProfileMatch");
                    boolean basicIntegrity = (Boolean) payload.get("basicIntegrity");
                    // Reads these values straight from the verified payload. advice is null when
                    // the payload has no such key.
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
     * Immutable holder for the payload fields the service returns.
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
