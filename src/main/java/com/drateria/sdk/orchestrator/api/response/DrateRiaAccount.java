/*
 * Serializable value object describing one server account: identity, server and domain, status,
 * device id, and two string maps of system settings and integration EULAs. Equality and hashing
 * cover all seven fields, so two separately loaded instances compare equal when every value
 * matches. Contact emails are not stored separately but parsed on demand from a comma-separated
 * system setting.
 */
package com.drateria.sdk.orchestrator.api.response;

import com.drateria.sdk.util.Strings;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Java serialization also writes both map fields, so the maps passed in must themselves be
 * serializable for this object to serialize.
 */
public class DrateRiaAccount implements Serializable {

    private final String mId;
    private final String mServerName;
    private final String mDomainUrl;
    private final Status mStatus;
    private final String mDeviceId;
    private final Map<String, String> mSystemSettings;
    private final Map<String, String> mIntegrationEulas;

    /**
     * Maps are stored by reference, not copied, so later changes by the caller show through the
     * getters and alter equals and hashCode.
     */
    public DrateRiaAccount(String id, String serverName, String domainUrl, Status status,
                             String deviceId, Map<String, String> systemSettings,
                             Map<String, String> integrationEulas) {
        this.mId = id;
        this.mServerName = serverName;
        this.mDomainUrl = domainUrl;
        this.mStatus = status;
        this.mDeviceId = deviceId;
        this.mSystemSettings = systemSettings;
        this.mIntegrationEulas = integrationEulas;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrateRiaAccount that = (DrateRiaAccount) o;
        return Objects.equals(mId, that.mId) &&
                Objects.equals(mServerName, that.mServerName) &&
                Objects.equals(mDomainUrl, that.mDomainUrl) &&
                mStatus == that.mStatus &&
                Objects.equals(mDeviceId, that.mDeviceId) &&
                Objects.equals(mSystemSettings, that.mSystemSettings) &&
                Objects.equals(mIntegrationEulas, that.mIntegrationEulas);
    }

    public List<String> getContactEmails() {
        if (mSystemSettings == null) return Collections.emptyList();
        String contactEmails = mSystemSettings.get("support-email-addresses");
        if (Strings.isEmpty(contactEmails)) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(contactEmails.split(","));
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDomainUrl() {
        return mDomainUrl;
    }

    public String getId() {
        return mId;
    }

    public Map<String, String> getIntegrationEulas() {
        return mIntegrationEulas;
    }

    public String getServerName() {
        return mServerName;
    }

    public DrateRiaAccount.Status getStatus() {
        return mStatus;
    }

    public Map<String, String> getSystemSettings() {
        return mSystemSettings;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        return Objects.hash(mId, mServerName, mDomainUrl, mStatus, mDeviceId, mSystemSettings, mIntegrationEulas);
    }

    /**
     * Enum constants serialize by name, so renaming one breaks reading accounts serialized under
     * the old name.
     */
    public enum Status {
        /**
         * This account was revoked
         */
        REVOKED,
        /**
         * This account was blocked
         */
        BLOCKED,
        /**
         * Unable to connect to services on the server
         */
        SERVICES_UNREACHABLE,
        /**
         * This account is activated, no pending actions
         */
        ACTIVATED,
        /**
         * The current mobile client version is not supported
         */
        VERSION_NONCOMPLIANT,
    }
}
