/*
 * A bound service that looks up the device location on request. A client binds to it, gets the
 * service instance through the binder, then calls getLocation with an Activity. That method checks
 * Play services and both location permissions, registers the service for updates from the enabled
 * providers and stores the last known fix in the location field. When a check fails, the field is
 * returned as it stands. The listener callbacks are empty, so only getLocation changes the field.
 * onDestroy unregisters the updates that getLocation registered.
 */
package com.belvifen.cards.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import timber.log.Timber;

public class GpsCoordinatesService extends Service implements LocationListener {

    private final IBinder binder = new GpsCoordinatesBinder();
    boolean networkEnabled;
    boolean gpsEnabled;
    LocationManager locationManager;
    Location location;
    /**
     * Integer arithmetic gives 1000 * 60 * 1 = 60000, and 60000 / 600 = 100, so updates are at
     * least 100 ms apart.
     */
    public static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1 / 600;
    /**
     * The device must move at least 1 metre before a new update is delivered.
     */
    public static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;

    public class GpsCoordinatesBinder extends Binder {
        /**
         * Returns the running service itself, so a bound client can call getLocation on it
         * directly.
         */
        public GpsCoordinatesService getService() {
            Timber.d(GpsCoordinatesService.class.getName(), "Running getService");
            return GpsCoordinatesService.this;
        }
    }

    /**
     * Every early exit returns the location field as it stands, which is null before any fix and
     * otherwise the fix from an earlier call.
     */
    public Location getLocation(Activity activity) {
        try {
            GoogleApiAvailability gaApi = GoogleApiAvailability.getInstance();
            int resultCode = gaApi.isGooglePlayServicesAvailable(activity);
            // When Play services are missing or need an update, an error dialog is shown on the
            // activity and no provider is queried.
            if (resultCode != ConnectionResult.SUCCESS) {
                Timber.d("Could not connect to Google Play services!");
                Dialog dialog = gaApi.getErrorDialog(activity, resultCode, 1122);
                dialog.show();
                return location;
            }

            boolean accessCoarseLocationGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean accessFineLocationGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // Both the coarse and the fine permission are required. When either is missing, only
            // the missing ones are requested, each combination under its own request code, and the
            // method returns. The result goes to the activity, so the caller has to call again
            // once the permission is granted.
            if (!accessFineLocationGranted || !accessCoarseLocationGranted) {
                Timber.d("No required permission!");
                if (!accessCoarseLocationGranted && accessFineLocationGranted) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 113);
                    return location;
                } else if (!accessFineLocationGranted && accessCoarseLocationGranted) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 114);
                    return location;
                } else if (!accessFineLocationGranted && !accessCoarseLocationGranted) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 115);
                    return location;
                }
            }

            locationManager = (LocationManager) activity.getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Which providers are enabled is read again on every call and kept in the fields.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gpsEnabled && !networkEnabled) {
                Timber.d("No GPS enabled and not Network enabled!");
            } else {
                Timber.d("GPS is enabled or location via network is enabled.");
                // The network provider is asked first. Its last known fix can be null when it has
                // nothing cached.
                if (networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                        }
                    } else {
                        Timber.d("...but the locationManager is null!");
                    }
                }

                // GPS is consulted when network is off or gave no fix in this call.
                if (gpsEnabled && (!networkEnabled || location == null)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Timber.d("I can get the location via GPS...");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                        }
                    } else {
                        Timber.d("...but the locationManager is null!");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a SecurityException from the provider calls, is reported to
            // Crashlytics. If Crashlytics itself throws, only a log line is written. Either way
            // the method still returns the field.
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch(Exception e1) {
                Timber.e("Fabric was not yet initialized!");
            }
        }
        return location;
    }

    /**
     * Updates that arrive here are dropped, so location holds only what getLastKnownLocation
     * returned.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Timber.d(GpsCoordinatesService.class.getName(), "Running onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        // locationManager is null when getLocation never got as far as the providers, and then
        // there is nothing to unregister.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This toast appears only when the service is started, not when it is bound.
        Toast.makeText(this, "gps service starting", Toast.LENGTH_SHORT).show();
        return super.onStartCommand(intent, flags, startId);
    }

}
