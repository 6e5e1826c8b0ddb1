/*
 * Persists the whole account list as one JSON string under a single SharedPreferences key,
 * converting with the supplied Gson. Each change reads the list, copies it into a new ArrayList,
 * edits the copy and writes the full list back. The stored string is therefore always replaced as
 * a whole.
 */
package com.drateria.sdk.orchestrator.internal.otp;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class OtpAuthAccountStorage {

    private static final String KEY_AUTH_ACCOUNT_LIST = "otp_accounts";

    private final Gson mGson;
    private final SharedPreferences mSharedPreferences;

    public OtpAuthAccountStorage(SharedPreferences sharedPreferences, Gson gson) {
        this.mSharedPreferences = sharedPreferences;
        this.mGson = gson;
    }

    private void saveOtpAccounts(List<OtpAccount> otpAccounts) {
        String json = mGson.toJson(otpAccounts);
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // that follows sees the new list.
        mSharedPreferences.edit().putString(KEY_AUTH_ACCOUNT_LIST, json).apply();
    }

    public void addOtpAccount(OtpAccount otpAccount) {
        List<OtpAccount> otpAccounts = new ArrayList<>(getOtpAccounts());
        otpAccounts.add(otpAccount);
        saveOtpAccounts(otpAccounts);
    }

    public List<OtpAccount> getOtpAccounts() {
        // When nothing is stored, the default "[]" parses to an empty list.
        String otpAccountsJson = mSharedPreferences.getString(KEY_AUTH_ACCOUNT_LIST, "[]");
        Type type = new TypeToken<List<OtpAccount>>() {
        }.getType();
        return mGson.fromJson(otpAccountsJson, type);
    }

    /**
     *  returns the account position that was removed
     * @param accountId id of the account to remove
     * @return Integer indicating the item removed position, or -1 if no account has that id
     */
    public int removeOtpAccount(String accountId) {
        List<OtpAccount> otpAccounts = new ArrayList<>(getOtpAccounts());
        for (int i = 0; i < otpAccounts.size(); i++) {
            OtpAccount otpAccount = otpAccounts.get(i);
            if (otpAccount.getId().equals(accountId)) {
                // Only the first matching account is removed, and the list is saved only when a
                // match is found.
                otpAccounts.remove(i);
                saveOtpAccounts(otpAccounts);
                //return position that was removed
                return i;
            }
        }
        return -1;
    }

    public void addOtpAccount(int position, OtpAccount otpAccount) {
        List<OtpAccount> otpAccounts = new ArrayList<>(getOtpAccounts());
        if (position == -1) {
            otpAccounts.add(otpAccount);
        } else {
            // Any index other than -1 must lie between zero and the list size, or ArrayList.add
            // throws IndexOutOfBoundsException.
            otpAccounts.add(position, otpAccount);
        }
        saveOtpAccounts(otpAccounts);
    }

    public void removeAllOtpAccounts() {
        // clear() removes every key in these preferences, not only the account list key.
        mSharedPreferences.edit().clear().apply();
    }
}
