package com.norrara.teleroute11;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps location updates running and writes a "location" activity every minute for as long as the
 * service lives.
 */
public class Service_Main extends Service {
    private LocationService mLocationService;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    private Timer mTimer;

    public class LocalBinder extends Binder {
        Service_Main getService() {
            // Return this service instance so clients can call public methods
            return Service_Main.this;
        }
    }

    @Override
    public void onCreate() {
        // The location listener is built only if fine-location permission is already granted.
        // Otherwise each timer tick tries again.
        StartLocationService();

        //START the TR Timer
        final int DELAY_MILLIS = 0;
        mTimer = new Timer();
        int TIME_IN_MILLIS = 60000;
        // The first tick runs at once and then every 60000 ms. Ticks run on the Timer's own
        // background thread, not the main thread.
        mTimer.schedule(new TimerTask() {
            public void run() {
                TRTimer();
            }
        }, DELAY_MILLIS, TIME_IN_MILLIS);
    }

    private void StartLocationService() {
        // Start location service to make sure it is running, if we have permissions
        if (checkLocationPermission(getApplicationContext())) {
            mLocationService = new LocationService();
        }
    }

    public static boolean checkLocationPermission(Context context) {
        int result = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, so tracking
        // resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // cancel stops future ticks, and purge drops the cancelled task from the timer's queue.
        mTimer.cancel();
        mTimer.purge();
        // The location client and its updates end with the service.
        if (mLocationService != null) {
            if (mLocationService.mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationService.mGoogleApiClient, mLocationService);
            }
            mLocationService.mGoogleApiClient.disconnect();
        }
    }

    /**
     * Permission granted after onCreate is picked up here: the first tick that sees it builds the
     * listener.
     */
    private void TRTimer() {
        //If mLocationService is null, re-start it
        if (mLocationService == null) StartLocationService();

        //Generate Location activity
        Obj_Activity act = new Obj_Activity(this);
        act.actGenerate("location");
        act.actSave();

        //Update last location activity date
        Util_Lib lib = new Util_Lib(getApplicationContext());
        // The date is recorded only after actSave, so it follows a location activity that has
        // already been saved.
        TRApp.setLastLocationActivityDate(lib.sqlNow());
    }

    public void logConnectionError(String errorMessage) {
        //Create a log type activity to send to TR
        Obj_Activity_Async act = new Obj_Activity_Async(this);
        act.note = "Failed to connect to Google Play Services for Location data: " + errorMessage;
        act.actGenerate("log");
        act.actSaveAsync();
    }

    /**
     * Wraps a GoogleApiClient connection. On connect it caches the last known fix, then pushes
     * every update into TRApp's latitude and longitude.
     */
    public class LocationService implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener {

        private LocationRequest mLocationRequest;
        private Location mLastLocation;
        private boolean mResolvingError = false;

        /**
         * Built as a field initializer, so the client already exists when the constructor calls
         * connect.
         */
        private GoogleApiClient mGoogleApiClient =
                new GoogleApiClient.Builder(getApplication())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

        public LocationService() {
            mGoogleApiClient.connect();
            // Create the LocationRequest object
            mLocationRequest = new LocationRequest();
            // Set the update interval to 30 seconds
            mLocationRequest.setInterval(30 * 1000);
            // Set the fastest update interval to 5 seconds
            mLocationRequest.setFastestInterval(5 * 1000);
            // Use high accuracy
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        @Override
        public void onConnected(Bundle bundle) {
            try {
                // getLastLocation may return null when no fix is cached, and the stored
                // coordinates are then left as they were.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    TRApp.setLatitude(String.valueOf(mLastLocation.getLatitude()));
                    TRApp.setLongitude(String.valueOf(mLastLocation.getLongitude()));
                }

                startLocationUpdates();
            } catch (SecurityException e) {
                logConnectionError(e.getMessage());
            }
        }

        protected void startLocationUpdates() {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            } catch (SecurityException e) {
                logConnectionError(e.getMessage());
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            TRApp.setLatitude(String.valueOf(mLastLocation.getLatitude()));
            TRApp.setLongitude(String.valueOf(mLastLocation.getLongitude()));
        }

        @Override
        public void onConnectionSuspended(int cause) {

        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Every failure is logged. With a resolution available it reconnects once, since a
            // service cannot start the resolution. After that, or without one, mResolvingError is
            // set, and later failures are only logged.
            logConnectionError(result.getErrorMessage());
            if (mResolvingError) {
                // Already attempting to resolve an error.
                return;
            } else if (result.hasResolution()) {
                mResolvingError = true;
                mGoogleApiClient.connect();
            } else {
                mResolvingError = true;
            }
        }
    }
}
