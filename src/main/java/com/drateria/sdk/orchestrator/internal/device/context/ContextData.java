/*
 * Holds the outcome of context collection, a DeviceContext paired with BehaviourData. Providers
 * fill a ContextData.Builder while they resolve challenges. build() then merges the device
 * attributes and the separately supplied location into one DeviceContext, and the finished object
 * only exposes the assembled parts.
 */
package com.drateria.sdk.orchestrator.internal.device.context;

import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.client.api.request.uba.BehaviourData;
import com.drateria.sdk.client.api.response.DeviceContext;

/**
 * Instances come only from Builder.build(), since the constructor is private; the device context
 * is always set after build, while behaviour data stays null if no one set it.
 */
public class ContextData {

    private final BehaviourData mBehaviourData;
    private final DeviceContext mDeviceContext;

    private ContextData(DeviceContext deviceContext, BehaviourData behaviourData) {
        mDeviceContext = deviceContext;
        mBehaviourData = behaviourData;
    }

    public BehaviourData getBehaviourData() {
        return mBehaviourData;
    }

    public DeviceContext getDeviceContext() {
        return mDeviceContext;
    }

    /**
     * Parts can be set in any order through chained setters, and each setter overwrites the
     * previous value, so the last call wins.
     */
    public static class Builder {

        private BehaviourData mBehaviourData;
        private DeviceContextData mDeviceContextData;
        private VeridiumBopsLocation mLocation;

        /**
         * Requires setDeviceAttributes to have been called with a non-null value, because every
         * DeviceContext argument except the location is read from it; without it this throws
         * NullPointerException. Location and behaviour data are passed through as they are and
         * stay null when never set.
         */
        public ContextData build() {

            // The argument order must match the DeviceContext constructor; the location sits
            // fourth, between the IP and the raw user agent, because it comes from its own setter
            // rather than from DeviceContextData.
            DeviceContext context = new DeviceContext(
                    mDeviceContextData.getLocalDateTime(),
                    mDeviceContextData.getTimezoneOffset(),
                    mDeviceContextData.getIp(),
                    mLocation,
                    mDeviceContextData.getUserAgentRaw(),
                    mDeviceContextData.getUserAgentName(),
                    mDeviceContextData.getUserAgentVersion(),
                    mDeviceContextData.getUserAgentDevice(),
                    mDeviceContextData.getLanguage(),
                    mDeviceContextData.getInternetConnectionType(),
                    mDeviceContextData.getDeviceMake(),
                    mDeviceContextData.getDeviceModel(),
                    mDeviceContextData.getOsName(),
                    mDeviceContextData.getOsVersion(),
                    mDeviceContextData.isRooted(),
                    mDeviceContextData.isHasHardwareCryptoSupport(),
                    mDeviceContextData.getServiceIdentifier(),
                    mDeviceContextData.getServiceFriendlyName()
            );

            return new ContextData(context, mBehaviourData);
        }

        public Builder setBehaviourData(BehaviourData behaviourData) {
            mBehaviourData = behaviourData;
            return this;
        }

        public Builder setDeviceAttributes(DeviceContextData deviceAttributes) {
            mDeviceContextData = deviceAttributes;
            return this;
        }

        public Builder setLocation(VeridiumBopsLocation location) {
            mLocation = location;
            return this;
        }
    }
}
