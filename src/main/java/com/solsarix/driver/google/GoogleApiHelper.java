/*
 * Wraps a Google Play services client that feeds fused location fixes to the rest of the app. init
 * checks availability, builds and connects the client, and creates a LocationServicesHelper that
 * registers this object as the fused-location listener. When the client connects, onConnected
 * starts updates, replays the last known fix and forwards the event to an optional callback. Every
 * fix passes through onLocationChanged, which caches it, optionally posts it to the server on a
 * new thread, and forwards it to one weakly held listener plus a strongly held list.
 * locationServicesHelper stays null until init creates it, so update control before init does
 * nothing.
 */
package com.solsarix.driver.google;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.solsarix.driver.App;
import com.solsarix.driver.DriverDetails;
import com.solsarix.driver.Utilities;
import com.solsarix.driver.helper.LocationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String    TAG                     = GoogleApiHelper.class.getSimpleName();
    /**
     * Request code handed to the Play services error dialog so its result can be told apart in the
     * activity.
     */
    private static final int       PLAY_SERVICES_REQUEST_CODE = 10022;
    /**
     * Static, so the most recent fix is shared by every instance of this helper within the
     * process.
     */
    private static       Location  lastLocation            = null;

    private Context                                             context;
    private LocationServicesHelper                              locationServicesHelper;


    private GoogleApiClient mGoogleApiClient;

    /**
     * Held weakly so this helper does not keep the single listener alive; it starts empty, so
     * get() returns null until setLocationListener is called.
     */
    private WeakReference<LocationListener>             locationListenerReference = new WeakReference<>(null);

    /**
     * Strong references, unlike the single weak listener; entries stay until
     * removeLocationListener(listener) is called with an equal object.
     */
    private List<LocationListener>                      locationListeners = new ArrayList<LocationListener>();
    private WeakReference<GoogleApiClient.ConnectionCallbacks> connectionCallbacksWeakReference = new WeakReference<GoogleApiClient.ConnectionCallbacks>(null);
    /**
     * Off by default; when true, every fix reaching onLocationChanged is also posted to the
     * server.
     */
    private boolean allowSendLocationToServer = false;

    public GoogleApiHelper(Context context){
        this.context = context;
    }
    /**
     * Set only in onConnected, so init keeps building and connecting a new client on each call
     * until the first connection succeeds.
     */
    private boolean initialized = false;

    /**
     * Activity variant: shows a resolvable Play services error dialog and the location enable
     * dialog, yet still builds and connects the client and creates the updates helper whatever the
     * availability result.
     */
    public void init(Activity activity){
        if(!initialized) {
            int googleAvailability = checkPlayServices(activity);
            if(googleAvailability!= ConnectionResult.SUCCESS)
                showGoogleAPIErrorDialog(activity, googleAvailability);
            if(LocationHelper.isLocationDisabled(activity))
                LocationHelper.showLocationEnableDialog(activity);

            buildGoogleApiClient();
            connect();
            locationServicesHelper = new LocationServicesHelper(this, mGoogleApiClient);
        }
    }

    /**
     * Context variant: it cannot show dialogs, so problems are reported as toasts, and the client
     * and helper are built only when Play services reports SUCCESS; otherwise
     * locationServicesHelper stays null.
     */
    public void init(Context context){
        if(!initialized) {
            int googleAvailability = checkPlayServices(context);
            if(googleAvailability== ConnectionResult.SUCCESS) {
                buildGoogleApiClient();
                connect();

                if (LocationHelper.isLocationDisabled(context))
                    Toast.makeText(context, "Please enable location!", Toast.LENGTH_LONG).show();
                locationServicesHelper = new LocationServicesHelper(this, mGoogleApiClient);
            }
            else
                Toast.makeText(context, "Google Playerservices are not install or needed to update!", Toast.LENGTH_LONG).show();
        }
    }

    private void showGoogleAPIErrorDialog(Activity activity, int availabilityCode) {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        // Codes the user cannot resolve show nothing, and init continues either way.
        if(gApi.isUserResolvableError(availabilityCode)) {
            gApi.getErrorDialog(activity, availabilityCode, PLAY_SERVICES_REQUEST_CODE).show();
        }
    }

    /**
     * Connecting is asynchronous; the outcome arrives later through onConnected or
     * onConnectionFailed.
     */
    private void connect(){
        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    public void disconnect(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isConnected(){
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Registers this object for both connection outcomes; the client uses the constructor's
     * context, not the one passed to init.
     */
    private void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public LocationServicesHelper getLocationServicesHelper() {
        return locationServicesHelper;
    }

    /**
     * Returns a ConnectionResult code; only ConnectionResult.SUCCESS lets init(Context) build the
     * client.
     */
    public int checkPlayServices(Context context) {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        return gApi.isGooglePlayServicesAvailable(context);
    }

    /**
     * Returns true if the GPS or network provider is on, checking the network provider only when
     * GPS is off; otherwise it shows a dialog whose OK opens the system location settings and
     * returns false at once without waiting for the user.
     */
    public boolean checkLocationServices(final Activity activity){
        LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gps_enabled)
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(gps_enabled || network_enabled)
            return true;
        else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Location Services Not Active");
            dialog.setMessage("Please enable Location Services and GPS");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Show location settings when the user acknowledges the alert dialog
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
            });
            Dialog alertDialog=dialog.create();
            // Touching outside does not close the dialog, so the user must press OK (or back) to
            // leave it.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            Log.d(TAG, "Location Service Not Enabled");
            return false;
        }
    }

    /**
     * Null and duplicate listeners, judged by equals, are ignored, so each listener is called once
     * per fix.
     */
    public void addLocationListener(LocationListener listener){
        if(listener != null && !locationListeners.contains(listener))
            locationListeners.add(listener);
    }

    public void removeLocationListener(LocationListener listener){
        if(listener != null && locationListeners.contains(listener))
            locationListeners.remove(listener);
    }

    /**
     * Asks the helper to start updates before swapping the reference; starting has no effect
     * unless the client is already connected.
     */
    public void setLocationListener(LocationListener listener){
        if(locationServicesHelper != null)
            locationServicesHelper.startLocationUpdates();
        this.locationListenerReference = new WeakReference<>(listener);
    }

    public void setConnectionCallbacks(GoogleApiClient.ConnectionCallbacks connectionCallbacks){
        this.connectionCallbacksWeakReference = new WeakReference<>(connectionCallbacks);
    }

    /**
     * Stopping updates cuts off every fix to this object, so listeners in the list stop receiving
     * fixes too, not just the weak one.
     */
    public void removeLocationListener(){
        if(locationServicesHelper != null)
            locationServicesHelper.stopLocationUpdates();
        this.locationListenerReference.clear();
    }

    public void removeConnectionCallbacks(){
        this.connectionCallbacksWeakReference.clear();
    }

    /**
     * Returns null when neither fine nor coarse permission is granted, when no fix is known, or
     * when the call throws; exceptions are only logged.
     */
    private Location getLastLocationInternal(){
        Location loc = null;
        try{
            if (ActivityCompat.checkSelfPermission(App.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(App.getInstance().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
        }
        catch (Exception ex){
            Log.d(TAG, "getLastLocationInternal: " + ex.getMessage());
        }
        return loc;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected: ");
        // The only place that marks the helper initialized, so later init calls become no-ops.
        initialized = true;
        if(locationServicesHelper != null)
            locationServicesHelper.startLocationUpdates();

        // Replays the cached fix through onLocationChanged so listeners get a position right after
        // connecting, without waiting for the first update.
        // onLocationChanged caches it; no fix keeps the one cached before.
        Location loc = getLastLocationInternal();

        if(loc != null)
            onLocationChanged(loc);

        // Forwarded after the replayed fix, so a callback reading getLastLocation sees that fix
        // when one existed.
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = connectionCallbacksWeakReference.get();
        if(connectionCallbacks != null){
            connectionCallbacks.onConnected(bundle);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: googleApiClient.connect()");
        // Reconnects immediately, before the callback hears of the suspension.
        mGoogleApiClient.connect();
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = connectionCallbacksWeakReference.get();
        if(connectionCallbacks != null){
            connectionCallbacks.onConnectionSuspended(i);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: connectionResult.toString() = " + connectionResult.toString());
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = connectionCallbacksWeakReference.get();
    }

    /**
     * Builds the form pairs on the caller's thread, then starts one new thread per fix to post
     * them; with the default 3 second intervals that is roughly one thread every 3 seconds while
     * sending is allowed, and failures are only logged.
     */
    private void postLocationData(final double latitude, final double longitude) throws Exception {
        final List<Pair<String, String>> requestData = new ArrayList<>();
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(App.getInstance().getApplicationContext())));
        requestData.add(new Pair<>("loc_latitude", Double.toString(latitude)));
        requestData.add(new Pair<>("loc_longitude", Double.toString(longitude)));
        Log.d("UPDATIN LOCASHAN", DriverDetails.getId(App.getInstance().getApplicationContext()) + ":" + latitude + ":" + longitude);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Utilities.postDataOrig(context, "driverLocation", requestData);
                } catch (Exception ex) {
                    Log.d(TAG, "run: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }).start();

    }
    @Override
    public void onLocationChanged(Location location) {
        // Cached through Utilities first, whether or not sending to the server is allowed.
        Utilities.putLocation(location);
        try {
            if(allowSendLocationToServer) {
                // Any exception from building the request is caught below, so a failed post never
                // stops the fix from being cached and forwarded.
                postLocationData(location.getLatitude(), location.getLongitude());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        Log.d(TAG, "onLocationChanged: location => " + location.getLongitude() + "," + location.getLatitude());
        // Updated after the post attempt, so getLastLocation reflects this fix even if posting
        // failed.
        lastLocation = location;
        // The weak single listener is notified first, then the list listeners in the order they
        // were added.
        LocationListener listener = locationListenerReference.get();
        if(listener!=null){
            Log.d(TAG, "Location listener forward");
            listener.onLocationChanged(location);
        }
        for (LocationListener locationListener : locationListeners){
            if(locationListener != null)
                locationListener.onLocationChanged(location);
        }
    }

    /**
     * Returns null until the first fix reaches any instance, since the field is static.
     */
    public Location getLastLocation() {
        Log.d(TAG, "getLastLocation: " + lastLocation);
        return lastLocation;
    }

    public void setAllowSendLocationToServer(boolean allowSendLocationToServer) {
        this.allowSendLocationToServer = allowSendLocationToServer;
    }
}
