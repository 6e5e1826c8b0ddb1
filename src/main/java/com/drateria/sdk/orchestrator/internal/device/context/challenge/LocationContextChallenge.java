/*
 * Challenge asking for the device location, with attributes that pick which location fields to
 * report and how hard to try for an accurate fix.
 */
package com.drateria.sdk.orchestrator.internal.device.context.challenge;

import java.util.List;

public class LocationContextChallenge extends ContextChallenge<LocationContextChallenge.Attributes> {

    public LocationContextChallenge(Attributes attributes) {
        super(attributes);
    }

    public static class Attributes implements ContextChallenge.Attributes {
        /**
         * Names of the fields to report, such as "city" or "coordinates"; a null or empty list
         * makes the location provider report no location at all.
         */
        private final List<String> locationAttributeFilter;
        /**
         * Decimal places kept when coordinates are truncated; a negative value keeps them
         * unchanged.
         */
        private final int coordinatesPrecision;
        private final boolean enhanceLocationAccuracy;
        /**
         * Limit compared against Location.getAccuracy() while polling; together with the wait time
         * it must be zero or more, or the provider skips enhancement.
         */
        private final long locationMinAccuracy;
        /**
         * Polling limit in seconds, since the provider multiplies it by 1000 to get milliseconds.
         */
        private final long locationMaxWaitTime;

        public Attributes(List<String> locationAttributeFilter, int coordinatesPrecision, boolean enhanceLocationAccuracy, long locationMinAccuracy, long locationMaxWaitTime) {
            this.locationAttributeFilter = locationAttributeFilter;
            this.coordinatesPrecision = coordinatesPrecision;
            this.enhanceLocationAccuracy = enhanceLocationAccuracy;
            this.locationMinAccuracy = locationMinAccuracy;
            this.locationMaxWaitTime = locationMaxWaitTime;
        }

        public int getCoordinatesPrecision() {
            return coordinatesPrecision;
        }

        public List<String> getLocationAttributeFilter() {
            return locationAttributeFilter;
        }

        public long getLocationMaxWaitTime() {
            return locationMaxWaitTime;
        }

        public long getLocationMinAccuracy() {
            return locationMinAccuracy;
        }

        public boolean isEnhanceLocationAccuracy() {
            return enhanceLocationAccuracy;
        }

        @Override
        public String toString() {
            return "Attributes{" +
                    "locationAttributeFilter=" + locationAttributeFilter +
                    ", coordinatesPrecision=" + coordinatesPrecision +
                    ", enhanceLocationAccuracy=" + enhanceLocationAccuracy +
                    ", locationMinAccuracy=" + locationMinAccuracy +
                    ", locationMaxWaitTime=" + locationMaxWaitTime +
                    '}';
        }
    }
}
