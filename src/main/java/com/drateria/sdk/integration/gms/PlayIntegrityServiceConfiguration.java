/*
 * Value object holding whether the Play Integrity check is enabled and an optional cloud project
 * number. Equality and hash code both cover the two fields, so equal settings compare and hash
 * alike.
 */
package com.drateria.sdk.integration.gms;

import androidx.annotation.Nullable;

import java.util.Objects;

public class PlayIntegrityServiceConfiguration {

    private final boolean mIsEnabled;
    /**
     * Null means no project number is set; Objects.equals and Objects.hash treat two nulls as
     * equal.
     */
    private final Long mCloudProjectNumber;

    public PlayIntegrityServiceConfiguration(boolean isEnabled, Long cloudProjectNumber) {
        mIsEnabled = isEnabled;
        mCloudProjectNumber = cloudProjectNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlayIntegrityServiceConfiguration that = (PlayIntegrityServiceConfiguration) o;
        return mIsEnabled == that.mIsEnabled && Objects.equals(mCloudProjectNumber, that.mCloudProjectNumber);
    }

    @Nullable
    public Long getCloudProjectNumber() {
        return mCloudProjectNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mIsEnabled, mCloudProjectNumber);
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }
}
