/*
 * Models a location result in one of two shapes: a resolved position with coordinates, address
 * parts and accuracy, or a failure that carries only an integer error code. Each constructor fills
 * one shape and sets every other field to null, so a non-null errorCode marks the failure form.
 * Neither constructor sets ip, regionCode, regionName or countryName, so these fields are always
 * null. equals and hashCode both cover the same twelve fields.
 */
package com.drateria.sdk.client.api.model.domain.client.authentication;

import com.drateria.sdk.client.util.Objects;

public class VeridiumBopsLocation {

    /**
     * Immutable latitude and longitude pair with value equality.
     */
    public static class LatLng  {
        public final double latitude ;
        public final double longitude;

        public LatLng(final double latitude, final double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final LatLng latLng = (LatLng) o;
            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, so
            // LatLng(0.0, 5.0) does not equal LatLng(-0.0, 5.0), unlike a comparison with ==.
            return Double.compare(latLng.latitude, latitude) == 0 &&
                    Double.compare(latLng.longitude, longitude) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(latitude, longitude);
        }

        @Override
        public String toString() {
            return "LatLng{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    '}';
        }
    }

    /**
     * Named error codes, consecutive from 1053 to 1057; nothing here checks that a code passed to
     * the int constructor is one of them.
     */
    public static final int LOCATION_ERROR_GEOCODE_FAILED = 1053;
    public static final int LOCATION_ERROR_SERVICE_NOT_AVAILABLE = 1054;
    public static final int LOCATION_ERROR_PERMISSION_NOT_GRANTED = 1055;
    public static final int LOCATION_ERROR_LOCATION_TIMEMOUT = 1056;
    public static final int LOCATION_ERROR_MOCKED_LOCATION = 1057;

    public final String ip;
    public final String regionCode;
    public final String regionName;
    public final String countryName;
    public final LatLng coordinates;
    public final String countryCode;
    public final String district;
    public final String city;
    public final String street;
    public final String streetNumber;
    /**
     * Boxed types let the failure form leave accuracy and errorCode null instead of using a
     * sentinel number.
     */
    public final Double accuracy;
    public final Integer errorCode;

    /**
     * Success form: errorCode stays null, and the coordinates, address parts and accuracy are
     * stored as given, any of which may be null.
     */
    public VeridiumBopsLocation(final LatLng coordinates, final String countryCode, final String district, final String city, final String street, final String streetNumber, final Double accuracy) {
        this.ip = null;
        this.regionCode = null;
        this.regionName = null;
        this.countryName = null;
        this.coordinates = coordinates;
        this.countryCode = countryCode;
        this.district = district;
        this.city = city;
        this.street = street;
        this.streetNumber = streetNumber;
        this.accuracy = accuracy;
        this.errorCode = null ;
    }

    /**
     * Failure form: only errorCode is set, boxed from the int, so in this shape it is never null.
     */
    public VeridiumBopsLocation(final int errorCode) {
        this.ip = null;
        this.regionCode = null;
        this.regionName = null;
        this.countryName = null;
        this.coordinates = null;
        this.countryCode = null;
        this.district = null;
        this.city = null;
        this.street = null;
        this.streetNumber = null;
        this.accuracy = null;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "VeridiumBopsLocation{" +
                "ip='" + ip + '\'' +
                ", regionCode='" + regionCode + '\'' +
                ", regionName='" + regionName + '\'' +
                ", countryName='" + countryName + '\'' +
                ", coordinates=" + coordinates +
                ", countryCode='" + countryCode + '\'' +
                ", district='" + district + '\'' +
                ", city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", streetNumber='" + streetNumber + '\'' +
                ", accuracy=" + accuracy +
                ", errorCode=" + errorCode +
                '}';
    }

    /**
     * Compares all twelve fields, the same set and order that hashCode combines.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final VeridiumBopsLocation that = (VeridiumBopsLocation) o;
        return Objects.equals(ip, that.ip) &&
                Objects.equals(regionCode, that.regionCode) &&
                Objects.equals(regionName, that.regionName) &&
                Objects.equals(countryName, that.countryName) &&
                Objects.equals(coordinates, that.coordinates) &&
                Objects.equals(countryCode, that.countryCode) &&
                Objects.equals(district, that.district) &&
                Objects.equals(city, that.city) &&
                Objects.equals(street, that.street) &&
                Objects.equals(streetNumber, that.streetNumber) &&
                Objects.equals(accuracy, that.accuracy) &&
                Objects.equals(errorCode, that.errorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, regionCode, regionName, countryName, coordinates, countryCode, district, city, street, streetNumber, accuracy, errorCode);
    }
}
