/*
 * Requests a SafetyNet attestation for a fresh random nonce and checks the returned signed
 * statement before reporting device integrity. The Play services task is bridged into the SDK's
 * own Task type, then a continuation parses the JWS, verifies its signature, confirms the echoed
 * nonce and reads the verdict fields into an AttestationResult. The blocking entry point awaits
 * that same pipeline using the key given at construction.
 */
package com.drateria.sdk.orchestrator.internal.device.integrity;

import android.util.Base64;

import androidx.annotation.Keep;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;

import com.drateria.sdk.log.Timber;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.task.TaskCompletionSource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;

public class SafetyNetAttestationService {

    private final SafetyNetClient mSafetyNetClient;
    private final SecureRandom mSecureRandom;

    /**
     * Used only by the blocking verifyDeviceIntegrity; the async method takes its key as an
     * argument instead.
     */
    private final String mApiKey;

    public SafetyNetAttestationService(SafetyNetClient safetyNetClient, String apikey) {
        mSafetyNetClient = safetyNetClient;
        mApiKey = apikey;
        mSecureRandom = new SecureRandom();
    }

    /**
     * Each call draws 16 new bytes from the shared SecureRandom, so every attestation request
     * carries its own nonce.
     */
    private byte[] generateNonce() {
        final byte[] nonce = new byte[16];
        mSecureRandom.nextBytes(nonce);
        return nonce;
    }

    /**
     * Mirrors the three outcomes of a Play services task onto a new TaskCompletionSource and hands
     * back its task.
     */
    private static <T> Task<T> wrapGmsTask(com.google.android.gms.tasks.Task<T> gmsTask) {
        final TaskCompletionSource<T> taskCompletionSource = new TaskCompletionSource<T>();
        // Both this listener and the cancelled branch below can fire for one cancellation; each
        // goes through a try setter.
        gmsTask.addOnCanceledListener(taskCompletionSource::trySetCancelled);
        gmsTask.addOnCompleteListener(completeTask -> {
            if (completeTask.isSuccessful()) {
                taskCompletionSource.trySetResult(completeTask.getResult());
            } else if (completeTask.isCanceled()) {
                taskCompletionSource.trySetCancelled();
            } else {
                taskCompletionSource.trySetError(completeTask.getException());
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * The nonce is captured by the continuation so the response can be matched to this exact
     * request.
     */
    public Task<AttestationResult> asyncVerifyDeviceIntegrity(String apiKey) {

        final byte[] nonce = generateNonce();
        final com.google.android.gms.tasks.Task<SafetyNetApi.AttestationResponse> response =
                mSafetyNetClient.attest(nonce, apiKey);

        return wrapGmsTask(response)
                .continueWith(task -> {
                    final SafetyNetApi.AttestationResponse result = task.getResult();

                    // A missing response or JWS string is turned into an error rather than passed
                    // on to the parser.
                    if (result == null || result.getJwsResult() == null) {
                        throw new SafetyNetAttestationException("Invalid response from SafetyNet API");
                    }

                    final JsonWebSignature jws;
                    try {
                        // Parses the compact JWS into header and payload, with the payload read as
                        // a generic JSON token payload.
                        jws = JsonWebSignature.parser(JacksonFactory.getDefaultInstance())
                                .setPayloadClass(JsonWebToken.Payload.class)
                                .parse(result.getJwsResult());
                    } catch (IOException e) {
                        throw new SafetyNetAttestationException("Failed to parse" + AttestationResult.class, e);
                    }

                    try {
                        // A null return from verifySignature is treated as a failed check, the
                        // same as a thrown security exception.
                        if (jws.verifySignature() == null) {
                            throw new SafetyNetAttestationException("Failed to verify signature");
                        }
                    } catch (GeneralSecurityException e) {
                        throw new SafetyNetAttestationException("Failed to verify signature", e);
                    }

                    final GenericJson payload = jws.getPayload();
                    if (payload == null) {
                        throw new SafetyNetAttestationException("Payload is empty");
                    }

                    // The nonce is compared in its Base64 form; 16 bytes with NO_WRAP give a
                    // 24-character string ending in "==".
                    final String expectedNonce = Base64.encodeToString(nonce, Base64.NO_WRAP);
                    final String actualNonce = (String) jws.getPayload().get("nonce");

                    // A mismatch means the statement was not produced for this request, so it is
                    // rejected and both values are logged.
                    if (!expectedNonce.equals(actualNonce)) {
                        Timber.d("expectedNonce=[%s], actualNonce=[%s]", expectedNonce, actualNonce);
                        throw new SafetyNetAttestationException("Failed to match request/response nonce");
                    }

                    // The verdict fields are read straight from the verified payload by key and
                    // cast to their expected types.
                    final boolean ctsProfileMatch = (boolean) payload.get("ctsProfileMatch");
                    final boolean basicIntegrity = (boolean) payload.get("basicIntegrity");
                    final String advice = (String) payload.get("advice");

                    return new AttestationResult(ctsProfileMatch, basicIntegrity, advice);
                });
    }

    /**
     * Blocks the calling thread until the async pipeline finishes, using the stored key.
     */
    public AttestationResult verifyDeviceIntegrity() throws InterruptedException, ExecutionException {
        return asyncVerifyDeviceIntegrity(mApiKey).await();
    }

    public static class AttestationResult {
        @Keep
        public final boolean ctsProfileMatch;
        @Keep
        public final boolean basicIntegrity;
        @Keep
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
