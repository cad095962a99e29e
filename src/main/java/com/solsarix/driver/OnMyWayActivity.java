/*
 * Shows a driver the ride they are heading to pick up: customer name, pickup time and address,
 * trip number, car type, notes and estimated arrival time, plus a map with a pickup marker, a
 * driver marker and a driving route between them. The request arrives through a static field set
 * by newIntent, or is rebuilt by CreateRequest when that field is empty. While the screen is
 * resumed, a main-thread Handler runs a 15-second poll whose server call happens on a worker
 * thread; a response whose "error" is false marks the trip ended and opens HomeActivity. Location
 * updates keep the camera near the driver, and the arrival button leads to ArrivedActivity once
 * the car is slow enough.
 */
package com.solsarix.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.GMapV2Direction;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnMyWayActivity extends AppCompatActivity implements LocationListener {

    /**
     * Shared by every instance because it is static. It is written by newIntent before the
     * activity starts and cleared in onDestroy, so it lives only as long as the process does;
     * onCreate refills it from CreateRequest when it is null.
     */
    private static Request currentRequest;


    private ProgressDialog syncProgressDialog;
    private AlertDialog arrivedDialog, warningDialog, cancelRideDialog;

    private AlertDialog gpsDisabledDialog;
    int counter=-10;
    float previousOffset = 0.0f;
    boolean isLocationEnabled = false;
    int locationUpdateCount = 0;
    private int floatingFlag=0;
    GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private Marker driverMarker;



    private ViewGroup.LayoutParams params;




    /**
     * Call this instead of building the Intent directly, because the request is handed over
     * through the static field and not as an extra. Calling it again before the activity is
     * created replaces the request that is waiting.
     */
    public static Intent newIntent(Context context, Request request) {
        currentRequest = request;
        return new Intent(context, OnMyWayActivity.class);
    }

    @Override
    protected void onDestroy() {
        // Clearing here means a later launch through a plain Intent falls back to CreateRequest
        // instead of reusing an old request.
        currentRequest = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is undone in onPause and again in onStop, so updates arrive only while the
        // screen is in front.
        App.getGoogleApiHelper().addLocationListener(this);

        // meth only queues its next run while this flag is true, and onPause drops the queued
        // run, so the 15-second polling stops after onPause.
        isResumed=true;

        // A new runnable is built on each resume; onPause removes callbacks for the current one
        // only, so the handler and runnable fields must stay in step.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollTripCancelled();
            }
        };
        try{
            // Created in onResume, which runs on the main thread, so the handler posts to the main
            // looper. The first poll runs as soon as the queue reaches it.
            handler = new Handler();
            handler.post(pollRunnable);
        }catch(Exception e){
            Log.d("err778",":"+e);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The poll already queued is dropped; onResume queues a new one.
        isResumed=false;
        // Relies on onResume having run first; both fields are set there.
        handler.removeCallbacks(pollRunnable);
        // Removal is guarded by the same permissions the helper needs, and onStop removes the
        // listener again without any check.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        App.getGoogleApiHelper().removeLocationListener(this);
    }

    // Checks the trip status in the background and reschedules itself every 15 seconds while resumed
    public void pollTripCancelled(){
        // The network call blocks, so it runs on its own thread; a JSONException from a malformed
        // response is only logged, and the polling goes on.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    postCheckTripCancelled();
                }catch(JSONException e){
                    Log.d("er777","err");
                    e.printStackTrace();
                }
            }
        });
        t.start();
        // The next poll is scheduled at once, without waiting for this one's response, so a slow
        // server can have two checks running at the same time.
        if(isResumed)
            handler.postDelayed(pollRunnable, 15 * 1000);
    }

    /**
     * Runs on a worker thread. A response with "error" false is taken to mean the request was
     * cancelled; a true value only logs. A missing "error" key throws JSONException to the caller,
     * which logs it.
     */
    private void postCheckTripCancelled()throws JSONException {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "checkRequestCancelled";

        // The id comes from DriverDetails, not from currentRequest, so the poll works even when
        // the static request is null.
        requestData.add(new Pair("request_id", DriverDetails.getCurrRequestId(this)));


        JSONObject responseData = Utilities.postData(api, requestData);
        if (responseData != null) {
            Boolean success = !responseData.getBoolean("error");
            if (success) {
                String reason = responseData.getString("errors");

                Intent requestIntent = new Intent(this, HomeActivity.class);
                // Two preference files are updated with commit, which writes synchronously; this
                // is acceptable because the method already runs off the main thread.
                SharedPreferences sp2=this.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed2;
                ed2=sp2.edit();
                ed2.putString("ride1", "ended");
                ed2.commit();
                SharedPreferences sp=this.getSharedPreferences("File1", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed3=sp.edit();
                ed3.putString("tripstate1",
                        "def111");
                ed3.commit();

                // The server's "errors" text is passed to HomeActivity as the finistate extra, and
                // finish closes this screen so the poll stops with it.
                requestIntent.putExtra("finistate", "" + responseData.getString("errors"));
                startActivity(requestIntent);
                finish();

            } else {
                Log.d("rq777","not cancelled");
            }
        } else {
            // Toasts must be shown from the main thread, so the failure message is posted there
            // from the worker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Unable to connect to server at the moment. Please try again later", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_my_way);

        final TextView time = (TextView) findViewById(R.id.pickuptime);
        final TextView address = (TextView) findViewById(R.id.pickupaddress);
        mMapFragment=((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        params=mMapFragment.getView().getLayoutParams();
        Log.d("printing init ht777","1600:"+params.height);


        // Each tap flips the map's traffic layer. Until onMapReady has stored mMap, the tap only
        // reports that the map is not ready.
        findViewById(R.id.traffic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if (mMap != null) {
                        if(mMap.isTrafficEnabled()){
                            Toast.makeText(OnMyWayActivity.this, "Disabling traffic...", Toast.LENGTH_SHORT).show();
                            mMap.setTrafficEnabled(false);
                        }
                        else{
                            Toast.makeText(OnMyWayActivity.this, "Enabling traffic...", Toast.LENGTH_SHORT).show();
                            mMap.setTrafficEnabled(true);
                        }
                    }
                    else
                    {
                        Toast.makeText(OnMyWayActivity.this, "map not ready yet", Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    Log.d("big err",":"+e);
                }
            }
        });

        Intent data = getIntent();
        Log.d("onmywcurr",":"+currentRequest);
        // A request passed through newIntent wins; otherwise one is rebuilt from stored data, and
        // it can still be null.
        if (currentRequest == null) {
            currentRequest = CreateRequest.createRequest(this);
        }
        if (currentRequest != null) {
            ((TextView) findViewById(R.id.cname)).append("" + currentRequest.getCustomerName());
        }
        if (currentRequest != null && currentRequest.getPickupLocation() != null)
            Log.d("onmywcurr",":" + currentRequest.getPickupLocation().getLatitude());

        try{
            if(currentRequest!=null) {
                Date pickupTime = currentRequest.getPickupTime();
                // Formats a 12-hour time with an AM/PM marker and a three-letter month name in the
                // device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                time.setText(getResources().getString(R.string.pickup_time) + currentRequest.getPickupTime());
                // This overwrites the raw Date text set on the line above, so the formatted value
                // is what the driver sees.
                time.setText(getResources().getString(R.string.pickup_time) + dateFormat.format(pickupTime).toString());
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // The catch also covers a null currentRequest, in which case the address label keeps its
        // layout text.
        try{
            address.setText(getResources().getString(R.string.pickup_from) + currentRequest.getPickupAddress());

        }
        catch(Exception e){
            e.printStackTrace();
        }

        // The map is requested asynchronously here, so mMap is still null for the rest of
        // onCreate.
        setUpMapIfNeeded();

        // The default -11 is used when the extra is absent, so a launch without requestType still
        // reaches the on-my-way check. That check posts only when isDriverOnHisWay is present and
        // equal to 0, because its default is 1.
        if (data.getIntExtra("requestType", -11) != 45) {
            // Without a request there is nothing to post; the check below closes the screen.
            if (data.getIntExtra("isDriverOnHisWay", 1) == 0 && currentRequest != null) {
                postOnMyWay();
            }
            else{
                Log.d("didnt post:","in onmywayacti");
            }
        }


        // A second Request, built from stored data, fills the trip labels; it can differ from
        // currentRequest when newIntent supplied one.
        Request request2=CreateRequest.createRequest(OnMyWayActivity.this);
        TextView tvrqid = (TextView)findViewById(R.id.trip_id);
        TextView tvtype = (TextView)findViewById(R.id.car_type);
        TextView tvnote=(TextView)findViewById(R.id.ttalbl);
        TextView tvtime = (TextView)findViewById(R.id.timetoarr);
        Button btsupport = (Button)findViewById(R.id.call_support);
        ImageView btcall=(ImageView)findViewById(R.id.call);
        ImageView btsms=(ImageView)findViewById(R.id.sms);
        String timeToArrive;

        // One retry: a second attempt is made before the screen gives up.
        if(request2==null){
            request2=CreateRequest.createRequest(OnMyWayActivity.this);
        }


        // finish does not return from onCreate, but the else branch keeps the buttons from being
        // wired for an invalid request.
        if(request2==null){
            Toast.makeText(this,"Invalid request!",Toast.LENGTH_SHORT).show();
            finish();

        }else
        {


            SharedPreferences sp=this.getSharedPreferences("Requests2", Context.MODE_PRIVATE);

            // The arrival estimate is read from stored driver details and has an empty default, in
            // which case the label stays blank.
            timeToArrive=DriverDetails.getTimetoArr(getApplicationContext(),"");

            // "mins" must be tested first, since "min" is part of it. For example, "12 mins"
            // becomes "12 " followed by R.string.mins; testing "min" first would turn it into
            // R.string.min2 followed by a stray "s".
            if(timeToArrive.contains("mins"))
                timeToArrive=timeToArrive.replace("mins",getResources().getString(R.string.mins));
            else if(timeToArrive.contains("min"))
                timeToArrive=timeToArrive.replace("min",getResources().getString(R.string.min2));

            tvrqid.setText("#"+request2.getRequestId());

            tvtime.setText(""+timeToArrive);
            tvtype.setText(request2.getCarType2());
            // append keeps the label's own text from the layout and adds the notes after a space.
            tvnote.append(" "+request2.getDriverNotes());

            // Calls a fixed support number directly. ACTION_CALL needs CALL_PHONE, and without it
            // the tap does nothing.
            btsupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:555000123"));
                    if (ActivityCompat.checkSelfPermission(OnMyWayActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        return;
                    startActivity(phoneIntent);
                }
            });

            btcall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {



                    String phonenum;

                    // The customer's number is read at tap time, so it reflects whatever
                    // DriverDetails holds at that moment.
                    phonenum=DriverDetails.getCustNo(OnMyWayActivity.this);


                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:" + phonenum));
                    if (ActivityCompat.checkSelfPermission(OnMyWayActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        return;
                    startActivity(phoneIntent);
                }
            });

            btsms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    String phonenum;

                    phonenum=DriverDetails.getCustNo(OnMyWayActivity.this);

                    // The smsto: URI with ACTION_SENDTO opens a messaging app addressed to the
                    // customer, with an empty body.
                    Uri uri = Uri.parse("smsto:"+phonenum);
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    it.putExtra("sms_body", "");
                    startActivity(it);
                }
            });

            // The main button reports arrival; postArrived decides between a warning and a
            // confirmation.
            findViewById(R.id.on_my_way_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postArrived(v);
                }
            });


            // Shows a dialog only; it does not send a cancellation to the server.
            findViewById(R.id.cancel_ride_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelRide2(v);
                }
            });

        }


    }

    /**
     * Scales by the screen's horizontal physical dpi against the 160 dpi baseline. For example,
     * xdpi 320 and dp 10 give 10 × 2 = 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Written on the directions worker thread and then read by the UI runnable that draws the
     * route.
     */
    private ArrayList<LatLng> routePoints;
    Handler handler;
    Runnable pollRunnable;
    boolean isResumed;

    /**
     * Animates to zoom 14 at the given point and moves the driver marker there. Any error is shown
     * as a long toast instead of being thrown.
     */
    private void recenter(double latitude, double longitude) {
        try{
        //use mMap to set the camera on this position
            if(mMap!=null){
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14));
                // The marker is removed and added again, not created here, so nothing is drawn
                // until adjustCamera has placed the first driver marker.
                if(driverMarker!=null){
                    driverMarker.remove();
                    MarkerOptions mm=new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_blackmarker))
                            .position(new LatLng(latitude, longitude))
                            .flat(true);


                    driverMarker=mMap.addMarker(mm);
                }
            }
            else{
                Toast.makeText(this, "map not ready",Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            Toast.makeText(this,"err: "+e,Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Opens TripInfoAc with no extras.
     */
    public void showInfo(View v) {
        Intent i = new Intent(this, TripInfoAc.class);
        startActivity(i);
    }


    /**
     * The message says cancelling is not allowed; the only actions are going back to the trip or
     * calling the office.
     */
    public void cancelRide2(View v){
        AlertDialog.Builder dialog = new AlertDialog.Builder(OnMyWayActivity.this);
        dialog.setTitle(getResources().getString(R.string.cancel_ride)+"?");
        dialog.setMessage(getResources().getString(R.string.cancelnotallowed));
        // The button has no action of its own; the dialog closes when it is tapped.
        dialog.setPositiveButton(getResources().getString(R.string.backtrip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
            }
        });


        // Same fixed number and CALL_PHONE check as the support button.
        dialog.setNeutralButton(getResources().getString(R.string.calloffice),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                        phoneIntent.setData(Uri.parse("tel:555000123"));
                        if (ActivityCompat.checkSelfPermission(OnMyWayActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                            return;
                        startActivity(phoneIntent);
                    }
                });

        // Kept in a field so onStop can dismiss the dialog if it is still showing.
        cancelRideDialog = dialog.create();
        cancelRideDialog.show();
    }

    /**
     * Sends cancelRequest through PostDataTask with the request id, the driver id and, when known,
     * the last location. It needs currentRequest to be non-null.
     */
    private void postCancelRide() {
        // Any earlier progress dialog is closed before a new one is handed to the task.
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        syncProgressDialog = new ProgressDialog(this);

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "cancelRequest";

        requestData.add(new Pair("request_id", currentRequest.getRequestId()));
        requestData.add(new Pair("driver_id", DriverDetails.getId(this)));

        // The coordinates are optional; without a cached fix the request carries only the two ids.
        Location location = App.getGoogleApiHelper().getLastLocation();
        if(location!=null){
            requestData.add(new Pair("loc_latitude", Double.toString(location.getLatitude())));
            requestData.add(new Pair("loc_longitude", Double.toString(location.getLongitude())));
        }

        // The application context is passed so the task does not hold onto this activity.
        PostDataTask postDataTask=new PostDataTask(this.getApplicationContext(), syncProgressDialog, api, 6, requestData, currentRequest, 0);
        postDataTask.execute();

    }




    /**
     * Starts Google Maps navigation to the value stored under "lastlocation". Because the Intent
     * is made explicit, startActivity throws ActivityNotFoundException when Google Maps is not
     * installed.
     */
    public void navigatetopickup2(View v)
    {


        SharedPreferences sp=this.getSharedPreferences("File1", Context.MODE_PRIVATE);
        // When nothing is stored, the placeholder "def111" is sent as the navigation query.
        String uri= sp.getString("lastlocation", "def111");

        Uri gmmIntentUri = Uri.parse("google.navigation:q="+uri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
// Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

// Attempt to start an activity that can handle the Intent
        startActivity(mapIntent);


    }
    /**
     * Blocks the arrival report while the car is moving and otherwise asks the driver to confirm
     * it.
     */
    public void postArrived(View v){
        LocationManager systemService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location.getSpeed is in metres per second, so 11 m/s is about 39.6 km/h. A reported 12
        // m/s shows the warning, while 10 m/s shows the confirmation.
        double speedThreshold = 11;
            Location myLocation = Utilities.getLocation(this);
        // Without a fix the speed is unknown, and the driver is asked to confirm as when stopped.
        if (myLocation != null && myLocation.getSpeed() > speedThreshold) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(OnMyWayActivity.this);
            dialog.setTitle(getResources().getString(R.string.warning));
            dialog.setMessage(getResources().getString(R.string.car_still_moving_dialog));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });

            warningDialog = dialog.create();
            warningDialog.show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(OnMyWayActivity.this);
            dialog.setTitle(getResources().getString(R.string.arrived_for_pickup)+"?");


            // "Yes" sits on the negative button and "No" on the positive one, so keep the actions
            // with their labels if the buttons are moved.
            dialog.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Log.d("fromonmyway",":"+currentRequest);
                    try{
                    // The intent is built before finish, because finish leads to onDestroy, which
                    // clears currentRequest.
                    Intent i=ArrivedActivity.newIntent(OnMyWayActivity.this,currentRequest);
                    // Arrival time is stored as epoch milliseconds in text form.
                    DriverDetails.putArrivedAt(getApplicationContext(),""+System.currentTimeMillis());
                    startActivity(i);
                    finish();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
            dialog.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });


            arrivedDialog = dialog.create();
            arrivedDialog.show();
        }
    }

    public void showonmyway(){

    }

    /**
     * Sends sendOnMyWay for the current request through PostDataTask, replacing any progress
     * dialog still open. It needs currentRequest to be non-null, which onCreate checks.
     */
    private void postOnMyWay() {
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        syncProgressDialog = new ProgressDialog(this);

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "sendOnMyWay";

        requestData.add(new Pair("request_id", currentRequest.getRequestId()));
        Log.e("req_idonmway", ":" + currentRequest.getRequestId());
        new PostDataTask(this.getApplicationContext(), syncProgressDialog, api, 1, requestData, currentRequest, 0).execute();

    }

    /**
     * Asks for the map only while mMap is null; setUpMap runs once the map is ready and non-null.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        mMap = googleMap;
                        setUpMap();
                    }
                }
            });
        }
    }

    private void checkLocationSettings() {

    }

    double latitude, longitude;

    /**
     * Runs on the main thread from onMapReady. The camera and markers are set first, then
     * recentring is queued for a later pass of the main loop.
     */
    private void setUpMap() {
        checkLocationSettings();

        adjustCamera();

        Handler hh = new Handler();
        hh.post(new Runnable() {
            @Override
            public void run() {
                Location location = Utilities.getLocation();
                if (location != null) {
                    recenter(location.getLatitude(), location.getLongitude());
                }
            }
        });
    }

    /**
     * Needs the map and at least two points, because a line needs two ends. It draws them in order
     * as one polyline.
     */
    private void drawPrimaryLinePath(ArrayList<LatLng> latlng) {
        if (mMap == null) {
            return;
        }

        if (latlng.size() < 2) {
            return;
        }

        PolylineOptions options = new PolylineOptions();

        // The colour is in AARRGGBB form: full blue at about 80% opacity.
        options.color(Color.parseColor("#CC0000FF"));
        options.width(15);
        options.visible(true);

        for (int i = 0; i < latlng.size(); i++) {
            options.add(latlng.get(i));
        }

        mMap.addPolyline(options);
    }

    /**
     * Places the camera, the pickup marker and the driver marker, then starts the route fetch.
     * Everything after the camera move sits inside the currentRequest check, so with no request
     * only the camera moves.
     */
    private void adjustCamera() {
        Location lastLocation = Utilities.getLocation();
        Log.e("adjcam",":"+lastLocation);
        // Without a fix, the latitude and longitude fields keep their previous values: the last
        // onLocationChanged position, or 0,0 before any update.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        final CameraUpdate center =
                CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        final CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
        // The jump to the center comes first, then the zoom to 13 is animated from there.
        mMap.moveCamera(center);
        mMap.animateCamera(zoom);
        if (currentRequest != null) {
            Log.e("curr loc",":"+currentRequest.getPickupLocation().getLatitude());
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(currentRequest.getPickupLocation().getLatitude(), currentRequest.getPickupLocation().getLongitude()))
                    .title("Pickup Location")
                    .snippet(currentRequest.getPickupAddress())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        // Both permissions must be granted before the map's own location layer is touched; it is
        // switched off, leaving the custom driver marker.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(false);
        }
        mMap.setTrafficEnabled(false);
        final Location driverLocation=Utilities.getLocation(this);
        Log.e("curr LL",":"+driverLocation);

            if(driverLocation!=null){
                MarkerOptions mm=new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_blackmarker))
                        .position(new LatLng(driverLocation.getLatitude(), driverLocation.getLongitude()))
                        .flat(true);



                driverMarker=mMap.addMarker(mm);


            }
            // With no fix the route has no start, so none is drawn.
            if (driverLocation == null)
                return;
            // Copied from the driver fix so the pickup Location has a provider, then only its
            // coordinates are replaced.
            final Location pickupLocation=new Location(driverLocation);
            pickupLocation.setLatitude(currentRequest.getPickupLocation().getLatitude());
            pickupLocation.setLongitude(currentRequest.getPickupLocation().getLongitude());
            Log.e("curr ll2",":"+pickupLocation);
            Location cachedLocation=App.getGoogleApiHelper().getLastLocation();
            Log.e("curr ll3", ":" + pickupLocation);
            // Fetches the driving directions off the UI thread and draws the route from the step start points
            Thread t = new Thread(new Runnable()

            {
                public void run() {
                    Log.d("entered777", ":");
                    GMapV2Direction md = new
                            GMapV2Direction(OnMyWayActivity.this);
                    // Blocking HTTP work, which is why it runs on this thread. A null result skips
                    // drawing entirely.
                    String directionsJson = md.getDocument(new
                            LatLng(driverLocation.getLatitude(),driverLocation.getLongitude()), new LatLng(pickupLocation.getLatitude(),pickupLocation.getLongitude()), "driving");
                    Log.d("entered7772",":");
                    if (directionsJson != null) {
                        Log.d("entered7773", ":");

                        // Replaced on each fetch, so a redraw uses only the newest route.
                        routePoints = new ArrayList<LatLng>();
                        try {
                            JSONObject jo = new JSONObject(directionsJson);

                            JSONArray routes = jo.getJSONArray("routes");
                            // Only the first route and its first leg are used; an empty array
                            // throws, and the error is logged by the catch below.
                            JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
                            JSONArray steps = legs.getJSONObject(0).getJSONArray("steps");
                            for (int i = 0; i < steps.length(); i++) {
                                JSONObject start_loc = steps.getJSONObject(i).getJSONObject("start_location");
                                double startlat = Double.parseDouble(start_loc.getString("lat"));
                                double startlng = Double.parseDouble(start_loc.getString("lng"));
                                LatLng stepStart = new LatLng(startlat, startlng);


                                routePoints.add(stepStart);

                            }
                            // The line runs through the start of each step and ends at the pickup
                            // point. For example, three steps give four points.
                            routePoints.add(new LatLng(pickupLocation.getLatitude(), pickupLocation.getLongitude()));


                            // Map objects must be changed on the main thread, so the drawing is
                            // posted back to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawPrimaryLinePath(routePoints);
                                }
                            });
                        } catch (Exception e) {
                            Log.d("exce777", ":" + e);
                            e.printStackTrace();
                        }
                    }
                }});
            t.start();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Also removes the location listener, this time without a permission check, and closes every
     * dialog this screen may have open so none outlives its window.
     */
    @Override
    public void onStop() {
        super.onStop();
        App.getGoogleApiHelper().removeLocationListener(this);
        if (cancelRideDialog != null) {
            cancelRideDialog.dismiss();
        }
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
        if (arrivedDialog != null) {
            arrivedDialog.dismiss();
        }

        if (gpsDisabledDialog != null) {
            gpsDisabledDialog.dismiss();
        }
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }


    }

    @Override
    public void onLocationChanged(Location location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        // Recentres on the 1st update and then on every 5th after it (counts 0, 5, 10 …), which
        // limits camera animations. The stored coordinates are updated every time.
        if (locationUpdateCount % 5 == 0) {
            recenter(location.getLatitude(), location.getLongitude());
        }
        locationUpdateCount++;
    }

}
