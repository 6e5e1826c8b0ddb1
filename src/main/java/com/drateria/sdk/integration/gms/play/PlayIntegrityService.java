/*
 * Requests a Play Integrity token for the device and exposes it as an SDK Task<String>. The first
 * step checks Play services availability, failing the chain with a coded DrateRiaException when
 * they are unusable. The next step builds a token request from the caller's nonce or a fresh
 * random one, optionally adding the cloud project number. It adapts the resulting Play task
 * through GmsUtils.wrapGmsTask, and a last step extracts the token string.
 */
package com.drateria.sdk.integration.gms.play;

import android.content.Context;
import android.util.Base64;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.drateria.sdk.integration.gms.GmsUtils;
import com.drateria.sdk.task.Task;

import java.security.SecureRandom;

public class PlayIntegrityService {

    private final Context mContext;
    private final Long mCloudProjectNumber;

    public PlayIntegrityService(Context context) {
        this(context, null);
    }

    public PlayIntegrityService(Context context, Long cloudProjectNumber) {
        mContext = context;
        mCloudProjectNumber = cloudProjectNumber;
    }

    private byte[] generateNonce() {
        final SecureRandom RANDOM = new SecureRandom();
        // Sixteen random bytes become a 24-character string after padded Base64 encoding.
        byte[] generated = new byte[16];

        RANDOM.nextBytes(generated);

        return generated;
    }

    /**
     * Returns the integrity token asynchronously.
     */
    public Task<String> getDeviceIntegrityToken(byte[] nonce) {
        return Task.call(() -> {
                    GmsUtils.verifyGooglePlayServicesAvailable(mContext);
                    return IntegrityManagerFactory.create(mContext);
                })
                .onSuccessTask(task -> {
                    // Use generated nonce or passed nonce
                    byte[] nonceToUse = nonce != null ? nonce : generateNonce();
                    IntegrityManager integrityManagerProvider = IntegrityManagerFactory.create(mContext);

                    IntegrityTokenRequest.Builder requestBuilder = IntegrityTokenRequest.builder()
                            .setNonce(Base64.encodeToString(nonceToUse, Base64.NO_WRAP | Base64.URL_SAFE));

                    // Optionally attach cloud project number
                    if (mCloudProjectNumber != null) {
                        requestBuilder.setCloudProjectNumber(mCloudProjectNumber);
                    }

                    com.google.android.gms.tasks.Task<IntegrityTokenResponse> integrityTokenResponse = integrityManagerProvider
                            .requestIntegrityToken(requestBuilder.build());

                    return GmsUtils.wrapGmsTask(integrityTokenResponse);
                })
                .onSuccess(task -> task.getResult().token());
    }
}
