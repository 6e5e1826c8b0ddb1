/*
 * Signs an outgoing request by setting two SHA-1 hashes, a timestamp and the device id taken from
 * the client's model. If the model still holds -1 for either stored value, two distinct random
 * minutes from 1 to 59 are drawn and put in ascending order. Register requests also receive those
 * raw minutes. Otherwise the stored values mark time boundaries around the current time. The first
 * boundary is the current minute rounded down to a multiple of the first value; the second is
 * rounded up to the next multiple of the second.
 */
package com.drateria.sdk.client.api.model;

import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.RegisterAccountRequest;
import com.drateria.sdk.client.api.request.RegisterAuthenticatorDeviceRequest;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.model.help.EncryptionUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class DrateRiaClientSession {
    private final DrateRiaClient client;
    //synchronized inside
    private static final Random random = new SecureRandom();

    public DrateRiaClientSession(DrateRiaClient client) {
        this.client = client;
    }

    /**
     * Example: at 10:37:25 with valMin 15, the time is floored to 10:37:00, minute 37 rounds down
     * to 30, and the offset of -7 minutes gives 10:30:00 in epoch millis; valMin must not be zero.
     */
    private static Long calculate1(long now, long valMin) {
        long sec = now - now % 60_000;
        long min = sec / 60_000 % 60;
        // round the minute down to a multiple of valMin
        min = min / valMin * valMin;
        min = min - sec / 60_000 % 60;
        return sec + min * 60_000;
    }

    /**
     * Example: at 10:37:25 with valMin 15, (37/15+1)*15 = 45, so the result is 10:45:00. A
     * multiple past 60 just carries into the next hour because the offset is added in millis.
     */
    private static Long calculate2(long now, long valMin) {
        long sec = now - now % 60_000;
        long min = sec / 60_000 % 60;
        // round the minute up to the next multiple of valMin
        min = (min / valMin + 1) * valMin;
        min = min - sec / 60_000 % 60;
        return sec + min * 60_000;
    }

    /**
     * Inclusive on both ends: nextDouble is below 1, so the fraction ranges from 0 to range-1. The
     * long arithmetic keeps the range from overflowing for wide int bounds.
     */
    private static int randomInteger(int aStart, int aEnd) {
        if (aStart > aEnd) {
            throw new IllegalArgumentException("Start cannot exceed End.");
        }
        long range = (long)aEnd - (long)aStart + 1;
        long fraction = (long)(range * random.nextDouble());
        return (int)(fraction + aStart);
    }

    public void sign(DrateRiaRequest request) throws NoSuchAlgorithmException {
        long now = System.currentTimeMillis();
        IVeridiumIDSDKModel model = client.getModel();
        long valMin1 = model.getVal1();
        long valMin2 = model.getVal2();
        long val1;
        long val2;
        //if this is initial sign, val1 and val2 are still on it's default -1
        if(valMin1 == -1 || valMin2 == -1) {
            valMin1 = randomInteger(1,  59);
            do {
                valMin2 = randomInteger(1, 59);
            } while (valMin1 == valMin2);

            // Swaps without a temporary so that valMin1 < valMin2; e.g. 40 and 12 become 52, then
            // 40, then 12, leaving 12 and 40.
            if(valMin1 > valMin2) {
                valMin1 = valMin1 + valMin2;
                valMin2 = valMin1 - valMin2;
                valMin1 = valMin1 - valMin2;
            }

            val1 = valMin1;
            val2 = valMin2;

            // Only the two register request types receive the raw minutes; other requests carry
            // just the hashes.
            if(request instanceof RegisterAccountRequest) {
                ((RegisterAccountRequest) request).setVal12(valMin1, valMin2);
            } else if(request instanceof RegisterAuthenticatorDeviceRequest) {
                ((RegisterAuthenticatorDeviceRequest) request).setInitialVal12(valMin1, valMin2);
            }
        } else {
            val1 = calculate1(now, valMin1);
            val2 = calculate2(now, valMin2);
        }

        // Hashes the decimal string of each value: raw minutes on the first signing, epoch-millis
        // boundaries afterwards.
        request.setVal12(EncryptionUtils.toSHA1(String.valueOf(val1)), EncryptionUtils.toSHA1(String.valueOf(val2)));

        // Uses the same `now` as the boundary calculation, so the timestamp and the hashes agree.
        request.setTs(String.valueOf(now));
        request.setDeviceId(model.getAndroidUID());
    }
}
