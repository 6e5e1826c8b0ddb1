/*
 * Computes time-based one-time passcodes. The clock time is turned into a counter of whole
 * validity periods, and a javax.crypto Mac keyed with the seed signs that counter.
 * PasscodeGenerator then turns the signature into a code of the configured token length. The clock
 * and options are mutable fields that every call reads, so replacing them through the setters
 * changes the next token and the reported start and end of the current period. The static
 * generateSeed uses neither field.
 */
package com.drateria.mobilesdk.otp;

import com.drateria.sdk.model.help.BytesHelper;
import com.drateria.sdk.model.help.EncryptionUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class OtpProvider {

    public final static String UID = "TOTP";
    private Clock mClock;
    private TotpOptions mTotpOptions;

    public OtpProvider(Clock clock, TotpOptions totpOptions) {
        mClock = clock;
        mTotpOptions = totpOptions;
    }

    /**
     * Returns the encoded bytes of the key that EncryptionUtils derives from s, written as a hex
     * string.
     */
    public static String generateSeed(String s) throws NoSuchAlgorithmException {
        SecretKey secretKey = EncryptionUtils.generateSecretKey(s);
        byte[] bytes = secretKey.getEncoded();
        String seed = BytesHelper.toHex(bytes);
        return seed;
    }

    /**
     * Each call keys a new Mac with the seed under the algorithm named in the options, and the
     * returned signer reuses that one Mac for every sign call.
     */
    private PasscodeGenerator.Signer getSigningOracle(byte[] seed)
            throws InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec keySpec = new SecretKeySpec(seed, mTotpOptions.algorithm);
        final Mac mac = Mac.getInstance(mTotpOptions.algorithm);
        mac.init(keySpec);
        return new PasscodeGenerator.Signer() {
            @Override
            public byte[] sign(byte[] data) {
                return mac.doFinal(data);
            }
        };
    }

    /**
     * A new signer and generator are built on each call, so changes to the options or the clock
     * take effect on the next token.
     */
    public String computeCurrentToken(byte[] seed) throws InvalidKeyException, NoSuchAlgorithmException {
        PasscodeGenerator.Signer signer = getSigningOracle(seed);
        PasscodeGenerator pcg = new PasscodeGenerator(signer, mTotpOptions.tokenLength);
        long counterValue = getCounterValue(mClock.nowMillis());
        return pcg.generateResponseCode(counterValue);
    }

    /**
     * The counter is the number of whole validity periods in the epoch seconds; with validity 30,
     * time 95 gives 95 / 30 = 3. A negative time is rejected first with IllegalStateException.
     */
    public long getValueAtTime(long timeInSeconds) {
        assertValidTime(timeInSeconds);
        if (timeInSeconds >= 0) {
            long counterValue = timeInSeconds / mTotpOptions.validity;
            return counterValue;
        } else {
            int actualValidity = mTotpOptions.validity - 1;
            long counterValue = (timeInSeconds - actualValidity) / mTotpOptions.validity;
            return counterValue;
        }
    }

    private static void assertValidTime(long time) {
        if (time < 0) {
            throw new IllegalStateException("Negative time: " + time);
        }
    }

    /**
     * The conversion to seconds truncates, so 95999 ms counts as 95 s.
     */
    private long getCounterValue(long timeMillis) {
        return getValueAtTime(TimeUnit.MILLISECONDS.toSeconds(timeMillis));
    }

    private long getValueStartTime(long valueAtTime) {
        return valueAtTime * mTotpOptions.validity;
    }

    public Clock getClock() {
        return mClock;
    }

    /**
     * The period end is its start plus the validity; with validity 30 and a start of 90000 ms, the
     * end is 120000 ms.
     */
    public long getCurrentTokenEndTs() {
        long currentTokenEndTs = getCurrentTokenStartTs() + TimeUnit.SECONDS.toMillis(mTotpOptions.validity);
        return currentTokenEndTs;
    }

    /**
     * Rounds the current time down to the start of its period: at 95000 ms with validity 30,
     * counter 3 gives 90 s, returned as 90000 ms.
     */
    public long getCurrentTokenStartTs() {
        long timeStartSeconds = getValueStartTime(getCounterValue(mClock.nowMillis()));
        long timeStartMillis = TimeUnit.SECONDS.toMillis(timeStartSeconds);
        return timeStartMillis;
    }

    public TotpOptions getOptions() {
        return mTotpOptions;
    }

    public void setClock(Clock clock) {
        mClock = clock;
    }

    public void setTotpOptions(TotpOptions totpOptions) {
        this.mTotpOptions = totpOptions;
    }
}
