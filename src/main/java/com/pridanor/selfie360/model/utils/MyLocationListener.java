/*
 * Tracks the device's position with the platform LocationManager while started. onStart registers
 * one listener on whichever of the GPS and network providers exist, and onStop unregisters it.
 * getLocation reads the newest fix seen, or else a provider's last known one. The callbacks object
 * only receives onConnected, right after registration.
 */
package com.pridanor.selfie360.model.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Follows the device's location through the GPS and network providers between onStart() and
 * onStop(), and tells the callbacks once it is listening.
 */
public class MyLocationListener {

    /**
     * The order matters: getLocation falls back to GPS before network.
     */
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private Location lastLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Updates from both providers land here, so the latest to arrive wins, whatever its
            // accuracy.
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public MyLocationListener(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    /** Starts listening on the providers the device has, then reports onConnected. */
    public void onStart() {
        for (String provider : PROVIDERS) {
            // Only providers the device has are registered, because the location manager rejects
            // unknown ones.
            if (locationManager.getAllProviders().contains(provider)) {
                // Asks for updates at most every 10 seconds and after at least 10 metres of
                // movement.
                locationManager.requestLocationUpdates(provider, 10000, 10, listener);
            }
        }
        // Called at once with a null bundle, even when no provider exists.
        callbacks.onConnected(null);
    }

    public void onStop() {
        locationManager.removeUpdates(listener);
    }

    /** {latitude, longitude} of the latest known location, or null when there is none. */
    public Float[] getLocation() {
        Location location = lastLocation;
        for (String provider : PROVIDERS) {
            if (location == null && locationManager.getAllProviders().contains(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }
        return location == null ? null : new Float[] { (float) location.getLatitude(), (float) location.getLongitude() };
    }
}
