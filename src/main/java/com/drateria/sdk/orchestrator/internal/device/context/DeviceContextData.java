/*
 * Immutable value holding the device, network, user-agent and service attributes that
 * ContextData.Builder copies into a DeviceContext. It is filled through its nested Builder, whose
 * setters can run in any order before build(). After that it is read only through getters, so an
 * instance never changes after construction. Location is not part of it; ContextData.Builder
 * receives that through its own setter.
 */
package com.drateria.sdk.orchestrator.internal.device.context;

public class DeviceContextData {

    /**
     * Stored exactly as given with no conversion, so its unit and reference point are whatever the
     * code calling setLocalDateTime used.
     */
    private final long mLocalDateTime;
    private final int mTimezoneOffset;
    private final String mIp;
    private final String mUserAgentRaw;
    private final String mUserAgentName;
    private final String mUserAgentVersion;
    private final String mUserAgentDevice;
    private final String mLanguage;
    private final String mInternetConnectionType;
    private final String mDeviceMake;
    private final String mDeviceModel;
    private final String mOsName;
    private final String mOsVersion;
    /**
     * Both flags are false when their Builder setters were never called, so a false value can mean
     * either a negative result or no value supplied.
     */
    private final boolean mIsRooted;
    private final boolean mHasHardwareCryptoSupport;
    private final String mServiceIdentifier;
    private final String mServiceFriendlyName;

    /**
     * Private so that instances come only from Builder.build(). The parameter order must match the
     * argument order there exactly, because many neighbouring parameters are Strings and a swap
     * would still compile.
     */
    private DeviceContextData(
            long localDateTime,
            int timezoneOffset,
            String ip,
            String userAgentRaw,
            String userAgentName,
            String userAgentVersion,
            String userAgentDevice,
            String language,
            String internetConnectionType,
            String deviceMake,
            String deviceModel,
            String osName,
            String osVersion,
            boolean isRooted,
            boolean hasHardwareCryptoSupport,
            String serviceIdentifier,
            String serviceFriendlyName) {
        mLocalDateTime = localDateTime;
        mTimezoneOffset = timezoneOffset;
        mIp = ip;
        mUserAgentRaw = userAgentRaw;
        mUserAgentName = userAgentName;
        mUserAgentVersion = userAgentVersion;
        mUserAgentDevice = userAgentDevice;
        mLanguage = language;
        mInternetConnectionType = internetConnectionType;
        mDeviceMake = deviceMake;
        mDeviceModel = deviceModel;
        mOsName = osName;
        mOsVersion = osVersion;
        mIsRooted = isRooted;
        mHasHardwareCryptoSupport = hasHardwareCryptoSupport;
        mServiceIdentifier = serviceIdentifier;
        mServiceFriendlyName = serviceFriendlyName;
    }

    public String getDeviceMake() {
        return mDeviceMake;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getInternetConnectionType() {
        return mInternetConnectionType;
    }

    public String getIp() {
        return mIp;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public long getLocalDateTime() {
        return mLocalDateTime;
    }

    public String getOsName() {
        return mOsName;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getServiceFriendlyName() {
        return mServiceFriendlyName;
    }

    public String getServiceIdentifier() {
        return mServiceIdentifier;
    }

    public int getTimezoneOffset() {
        return mTimezoneOffset;
    }

    public String getUserAgentDevice() {
        return mUserAgentDevice;
    }

    public String getUserAgentName() {
        return mUserAgentName;
    }

    public String getUserAgentRaw() {
        return mUserAgentRaw;
    }

    public String getUserAgentVersion() {
        return mUserAgentVersion;
    }

    /**
     * Keeps the is-prefix before hasHardwareCryptoSupport; ContextData.Builder calls it by this
     * exact name, so a rename must change both places.
     */
    public boolean isHasHardwareCryptoSupport() {
        return mHasHardwareCryptoSupport;
    }

    public boolean isRooted() {
        return mIsRooted;
    }

    /**
     * Mutable collector in which each setter overwrites its field and returns the same builder for
     * chaining. Unset fields keep Java defaults: null for every String, 0 for the time and offset,
     * false for both flags.
     */
    public static class Builder {

        private long mLocalDateTime;
        private int mTimezoneOffset;
        private String mIp;
        private String mUserAgentRaw;
        private String mUserAgentName;
        private String mUserAgentVersion;
        private String mUserAgentDevice;
        private String mLanguage;
        private String mInternetConnectionType;
        private String mDeviceMake;
        private String mDeviceModel;
        private String mOsName;
        private String mOsVersion;
        private boolean mIsRooted;
        private boolean mHasHardwareCryptoSupport;
        private String mServiceIdentifier;
        private String mServiceFriendlyName;

        public Builder() {
        }

        /**
         * Copies the current field values into a new instance, so later setter calls do not affect
         * objects already built, and one builder can produce several instances. Nothing is
         * validated, so an all-default instance is allowed.
         */
        public DeviceContextData build() {
            return new DeviceContextData(
                    mLocalDateTime,
                    mTimezoneOffset,
                    mIp,
                    mUserAgentRaw,
                    mUserAgentName,
                    mUserAgentVersion,
                    mUserAgentDevice,
                    mLanguage,
                    mInternetConnectionType,
                    mDeviceMake,
                    mDeviceModel,
                    mOsName,
                    mOsVersion,
                    mIsRooted,
                    mHasHardwareCryptoSupport,
                    mServiceIdentifier,
                    mServiceFriendlyName);
        }

        public Builder setDeviceMake(String deviceMake) {
            mDeviceMake = deviceMake;
            return this;
        }

        public Builder setDeviceModel(String deviceModel) {
            mDeviceModel = deviceModel;
            return this;
        }

        public Builder setHasHardwareCryptoSupport(boolean hasHardwareCryptoSupport) {
            mHasHardwareCryptoSupport = hasHardwareCryptoSupport;
            return this;
        }

        public Builder setInternetConnectionType(String internetConnectionType) {
            mInternetConnectionType = internetConnectionType;
            return this;
        }

        public Builder setIp(String ip) {
            mIp = ip;
            return this;
        }

        public Builder setLanguage(String language) {
            mLanguage = language;
            return this;
        }

        /**
         * Any long is accepted, including 0, which is also the value when this setter is never
         * called.
         */
        public Builder setLocalDateTime(long localDateTime) {
            mLocalDateTime = localDateTime;
            return this;
        }

        public Builder setOsName(String osName) {
            mOsName = osName;
            return this;
        }

        public Builder setOsVersion(String osVersion) {
            mOsVersion = osVersion;
            return this;
        }

        public Builder setRooted(boolean rooted) {
            mIsRooted = rooted;
            return this;
        }

        public Builder setServiceFriendlyName(String serviceFriendlyName) {
            mServiceFriendlyName = serviceFriendlyName;
            return this;
        }

        public Builder setServiceIdentifier(String serviceIdentifier) {
            mServiceIdentifier = serviceIdentifier;
            return this;
        }

        /**
         * Any int is accepted; 0 is both a possible offset and the unset default, so after build
         * the two cases look the same.
         */
        public Builder setTimezoneOffset(int timezoneOffset) {
            mTimezoneOffset = timezoneOffset;
            return this;
        }

        public Builder setUserAgentDevice(String userAgentDevice) {
            mUserAgentDevice = userAgentDevice;
            return this;
        }

        public Builder setUserAgentName(String userAgentName) {
            mUserAgentName = userAgentName;
            return this;
        }

        public Builder setUserAgentRaw(String userAgentRaw) {
            mUserAgentRaw = userAgentRaw;
            return this;
        }

        public Builder setUserAgentVersion(String userAgentVersion) {
            mUserAgentVersion = userAgentVersion;
            return this;
        }
    }
}
