/*
 * Immutable value holding a license's type, name, start, expiration and grace-end times plus its
 * status; the status-only constructor leaves the text fields null and all three times at -1, which
 * the getters report as unknown.
 */
package com.drateria.sdk.model.domain;

import java.util.Objects;

public class LicenseInfo {

    private final String mType;
    private final String mName;
    /**
     * Times are stored as longs with -1 meaning unknown.
     */
    private final long mStartDate;
    private final long mExpirationDate;
    private final long mGraceEndDate;
    private final LicenseStatus mLicenseStatus;

    /**
     * Used when only a status is known; -1 marks each time as unknown, matching the getter
     * contracts.
     */
    public LicenseInfo(LicenseStatus status){
        this.mLicenseStatus = status;
        this.mType = null;
        this.mName = null;
        this.mStartDate = -1;
        this.mExpirationDate = -1;
        this.mGraceEndDate = -1;
    }

    public LicenseInfo(String type, String name, long startDate, long expirationDate, long graceEndDate, LicenseStatus licenseStatus) {
        this.mType = type;
        this.mName = name;
        this.mStartDate = startDate;
        this.mExpirationDate = expirationDate;
        this.mGraceEndDate = graceEndDate;
        this.mLicenseStatus = licenseStatus;
    }

    /**
     * Returns license expiration date. Will return -1 if expiration date is unknown
     *
     * @return license expiration date
     */
    public long getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * Returns license grace end date. Will return -1 if grace end date is unknown
     *
     * @return license grace end date
     */
    public long getGraceEndDate() {
        return mGraceEndDate;
    }

    public LicenseStatus getLicenseStatus() {
        return mLicenseStatus;
    }

    public String getName() {
        return mName;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public String getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseInfo that = (LicenseInfo) o;
        // Equality compares every field, with Objects.equals letting a null type or name match
        // null and the status compared with ==; hashCode hashes the same six fields, so equal
        // instances share a hash.
        return mStartDate == that.mStartDate &&
                mExpirationDate == that.mExpirationDate &&
                mGraceEndDate == that.mGraceEndDate &&
                Objects.equals(mType, that.mType) &&
                Objects.equals(mName, that.mName) &&
                mLicenseStatus == that.mLicenseStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mName, mStartDate, mExpirationDate, mGraceEndDate, mLicenseStatus);
    }

    @Override
    public String toString() {
        // Every field is included, so instances built by the status-only constructor print null
        // names and -1 times.
        return "LicenseInfo{" +
                "type='" + mType + '\'' +
                ", name='" + mName + '\'' +
                ", startDate=" + mStartDate +
                ", expirationDate=" + mExpirationDate +
                ", graceEndDate=" + mGraceEndDate +
                ", licenseStatus=" + mLicenseStatus +
                '}';
    }
}
