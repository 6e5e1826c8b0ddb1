/*
 * Holds one TOTP account's settings: an identifier, a name and issuer, the Base32 secret, the hash
 * algorithm name, the period (validity) and the digit count (token length). It also holds a
 * display alias, color and thumbnail. The identifier and OTP settings are final, and only the
 * three display fields can change through setters. Equality and hashing compare every field except
 * the identifier, so two accounts with different ids but identical content are equal. Changing a
 * display field changes the hash code of an account already held in a hash-based collection.
 */
package com.drateria.sdk.orchestrator.internal.otp;

import java.util.Objects;

public class OtpAccount {

    private final String mId;
    private final String mName;
    private final String mIssuer;
    private final String mSecret;
    private final String mAlgorithm;
    private final int mValidity;
    private final int mTokenLength;
    private String mAlias;
    private String mProfileColor;
    private String mProfileThumbnail;

    /**
     * The digits argument is kept as the token length. Nothing is checked, so null strings and
     * zero or negative numbers are stored as given.
     */
    public OtpAccount(String id, String name, String issuer, String secret, String algorithm, int validity, int digits, String alias, String profileColor, String profileThumbnail) {
        mId = id;
        mName = name;
        mIssuer = issuer;
        mSecret = secret;
        mAlgorithm = algorithm;
        mValidity = validity;
        mTokenLength = digits;
        mAlias = alias;
        mProfileColor = profileColor;
        mProfileThumbnail = profileThumbnail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OtpAccount otpAccount = (OtpAccount) o;
        // mId is left out here and in hashCode, so the two stay consistent: accounts that are
        // equal under this method always hash alike.
        return Objects.equals(mName, otpAccount.mName) && Objects.equals(mIssuer, otpAccount.mIssuer) &&
                Objects.equals(mSecret, otpAccount.mSecret) &&
                Objects.equals(mAlgorithm, otpAccount.mAlgorithm) &&
                Objects.equals(mValidity, otpAccount.mValidity) &&
                Objects.equals(mTokenLength, otpAccount.mTokenLength) &&
                Objects.equals(mAlias, otpAccount.mAlias) &&
                Objects.equals(mProfileColor, otpAccount.mProfileColor) &&
                Objects.equals(mProfileThumbnail, otpAccount.mProfileThumbnail);
    }

    @Override
    public String toString() {
        // The secret is never printed: a non-null secret shows as ****, and a null one as null.
        // The labels OtpProfile, mPeriod and mDigits stand for this class, the validity and the
        // token length.
        String masked = mSecret != null ? "****" : null;
        return "OtpProfile{" + "mName='" + mName + '\'' + ", mIssuer='" +
                mIssuer + '\'' + ", mSecret='" + masked + '\'' +
                ", mAlgorithm='" + mAlgorithm + '\'' + ", mPeriod='" +
                mValidity + '\'' + ", mDigits='" + mTokenLength + '\'' +
                ", mAlias='" + mAlias + '\'' + ", mProfileColor='" +mProfileColor + '\'' +
                ", mProfileThumbnail='" +mProfileThumbnail + '\'' + '}';
    }

    public String getAlgorithm() {
        return mAlgorithm;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getId() {
        return mId;
    }

    public String getIssuer() {
        return mIssuer;
    }

    public String getName() {
        return mName;
    }

    public String getProfileColor() {
        return mProfileColor;
    }

    public String getProfileThumbnail() {
        return mProfileThumbnail;
    }

    public String getSecret() {
        return mSecret;
    }

    public int getTokenLength() {
        return mTokenLength;
    }

    public int getValidity() {
        return mValidity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mIssuer, mSecret, mAlgorithm, mValidity, mTokenLength, mAlias, mProfileColor,
                mProfileThumbnail);
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public void setProfileColor(String profileColor) {
        mProfileColor = profileColor;
    }

    public void setProfileThumbnail(String profileThumbnail) {
        mProfileThumbnail = profileThumbnail;
    }
}
