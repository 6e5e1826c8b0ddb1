/*
 * Wraps an account store in task-returning operations, and turns an account's settings into an OTP
 * provider and its seed bytes. Each storage call runs inside Task.call, so an exception from the
 * store surfaces through the returned task rather than being thrown to the caller. Lookup by id
 * loads the full list and scans it. Update relies on the store's remove returning the old index,
 * so the account goes back in the same place.
 */
package com.drateria.sdk.orchestrator.internal.otp;

import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.mobilesdk.otp.SystemWallClock;
import com.drateria.mobilesdk.otp.TotpOptions;
import com.drateria.sdk.orchestrator.internal.authentication.method.AuthenticationMethodFactory;
import com.drateria.sdk.task.Task;
import com.google.common.io.BaseEncoding;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class OtpAuthAccountService {

    public static final Integer DEFAULT_ACCOUNT_VALIDITY = 30;
    public static final Integer DEFAULT_ACCOUNT_DIGITS = 6;
    public static final String DEFAULT_ACCOUNT_ALGORITHM = "SHA1";
    public static final String EXTERNAL_ACCOUNT_ID = "external_totp_account";

    private final OtpAuthAccountStorage mOtpAuthAccountStorage;

    public OtpAuthAccountService(OtpAuthAccountStorage otpAuthAccountStorage) {
        mOtpAuthAccountStorage = otpAuthAccountStorage;
    }

    public OtpProvider getOtpProvider(OtpAccount otpAccount) {
        TotpOptions totpOptions;
        try {
            // If parseAlgorithm throws NoSuchAlgorithmException for the algorithm name, the stack
            // trace is printed and null is returned, so callers must handle a null provider.
            totpOptions = new TotpOptions( AuthenticationMethodFactory.parseAlgorithm(otpAccount.getAlgorithm()), otpAccount.getValidity(), otpAccount.getTokenLength());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        SystemWallClock systemWallClock = new SystemWallClock();
        return new OtpProvider(systemWallClock, totpOptions);
    }

    /**
     * The seed bytes of the account's secret, which an otpauth:// URI gives in Base32.
     */
    public byte[] getSeed(OtpAccount otpAccount) {
        // Guava's decoder accepts lower-case letters here but throws IllegalArgumentException for
        // input it cannot decode as Base32.
        return BaseEncoding.base32().ignoreCase().decode(otpAccount.getSecret());
    }

    public Task<Void> addOtpAccount(OtpAccount otpAccount) {
        return Task.call(() -> {
            mOtpAuthAccountStorage.addOtpAccount(otpAccount);
            return null;
        });
    }

    public Task<OtpAccount> getOtpAccount(String id) {
        return getOtpAccounts().continueWith(task -> {
            List<OtpAccount> otpAccountList = Collections.emptyList();
            // A failed load is not passed on: the list stays empty and the task yields null, the
            // same result as an unknown id.
            if (task.isSuccessful()) {

                otpAccountList = task.getResult();
            }
            for (OtpAccount otpAccount : otpAccountList) {
                // The first account with a matching id is returned.
                if (otpAccount.getId().equals(id)) {
                    return otpAccount;
                }
            }
            return null;
        });
    }

    public Task<List<OtpAccount>> getOtpAccounts() {
        return Task.call(mOtpAuthAccountStorage::getOtpAccounts);
    }

    public Task<Void> removeAllOtpAccounts() {
        return Task.call(() -> {
            mOtpAuthAccountStorage.removeAllOtpAccounts();
            return null;
        });
    }

    public Task<Void> removeOtpAccount(String accountId) {
        return Task.call(() -> {
            mOtpAuthAccountStorage.removeOtpAccount(accountId);
            return null;
        });
    }

    public Task<Void> updateOtpAccount(OtpAccount otpAccount) {
        return Task.call(() -> {
            // Removing and then reinserting at the returned index keeps the order. For example,
            // with [A, B, C], updating B removes index 1 to leave [A, C], then inserts at 1 to
            // give [A, B', C]. An unknown id gives -1, and the exception fails the task.
            int position = mOtpAuthAccountStorage.removeOtpAccount(otpAccount.getId());
            if (position != -1) {
                mOtpAuthAccountStorage.addOtpAccount(position, otpAccount);
            } else {
                throw new IllegalStateException(String.format("Account id=%s does not exist", otpAccount.getId()));
            }
            return null;
        });
    }
}
