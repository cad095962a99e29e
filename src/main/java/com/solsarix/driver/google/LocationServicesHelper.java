/*
 * Builds a high-accuracy fused location request and starts or stops delivering its updates to one
 * listener over a client shared with GoogleApiHelper. The request is built once in the constructor
 * from the interval fields, given in seconds and converted to milliseconds. Starting and stopping
 * both do nothing unless the client is connected at the time of the call.
 */
package com.solsarix.driver.google;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.solsarix.driver.App;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationServicesHelper {

    private static final String TAG = LocationServicesHelper.class.getSimpleName();
    private LocationRequest mLocationRequest;
    /**
     * Seconds; multiplied by 1000 in buildLocationRequest, so the default 3 becomes 3000 ms.
     */
    private int updateIntervalsSec          = 3;
    private int fastestIntervalSec          = 3;
    /**
     * Receives every fix; GoogleApiHelper passes itself here, so all fixes are routed through its
     * onLocationChanged.
     */
    private com.google.android.gms.location.LocationListener locationListener;
    private GoogleApiClient mGoogleApiClient;

    public LocationServicesHelper(com.google.android.gms.location.LocationListener listener, GoogleApiClient mGoogleApiClient){
        this.locationListener = listener;
        this.mGoogleApiClient = mGoogleApiClient;
        buildLocationRequest();
    }

    /**
     * Replaces the stored request, and the object returned is the one later start calls use.
     */
    public LocationRequest buildLocationRequest(){
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(updateIntervalsSec * 1000)
                .setFastestInterval(fastestIntervalSec * 1000);
        return mLocationRequest;
    }

    /**
     * Returns without requesting unless both fine and coarse location permissions are granted;
     * requesting again for the same listener is accepted by the fused API.
     */
    public void startLocationUpdates() {

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (ActivityCompat.checkSelfPermission(App.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(App.getInstance().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Log.d(TAG, "startLocationUpdates: ");
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, locationListener);
        }
    }

    /**
     * Removes updates for the constructor's listener; when disconnected it only logs.
     */
    public void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
    }

    public int getUpdateIntervalsSec() {
        return updateIntervalsSec;
    }

    /**
     * Only stores the value; the stored request changes only when buildLocationRequest runs again.
     */
    public void setUpdateIntervalsSec(int updateIntervalsSec) {
        this.updateIntervalsSec = updateIntervalsSec;
    }

    public int getFastestIntervalSec() {
        return fastestIntervalSec;
    }

    public void setFastestIntervalSec(int fastestIntervalSec) {
        this.fastestIntervalSec = fastestIntervalSec;
    }
}
