/*
 * Keeps a cached device location fed by the fused location provider from Google Play services, and
 * hands it out only while location looks usable. startLocationUpdates checks permissions, seeds
 * the cache from the provider's last fix, then registers the shared callback for high-accuracy
 * updates. stopLocationUpdates unregisters that same callback. The callback writes both the cache
 * and the availability flag that getLastKnownLocation reads. Reverse geocoding is independent and
 * does not need updates running.
 */
package com.drateria.mobilesdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.drateria.sdk.log.Timber;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FusedLocationManager {

    private static final long UPDATE_INTERVAL = 5000;
    private static final long FASTEST_INTERVAL = 500;

    private final LocationManager mLocationManager;
    private final Geocoder mGeocoder;
    private final FusedLocationProviderClient mLocationClient;
    private final Context mContext;

    private Location mLastKnownLocation;
    private boolean mIsLocationAvailable;

    /**
     * One callback instance is kept so that removeLocationUpdates matches the one passed to
     * requestLocationUpdates.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Timber.d("Received location result: %s", locationResult);
            // Takes the newest fix in the batch and overwrites whatever the last-location task
            // stored.
            mLastKnownLocation = locationResult.getLastLocation();
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Timber.d("Received location availability: %s", locationAvailability);
            mIsLocationAvailable = locationAvailability.isLocationAvailable();
        }
    };

    public FusedLocationManager(Context context) {
        mLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mContext = context;
        mGeocoder = new Geocoder(mContext, Locale.US);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastKnownLocation() {
        // Before any callback arrives the flag is false, so the result depends on the system
        // provider check, and the cache may still be null.
        if (mIsLocationAvailable || isLocationEnabled()) {
            return mLastKnownLocation;
        }
        return null;
    }

    /**
     * Calls the Geocoder synchronously with US locale; location must be non-null.
     */
    public List<Address> getLocationFromCoordinates(Location location, int maxResults) throws IOException {
        return mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), maxResults);
    }

    public boolean isLocationEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Both permissions must be granted; fine alone with coarse denied returns false.
     */
    public boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void startLocationUpdates() {
        if (!isLocationPermissionGranted()) {
            Timber.w("Could not start location service: Permission not granted");
            return;
        }

        // This task and the update stream run concurrently, so a late success can replace a newer
        // update with an older fix, or with null when the provider has none.
        Task<Location> taskLocation = mLocationClient.getLastLocation();
        //noinspection MissingPermission
        taskLocation.addOnSuccessListener((OnSuccessListener<Location>) location -> {
            Timber.d("Last location received: %s", location);
            mLastKnownLocation = location;
        });
        taskLocation.addOnFailureListener(e -> Timber.w(e, "Failed to retrieve last location"));

        LocationRequest mLocationRequest = new LocationRequest();
        // Updates are wanted every 5000 ms, but may arrive as often as every 500 ms when other
        // requests produce fixes.
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        //noinspection MissingPermission
        mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    public void stopLocationUpdates() {
        // Leaves the cache and availability flag as they were, so getLastKnownLocation keeps
        // returning the last stored value.
        mLocationClient.removeLocationUpdates(mLocationCallback);
    }
}
