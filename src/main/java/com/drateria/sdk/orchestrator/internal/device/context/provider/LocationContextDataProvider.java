/*
 * Turns a location challenge into a VeridiumBopsLocation for the context builder. resolveChallenge
 * calls computeLocation, which checks in order that fields were requested, that Google Play
 * services are present, that location services are on and that permission is granted. getLocation
 * then reads the fused manager's last known location, optionally polling it under this object's
 * monitor until it is accurate enough. computeBopsLocation reverse-geocodes the fix, truncates its
 * coordinates and hands off to getLocationFromAddress, which copies only the requested fields.
 * Failures come back as location objects carrying an error code rather than as exceptions, and
 * start and stop switch the manager's location updates on and off.
 */
package com.drateria.sdk.orchestrator.internal.device.context.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.integration.gms.GmsUtils;
import com.drateria.sdk.integration.gms.location.FusedLocationManager;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.device.context.ContextData;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.ContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.LocationContextChallenge;
import com.drateria.sdk.util.Strings;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LocationContextDataProvider implements ContextDataProvider {

    private final Context mContext;
    private final VeridiumConfiguration mVeridiumConfiguration;
    private final FusedLocationManager mLocationManager;

    public LocationContextDataProvider(Context mContext, VeridiumConfiguration mVeridiumConfiguration, FusedLocationManager mLocationManager) {
        this.mContext = mContext;
        this.mVeridiumConfiguration = mVeridiumConfiguration;
        this.mLocationManager = mLocationManager;
    }

    /**
     * A missing fix is reported as a timeout, a fix from a mock provider as mocked, and a geocoder
     * IOException or an empty result as a geocode failure. Only one address is asked for.
     */
    private VeridiumBopsLocation computeBopsLocation(final List<String> locationAttributeFilter,
                                                     Location location,
                                                     int coordinatesPrecision) {
        if (location == null) {
            return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_LOCATION_TIMEMOUT);
        } else if (location.isFromMockProvider()) {
            return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_MOCKED_LOCATION);
        }

        try {
            List<Address> addresses = mLocationManager.getLocationFromCoordinates(location,
                    1);

            // the geocoder may return partial results without a country code; query the missing location in that case
            if (addresses != null && !addresses.isEmpty()) {
                if (addresses.get(0).getCountryCode() == null) {
                    addresses = Collections.singletonList(mLocationManager.getMissingLocationFromCoordinates(location));
                }
            }

            if (addresses != null && !addresses.isEmpty()) {
                // Truncation changes the passed Location itself and happens after geocoding, so
                // the geocoder sees full precision while the reported coordinates do not; with
                // precision 2, 23.4567 becomes 23.45 and -23.4567 becomes -23.45.
                location.setLongitude(truncateToPrecision(location.getLongitude(), coordinatesPrecision));
                location.setLatitude(truncateToPrecision(location.getLatitude(), coordinatesPrecision));
                return getLocationFromAddress(addresses, location, locationAttributeFilter);
            }
            Timber.d("Geocoder failed to map location coordinates to address");
            return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_GEOCODE_FAILED);
        } catch (IOException ioException) {
            return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_GEOCODE_FAILED);
        }
    }

    /**
     * Returns null, not an error object, when no fields were requested, so the builder then gets a
     * null location. The availability checks run before any location is read, and the first one
     * that fails decides the error code; an interrupt while polling is passed up to
     * resolveChallenge.
     */
    private VeridiumBopsLocation computeLocation(LocationContextChallenge.Attributes attributes)
            throws InterruptedException {
        if (attributes.getLocationAttributeFilter() == null || attributes.getLocationAttributeFilter().isEmpty()) {
            return null;
        }

        try {
            GmsUtils.verifyGooglePlayServicesAvailable(mContext);
        } catch (DrateRiaException e) {
            Timber.w(e, "Location services are not available");
            return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_SERVICE_NOT_AVAILABLE);
        }

        if (!mLocationManager.isLocationServicesEnabled()) {
            Timber.i("Location services are disabled");
            return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_SERVICE_NOT_AVAILABLE);
        }

        if (!mLocationManager.isLocationPermissionGranted()) {
            Timber.i("Location services permission is not granted");
            return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_PERMISSION_NOT_GRANTED);
        }

        Location location = getLocation(getLocationEnhancement(attributes));
        return computeBopsLocation(attributes.getLocationAttributeFilter(),
                location,
                attributes.getCoordinatesPrecision());
    }

    /**
     * Reads the last known location once and, with enhancement on, rereads it about once a second
     * until its accuracy value is at or below the limit or the wait time has passed. wait must run
     * while this object's monitor is held and releases the monitor while sleeping, so a notify on
     * this provider wakes the loop early. After timing out it returns the last reading, which may
     * still be inaccurate or null.
     */
    private Location getLocation(final LocationAccuracyEnhancement locationEnhancement) throws InterruptedException {
        // sync on this to prevent getting notifications between the last call and wait() below
        synchronized (this) {
            Location location = mLocationManager.getLastKnownLocation();

            if (locationEnhancement.isLocationEnhanced) {
                long minAccuracy = locationEnhancement.locationAccuracy;
                // The wait time is taken in seconds: for a wait of 5 the loop stops once the clock
                // passes now + 5000 ms, after about six reads including the first.
                Date endTime = new Date(new Date().getTime() + locationEnhancement.locationMaxWaitTime * 1000);
                // poll the last known location until it is accurate enough or the wait time runs out
                while (new Date().getTime() <= endTime.getTime() && minAccuracy >= 0) {
                    // getAccuracy is a radius in meters, so a smaller value is a better fix; a
                    // null reading keeps the loop going.
                    if (location != null && location.getAccuracy() <= minAccuracy) {
                        break;
                    }
                    wait(1000L);
                    location = mLocationManager.getLastKnownLocation();
                }
            }

            return location;
        }
    }

    /**
     * Chooses the polling settings by precedence. When the SDK configuration enables location, its
     * accuracy and waiting time are used whatever the challenge says; otherwise the challenge's
     * flag and limits apply. Negative challenge limits are logged and turn polling off, while
     * configuration values are passed on unchecked.
     */
    private LocationAccuracyEnhancement getLocationEnhancement(final LocationContextChallenge.Attributes attributes) {
        final LocationAccuracyEnhancement locationEnhancement;

        if (mVeridiumConfiguration.isLocationEnabled()) {
            locationEnhancement = new LocationAccuracyEnhancement(
                    mVeridiumConfiguration.getAccuracy(),
                    mVeridiumConfiguration.getWaitingTime());
        } else if (!attributes.isEnhanceLocationAccuracy()) {
            locationEnhancement = new LocationAccuracyEnhancement();
        } else {
            if (attributes.getLocationMinAccuracy() >= 0 && attributes.getLocationMaxWaitTime() >= 0) {
                locationEnhancement = new LocationAccuracyEnhancement(
                        attributes.getLocationMinAccuracy(),
                        attributes.getLocationMaxWaitTime());
            } else {
                Timber.w("Server settings from location accuracy enhancement is not valid %s", attributes);
                locationEnhancement = new LocationAccuracyEnhancement();
            }
        }

        return locationEnhancement;
    }

    /**
     * Builds the result from the first address only. A null filter copies every field; otherwise
     * only the listed names are copied and unknown names are ignored. A listed countryCode that is
     * null or empty throws away everything gathered so far and returns a geocode failure, and an
     * empty address list gives the same failure.
     */
    private static VeridiumBopsLocation getLocationFromAddress(List<Address> addressList, Location location, final List<String> locationAttributeFilter) {
        if (addressList != null && !addressList.isEmpty()) {
            Address address = addressList.get(0);

            String countryCode = null;
            Double accuracy = null;
            VeridiumBopsLocation.LatLng coordinates = null;
            String streetNumber = null;
            String street = null;
            String city = null;
            String district = null;

            if (locationAttributeFilter != null) {
                for (String filter : locationAttributeFilter) {
                    switch (filter) {
                        case "accuracy":
                            accuracy = (double) location.getAccuracy();
                            break;
                        case "countryCode":
                            countryCode = address.getCountryCode();
                            if (Strings.isEmpty(countryCode)) {
                                return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_GEOCODE_FAILED);
                            }
                            break;
                        case "coordinates":
                            coordinates = new VeridiumBopsLocation.LatLng(location.getLatitude(), location.getLongitude());
                            break;
                        case "district":
                            district = address.getAdminArea();
                            break;
                        case "city":
                            city = address.getLocality();
                            break;
                        case "street":
                            street = address.getThoroughfare();
                            break;
                        case "streetNumber":
                            streetNumber = address.getSubThoroughfare();
                            break;
                    }
                }
            } else {
                countryCode = address.getCountryCode();
                accuracy = (double) location.getAccuracy();
                coordinates = new VeridiumBopsLocation.LatLng(location.getLatitude(), location.getLongitude());
                district = address.getAdminArea();
                city = address.getLocality();
                street = address.getThoroughfare();
                streetNumber = address.getSubThoroughfare();
            }

            return new VeridiumBopsLocation(coordinates, countryCode, district, city, street, streetNumber, accuracy);
        }

        Timber.d("Geocoder failed to map location coordinates to address");
        return new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_GEOCODE_FAILED);
    }

    /**
     * Truncate a coordinate value towards zero to a specified precision.
     *
     * @param number    coordinate value to truncate
     * @param precision Integer indicating how many decimal places should remain; negative keeps the value as is.
     * @return the truncated value as a floating-point number
     */
    private static Double truncateToPrecision(final Double number, final int precision) {
        if (precision < 0) {
            return number;
        }

        // Building the BigDecimal from String.valueOf keeps the double's short decimal form, so
        // 0.1 stays 0.1 instead of its long binary expansion. FLOOR for positive values and
        // CEILING for zero or negative values both cut toward zero: precision 3 turns 1.23456 into
        // 1.234 and -1.23456 into -1.234.
        if (number > 0) {
            return new BigDecimal(String.valueOf(number)).setScale(precision, RoundingMode.FLOOR).doubleValue();
        } else {
            return new BigDecimal(String.valueOf(number)).setScale(precision, RoundingMode.CEILING).doubleValue();
        }
    }

    /**
     * Accepts only location challenges and, once one is accepted, always reports it as resolved:
     * any exception from computing the location, including an interrupt while polling, is logged
     * and stored as a timeout error.
     */
    @Override
    public boolean resolveChallenge(ContextChallenge<?> challenge, ContextData.Builder builder) {
        if (!(challenge instanceof LocationContextChallenge)) {
            return false;
        }
        LocationContextChallenge c = (LocationContextChallenge) challenge;
        VeridiumBopsLocation location = null;
        try {
            location = computeLocation(c.getAttributes());
        } catch (Exception e) {
            Timber.w(e, "Failed to compute device location");
            location = new VeridiumBopsLocation(VeridiumBopsLocation.LOCATION_ERROR_LOCATION_TIMEMOUT);
        }
        builder.setLocation(location);
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        mLocationManager.startLocationUpdates();
    }

    @Override
    public void stop() {
        mLocationManager.stopLocationUpdates();
    }

    /**
     * Polling settings: the two-argument constructor turns polling on with an accuracy limit and a
     * wait time in seconds, and the no-argument constructor turns polling off with both values at
     * zero.
     */
    static class LocationAccuracyEnhancement {
        public final long locationAccuracy;
        public final long locationMaxWaitTime;
        public final boolean isLocationEnhanced;

        public LocationAccuracyEnhancement(long locationAccuracy, long locationMaxWaitTime) {
            this.locationAccuracy = locationAccuracy;
            this.locationMaxWaitTime = locationMaxWaitTime;
            this.isLocationEnhanced = true;
        }

        public LocationAccuracyEnhancement() {
            this.locationAccuracy = 0;
            this.locationMaxWaitTime = 0;
            this.isLocationEnhanced = false;

        }
    }
}
