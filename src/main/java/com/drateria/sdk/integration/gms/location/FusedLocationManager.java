/*
 * Tracks the device location through the fused location provider and converts between addresses
 * and coordinates. startLocationUpdates seeds a cached location from the provider's last known
 * fix. It then subscribes a callback that keeps overwriting that cache and an availability flag,
 * and stopLocationUpdates removes the same callback. getLastKnownLocation reads the cache, gated
 * by that flag or by the system location providers. Address and coordinate lookups run through a
 * US-locale Geocoder, while getMissingLocationFromCoordinates delegates to a
 * MissingCountriesGeocoder instead.
 */
package com.drateria.sdk.integration.gms.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.drateria.mobilesdk.util.MissingCountriesGeocoder;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.util.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FusedLocationManager {

    /**
     * Requested update interval of 5000 ms (1000 * 5); updates may arrive sooner when available,
     * but no more often than every 500 ms set by FASTEST_INTERVAL.
     */
    private static final long UPDATE_INTERVAL = 1000 * 5;
    private static final long FASTEST_INTERVAL = 500;

    private final FusedLocationProviderClient mLocationClient;
    private final MissingCountriesGeocoder mMissingCountriesGeocoder;
    private final Geocoder mGeocoder;
    private final LocationManager mLocationManager;
    private final Context mContext;

    /**
     * Written both by the one-off last-location listener and by each location result, so whichever
     * callback runs last sets the value.
     */
    private Location mLastKnownLocation;
    /**
     * Starts false and changes only when the provider reports availability, so before the first
     * report getLastKnownLocation relies on the system provider check alone.
     */
    private boolean mIsLocationAvailable;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(@NonNull LocationAvailability availability) {
            Timber.d("Received location availability: %s", availability);
            mIsLocationAvailable = availability.isLocationAvailable();
        }

        @Override
        public void onLocationResult(@NonNull LocationResult result) {
            Timber.d("Received location result: %s", result);
            mLastKnownLocation = result.getLastLocation();
        }
    };

    public FusedLocationManager(Context context) {
        mLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mContext = context;
        mGeocoder = new Geocoder(context, Locale.US);
        mMissingCountriesGeocoder = new MissingCountriesGeocoder(context);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public VeridiumBopsLocation.LatLng getLocationFromAddress(String addressStr) {
        // Empty input returns null without a geocoder call; null also comes back when nothing
        // matches or the lookup throws IOException.
        if (Strings.isEmpty(addressStr)) return null;

        VeridiumBopsLocation.LatLng locationLatLng = null;
        List<Address> addressList;

        try {
            // Asks for at most one match and uses that match's latitude and longitude.
            addressList = mGeocoder.getFromLocationName(addressStr, 1);
            if (addressList != null && !addressList.isEmpty()) {
                locationLatLng = new VeridiumBopsLocation.LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());
            }
        } catch (IOException e) {
            Timber.w(e, "Could not geocode from location");
        }

        return locationLatLng;
    }

    public boolean isLocationPermissionGranted() {
        // Either fine or coarse permission is enough here, while
        // isPreciseLocationPermissionGranted accepts fine alone.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationServicesEnabled() {
        // Counts as enabled when either the network or the GPS provider is on.
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        // Without permission, neither the last-location lookup nor the update subscription starts,
        // so the cached location keeps its previous value.
        if (!isLocationPermissionGranted()) {
            Timber.w("Could not start location service: Permission not granted");
            return;
        }

        mLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    Timber.d("Last location received: %s", location);
                    mLastKnownLocation = location;
                })
                .addOnFailureListener(e -> {
                    Timber.w(e, "Failed to retrieve last location");
                });

        LocationRequest request = new LocationRequest()
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Registers the shared callback instance, which stopLocationUpdates must pass back to
        // unsubscribe; keeping it in a final field ensures both calls use the same object.
        mLocationClient.requestLocationUpdates(request, mLocationCallback, null);
    }

    @Nullable
    public Location getLastKnownLocation() {
        // Returns the cached fix when the provider last reported availability or, failing that,
        // when the network or GPS provider is enabled; otherwise returns null even if a fix is
        // cached, and the cache itself may still be null.
        return (mIsLocationAvailable || isLocationServicesEnabled()) ? mLastKnownLocation : null;
    }

    public List<Address> getLocationFromCoordinates(Location location, int maxResults) throws IOException {
        // Lets the geocoder's IOException reach the caller, unlike getLocationFromAddress, which
        // logs it and returns null.
        return mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), maxResults);
    }

    public Address getMissingLocationFromCoordinates(Location location) {
        return mMissingCountriesGeocoder.getFromMissingLocation(location.getLatitude(), location.getLongitude());
    }

    public boolean isPreciseLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void stopLocationUpdates() {
        mLocationClient.removeLocationUpdates(mLocationCallback);
    }
}
