/*
 * Runs the driver's screen while waiting at a pickup point. It fills in trip and customer details,
 * reports the arrival to the server, and runs a per-second waiting timer. The timer's minutes and
 * seconds are saved, so a relaunch with the loadprevstate extra resumes them. The request comes
 * through the static field set by newIntent before launch, or is rebuilt by CreateRequest when
 * absent. Each timer tick also checks the last known speed and, once per screen, shows a warning
 * dialog and plays a sound if the car is already moving fast. From here the driver can start the
 * ride, which moves on to RideStartedAc, or cancel it once five minutes have passed since arrival.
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
import android.media.MediaPlayer;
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ArrivedActivity extends AppCompatActivity {

    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private double latitude;
    private double longitude;
    private AlertDialog cancelRideDialog;
    private ProgressDialog syncProgressDialog;
    /**
     * Set by newIntent before the activity starts, and read by onCreate, the posting code and the
     * start-ride code. Being static, it is shared by all instances and is cleared again in
     * onDestroy.
     */
    private static Request currentRequest;
    private AlertDialog warningDialog;
    private AlertDialog startRideDialog;
    private MediaPlayer mediaPlayer;
    /**
     * Created with the activity on the main thread, so the timer ticks run there and waitTick may
     * touch views directly.
     */
    Handler handler = new Handler();
    /**
     * Wait counters. waitSeconds stays in 0..59 because waitTick rolls it over into waitMinutes at
     * 60.
     */
    int waitSeconds = 0;
    int waitMinutes = 0;
    /**
     * Cleared only when the ride starts; once it is false, runTimeCounter stops rescheduling the
     * tick.
     */
    private boolean isTimeCount = true;
    /**
     * Lets the speed warning fire only once for the life of this screen.
     */
    private boolean canShowStartTripWarningDialog = true;
    Runnable timeCounter;
    TextView waitingTimeView;

    /**
     * Stores the request in the static field rather than in the intent, so the returned intent
     * must be used to start this activity before another call replaces the request.
     */
    public static Intent newIntent(Context packageContext, Request r) {
        currentRequest = r;
        return new Intent(packageContext, ArrivedActivity.class);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Clearing the shared request means a launch that does not go through newIntent rebuilds
        // it through CreateRequest instead of reusing this trip.
        currentRequest = null;
        // The waiting counter stops with the screen, and the sound's player is freed.
        handler.removeCallbacks(timeCounter);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrived);
        try {
            // Looping is off, so the alert sound plays once each time waitTick starts it alongside
            // the speed warning.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alienjahz);
            mediaPlayer.setLooping(false);

            Request rr = CreateRequest.createRequest(ArrivedActivity.this);
            Log.d("222printin3", ":");
            if (rr != null) {
                rr.writeAll();
            }

            timeCounter = new Runnable() {
                @Override
                public void run() {
                    waitTick();
                }
            };
            // The warning dialog is built before the timer starts because waitTick may show it on
            // any tick.
            createTripStartWarningDialog();
            // The first tick fires after 1 s, once onCreate has returned, so waitingTimeView is
            // assigned by then.
            runTimeCounter();
            waitingTimeView = findViewById(R.id.initial_waiting);
            // Falls back to the stored request when the activity was started without newIntent, or
            // after onDestroy has cleared the field.
            if (currentRequest == null) {
                currentRequest = CreateRequest.createRequest(ArrivedActivity.this);
            }
            TextView cname = (TextView) findViewById(R.id.cname);
            cname.append(""+currentRequest.getCustomerName());
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            findViewById(R.id.traffic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mMap != null) {
                            if (mMap.isTrafficEnabled()) {
                                Toast.makeText(ArrivedActivity.this, "Disabling traffic...", Toast.LENGTH_SHORT).show();
                                mMap.setTrafficEnabled(false);
                            } else {
                                Toast.makeText(ArrivedActivity.this, "Enabling traffic...", Toast.LENGTH_SHORT).show();
                                mMap.setTrafficEnabled(true);
                            }
                        } else {
                            Toast.makeText(ArrivedActivity.this, "map not ready yet", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.d("big err", ":" + e);
                    }
                }
            });
            // The map arrives asynchronously. Until onMapReady runs, mMap is null and the traffic
            // button only reports that the map is not ready.
            setUpMapIfNeeded();
            TextView tvid = (TextView) findViewById(R.id.tvid);
            TextView tvn = (TextView) findViewById(R.id.tvname);
            TextView tvp = (TextView) findViewById(R.id.tvpickup);
            TextView tvd = (TextView) findViewById(R.id.tvdest);
            TextView tvpy = (TextView) findViewById(R.id.tvpay);
            tvid.setText(currentRequest.getRequestId());
            tvn.setText(currentRequest.getCustomerName());
            tvp.setText(currentRequest.getPickupAddress());
            tvd.setText(currentRequest.getDropoffAddress());
            tvpy.setText(currentRequest.getPaymentMethod2());
            Log.d("strting", ":");
            currentRequest.writeAll();

            // Reports the arrival to the server with a fresh progress dialog. A JSON failure is
            // logged and the rest of the setup continues.
            try {
                postDriverArrivedForPickup();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With the loadprevstate extra, the saved counters replace the zeros. The tick
            // scheduled above fires only after onCreate returns, so it counts on from the restored
            // values: a saved 2 min 36 s shows 2:37 first.
            if (getIntent().getStringExtra("loadprevstate") != null) {
                int ss = SaveTrip.getArrwSec(ArrivedActivity.this);
                waitMinutes = SaveTrip.getArrwMin(ArrivedActivity.this);
                waitSeconds = ss;
            }
            Request request2 = CreateRequest.createRequest(ArrivedActivity.this);
            TextView tvrqid = findViewById(R.id.trip_id);
            TextView tvtype = findViewById(R.id.car_type);
            TextView tvtime = findViewById(R.id.pickup_time);
            TextView tvnote = findViewById(R.id.ttalbl);
            Button btsupport = findViewById(R.id.call_support);
            ImageView btcall = findViewById(R.id.call);
            ImageView btsms = findViewById(R.id.sms);
            // The pickup time comes from the Requests2 preferences and reads NONE when no ptime
            // was stored.
            SharedPreferences sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
            tvtime.append(sp.getString("ptime", "NONE"));
            tvrqid.setText("#" + request2.getRequestId());
            tvtype.setText(request2.getCarType2());
            tvnote.append(request2.getDriverNotes());

      btsupport.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Calls the fixed support number only when CALL_PHONE is already granted; otherwise
              // the tap does nothing and no permission is requested.
              Intent phoneIntent = new Intent(Intent.ACTION_CALL);
              phoneIntent.setData(Uri.parse("tel:" + "5550100"));
              if (ActivityCompat.checkSelfPermission(ArrivedActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                  startActivity(phoneIntent);
              }
          }
      });

      btcall.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // The customer number comes from DriverDetails, not from the request shown on
              // screen.
              String phonenum = DriverDetails.getCustNo(ArrivedActivity.this);
              Intent phoneIntent = new Intent(Intent.ACTION_CALL);
              phoneIntent.setData(Uri.parse("tel:" + phonenum));
              if (ActivityCompat.checkSelfPermission(ArrivedActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                  startActivity(phoneIntent);
              }
          }
      });

      btsms.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              String phonenum = DriverDetails.getCustNo(ArrivedActivity.this);
              // Opens a messaging app addressed to the customer with an empty body. The user sends
              // the message, so no permission check is made here.
              Uri uri = Uri.parse("smsto:" + phonenum);
              Intent it = new Intent(Intent.ACTION_SENDTO, uri);
              it.putExtra("sms_body", "");
              startActivity(it);
          }
      });

        findViewById(R.id.abbutton).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              startRide2();
          }
        });

        findViewById(R.id.cdbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRide2();
            }
        });
       }catch(Exception e){
           // Any exception in the setup above lands here and is shown as long toasts carrying its
           // text. Whatever was set up before the failure stays in place.
           Toast.makeText(getApplicationContext(), "issue:" + e, Toast.LENGTH_LONG).show();
           Toast.makeText(getApplicationContext(), "issue:" + e, Toast.LENGTH_LONG).show();
           Toast.makeText(getApplicationContext(), "issue:" + e, Toast.LENGTH_LONG).show();
           Toast.makeText(getApplicationContext(), "issue:" + e, Toast.LENGTH_LONG).show();
       }

        // Registered outside the try block, so trip info stays reachable even when the setup above
        // fails.
        findViewById(R.id.tripinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripInfo(v);
            }
        });
    }

    private void setUpMapIfNeeded() {
        // Requests the map only while mMap is null; once onMapReady has stored it, later calls do
        // nothing.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (null != googleMap) {
                                mMap = googleMap;
                                setUpMap();
                            }
                        }
                    });
        }
    }

    private void checkLocationSettings(){

    }

    /**
     * Centres on the last known position at once. After 4000 ms, a new main-thread Handler
     * recentres at zoom 14, provided a location is available by then.
     */
    private void setUpMap() {
        checkLocationSettings();
        adjustCamera();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Location currentLocation = Utilities.getLocation();
                if (currentLocation != null) {
                    recenter(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
            }
        }, 4000);
    }

    /**
     * Animates to zoom 14, closer than the 13 used by adjustCamera. Any map error is shown as a
     * toast instead of being thrown.
     */
    private void recenter(double lat, double longitude) {
        try {
            if (mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, longitude), 14.0f));
            } else {
                Toast.makeText(this, "map not ready", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "err: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws the points in list order as one polyline. Nothing is drawn before the map is ready, or
     * with fewer than two points, since a single point makes no line.
     */
    private void drawPrimaryLinePath( ArrayList<LatLng> listLocsToDraw )
    {
        if (mMap == null) return;

        if ( listLocsToDraw.size() < 2 ) return;

        PolylineOptions options = new PolylineOptions();
        // parseColor reads the string as #AARRGGBB, so CC is the colour's alpha.
        options.color( Color.parseColor("#CC0000FF") );
        options.width( 5 );
        options.visible( true );
        for ( int i = 0; i < listLocsToDraw.size();i++ )
        {
            options.add(listLocsToDraw.get(i));
        }
        mMap.addPolyline( options );
    }

    /**
     * Called only from setUpMap, so mMap is already set. When no location is known, the fields
     * keep their previous values, which start at 0, 0.
     */
    private void adjustCamera() {
        Location currentLocation = Utilities.getLocation();
        if (currentLocation != null) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        }
        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        // Moving first and then animating the zoom jumps to the position and then zooms smoothly
        // to 13.
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
        mMap.moveCamera(center);
        mMap.animateCamera(zoom);
        // The marker and the settings below depend on the request; when it is null, only the
        // camera moves.
        if (currentRequest != null) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(currentRequest.getPickupLocation().getLatitude(),
                            currentRequest.getPickupLocation().getLongitude()))
                    .title("You have arrived at pickup!")
                    .snippet(currentRequest.getPickupAddress())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        // The my-location layer is switched off explicitly only when both location permissions are
        // granted. Traffic starts off here and is toggled by the traffic button.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
            mMap.setMyLocationEnabled(false);
        }
            mMap.setTrafficEnabled(false);
        Utilities.getLocation(ArrivedActivity.this);
        Location pickupLocation = Utilities.getLocation(ArrivedActivity.this);
        pickupLocation.setLatitude(currentRequest.getPickupLocation().getLatitude());
        pickupLocation.setLongitude(currentRequest.getPickupLocation().getLongitude());

        }
    }

    /**
     * Built once in onCreate and reused. Its only button dismisses it, leaving the sound to finish
     * on its own.
     */
    private void createTripStartWarningDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(null);
        dialog.setMessage(getResources().getString(R.string.warning_forgot_start_ride));
        dialog.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                warningDialog.dismiss();
            }
        });
        warningDialog = dialog.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Allows cancelling only after five whole minutes have passed since the arrival time held by
     * DriverDetails; waitMinutes is only logged. Integer division is used, so 299999 ms gives 4
     * and is refused, while 300000 ms gives 5 and opens the confirm dialog.
     */
    public void cancelRide2() {
        // The minimum wait in minutes before cancelling.
        double minWaitMinutes = 5.0;
        Log.d("gotcanc",":time: "+minWaitMinutes+", timespended: "+waitMinutes);
        long arrivedAt = DriverDetails.getArrivedAt(getApplicationContext());
        if ((System.currentTimeMillis() - arrivedAt) / (60 * 1000) >= minWaitMinutes) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.cancel_ride) + "?");
            // The confirming yes sits on the negative button and posts the cancellation; no simply
            // closes the dialog.
            dialog.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    postCancelRide();
                }
            });
            dialog.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            cancelRideDialog = dialog.create();
            cancelRideDialog.show();
        }else{
            Toast.makeText(this,"You can't cancel now! You have to wait for 5 mins after you have arrived!",Toast.LENGTH_SHORT).show();
        }
    }

    // One tick of the waiting timer: updates the display, persists it and warns if the car is already moving
    public void waitTick(){
        waitSeconds++;
        // Seconds roll over at 60, so 0:59 becomes 1:0.
        if(waitSeconds==60){
            waitSeconds=0;waitMinutes++;
        }
        // Shown as minutes:seconds without padding, for example 1:5 for 65 s.
        waitingTimeView.setText(""+waitMinutes+":"+waitSeconds);
        // Saves on every fourth second, including the rollover to 0, so a restore loses at most
        // three seconds (57, 58 and 59 after the save at 56).
        if(waitSeconds%4==0) {
            SaveTrip.putArrwSec(ArrivedActivity.this,waitSeconds);
            SaveTrip.putArrwMin(ArrivedActivity.this,waitMinutes);
        }
        // Each tick schedules the next, so the chain runs every second until isTimeCount becomes
        // false or the screen is destroyed.
        runTimeCounter();

            App.getInstance();
            // Reads the last location from the app-wide Google API helper. With no location, or no
            // speed reported, the check is skipped.
            Location location = App.getGoogleApiHelper().getLastLocation();
            // The speed is in m/s; 60 km/h and faster counts as driving off.
            if (location != null && location.hasSpeed() && (location.getSpeed() * 3600 / 1000) >= 60) {
                // For example, 16.7 m/s gives 60.12 km/h and triggers the warning. The flag is
                // cleared before showing, so later ticks skip it even after the dialog is
                // dismissed.
                if (canShowStartTripWarningDialog) {
                    canShowStartTripWarningDialog = false;
                    warningDialog.show();
                    if (!mediaPlayer.isPlaying())
                        mediaPlayer.start();
                }
            }
    }

    private void runTimeCounter() {
        // Schedules one tick 1000 ms ahead. Each tick calls this again, so the chain stops only
        // when isTimeCount is false or the callbacks are removed.
        if (isTimeCount && handler != null && timeCounter != null) {
            handler.postDelayed(timeCounter, 1000);
        } else {
            Log.d("false", "exiting handlerrrr");
        }
    }

    /**
     * Sends cancelRequest with the request and driver ids, plus the current position when one is
     * known, through PostDataTask with code 6 and a fresh progress dialog.
     */
    private void postCancelRide() {
        renewSyncProgressDialog();
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        String api = "cancelRequest";
        params.add(new Pair("request_id", currentRequest.getRequestId()));
        params.add(new Pair("driver_id", DriverDetails.getId(this)));
        Location location = App.getGoogleApiHelper().getLastLocation();
        if (location != null) {
            params.add(new Pair("loc_latitude", Double.toString(location.getLatitude())));
            params.add(new Pair("loc_longitude", Double.toString(location.getLongitude())));
        }
        PostDataTask postDataTask = new PostDataTask(getApplicationContext(), syncProgressDialog, api, 6, params, currentRequest, 0);
        postDataTask.setDriverArrived();
        postDataTask.execute();
    }

    /**
     * Dismisses any previous progress dialog before creating the next, so the activity holds one
     * at a time and onStop can dismiss it.
     */
    private void renewSyncProgressDialog() {
        if (syncProgressDialog != null)
            syncProgressDialog.dismiss();
        syncProgressDialog = new ProgressDialog(this);
    }

    /**
     * Posts arrivedForPickup with only the request id, using code 2. It runs in each onCreate, so
     * every new instance of the screen sends it again.
     */
    private void postDriverArrivedForPickup() throws JSONException {
        renewSyncProgressDialog();
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        String api = "arrivedForPickup";
        params.add(new Pair("request_id", currentRequest.getRequestId()));
        PostDataTask postDataTask = new PostDataTask(getApplicationContext(), syncProgressDialog, api, 2, params, currentRequest, 0);
        postDataTask.execute();
    }

    /**
     * Opens TripInfoAc without passing any extras.
     */
    public void tripInfo(View v){
        Intent i = new Intent(ArrivedActivity.this,TripInfoAc.class);
        startActivity(i);
    }

    /**
     * Asks for confirmation before moving on; as in cancelRide2, yes is the negative button.
     */
    public void startRide2(){
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ArrivedActivity.this);
            dialog.setTitle(getResources().getString(R.string.warning_start_ride));
            dialog.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The intent is built before finish, while currentRequest still holds the
                    // trip, because this screen's onDestroy clears it.
                    Intent intent = RideStartedAc.newIntent(ArrivedActivity.this, currentRequest);
                    SharedPreferences sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    // Resets waitingbefore to 0, saved with commit so it is written before the
                    // next screen starts.
                    ed.putString("waitingbefore", "" + 0);
                    ed.commit();
                    try {
                        // Stopping the counter first means a tick that still runs will not
                        // schedule another.
                        isTimeCount = false;
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            startRideDialog = dialog.create();
            startRideDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void showarrivedui(){

    }

    /**
     * Dismisses the open dialogs when the screen leaves view, so none stays attached to a window
     * that may then be destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cancelRideDialog != null)
            cancelRideDialog.dismiss();
        if (syncProgressDialog != null)
            syncProgressDialog.dismiss();
        if (startRideDialog != null)
            startRideDialog.cancel();
    }
}
