/*
 * Runs the in-progress ride screen for a driver: it shows trip details and a map, and it measures
 * moving distance, waiting time and total time while the ride runs. A one-second Handler loop in
 * tick reads the latest fix and updates the counters. Every few ticks it persists them through
 * SaveTrip and posts progress to the server on worker threads. GPS-based distance builds up in
 * tempDistance and is periodically reconciled against a road-distance query in calcdist. The ride
 * request arrives through a static field set by newIntent, and the end-ride dialog sends the final
 * update and the endRide call. A restored ride reloads its counters from intent extras instead of
 * starting at zero.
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
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that drives a started ride and receives fused location callbacks between onResume and
 * onDestroy.
 */
public class RideStartedAc extends AppCompatActivity implements LocationListener {

    /**
     * Latest speed accepted by onLocationChanged, taken only when at least four seconds have
     * passed since the previous callback.
     */
    private float currspeed;
    private AlertDialog endRideDialog;
    private AlertDialog gpsDisableDialog;
    private ProgressDialog syncProgressDialog;

    /**
     * Static so that newIntent can hand the request over before the activity exists; onDestroy
     * clears it, and onCreate falls back to CreateRequest when it is null.
     */
    private static Request currentRequest;
    double latitude;
    double longitude;
    GoogleMap mMap;

    private TextView rideCalculationsMovingDistance;
    TextView rideCalculationsNetWaiting;
    TextView rideCalculationsTotalTime;


    /**
     * Waiting counters count one-second ticks spent at or below speedThreshold; seconds roll over
     * into minutes at 60.
     */
    private int netWaitingSeconds;
    private int netWaitingMinutes;
    private int net;
    /**
     * Total ride time in minutes and seconds, advanced once per tick whatever the speed.
     */
    private int totalMinutes;
    private int totalSeconds;

    /**
     * Compared with Location.getSpeed, which is in metres per second, so 5.56 is about 20 km/h;
     * slower ticks count as waiting, faster ones may add distance.
     */
    double speedThreshold = 5.56;

    /**
     * netDist is the confirmed moving distance in km; tempDistance is GPS distance in km not yet
     * reconciled by calcdist.
     */
    double netDist = 0;
    double tempDistance = 0;
    /**
     * Reference point for the per-tick GPS step; it only advances when a step is counted, so short
     * slow movements add up until one qualifies.
     */
    Location previousLocation;
    /**
     * Counts callbacks accepted by onLocationChanged; recentering starts once two have been
     * accepted.
     */
    int locationUpdates = 0;

    Handler handler;
    Runnable runnable;
    /**
     * Cleared by onPause only after the ride has ended, which stops tick from rescheduling itself.
     */
    boolean keepRunning = true;
    long inittime, nowtime;
    /**
     * One-second tick counter; the modulo checks in tick schedule saving, posting and
     * reconciliation from it.
     */
    int tickCount = 0;
    /**
     * Set to 1 when the driver confirms ending the ride.
     */
    int rideEnded = 0;

    Location currentLocation;
    Location lastLocation;
    /**
     * Origin of the next road-distance query; calcdist moves it to the queried point after each
     * attempt.
     */
    Location initialLocation;
    DataObjectManager mDBManager;

    /**
     * Stores the request in the static field instead of the intent, so the caller must launch the
     * returned intent before another ride overwrites currentRequest.
     */
    public static Intent newIntent(Context packageContext, Request request) {
        currentRequest = request;
        return new Intent(packageContext, RideStartedAc.class);
    }

    private String TAG = RideStartedAc.class.getSimpleName();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the shared request, location listener and pending tick stops further updates
        // from reaching this instance after it is gone.
        currentRequest = null;
        App.getGoogleApiHelper().removeLocationListener(this);
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the counter lets the next two saves in tick append to the SaveTrip state log
        // again after a resume.
        stateLogCount = 0;

        if (rideEnded == 1) {
            keepRunning = false;
        }
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG + RideStartedAc.class.getSimpleName(), "onPause: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, ":");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_started);
        // Starting a ride resets the three held amounts in Requests2 to "0.0" and commits at once.
        SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
        SharedPreferences sp2 = getSharedPreferences("Requests2", MODE_PRIVATE);
        Log.d(TAG, sp2.getString("lastholdcollectedcash", "0.0") + "");

        SharedPreferences.Editor ed2 = sp2.edit();
        ed2.putString("lastholdcollectedcash", "0.0");
        ed2.putString("lastholdblnc", "0.0");
        ed2.putString("lastholdfare", "0.0");
        ed2.commit();

        // A stored destination of "0,0" or "0.0,0.0" means the trip has no destination, so the
        // address view shows the client_will text; the default "def111" matches neither, so a
        // missing key leaves the view empty.
        if (sp.getString("lastlocation2", "def111").equals("0,0") ||
                sp.getString("lastlocation2", "def111").equals("0.0,0.0")) {
            ((TextView) findViewById(R.id.dest_address))
                    .setText(getResources().getString(R.string.client_will));
        }
        Log.d(TAG, ":sps");
        nowtime = System.currentTimeMillis();
        // Backdating inittime by four seconds lets the first onLocationChanged pass its
        // four-second gap check.
        inittime = nowtime - 4000;
        rideCalculationsNetWaiting = (TextView) findViewById(R.id.net_waiting);
        rideCalculationsTotalTime = (TextView) findViewById(R.id.total_time);
        Log.d(TAG, ":" + findViewById(R.id.traffic));
        findViewById(R.id.traffic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mMap != null) {
                        if (mMap.isTrafficEnabled()) {
                            Toast.makeText(RideStartedAc.this, "Disabling traffic...", Toast.LENGTH_SHORT).show();
                            mMap.setTrafficEnabled(false);
                        } else {
                            Toast.makeText(RideStartedAc.this, "Enabling traffic...", Toast.LENGTH_SHORT).show();
                            mMap.setTrafficEnabled(true);
                        }
                    } else {
                        Toast.makeText(RideStartedAc.this, "map not ready yet", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.d(TAG + "big err", ":" + e);
                }
            }
        });
        Log.d(TAG, ":");
        try {
            Log.d(TAG, ":");

            Log.d(TAG, ":");
            rideCalculationsMovingDistance = (TextView) findViewById(R.id.moving_distance);
            mDBManager = new DataObjectManager(this);
            runnable = new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            };
            handler = new Handler();


            // A fresh ride starts at 0 km; a restored one first reads the saved distance, though
            // the intent extra read further down replaces it.
            if (getIntent().getStringExtra("loadprevstate") == null) {
                netDist = 0.0;
            } else {
                netDist = SaveTrip.getRideStartedNetDist(this);
            }
            tempDistance = 0.0;

            Log.d(TAG, ":" + currentRequest);
            if (currentRequest == null) {
                // When no request was handed over, the current request is rebuilt from stored data
                // through CreateRequest.
                currentRequest = CreateRequest.createRequest(this);
            }
            ((TextView) findViewById(R.id.cname)).append("" + currentRequest.getCustomerName());
            try {
                // If reading the fix throws, the pickup location becomes the starting point;
                // previousLocation is the same object, so later edits to initialLocation also move
                // it.
                initialLocation = Utilities.getLocation(this);
                if (initialLocation != null) {
                    latitude = initialLocation.getLatitude();
                    longitude = initialLocation.getLongitude();
                }
            } catch (Exception e) {
                initialLocation = currentRequest.getPickupLocation();
                e.printStackTrace();
            }
            previousLocation = initialLocation;
            Log.d(TAG + "obtdCAARLOCK", ":" + initialLocation);
            if (initialLocation != null) {
                Log.d(TAG + "obtdCAARLOCK", ":" + initialLocation.getLatitude());
                Log.d(TAG + "obtdCAARLOCK", ":" + initialLocation.getLongitude());
            }

            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The map loads asynchronously; markers and camera are set in setUpMap once it is
            // ready.
            setUpMapIfNeeded();

            Log.d(TAG + "instrtride", currentRequest + ":");
            if (currentRequest != null) {
                // postStartedRide sends startRide only for a fresh ride, not for a restored one.
                postStartedRide();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        double lastLatitude = getIntent().getDoubleExtra("lastlat", 0.0);
        double lastLongitude = getIntent().getDoubleExtra("lastlong", 0.0);

        if (getIntent().getStringExtra("loadprevstate") != null) {
            // For a restored ride, the saved last point replaces the start coordinates in place,
            // but only when both values are non-zero and a start location exists.
            if (lastLatitude != 0.0 && lastLongitude != 0.0 && initialLocation != null) {
                initialLocation.setLatitude(lastLatitude);
                initialLocation.setLongitude(lastLongitude);
            }
            // latitude and longitude take the live fix, and then currentLocation is overwritten
            // with the trip's saved first point, which is stored again as the first position.
            currentLocation = Utilities.getLocation(this);
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                currentLocation.setLatitude(getIntent().getDoubleExtra("firstlat", 0.0));
                currentLocation.setLongitude(getIntent().getDoubleExtra("firstlong", 0.0));

                DriverDetails.putFirstLat(this, currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            // The restored counters come from intent extras; waiting and total time both start
            // from the same nets and netm values.
            netDist = getIntent().getDoubleExtra("netDist", 0.0);
            netWaitingSeconds = getIntent().getIntExtra("nets", 0);
            netWaitingMinutes = getIntent().getIntExtra("netm", 0);

            totalSeconds = getIntent().getIntExtra("nets", 0);
            totalMinutes = getIntent().getIntExtra("netm", 0);

            // SaveTrip keeps a running state string; restoring appends to it, while a fresh start
            // replaces it.
            SaveTrip.putState(this,
                    SaveTrip.getState(this) +
                            ", loadprevstate Dist: " + netDist + ":time :" + netWaitingMinutes + ":" + netWaitingSeconds);
            Log.d(TAG + ":loadingfromsave", SaveTrip.getRideStartedWaitSecs(this) + ":" + netWaitingSeconds);
        } else {
            SaveTrip.putState(this, "oncreate Dist: " + netDist + ":time :" + netWaitingMinutes + ":" + netWaitingSeconds);
        }

        // Starts the one-second tick loop; each tick reschedules the next while keepRunning holds.
        handler.postDelayed(runnable, 1000);
        // Trip details on screen come from a freshly built request, separate from currentRequest.
        Request request2 = CreateRequest.createRequest(this);
        TextView tvdest = (TextView) findViewById(R.id.dest_address);
        TextView tvrqid = (TextView) findViewById(R.id.trip_id);
        TextView tvtype = (TextView) findViewById(R.id.car_type);
        TextView tvtime = (TextView) findViewById(R.id.pickup_time);
        TextView tvnote = (TextView) findViewById(R.id.ttalbl);
        Button btsupport = (Button) findViewById(R.id.call_support);
        ImageView btcall = (ImageView) findViewById(R.id.call);
        ImageView btsms = (ImageView) findViewById(R.id.sms);

        // Keeps the no-destination text set above.
        if (tvdest.getText().length() == 0) {
            tvdest.setText(request2.getDropoffAddress());
        }
        SharedPreferences requestPrefs = getSharedPreferences("Requests2", MODE_PRIVATE);
        // The pickup time is appended to the label's existing text, with "NONE" when it is not
        // stored.
        tvtime.append(requestPrefs.getString("ptime", "NONE"));
        tvrqid.setText("#" + request2.getRequestId());
        tvtype.setText(request2.getCarType2());
        tvnote.append(request2.getDriverNotes());
        btsupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String num = "5550100";
                Intent phoneIntent = new Intent(android.content.Intent.ACTION_CALL);
                phoneIntent.setData(Uri.parse("tel:" + num));
                // The call starts only when CALL_PHONE is granted; otherwise the click does
                // nothing.
                if (ActivityCompat.checkSelfPermission(RideStartedAc.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(phoneIntent);
                }

            }
        });
        btcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phonenum = DriverDetails.getCustNo(RideStartedAc.this);
                Intent phoneIntent = new Intent(android.content.Intent.ACTION_CALL);
                phoneIntent.setData(Uri.parse("tel:" + phonenum));
                if (ActivityCompat.checkSelfPermission(RideStartedAc.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(phoneIntent);
                }
            }
        });
        btsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phonenum = DriverDetails.getCustNo(RideStartedAc.this);
                Uri uri = Uri.parse("smsto:" + phonenum);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                // Opens the messaging app addressed to the customer number with an empty body.
                it.putExtra("sms_body", "");
                startActivity(it);
            }
        });
        findViewById(R.id.end_ride).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endRide2(v);
            }
        });
    }

    /**
     * Runs on a worker thread started by tick and reconciles pending GPS distance with the driving
     * distance from initialLocation to the given point. It reads and writes netDist, tempDistance
     * and initialLocation, which tick also uses.
     */
    public void calcdist(Location location) {
        String requestURL = "https://maps.googleapis.com/maps/api/distancematrix/json?" +
                "origins=" + initialLocation.getLatitude() + "," + initialLocation.getLongitude() +
                "&destinations=" + location.getLatitude() + "," + location.getLongitude() +
                "&mode=driving&" +
                "language=en&" +
                "key=" + getResources().getString(R.string.google_maps_api_key);
        // The API key is left out of the log
        Log.d(TAG + "requestURL", "" + requestURL.substring(0, requestURL.indexOf("&key=")));
        HttpURLConnection httpconn;
        StringBuilder response = new StringBuilder();
        BufferedReader input;
        try {
            httpconn = (HttpURLConnection) (new URL(requestURL).openConnection());
            httpconn.setConnectTimeout(3 * 1000);
            // On a non-200 reply the response stays empty, the JSON parse below throws, and the
            // catch keeps the GPS estimate instead.
            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
                String strLine = null;
                while ((strLine = input.readLine()) != null) {
                    response.append(strLine);
                }
                input.close();
            }
            String jsonOutput = response.toString();
            Log.d(TAG + "response", jsonOutput);
            org.json.JSONObject jsonObject = new org.json.JSONObject(jsonOutput);
            org.json.JSONArray array = jsonObject.getJSONArray("rows");
            org.json.JSONObject ob = array.getJSONObject(0);
            org.json.JSONArray elt = ob.getJSONArray("elements");
            org.json.JSONObject jso = elt.getJSONObject(0);

            String distance;
            // Stays "none" when the first element has no distance object, for example when no
            // route is found.
            distance = "none";
            try {
                org.json.JSONObject dist = jso.getJSONObject("distance");
                distance = (dist.getString("text"));
            } catch (Exception e) {
                Log.d(TAG + "hugeexception2", e.toString(), e.getCause());
            }
            Log.d(TAG + "Distance", ":" + distance);

            // Without a road distance, the GPS estimate is accepted as it is and the origin moves
            // to this point.
            if (distance.equals("") || distance.equals("none")) {
                netDist += tempDistance;
                Log.d(TAG + "Update Distance " + "KM +", ":" + tempDistance + "");
                tempDistance = 0.0;
                initialLocation = location;
                return;
            }
            // The text reply is turned into km: "1.2 km" keeps factor 1 and gives 1.2, while "850
            // m" takes factor 1000 and gives 0.85.
            int factor = 1;
            if (distance.endsWith(" km")) {
                factor = 1;
            } else if (distance.endsWith(" m")) {
                factor = 1000;
            }
            if (distance.endsWith(" km") || distance.endsWith(" m")) {
                distance = distance.substring(0, distance.indexOf(' '));
            }
            final double dis = Double.parseDouble(distance) / factor;
            // Only the smaller value is added: with 0.9 km pending and a road distance of 0.85 km,
            // netDist grows by 0.85.
            netDist += Math.min(tempDistance, dis);


            Log.d(TAG + "Update Distance " + "KM +", ":" + dis + "");
            tempDistance = 0.0;
            initialLocation = location;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            // Any failure falls back to adding the full GPS estimate, so pending distance is never
            // dropped.
            e.printStackTrace();
            netDist += tempDistance;
            Log.d(TAG + "Update Distance " + "KM +", ":" + tempDistance + "");
            tempDistance = 0.0;
            initialLocation = location;
        }
    }

    /**
     * Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Moves the camera to the point at zoom 14, or shows a toast if the map is not ready yet.
     */
    private void recenter(double latitude, double longitude) {
        try {
            if (mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14.0f));
            } else {
                Toast.makeText(this, "map not ready", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "err: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs once a second on the main thread through handler. It counts waiting and total time,
     * adds GPS distance, and schedules saving and posting by tickCount.
     */
    public void tick() {
        tickCount++;
        final Location location = Utilities.getLocation(this);
        // On the first tick of a fresh start there is no current location yet, and the trip's
        // first position is stored. A restored ride has it from onCreate.
        if (currentLocation != null) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        } else {
            DriverDetails.putFirstLat(this, location.getLatitude(), location.getLongitude());
        }
        currentLocation = location;
        // Metres from the last counted point to the new fix.
        double dis = SphericalUtil.computeDistanceBetween(
                new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()),
                new LatLng(location.getLatitude(), location.getLongitude()));
        // The route point is recorded on the first tick and then every 120 ticks, about every two
        // minutes.
        if (tickCount == 1 || tickCount % 120 == 0) {
            org.json.JSONObject jo = new org.json.JSONObject();
            try {
                jo.put("lat", "" + location.getLatitude());
                jo.put("lng", "" + location.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
            }

            DriverDetails.putAllLatLngs(this, jo);
        }
        // Every tenth tick, progress is posted on a new thread with the trip's first position
        // added to the extra data.
        if (tickCount % 10 == 0) {
            Thread savetripinfo = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        postSaveTripInfo(""
                                + DriverDetails.getAdditionalData(RideStartedAc.this, null)
                                .put("firstlat", DriverDetails.getFirstLat(RideStartedAc.this)));
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            savetripinfo.start();
        }
        if (lastLocation == null) {
            lastLocation = location;
        }

        // Every fourth tick, a step longer than 10 m counts only while moving above
        // speedThreshold: a 25 m step at 8 m/s adds 0.025 km to tempDistance.
        if (tickCount % 4 == 0 && dis > 10) {
            float speed = location.getSpeed();
            if (speed > speedThreshold) {
                tempDistance += dis / 1000;
                Log.d(TAG + "temp_distance", "" + (dis / 1000));
                previousLocation = location;

                // Every twentieth tick, which is also a fourth tick, a reconciliation query starts
                // if the point is more than 10 m from the last query origin.
                if (tickCount % 20 == 0) {
                    if (initialLocation.distanceTo(location) > 10f) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                calcdist(location);
                            }
                        });
                        t.start();
                    }
                }
            }
        }

        if (tickCount % 4 == 0 && dis > 10) {
            showuitoast("SPEED : "+location.getSpeed()+
                    "\nw : " + netWaitingMinutes + "m " + netWaitingSeconds + "s");
        }
        if (rideCalculationsMovingDistance != null) {
            rideCalculationsMovingDistance
                    .setText(new DecimalFormat("#.##").format(netDist) + " km");
        }
        // currentLocation now holds this tick's fix, so a slow tick adds a waiting second.
        if (currentLocation
                .getSpeed() <= speedThreshold) {
            netWaitingSeconds++;
        }
        // Seconds grow by one per tick, so they reach exactly 60 before rolling over.
        if (netWaitingSeconds == 60) {
            netWaitingSeconds = 0;
            netWaitingMinutes++;
        }
        // Waiting time is saved every fourth tick; stateLogCount limits the state-log entries to
        // the first two saves after a resume.
        if (tickCount % 4 == 0) {
            try {
                stateLogCount++;
                SaveTrip.putRideStartedWaitingSecs(this, netWaitingSeconds);
                SaveTrip.putRideStartedWaitingMins(this, netWaitingMinutes);
                if(stateLogCount<=2) {
                    SaveTrip.putState(this,
                            SaveTrip.getState(this) + tickCount + "<--c:" + "saved" + netWaitingMinutes + ":" + netWaitingSeconds+"--");
                }
            } catch (Exception e) {
                if(stateLogCount<=2){
                    SaveTrip.putState(this, SaveTrip.getState(this) + ":" + "NOTsaved"+e);
                }
            }
            Log.d(TAG + "saved", SaveTrip.getRideStartedWaitSecs(this) + ":" + netWaitingSeconds);
        }

        Log.d(TAG + "hereinstrt", netWaitingMinutes + ":" + netWaitingSeconds);
        Log.d(TAG + "hereinstrt", rideCalculationsNetWaiting + ":" + rideCalculationsTotalTime);
        if (rideCalculationsNetWaiting != null) {
            rideCalculationsNetWaiting
                    .setText(netWaitingMinutes + "m " + netWaitingSeconds + "s");
        }
        Log.d(TAG + "hereinstrt", netWaitingMinutes + ":" + netWaitingSeconds);
        Log.d(TAG + "hereinstrt", rideCalculationsNetWaiting + ":" + rideCalculationsTotalTime);
        // The total shown is the value before this tick's increment, so the first tick displays 0m
        // 0s.
        if (rideCalculationsTotalTime != null) {
            rideCalculationsTotalTime
                    .setText(totalMinutes + "m " + totalSeconds + "s");
        }
        totalSeconds++;
        if (totalSeconds == 60) {
            totalSeconds = 0;
            totalMinutes++;
        }
        // This save follows totalSeconds rather than tickCount, so it runs when the seconds are 0,
        // 4, 8 and so on, including right after a rollover to a new minute.
        if (totalSeconds % 4 == 0) {
            try {
                SaveTrip.putTotalTimeSeconds(this, totalSeconds);
                SaveTrip.putTotalTimeMins(this, totalMinutes);
                SaveTrip.putRideStartedNetDist(this, netDist);
                if(stateLogCount<=2){
                SaveTrip.putState(this,
                        SaveTrip.getState(this) + tickCount + "<--c:" + "saved2:" + netDist+"--");
                }
            } catch (Exception e) {
                if(stateLogCount<=2){
                    SaveTrip.putState(this, SaveTrip.getState(this) + ":" + "NOTsaved2:"+e);
                }
            }
        }
        // The loop stops when keepRunning is false, or when onDestroy removes the next tick. onPause
        // sets keepRunning only after the ride has ended, so before then ticks continue while
        // paused.
        if (keepRunning) {
            handler.postDelayed(runnable, 1000);
        }
    }

    private void showuitoast(final String s) {
    }

    /**
     * Called from worker threads. Nothing is sent before a current location exists; otherwise it
     * posts the distance, the waiting time as "m:s", the stored route points, the current
     * "lat,lng" and the extra JSON string.
     */
    private void postSaveTripInfo(String s) throws org.json.JSONException {
        if (currentLocation == null) {
            return;
        }
        PostTripInfo.postUpdateInfoToServer(
                this,
                netDist + "",
                netWaitingMinutes + ":" + netWaitingSeconds,
                DriverDetails.getAllLatLngs(this),
                currentLocation.getLatitude() + "," + currentLocation.getLongitude(),
                s);
    }

    /**
     * Asks for confirmation before ending the ride. The yes label sits on the negative button and
     * no on the positive one.
     */
    public void endRide2(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getResources().getString(R.string.end_ride) + "?");
        dialog.setNegativeButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        rideEnded = 1;
                        SharedPreferences sp = getSharedPreferences("Requests2", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        // Seconds stay below 60, so the integer division adds 0 and only the
                        // minutes are stored: 3 minutes 45 seconds gives "3".
                        ed.putString("waitingafter", netWaitingMinutes + netWaitingSeconds / 60 + "");
                        ed.putString("movingdist2", netDist + "");
                        ed.commit();

                        SaveTrip.putState(RideStartedAc.this,
                                SaveTrip.getState(RideStartedAc.this)+":"
                                +"endride"+netDist+":time:"+
                                netWaitingMinutes+":"+netWaitingSeconds+"--");

                        // The final progress post carries ride "ended"; endRide is sent afterwards
                        // on the UI thread even if that post throws.
                        Thread savetripinfo = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    postSaveTripInfo("" + new org.json.JSONObject(""
                                            + DriverDetails.getAdditionalData(RideStartedAc.this, null))
                                            .put("ride", "ended"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postRideEnded();
                                    }
                                });
                            }
                        });
                        savetripinfo.start();

                        // The end position is stored only when a fix has been seen.
                        if (currentLocation != null) {
                            DriverDetails.putLastLat(RideStartedAc.this,
                                    currentLocation.getLatitude(), currentLocation.getLongitude());
                        }

                    }
                });
        dialog.setPositiveButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        endRideDialog = dialog.create();
        endRideDialog.show();
    }

    /**
     * Opens turn-by-turn navigation to the stored destination string, or shows the no-destination
     * message when the stored value is a zero coordinate.
     */
    public void navigatetodest2(View v) {
        SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
        if (sp.getString("lastlocation2", "def111").equals("0,0") ||
                sp.getString("lastlocation2", "def111").equals("0.0,0.0")) {

            android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);
            adb.setMessage(getResources().getString(R.string.client_will));
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            adb.show();
            return;
        }
        String s = sp.getString("lastlocation2", "def111");
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + s);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * Marks the ride as ended in File1 and sends endRide with the request id, the last known
     * coordinates and the waiting minutes. Without a request it only shows a toast.
     */
    private void postRideEnded() {
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        syncProgressDialog = new ProgressDialog(this);
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "endRide";
        SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("accept", "ended");
        ed.commit();

        if (currentRequest == null) {
            currentRequest = CreateRequest.createRequest(this);
        }
        if (currentRequest == null) {
            Toast.makeText(this, "Invalid request!", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The code 4 is passed where startRide passes 3.
            requestData.add(new Pair<>("request_id", currentRequest.getRequestId()));
            requestData.add(new Pair<>("loc_latitude", Double.toString(latitude)));
            requestData.add(new Pair<>("loc_longitude", Double.toString(longitude)));
            requestData.add(new Pair<>
                    ("waitingafter", netWaitingMinutes + netWaitingSeconds / 60 + ""));
            (new PostDataTask(
                    this,
                    syncProgressDialog,
                    api,
                    4,
                    requestData,
                    currentRequest,
                    0
            )).execute();
        }

    }

    /**
     * Sends startRide with the request id and the current coordinates, only on a fresh start,
     * using the application context.
     */
    private void postStartedRide() {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "startRide";

        requestData.add(new Pair<>("request_id", currentRequest.getRequestId()));
        requestData.add(new Pair<>("loc_latitude", Double.toString(latitude)));
        requestData.add(new Pair<>("loc_longitude", Double.toString(longitude)));

        if (getIntent().getStringExtra("loadprevstate") == null) {
            if (syncProgressDialog != null) {
                syncProgressDialog.dismiss();
            }
            syncProgressDialog = new ProgressDialog(this);
            Log.d(TAG + "rqqid", ":" + currentRequest.getRequestId());
            (new PostDataTask(
                    getApplicationContext(),
                    syncProgressDialog,
                    api,
                    3,
                    requestData,
                    currentRequest,
                    0
            )).execute();
        }
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            map.getMapAsync(new OnMapReadyCallback() {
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

    /**
     * Centres the camera once right away, then again four seconds later on a newer fix when one is
     * available.
     */
    private void setUpMap() {
        checkLocationSettings();
        adjustCamera();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Location location = Utilities.getLocation(RideStartedAc.this);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    recenter(location.getLatitude(), location.getLongitude());
                }
            }
        }, 4000);
    }

    /**
     * Centres the map on the current fix or, when there is none, on the stored latitude and
     * longitude (0,0 if no fix was ever read), then zooms to 10. It adds green pickup and default
     * dropoff markers when a request is present.
     */
    private void adjustCamera() {
        Location lastLocation = Utilities.getLocation(this);
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(10);
        mMap.moveCamera(center);
        mMap.animateCamera(zoom);
        if (currentRequest != null) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(
                            currentRequest.getPickupLocation().getLatitude(),
                            currentRequest.getPickupLocation().getLongitude()))
                    .title("Pickup Location")
                    .snippet(currentRequest.getPickupAddress())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(
                            currentRequest.getDropoffLocation().getLatitude(),
                            currentRequest.getDropoffLocation().getLongitude()))
                    .title("Dropoff Location")
                    .snippet(currentRequest.getDropoffAddress()));

            // The my-location layer is turned on only when both fine and coarse permissions are
            // granted.
            if ((ActivityCompat
                    .checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                mMap.setMyLocationEnabled(true);
            }
            mMap.setTrafficEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener stays registered through pauses and is removed only in onDestroy.
        App.getGoogleApiHelper().addLocationListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing any visible dialogs
        if (endRideDialog != null) endRideDialog.dismiss();
        if (gpsDisableDialog != null) gpsDisableDialog.dismiss();

        if (syncProgressDialog != null) syncProgressDialog.dismiss();

    }

    // Google Api Listener Methods
    @Override
    public void onLocationChanged(Location location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        // inittime is reset on every callback, so a callback is accepted only after a gap of at
        // least four seconds. With five-second gaps, the first two are accepted and recentering
        // starts from the third.
        nowtime = System.currentTimeMillis();
        if (nowtime - inittime >= 4000) {
            currspeed = location.getSpeed();
            if (locationUpdates >= 2) {
                recenter(location.getLatitude(), location.getLongitude());
            }
            locationUpdates++;
        }
        inittime = nowtime;


    }

    private static double getDistance(Location loc1, Location loc2) {
        double earthRadius = 6371e3;
        double dlatr = loc2.getLatitude() - loc1.getLatitude();
        double dlngr = loc2.getLongitude() - loc1.getLongitude();
        double q = Math.sin(dlatr / 2) * Math.sin(dlatr / 2) +
                Math.cos(loc1.getLatitude()) * Math.cos(loc2.getLatitude()) * Math.sin(dlngr / 2) * Math.sin(dlngr / 2);
        double c = 2 * Math.atan2(Math.sqrt(q), Math.sqrt(1 - q));
        return (earthRadius * c) / 1000;
    }

    /**
     * Counts tick saves since the last onPause; state-log entries are appended only while it is at
     * most 2.
     */
    int stateLogCount = 0;
}
