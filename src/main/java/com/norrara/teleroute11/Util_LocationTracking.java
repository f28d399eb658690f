/*
 * Keeps TRApp's latitude and longitude current from Google Play services' fused location provider.
 * The constructor builds and connects a GoogleApiClient only when fine location permission is
 * granted. Once connected, onConnected stores the last known position if there is one and
 * subscribes this object to updates, and each onLocationChanged overwrites the stored coordinates
 * as text. Without permission no client is built and the stored coordinates are left untouched.
 */
package com.norrara.teleroute11;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class Util_LocationTracking implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set on the first connection failure and never cleared in this class, so at most one
     * reconnect is tried.
     */
    private boolean mResolvingError = false;

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private Context appContext;

    public Util_LocationTracking(Context passedContext) {
        this.appContext = passedContext;
        // Permission is checked only here; granting it later has no effect until a new instance is
        // built.
        if (!checkLocationPermission(appContext)){
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(appContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();

        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(30000); // 30 seconds
        mLocationRequest.setFastestInterval(5000); // 5 seconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public static boolean checkLocationPermission(Context context) {
        return (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        // A SecurityException is swallowed, so if permission is revoked after the constructor
        // check, no updates start and the last stored coordinates remain.
        try {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                // Coordinates are stored as decimal text through String.valueOf, so 40.5 becomes
                // "40.5".
                TRApp.setLatitude(String.valueOf(mLastLocation.getLatitude()));
                TRApp.setLongitude(String.valueOf(mLastLocation.getLongitude()));
            }

            startLocationUpdates();
        } catch (SecurityException e) {

        }

    }

    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {

        }
    }

    /**
     * Called for each update requested in startLocationUpdates; each newer fix replaces the stored
     * one.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        TRApp.setLatitude(String.valueOf(mLastLocation.getLatitude()));
        TRApp.setLongitude(String.valueOf(mLastLocation.getLongitude()));
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Once set, every later failure is ignored. When a resolution exists, the client
        // reconnects once and does not start the resolution, as no screen is at hand here.
        if (mResolvingError) {
            return;
        } else if (result.hasResolution()) {
            mResolvingError = true;
            mGoogleApiClient.connect();
        } else {
            // No resolution available; ignore further failures
            mResolvingError = true;
        }
    }
}
