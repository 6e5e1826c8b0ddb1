/*
 * Immutable snapshot of the client device and its environment, attached by requests such as
 * AuthorizeSessionRequest, BindSessionRequest and ChooseAuthenticationRequest. One constructor
 * takes every value; the no-argument one yields an empty context with zero numbers, false flags
 * and null references. equals and hashCode cover all eighteen fields, so two contexts match only
 * when every field matches, and the location comparison relies on VeridiumBopsLocation's own
 * equality.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.client.util.Objects;

public class DeviceContext {

    /**
     * Primitive, so an empty context carries 0 rather than null; equals compares it with ==.
     */
    public final long localDateTime;
    public final int timezoneOffset;
    public final String ip;
    public final VeridiumBopsLocation location;

    public final String userAgentRaw;
    public final String userAgentName;
    public final String userAgentVersion;
    public final String userAgentDevice;
    public final String language;

    public final String internetConnectionType;
    public final String deviceMake;
    public final String deviceModel;
    public final String osName;
    public final String osVersion;
    /**
     * Both flags are false in the empty context, so an empty context cannot be told apart from one
     * that explicitly reports a non-rooted device without crypto support.
     */
    public final boolean isRooted;
    public final boolean hasHardwareCryptoSupport;
    public final String serviceIdentifier;
    public final String serviceFriendlyName;


    /**
     * Stores every argument unchanged, with no null or range checks. The parameters follow the
     * field order, so swapping two adjacent String arguments compiles but silently puts data in
     * the wrong fields.
     */
    public DeviceContext(long localDateTime, int timezoneOffset, String ip,
                         VeridiumBopsLocation location, String userAgentRaw, String userAgentName,
                         String userAgentVersion, String userAgentDevice, String language,
                         String internetConnectionType, String deviceMake, String deviceModel,
                         String osName, String osVersion, boolean isRooted, boolean hasHardwareCryptoSupport,
                         String serviceIdentifier, String serviceFriendlyName) {
        this.localDateTime = localDateTime;
        this.timezoneOffset = timezoneOffset;
        this.ip = ip;
        this.location = location;
        this.userAgentRaw = userAgentRaw;
        this.userAgentName = userAgentName;
        this.userAgentVersion = userAgentVersion;
        this.userAgentDevice = userAgentDevice;
        this.language = language;
        this.internetConnectionType = internetConnectionType;
        this.deviceMake = deviceMake;
        this.deviceModel = deviceModel;
        this.osName = osName;
        this.osVersion = osVersion;
        this.isRooted = isRooted;
        this.hasHardwareCryptoSupport = hasHardwareCryptoSupport;
        this.serviceIdentifier = serviceIdentifier;
        this.serviceFriendlyName = serviceFriendlyName;
    }

    /**
     * Assigns each final field explicitly, because Java requires every blank final field to be set
     * in every constructor.
     */
    public DeviceContext() {
        this.localDateTime = 0;
        this.timezoneOffset = 0;
        this.ip = null;
        this.location = null;
        this.userAgentRaw = null;
        this.userAgentName = null;
        this.userAgentVersion = null;
        this.userAgentDevice = null;
        this.language = null;

        this.internetConnectionType = null;
        this.deviceMake = null;
        this.deviceModel = null;
        this.osName = null;
        this.osVersion = null;
        this.isRooted = false;
        this.hasHardwareCryptoSupport = false;
        this.serviceIdentifier = null;
        this.serviceFriendlyName = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class check, so subclass instances never compare equal to a DeviceContext.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceContext that = (DeviceContext) o;
        // Compares the primitives with == first, before the Objects.equals calls on reference
        // fields; any mismatch short-circuits the rest of the chain.
        return localDateTime == that.localDateTime &&
                timezoneOffset == that.timezoneOffset &&
                isRooted == that.isRooted &&
                hasHardwareCryptoSupport == that.hasHardwareCryptoSupport &&
                Objects.equals(ip, that.ip) &&
                Objects.equals(location, that.location) &&
                Objects.equals(userAgentRaw, that.userAgentRaw) &&
                Objects.equals(userAgentName, that.userAgentName) &&
                Objects.equals(userAgentVersion, that.userAgentVersion) &&
                Objects.equals(userAgentDevice, that.userAgentDevice) &&
                Objects.equals(language, that.language) &&
                Objects.equals(internetConnectionType, that.internetConnectionType) &&
                Objects.equals(deviceMake, that.deviceMake) &&
                Objects.equals(deviceModel, that.deviceModel) &&
                Objects.equals(osName, that.osName) &&
                Objects.equals(osVersion, that.osVersion) &&
                Objects.equals(serviceIdentifier, that.serviceIdentifier) &&
                Objects.equals(serviceFriendlyName, that.serviceFriendlyName);
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen fields that equals compares, which keeps equal contexts at
        // equal hashes; a field added to one method must also be added to the other.
        return Objects.hash(localDateTime, timezoneOffset, ip, location, userAgentRaw, userAgentName, userAgentVersion, userAgentDevice, language, internetConnectionType, deviceMake, deviceModel, osName, osVersion, isRooted, hasHardwareCryptoSupport, serviceIdentifier, serviceFriendlyName);
    }
}
