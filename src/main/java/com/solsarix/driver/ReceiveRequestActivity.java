/*
 * Shows a driver an incoming ride request or, for any other requestType extra, the details of a
 * job already taken. For a new request, onCreate starts a looping alert sound and a worker thread
 * that fetches the request from the server. The result comes back through receiveRequestHandler on
 * the main thread, which fills a Request, saves it to shared preferences and starts a
 * once-a-second mm:ss countdown. The driver can accept, which posts to the server through
 * PostDataTask, or reject; a countdown that reaches zero counts as a missed request, which is
 * reported and closes the screen. State is shared with other screens through the File1 and
 * Requests2 preferences and DriverDetails, whose stored request id, request time and accepted,
 * rejected or neglected state decide whether a repeated request resumes or is sent back to
 * HomeActivity.
 */
package com.solsarix.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the map arrives in onMapReady; the GoogleApiClient callbacks it
 * also implements have empty bodies.
 */
public class ReceiveRequestActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    DrawerLayout drawer;
    ImageButton drawerButton;
    ListView drawerList;

    TextView requestSchedule;
    TextView paymentMethod;
    TextView carType;
    TextView distanceToCustomer;
    TextView pickupAddress;
    TextView dropoffAddress;
    TextView driverNotes;
    Button acceptRequest;
    Button rejectRequest;
    Button onMyWay;
    /**
     * Cleared only by settext when the countdown expires; countdownTick reads it after the loop
     * stops to tell a miss from an accept or reject.
     */
    boolean buttonclick=true;
    /**
     * Gates the rescheduling in countdownTick. It is only ever set to false in this class, so once
     * the loop stops it does not start again.
     */
    boolean countdownRunning=true;
    private AlertDialog warningDialog;
    private AlertDialog signoutDialog;
    private AlertDialog acceptRequestDialog;
    private AlertDialog missedJobDialog;
    private AlertDialog rejectRequestDialog;
    String[] options;
    Location pickupLocation;
    Location dropoffLocation;
    ProgressDialog requestDialog;
    private ProgressDialog syncProgressDialog;
    Request request;
    Request currentrequest;
    GoogleMap mGoogleMap;
    GoogleApiClient mGoogleApiClient;
    /**
     * Static so newIntent can hand a Request to the instance it launches. onDestroy clears it, and
     * the job view and onMyWay read it, so newIntent must have run before those paths.
     */
    private static Request receivedRequest;
    /**
     * Minutes the countdown starts from, before its SEC_THRESH seconds. It may be replaced by the
     * "timeout" pref in onCreate.
     */
    private int MIN_THRESH = 0;//minutes
    /**
     * Seconds added to MIN_THRESH for the countdown start; onCreate sets it to 20 again when it
     * applies a timeout pref.
     */
    private int SEC_THRESH = 20;//seconds
   /**
    * True when the launch intent carries a typelater extra. It picks tripid2 over tripid on
    * accept, PostDataTask mode 9 over 0, and whether ride1 is ended on reject or miss.
    */
   private boolean later=false;
    /**
     * Set by allow() once the request is too old, so onPause stops the sound at once instead of
     * after five seconds.
     */
    private boolean pausemusic=false;
    /**
     * 25, that is SEC_THRESH plus 5. allow() compares the elapsed seconds with SECPLUS5+20000 =
     * 20025, and the neglected branch compares the seconds part of the elapsed time with it.
     */
    private int SECPLUS5=25;
    private boolean isReceiverRegistered = false;
    private String TAG = ReceiveRequestActivity.class.getSimpleName();

    MediaPlayer mediaPlayer;
    /**
     * The request travels in the static field, not as an intent extra, so the returned intent
     * carries nothing; callers add extras such as requestType themselves.
     */
    public static Intent newIntent(Context context, Request request) {
        receivedRequest = request;
        return new Intent(context, ReceiveRequestActivity.class);
    }

    @Override
    protected void onDestroy()
    {
        // Clearing receivedRequest after super means any later instance sees null unless newIntent
        // runs again.
        super.onDestroy();
        receivedRequest = null;
        // A screen left while the countdown runs neither ticks on nor counts as a missed request.
        if (timerHandler != null)
            timerHandler.removeCallbacks(timerRunnable);
        // Releasing frees the player's native resources; setting it to null lets the delayed stop
        // posted by onPause, and the accept and reject paths, skip it through their null checks.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.d("SampleCoTest", "ReceiveRequestActivity onDestroy: " );
    }

    /**
     * Back does not leave at once: it asks for confirmation, and only the exit button clears the
     * trip markers and leaves through callbackpressed, while cancel keeps the screen.
     */
    public void onBackPressed(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.warningExitTitle));
        dialog.setMessage(getResources().getString(R.string.warningExitMessage));
        dialog.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = getSharedPreferences("File1", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();


                // def111 is the default the code tests for when a File1 string is absent, so this
                // returns strttrip11 to that unset value.
                ed.putString("strttrip11","def111");
                ed.apply();
                getSharedPreferences("Requests2", Context.MODE_PRIVATE).edit().putString("ride1","ended").apply();
                Toast.makeText(ReceiveRequestActivity.this, getResources().getString(R.string.exited), Toast.LENGTH_SHORT).show();

                // Inside the anonymous listener super would refer to the listener's own
                // superclass, so a helper method of the activity is needed to reach the inherited
                // onBackPressed.
                callbackpressed();


            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        warningDialog = dialog.create();
        warningDialog.show();

    }
    /**
     * Runs the inherited back behaviour, which finishes the activity, without showing this class's
     * confirmation dialog again.
     */
    private void callbackpressed(){

    super.onBackPressed();
    }
    /**
     * Only a playing sound is touched. Once allow() has flagged the request as too old the sound
     * stops at once; otherwise it keeps ringing for five more seconds after the screen pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("unregHomePause","yeah");
        try
        {
            if(mediaPlayer!=null&&mediaPlayer.isPlaying())
            {
            if(pausemusic)
        {
            mediaPlayer.stop();
        }
            else
        {
            // The Handler is built on the main thread, so the delayed stop runs there, and it
            // rechecks the player because accept, reject or onDestroy may have stopped or released
            // it meanwhile.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                }
            }, 5000);
        }
            }
            Log.d("success","yeah");
        }
        catch (Exception e)
        {   Log.d("fail","yeah");
            e.printStackTrace();}
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the request screen wake the device and appear above the lock
        // screen, so an incoming request is visible without unlocking.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        App.getGoogleApiHelper().setAllowSendLocationToServer(true);
        // The player is created on every launch, but only the requestType 1 path starts it.
        mediaPlayer=MediaPlayer.create(getApplicationContext(),R.raw.new_request);
        Log.d("inrcvreqst",":"+getIntent().getIntExtra("requestType",1));
        try
        {
            String sec;
            sec = SEC_THRESH+"";
            String timeouttext="(Please choose within "+sec+" seconds)";
            TextView tv=((TextView) findViewById(R.id.timeout));
            tv.setText("" + timeouttext);
            Log.d("printed",":"+timeouttext);
        }
        catch(Exception e)
        {
            Log.d(TAG,":"+e);
        }
        // Runs on receiveRequestThread so the network call stays off the main thread; its only
        // output is the Message sent to receiveRequestHandler. A JSONException thrown before a
        // message is sent is only printed, and then no message arrives.
        receiveRequestRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    postReceiveRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Created on the main thread inside onCreate, so handleMessage runs on the main thread and
        // may touch views. arg1 of 1 carries the request JSON; any other value means the fetch
        // failed.
        receiveRequestHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.arg1 == 1)
                {
                    final JSONObject requestData = (JSONObject) msg.obj;
                    try {
                        // Only coarse permission is checked. Without it pickupLocation and
                        // dropoffLocation keep their earlier values, null on a first run, and the
                        // coordinate parsing below is skipped.
                        int coarseLocationPermission = ContextCompat.checkSelfPermission(ReceiveRequestActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        if(coarseLocationPermission == PackageManager.PERMISSION_GRANTED)
                        {
                            // Location objects are taken from Utilities.getLocation, and their
                            // latitude and longitude are then set from the request below.
                            pickupLocation = Utilities.getLocation();
                            dropoffLocation = Utilities.getLocation();
                            // Coordinates are stored as "lat,lng" strings, for example
                            // "24.7,46.6", under lastlocation for the pickup and lastlocation2 for
                            // the drop-off.
                            String s = requestData.getString("owner_origin_latitude")+","+requestData.getString("owner_origin_longitude");
                            SharedPreferences sp=getSharedPreferences("File1",Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed=sp.edit();

                                ed.putString("lastlocation", s + "");
                                s = requestData.getString("D_latitude")+","+requestData.getString("D_longitude");
                                ed.putString("lastlocation2", s + "");
                                // commit writes synchronously, so the coordinates are stored
                                // before the handler goes on.
                                ed.commit();
                                Log.d("printinbetr",":"+Double.parseDouble(requestData.getString("owner_origin_latitude")));
                                Log.d("printinbetr1",":"+Double.parseDouble(requestData.getString("owner_origin_longitude")));
                                Log.d("printinbetr2",":"+Double.parseDouble(requestData.getString("D_latitude")));
                                Log.d("printinbetr3",":"+Double.parseDouble(requestData.getString("D_longitude")));
// A parse failure inside this block is printed and leaves the drop-off coordinates unset from the
// request, but building the Request below still continues.
try
{
    pickupLocation.setLatitude(Double.parseDouble(requestData.getString("owner_origin_latitude")));
    pickupLocation.setLongitude(Double.parseDouble(requestData.getString("owner_origin_longitude")));


    // Centres the map on the pickup only if onMapReady has already stored the map; otherwise the
    // map is left as it is.
    adjustCamera(Double.parseDouble(requestData.getString("owner_origin_latitude")), Double.parseDouble(requestData.getString("owner_origin_longitude")));
    Log.e("strt thread", ":");
    // The distance lookup is a blocking network call, so it gets its own thread; it measures from
    // the device's current location to the pickup.
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                if (pickupLocation != null && requestData != null) {
                    Log.e("strting", ":");
                    Location ll = Utilities.checkNullAndSetLocation(getApplicationContext());
                    // Arguments go in lat1, lat2, long1, long2 order, so the device latitude and
                    // the pickup latitude come first, then both longitudes.
                    postGetDistance("" + ll.getLatitude(), "" + requestData.getString("owner_origin_latitude"), "" + ll.getLongitude(), "" + requestData.getString("owner_origin_longitude"));
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }).start();
    dropoffLocation.setLatitude(Double.parseDouble(requestData.getString("D_latitude")));
    dropoffLocation.setLongitude(Double.parseDouble(requestData.getString("D_longitude")));
}
catch (Exception e)
{
    e.printStackTrace();
}
}
                        // From here on any missing key or parse error jumps to the outer catch,
                        // which only logs, so the rest of the request is neither built nor saved.
                        request = new Request();
                        Log.d("re3",":requestobjmade");
                        request.setRequestId(requestData.getString("id"));
                        // The customer phone is saved before any branch below can leave the
                        // screen, so the call and SMS buttons of the job view can read it later.
                        DriverDetails.putCustNo(requestData.getString("phone"),ReceiveRequestActivity.this);
                        Log.d("1newrideandReq", DriverDetails.getCurrRequestId(getApplicationContext())+":"+requestData.getString("id"));
                        Log.d("2newrideallow", ":" + allow(System.currentTimeMillis(), DriverDetails.getRequestTime(getApplicationContext())));
                        Log.d("2newrideneglsp", ":"+DriverDetails.getAccRejNeg(getApplicationContext()));

                        Log.d("2newrideallow", ":" + allow(System.currentTimeMillis(), DriverDetails.getRequestTime(getApplicationContext())));
                        // The branches are checked in order, each comparing the stored current
                        // request id with this one. A repeat past the allow() window goes home
                        // first, then one already accepted, then one rejected or neglected; a
                        // still-pending repeat resumes, and any other id starts a fresh countdown.
                        // Every branch that goes home also sets allowLoadServer to false.
                        if(DriverDetails.getCurrRequestId(getApplicationContext()).equals(requestData.getString("id"))&&!allow(System.currentTimeMillis(), DriverDetails.getRequestTime(getApplicationContext()))) {
                            Intent i = new Intent(ReceiveRequestActivity.this, HomeActivity.class);
                            DriverDetails.putAllowLoadServer(getApplicationContext(), "false");
                            startActivity(i);
                            finish();
                        }
                        else if (DriverDetails.getCurrRequestId(getApplicationContext()).equals(requestData.getString("id")) && DriverDetails.getAccRejNeg(getApplicationContext()).equals("accepted")) {
                                Intent i = new Intent(ReceiveRequestActivity.this, HomeActivity.class);
                                DriverDetails.putAllowLoadServer(getApplicationContext(), "false");
                                startActivity(i);
                                finish();


                        }
                        else if ((DriverDetails.getAccRejNeg(getApplicationContext()).equals("neglected") || DriverDetails.getAccRejNeg(getApplicationContext()).equals("rejected")) && DriverDetails.getCurrRequestId(getApplicationContext()).equals(requestData.getString("id"))) {
                                Intent i = new Intent(ReceiveRequestActivity.this, HomeActivity.class);
                                DriverDetails.putAllowLoadServer(getApplicationContext(), "false");
                                if (DriverDetails.getAccRejNeg(getApplicationContext()).equals("neglected"))
                                {
                                    // The stored request time is in seconds since the epoch, so
                                    // the millisecond clock is divided by 1000 before subtracting;
                                    // 125 elapsed seconds gives 2 minutes and 5 seconds, shown as
                                    // "02:05".
                                    long requestSecs= Long.parseLong(DriverDetails.getRequestTime(getApplicationContext()));
                                    long elapsedSecs=System.currentTimeMillis()/1000-requestSecs;
                                    long minutes = elapsedSecs / 60;
                                    long seconds = elapsedSecs % 60;
                                    String s="";
                                    if(minutes<10)
                                        s=s+"0"+minutes;
                                    else
                                        s=s+""+minutes;
                                    if(seconds<10)
                                        s=s+":0"+seconds;
                                    else
                                        s=s+":"+seconds;
                                    if(seconds<SECPLUS5)
                                    {
                                        tv.setText(s);
                                        timerHandler.postDelayed(timerRunnable, 1000);
                                    }
                                    else
                                    {
                                        // finistate is a message for HomeActivity built from the
                                        // stored state, for example "Previous request neglected by
                                        // you.".
                                        i.putExtra("finistate", "Previous request " + DriverDetails.getAccRejNeg(getApplicationContext()) + " by you.");
                                        startActivity(i);
                                        finish();
                                    }
                                }
                                else
                                {
                                    i.putExtra("finistate", "Previous request " + DriverDetails.getAccRejNeg(getApplicationContext()) + " by you.");
                                    startActivity(i);
                                    finish();
                                }
                        }

                        else if(DriverDetails.getCurrRequestId(getApplicationContext()).equals(requestData.getString("id")))
                        {
                            // Same request still pending, for example after a restart, so the
                            // countdown goes on from the time left instead of from the start. At
                            // least a second is left, so the next tick ends an expired one.
                            long requestSecs= Long.parseLong(DriverDetails.getRequestTime(getApplicationContext()));
                            // With MIN_THRESH 0 and SEC_THRESH 20, a request stored 8 seconds ago
                            // leaves 12 seconds, shown as "00:12"; one stored 30 seconds ago gives
                            // the minimum of 1, so the first tick reaches "00:00".
                            long secsLeft=Math.max(1, MIN_THRESH*60+SEC_THRESH-(System.currentTimeMillis()/1000-requestSecs));
                            long minutes = secsLeft / 60;
                            long seconds = secsLeft % 60;
                            String s="";
                            if(minutes<10)
                                s=s+"0"+minutes;
                            else
                                s=s+""+minutes;
                            if(seconds<10)
                                s=s+":0"+seconds;
                            else
                                s=s+":"+seconds;
                            tv.setText(s);
                            timerHandler.postDelayed(timerRunnable, 1000);
                        }
                        else
                        {
                            // A new request starts at MIN_THRESH:SEC_THRESH, "00:20" by default.
                            tv.setText((MIN_THRESH<10?"0":"")+MIN_THRESH+":"+SEC_THRESH);
                            timerHandler.postDelayed(timerRunnable, 1000);
                        }

                        // putNewRideID records this id, while putCurrReqID, which the branches
                        // above compare against, is written later by writeToPrefs.
                        DriverDetails.putNewRideID(getApplicationContext(), requestData.getString("id"));
                        request.setCustomerName(requestData.getString("customer_name"));
                        // debt arrives as a string and is parsed as a double, so a non-numeric
                        // value ends the handler in the outer catch.
                        request.setCustomerBalance(Double.parseDouble(requestData.getString("debt")));
                        boolean completed=false;
                       try
                        {
                            // A missing or non-boolean completed_request leaves completed false, which
                            // gives a NEW customer.
                            completed=requestData.getBoolean("completed_request");
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if (!completed)
                            request.setCustomerType(CustomerType.NEW);
                        else
                            request.setCustomerType(CustomerType.REGULAR);

                        // Jahz is the value used when car_type is missing; it matches none of the
                        // names below, so it ends as MINI.
                        String c="Jahz";
                        try
                        {
                            c=requestData.getString("car_type");
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        Utilities.driverPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = Utilities.driverPrefs.edit();
                        // Names match ignoring case and codes match exactly: "business" or "6"
                        // gives BUSINESS, "max" or "7" MAX, "economy" or "8" ECONOMY, and anything
                        // else MINI.
                        if(c.equalsIgnoreCase("Business")|| c.equals("6"))
                            request.setCarType(CarType.BUSINESS);
                        else if(c.equalsIgnoreCase("Max")|| c.equals("7"))
                            request.setCarType(CarType.MAX);
                        else if(c.equalsIgnoreCase("Economy")|| c.equals("8"))
                            request.setCarType(CarType.ECONOMY);
                        else
                            request.setCarType(CarType.MINI);

                        mEditor.commit();
                        request.setPickupAddress(requestData.getString("start_address"));
                        request.setDropoffAddress(requestData.getString("end_address"));
                        // Only "cash", in any case, gives CASH; every other payment_method value
                        // becomes CREDITCARD.
                        request.setPaymentMethod(requestData.getString("payment_method").equalsIgnoreCase("cash") ? PaymentMethod.CASH : PaymentMethod.CREDITCARD);
                        request.setPickupLocation(pickupLocation);
                        request.setDropoffLocation(dropoffLocation);
                        // The schedule follows the push: only a type 6 (typelater) request is LATER.
                        if (!later)
                            request.setPickupSchedule(PickupSchedule.NOW);
                        else
                            request.setPickupSchedule(PickupSchedule.LATER);
                        // The pickup time must match "yyyy-MM-dd HH:mm:ss" or parse throws and the
                        // rest of the handler is skipped.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Log.e("pickupp",":"+requestData.getString("owner_pickup_date_time"));
                        request.setPickupTime(formatter.parse(requestData.getString("owner_pickup_date_time")));
                        // org.json returns a JSON null through getString as the text "null", so
                        // that and an empty note are both shown as NONE.
                        request.setDriverNotes(requestData.getString("note_to_driver"));
                            if(request.getDriverNotes()==null)
                                request.setDriverNotes("NONE");
                        else if(request.getDriverNotes().equals("null")||request.getDriverNotes().equals(""))
                            request.setDriverNotes("NONE");
                            Log.d("222Printin1","here1");
                        request.writeAll();
                        // writeToPrefs also stores this id as the current request, so the next
                        // launch for the same id takes one of the resume or go-home branches
                        // above.
                        writeToPrefs(request, requestData.getString("owner_pickup_date_time"),requestData.getString("owner_origin_latitude"),requestData.getString("owner_origin_longitude"),requestData.getString("D_latitude"),requestData.getString("D_longitude"));

                        // Views are filled last, once the Request is complete; updateRequestInfo
                        // needs the views of the request layout.
                        updateRequestInfo();
                    }
                    catch (Exception e)
                    {
                        Log.e("reachedexceezee","here1");
                        e.printStackTrace();
                    }
                }
                else
                {
                    // On failure the result reports requestType 1 and not accepted to a caller
                    // that started this screen for a result, then the screen closes.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("requestType",1);
                    returnIntent.putExtra("IsRequestAccepted", false);
                    setResult(RESULT_OK,returnIntent);
                    Log.d("argRequest", "arg:" + msg.arg1);

                    finish();
                }
            }
        };
        Log.d("re3",":"+getIntent().getIntExtra("requestType",1));
        // requestType defaults to 1, so an intent without the extra is treated as a new incoming
        // request.
        if(getIntent().getIntExtra("requestType",1)==1)
        {

            {
                later=false;
                // Only the presence of typelater matters, not its value.
                if(getIntent().getStringExtra("typelater")!=null)
                    later=true;
                Log.d("re3",":setting1");
                    Point size = new Point();
                    int measuredHeight = 0;
                    WindowManager w = getWindowManager();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        w.getDefaultDisplay().getSize(size);
                        int x=size.x;
                        measuredHeight = size.y;
                    }


                // Screen height divided by 10 dp in pixels gives the height in tens of dp: 1920 px
                // at 20 px per 10 dp gives 96. Below Honeycomb the height stays 0. Both branches
                // inflate the same layout.
                int heightIn10Dp=measuredHeight/dpToPx(10);

                    if (heightIn10Dp < 60)
                        setContentView(R.layout.activity_receive_request);
                    else
                        setContentView(R.layout.activity_receive_request);


                // Looping keeps the alert sounding until accept, reject or onPause stops it.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Not cancelable, so the driver cannot act until postReceiveRequest dismisses it
                // after its attempts end.
                requestDialog = new ProgressDialog(this);
                requestDialog.setTitle("Fetching Request...");
                requestDialog.setMessage("Please wait...");
                requestDialog.setCancelable(false);
                requestDialog.show();

                drawer = (DrawerLayout) findViewById(R.id.drawer_layout_request);
                drawerList = (ListView) findViewById(R.id.left_drawer_request);
                drawerButton = (ImageButton) findViewById(R.id.drawer_button_request);

                requestSchedule = (TextView) findViewById(R.id.request_schedule);
                paymentMethod = (TextView) findViewById(R.id.request_payment_method);
                carType = (TextView) findViewById(R.id.request_car_type);
                distanceToCustomer = (TextView) findViewById(R.id.distance_to_customer);
                pickupAddress = (TextView) findViewById(R.id.pickup_address);
                dropoffAddress = (TextView) findViewById(R.id.dropoff_address);
                acceptRequest = (Button) findViewById(R.id.accept_request_button);
                rejectRequest = (Button) findViewById(R.id.reject_request_button);

                // The handler that consumes this thread's result runs on the main thread and
                // cannot run before onCreate returns. That is why tv, timerRunnable and
                // timerHandler, assigned below, are already set when it uses them.
                receiveRequestThread = new Thread(receiveRequestRunnable);
                receiveRequestThread.start();
                tv = ((TextView) findViewById(R.id.timertext));

                // Each tick goes through countdownTick, which decides whether to step the display
                // again or end.
                timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        countdownTick();
                    }
                };
                // Created on the main thread, so ticks run there and may change tv directly.
                timerHandler = new Handler();
                Log.d("re3",":sett1 completre");
            }
        }
        else
        {
            Log.d("re3",":settinjg2");
            // Any other requestType shows a job already taken: the driver is marked busy and the
            // pickup details sit in a bottom sheet with call and SMS buttons.
            setContentView(R.layout.activity_receive_job);
            DriverDetails.putStatus(this, "busy");
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(coordinatorLayout.findViewById(R.id.ll1));

            TextView view1 = ((TextView) findViewById(R.id.rid));
            TextView view2 = ((TextView) findViewById(R.id.cname));
            TextView view3 = ((TextView) findViewById(R.id.cbal));
            TextView view4 = ((TextView) findViewById(R.id.cartype));
            TextView view5 = ((TextView) findViewById(R.id.psche));
            TextView view6 = ((TextView) findViewById(R.id.notes));
            // This local Request shadows the field of the same name for the rest of the branch;
            // the trip number, notes and customer name come from it.
            Request request = CreateRequest.createRequest(this);
            TextView tvrqid = (TextView) findViewById(R.id.trip_no);
            TextView tvnote = (TextView) findViewById(R.id.notes2);
            TextView tvname = (TextView) findViewById(R.id.driver_notes);
            ImageView btcall = (ImageView) findViewById(R.id.call);
            ImageView btsms = (ImageView) findViewById(R.id.sms);

            getSharedPreferences("Requests2", Context.MODE_PRIVATE);

            tvrqid.setText("#" + request.getRequestId());
            // append adds to the labels' existing text instead of replacing it.
            tvnote.append(request.getDriverNotes());
            tvname.append(request.getCustomerName());
            btcall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The number is the one saved by DriverDetails.putCustNo when the request
                    // arrived. ACTION_CALL dials directly, so it starts only when CALL_PHONE is
                    // granted; otherwise the tap does nothing.
                    String phonenum = DriverDetails.getCustNo(ReceiveRequestActivity.this);
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:" + phonenum));
                    if (ActivityCompat.checkSelfPermission(ReceiveRequestActivity.this, Manifest.permission.CALL_PHONE) ==
                            PackageManager.PERMISSION_GRANTED) {

                        startActivity(phoneIntent);


                    }
                }
            });
            btsms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String phonenum = DriverDetails.getCustNo(ReceiveRequestActivity.this);
                    // An smsto URI opens a messaging app addressed to the customer with an empty
                    // body.
                    Uri uri = Uri.parse("smsto:" + phonenum);
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    it.putExtra("sms_body", "");
                    startActivity(it);


                }
            });
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    Log.d("state ", "changed" + newState);
                    // The on-my-way button is hidden while the sheet is fully open and shown again
                    // when it collapses, and the label tells which way to swipe.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {

                        findViewById(R.id.on_my_way_button).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.btmtxt1)).setText("Swipe down to hide");

                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {

                        ((TextView) findViewById(R.id.btmtxt1)).setText("Swipe up to see pickup details");

                        findViewById(R.id.on_my_way_button).setVisibility(View.VISIBLE);


                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset)
                {
                }
            });
            // Peek height is in pixels, so the collapsed sheet shows more or less of its content
            // depending on screen density.
            behavior.setPeekHeight(200);

            pickupAddress = ((TextView) findViewById(R.id.pickup_address));
            driverNotes = ((TextView) findViewById(R.id.driver_notes));
            onMyWay = ((Button) findViewById(R.id.on_my_way_button));

            // If CreateRequest gives null twice, a toast is shown and onCreate returns before the
            // timeout pref, map and button listeners below are set up.
            if (request == null) {
                request = CreateRequest.createRequest(this);
            }
            if (request == null) {
                Toast.makeText(this, "Invalid request!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The pickup address shown here comes from the static receivedRequest handed over by
            // newIntent, not from the local request.
            receivedRequest.writeAll();
            pickupAddress.setText(receivedRequest.getPickupAddress());
            Log.d("re3",":sett2 completre");
        }

        // The timeout is read before the handler can run, so a new countdown already uses it. The
        // value is taken as seconds and cut to whole minutes: "150" gives MIN_THRESH 2 and a start
        // of "02:20". A missing, "null" or empty value keeps 0 and 20.
        String s=getSharedPreferences("File1",Context.MODE_PRIVATE).getString("timeout","def111");
        Log.d("inrecv",":pref:"+s);
        if (!s.equals("def111")&&!(s.equals("null"))&&!(s.equals(""))) {
            try {
                int mins=Integer.parseInt(s)/60;
                MIN_THRESH=mins;
                SEC_THRESH=20;
                Log.d("in mins", MIN_THRESH + ":" + SEC_THRESH);
            }
            catch(Exception e)
            {
                Log.d("bigerr",":"+e);
            }
        }

        // The map arrives later in onMapReady; until then adjustCamera does nothing.
        initMap();

        // Each button is wired only if the inflated layout contains it, so the same code serves
        // both layouts.
        View onMyWaybutton = findViewById(R.id.on_my_way_button);

        if (onMyWaybutton != null) {
            onMyWaybutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMyWay(v);
                }
            });
        }

        View view = findViewById(R.id.accept_request_button);

        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptRequest(v);
                }
            });
        }

        view = findViewById(R.id.reject_request_button);

        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectRequest(v);
                }
            });
        }
    }

    /**
     * Any failure, such as the layout lacking map_fragment, is printed and leaves the screen
     * without a map.
     */
    private void initMap() {

        try {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns false only when more than SECPLUS5+20000, that is 20025, seconds have passed since
     * the stored request time; now is in milliseconds and requestTime in seconds. A false result
     * also sets pausemusic. A requestTime that is not a number throws NumberFormatException to the
     * caller.
     */
    private boolean allow(long now,String requestTime)
    {
        boolean allowed=true;
        long requestSecs= Long.parseLong(requestTime);
        if(((now/1000)-requestSecs)>SECPLUS5+20000)
        {
            pausemusic=true;
            allowed=false;
        }
        return allowed;
    }
    /**
     * Blocking, so it must run off the main thread. The time-to-arrival is first set to "--", so a
     * failed lookup leaves that value instead of an older one. Views change only inside
     * runOnUiThread.
     */
    private void postGetDistance(final String lat1, final String lat2, final String long1, final String long2) throws JSONException {
        DriverDetails.putTimetoArr(getApplicationContext(),"--");
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "getDistanceFromLatLong";
        Log.e("lat1",":"+lat1+","+long1);
        Log.e("lat1",":"+lat2+","+long2);
        requestData.add(new Pair<>("lat1", lat1));
        requestData.add(new Pair<>("lat2", lat2));
        requestData.add(new Pair<>("long1", long1));
        requestData.add(new Pair<>("long2", long2));

        final JSONObject responseData = Utilities.postData(api, requestData);
        Log.e("gett dist",":"+responseData);
        if (responseData != null) {
            // A response without an error key throws JSONException to the caller's catch.
            if (!responseData.getBoolean("error")) {

                final JSONObject jo=responseData.getJSONObject("info");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        TextView tv=((TextView)findViewById(R.id.distance));
                        try {
                            // distanceValue is in metres; dividing by 1000 and keeping one decimal
                            // digit truncates instead of rounding, so 12345 becomes "12.3" km.
                            String s=jo.getString("distanceValue");
                            s=(Double.parseDouble(s)/1000)+"";
                            if(s.contains("."))
                                try{s=s.substring(0,s.indexOf('.'))+s.substring(s.indexOf('.'),s.indexOf('.')+2);
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            tv.setText(""+getResources().getString(R.string.distanc)+": " + s + " km");

                            // The raw durationText, such as "15 mins", is saved as is; the view
                            // shows it with "mins" and then "min" removed, in that order so no
                            // stray "s" remains, followed by the localized unit.
                            s=jo.getString("durationText");
                            DriverDetails.putTimetoArr(getApplicationContext(),s+"");
                            s=s.replace("mins","").replace("min","");
                            TextView timeView=((TextView)findViewById(R.id.timee));
                            timeView.setText(s+""+getResources().getString(R.string.mins));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                Log.d("SUCCESS", "DATA: " + responseData);
            }
            else {

                Log.d("coudlnt", "calculate failedd: " + responseData);
            }




        } else {

            Log.d("coudlnt", "calculate failedNULL: " + responseData);
        }

    }
    /**
     * Uses the horizontal physical dpi rather than the density bucket; at xdpi 320, 10 dp gives
     * round(10 * 2) = 20 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Saves the request as strings in Requests2 for other screens, marks it as the current request
     * in DriverDetails, and sets the SaveTrip counters for arrival and waiting time, net distance
     * and fare back to zero. commit is synchronous, so the values are stored before the method
     * returns.
     */
    private void writeToPrefs(Request request,String owner_pickup_date_time,String owner_origin_latitude,String owner_origin_longitude,String d_latitude,String d_longitude)
    {
        DriverDetails.putCurrReqID(getApplicationContext(),request.getRequestId());
        SharedPreferences sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        Log.d("re4",":requestobjwritten"+owner_pickup_date_time);
        ed.putString("customer_name", request.getCustomerName());
        ed.putString("customer_blnc", "" + request.getCustomerBalance());
        ed.putString("customer_type", request.getCustomerType2());
        ed.putString("car_type", request.getCarType2());
        ed.putString("pickup", request.getPickupAddress());
        ed.putString("dropoff", request.getDropoffAddress());
        ed.putString("pmethod", request.getPaymentMethod2());
        // Locations are stored as the server's own "lat,lng" strings, not read back from the
        // Location objects.
        ed.putString("startLoc", owner_origin_latitude+","+owner_origin_longitude);
        ed.putString("endLoc", d_latitude+","+d_longitude);
        Log.d("aa",":"+request.getPickupTime());
        Log.d("aa",owner_origin_latitude+","+owner_origin_longitude);
        Log.d("aa",d_latitude+","+d_longitude);
        ed.putString("pschedule", request.getPickupSchedule2());
        ed.putString("ptime", "" + owner_pickup_date_time);
        Log.d("ptime",":"+owner_pickup_date_time);
        ed.putString("notes", "" + request.getDriverNotes());
        ed.commit();

        SaveTrip.putArrwSec(ReceiveRequestActivity.this,0);
        SaveTrip.putArrwMin(ReceiveRequestActivity.this,0);//minutes

        SaveTrip.putRideStartedWaitingSecs(ReceiveRequestActivity.this,0);
        SaveTrip.putRideStartedWaitingMins(ReceiveRequestActivity.this,0);

        SaveTrip.putRideStartedNetDist(ReceiveRequestActivity.this,0.0);

        SaveTrip.putFare(ReceiveRequestActivity.this,"0.0");

    }

    /**
     * Opens TripInfoAc without finishing this screen.
     */
    public void tripInfo()
    {
        Intent i= new Intent(ReceiveRequestActivity.this,TripInfoAc.class);
    startActivity(i);
    }
    /**
     * Timer tick, rescheduled every 1000 ms while countdownRunning is true. A parse failure in
     * settext is only logged, so the tick keeps running. Once countdownRunning is false the loop
     * stops for good. The missed-request work runs only if buttonclick was cleared by the
     * countdown; accept and reject clear countdownRunning but leave buttonclick true, so they skip
     * it.
     */
    public void countdownTick() {

        if(countdownRunning) {
                try
                {
                    settext();

                }
                catch (Exception e)
                {
                    Log.d(TAG, "meth: "+e.getLocalizedMessage());
                }
            // Rescheduling follows settext, so the tick that ends the countdown still posts one
            // more tick, and that next tick takes the else branch.
            timerHandler.postDelayed(timerRunnable, 1000);
        }
        else
        {
            Log.d("false","exiting handlerrrr");
            if(!buttonclick)
            {
                // The local notification is sent first, and the server report runs on its own
                // thread because postRejectNeglect blocks on the network.
                NotiUtils.sendNot(getApplicationContext(),"Missed Request!","Hello Partner! You just missed a request. Next time please try accepting fast!");

                Thread t=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // fl 0 reports a miss; rejectRequest sends 1.
                        postRejectNeglect(0);

                    }
                });
                t.start();

                // Stored so that a later launch for this request id goes home with the "neglected"
                // message instead of showing the request again.
                DriverDetails.putAccRejNeg(getApplicationContext(),"neglected");
                DriverDetails.putAllowLoadServer(getApplicationContext(), "false");
                SharedPreferences sp=getSharedPreferences("File1", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed=sp.edit();


                ed.putString("strttrip11","def111");
                // checkAccepted reads the stored tripstate1, since edits in this editor are not
                // visible until commit.
                if(later||checkAccepted(sp))
                    ed.putString("ride2","ended");
                else
                    ed.putString("tripstate1","rejected");
                ed.commit();

                ed=getSharedPreferences("Requests2",MODE_PRIVATE).edit();
                // ride1 in Requests2 is ended only for an immediate request.
                if(!later)
                {
                    ed.putString("ride1","ended");ed.commit();
                }

            }
        }
    }
    /**
     * Blocking post to countDriverRejection with the driver id and fl, so callers run it on a
     * worker thread. The response is only logged; a null response throws inside the try and is
     * logged as well.
     */
    private void postRejectNeglect(int fl)
    {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "countDriverRejection";
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));
        requestData.add(new Pair<>("fl", "" + fl));
        final JSONObject responseData = Utilities.postData(api, requestData);
        Log.d("fl",":"+fl);
        try {
            boolean error=responseData.getBoolean("error");
            Log.d("error",":exce2"+error);
    }
        catch (Exception e)
        {
            Log.d("error",":exce1"+e);

            e.printStackTrace();
        }

    }

    /**
     * The default "def555" matches none of the three states, so a missing tripstate1 counts as not
     * accepted.
     */
    private boolean checkAccepted(SharedPreferences sp) {

        return sp.getString("tripstate1","def555").equals("accepted")||sp.getString("tripstate1","def555").equals("onmyway")||sp.getString("tripstate1","def555").equals("arrived");
    }

    /**
     * Reads the "mm:ss" text from tv, steps it and writes it back, so tv must always hold that
     * shape or parseInt throws. The seconds count down by one, and from zero they borrow a minute.
     * Example: "00:20" becomes "00:19", and "01:00" becomes "00:59".
     */
    public void settext() throws Exception {

        timerText=(String)tv.getText();
        String mm=timerText.substring(0,timerText.indexOf(':'));
        String ss=timerText.substring(timerText.indexOf(':')+1);
        int m=Integer.parseInt(mm);
        int s=Integer.parseInt(ss);
        if(s>0)
            s--;
        else
        {
            m--;
            s=59;
        }
        // Expiry happens when the countdown reaches zero: "00:01" steps to "00:00" and ends it.
        // Setting buttonclick false here is what lets countdownTick() take the missed-request path.
        if(m==0&&s<=0)
        {

            countdownRunning=false;
            buttonclick=false;
            try {
                postChangeDriverStatus();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both parts are padded back to two digits so the next parse finds the same mm:ss shape.
        if (m < 10)
            mm = "0" + m;
        else
            mm = m + "";
        if(s<10)
            ss="0"+s;
        else
            ss=s+"";
        tv.setText(mm+":"+ss);
    }

    /**
     * Calls finish() whatever the response is, including null or an error. It is reached from the
     * timer tick on the main thread, so the post runs on its own thread.
     */
    private void postChangeDriverStatus() throws JSONException {

        // The list is final so the worker thread can read it; only the driver id is sent to
        // makeBusy.
        final List<Pair<String, String>> requestData = new ArrayList<>();
        final String api="makeBusy";
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject responseData = Utilities.postData(api, requestData);
                try {
                    if(responseData!=null && !responseData.getBoolean("error"))
                    {
                        responseData.getString("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receive_request, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled with no further action; any other item goes
            // to the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Fills the request views from the request field, so it must run after the handler has built
     * it and only with the request layout inflated.
     */
    private void updateRequestInfo() {
        SimpleDateFormat df;
        SimpleDateFormat comparer = new SimpleDateFormat("dd/MM/yyyy");
        // Dates are compared as dd/MM/yyyy strings, so only the calendar day matters: a pickup
        // today shows "Today" and the time, any other day shows weekday, month, day with a fixed
        // "th" suffix, and the time.
        if(comparer.format(Calendar.getInstance().getTime()).compareTo(comparer.format(request.getPickupTime())) == 0)
            df = new SimpleDateFormat("'Today\n'hh:mm a");
        else
            df = new SimpleDateFormat("EEEE'\n'LLL d'th\n'hh:mm a");
        // An immediate pickup shows NOW and the formatted time is not used.
        requestSchedule.setText(request.getPickupSchedule()==PickupSchedule.NOW?"NOW":df.format(request.getPickupTime()));

        String pmeth=request.getPaymentMethod().toString();
        Log.d("recv1", ":" + pmeth);
        paymentMethod.setText(""+pmeth);
        pmeth = request.getCarType().toString();
        Log.d("recv2", ":" + pmeth);
        carType.setText("" + pmeth);


        try
        {
            // Location.distanceTo gives metres, shown in km with up to two decimals, so 1234 m
            // shows "1.23 Km"; a failure, such as a null location, is printed. The view is hidden
            // at the end of this method.
            distanceToCustomer.setText(new DecimalFormat("#.##").format(Utilities.getLocation().distanceTo(request.getPickupLocation())/1000) + " Km");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        pickupAddress.setText(request.getPickupAddress());
        // A null drop-off address shows "Guest will advise".
        dropoffAddress.setText(request.getDropoffAddress()==null?"Guest will advise":request.getDropoffAddress());
        distanceToCustomer.setVisibility(View.GONE);
    }

    /**
     * The sound stops and allowLoadServer is set false before allow() is checked, so even a
     * refused accept silences the alert.
     */
    public void acceptRequest(View v)
    {
        DriverDetails.putAllowLoadServer(getApplicationContext(), "false");
        if(mediaPlayer!=null&&mediaPlayer.isPlaying())
            mediaPlayer.stop();
        if (allow(System.currentTimeMillis(), DriverDetails.getRequestTime(getApplicationContext())))
        {
            SharedPreferences sp=getSharedPreferences("File1", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed=sp.edit();
            // Stops the countdown. buttonclick stays true, so countdownTick() does not treat this as a
            // missed request.
            countdownRunning=false;

            DriverDetails.putAccRejNeg(getApplicationContext(),"accepted");
            ed.putString("further","[]");

            Log.d("later7:",later+"");
            // Trip prefs are committed only when a request was built: an immediate request writes
            // tripid and tripstate1 "accepted0", a later one writes only tripid2.
            if(request!=null) {
                if(!later)
                {
                    ed.putString("tripid", request.getRequestId());
                    ed.putString("tripstate1","accepted0");
                }
                else
                    ed.putString("tripid2", request.getRequestId());
                ed.commit();
            }

            try
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("fromrqst","yes");
                returnIntent.putExtra("requestType", 1);
                Log.d("logRecv2222_2",":"+request);
                Log.d("logL7",":"+later);
                returnIntent.putExtra("IsRequestAccepted", true);
                Log.d("log1777",":"+later);
                // Both branches call the same method; the later extra is what makes
                // postAcceptRequest choose PostDataTask mode 9.
                if(!later) {
                    acceptRequest(returnIntent);
                }
                else
                {
                    returnIntent.putExtra("later","yes");
                    acceptRequest(returnIntent);
                }}
            catch (Exception e)
            {
                Log.d("err777",":_");
                e.printStackTrace();

            }
        }
        else
        {
            Intent i = new Intent(ReceiveRequestActivity.this, HomeActivity.class);
            i.putExtra("finistate", "You are not allowed to receive this request now!");
            startActivity(i);
            finish();
        }
    }

    /**
     * The Request to send is rebuilt by CreateRequest.createRequest rather than taken from the
     * field, and a null result closes the screen. A false IsRequestAccepted shows a non-cancelable
     * missed-job dialog instead.
     */
    private void acceptRequest(Intent data) {

        boolean isRequestAccepted = data.getBooleanExtra("IsRequestAccepted", false);
        if (isRequestAccepted) {
            Request currentRequest = CreateRequest.createRequest(this);
            if (currentRequest == null) {
                finish();
            } else
            { postAcceptRequest(data,currentRequest);
            }
        } else {
            Toast.makeText(this, "Request rejected", Toast.LENGTH_LONG).show();
            String globalmsg = getResources().getString(R.string.missed_jobs_dialog_title);
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("MISSED JOB!!");
            adb.setMessage(globalmsg);
            adb.setCancelable(false);
            adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.show();
        }
    }

    /**
     * Builds the acceptRequest post and hands it to PostDataTask with a new syncProgressDialog
     * that replaces any earlier one. exitfl becomes 1 when the pickup coordinates cannot be read;
     * a dialog then explains the cause and nothing is sent.
     */
    private void postAcceptRequest(Intent data, final Request currentRequest) {
        int exitfl=0;
        currentrequest=currentRequest;
        if(syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        syncProgressDialog = new ProgressDialog(this);

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "acceptRequest";
        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(ReceiveRequestActivity.this)));
        requestData.add(new Pair<String, String>("request_id", currentRequest.getRequestId()));
        try {
            requestData.add(new Pair<String, String>("latitude", "" + currentRequest.getPickupLocation().getLatitude()));
            requestData.add(new Pair<String, String>("longitude", "" + currentRequest.getPickupLocation().getLongitude()));

        }
        catch(Exception e)
        {
            e.printStackTrace();
            exitfl=1;
            if(currentRequest==null)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.erroracce));

                adb.setMessage("Request is null!  " + e);
                adb.setCancelable(false);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                adb.show();
            }

            else if(currentRequest.getPickupLocation() == null)
            {
                // A missing pickup location offers the device's location settings; any other
                // failure shows the error text.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(getResources().getString(R.string.makesuregps));

                adb.setCancelable(false);
                adb.setPositiveButton("Switch on", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                LocationUtils.showLocationSettings(ReceiveRequestActivity.this);
                    }
                });
                adb.show();
            }
            else
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.erroracce));

                adb.setMessage("Error !  " + e);
                adb.setCancelable(false);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                adb.show();


            }

        }
        // Failures reading the addresses or drop-off coordinates are only printed; those fields
        // are left out and the post still goes ahead.
        if(exitfl==0)
        try {
            requestData.add(new Pair<String, String>("pickup_address", currentRequest.getPickupAddress()));
            requestData.add(new Pair<String, String>("dropoff_address", currentRequest.getDropoffAddress()));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(exitfl==0)
        try {
            requestData.add(new Pair<String, String>("d_latitude", "" + currentRequest.getDropoffLocation().getLatitude()));
            requestData.add(new Pair<String, String>("d_longitude", "" + currentRequest.getDropoffLocation().getLongitude()));

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        Log.d("drividinpostacc",":"+DriverDetails.getId(ReceiveRequestActivity.this));
        Log.d("rqid",":"+currentRequest.getRequestId());
        Log.d("reqd",":"+requestData);
        if(exitfl==0) {
            // Mode 0 is used when there is no later extra and 9 when it is present; every other
            // argument is the same.
            if(data.getStringExtra("later")==null)
            new PostDataTask(ReceiveRequestActivity.this, syncProgressDialog, api, 0, requestData, currentRequest, 0.0).execute();
        else
                new PostDataTask(ReceiveRequestActivity.this, syncProgressDialog, api, 9, requestData, currentRequest, 0.0).execute();
    }
    }

    /**
     * The sound stops as soon as the button is tapped, before the driver confirms.
     */
    public void rejectRequest(View v) {

        if(mediaPlayer!=null&&mediaPlayer.isPlaying())
            mediaPlayer.stop();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.reject_request_dialog);
        // "Yes" sits on the negative button and "No" on the positive one, so the reject steps live
        // in the negative listener.
        dialog.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences sp=getSharedPreferences("File1",Context.MODE_PRIVATE);
                SharedPreferences.Editor ed=sp.edit();
                countdownRunning=false;
                ed.putString("strttrip11","def111");
                // Same state changes as the missed-request path in countdownTick(). "ride2" is ended when
                // the request is scheduled for later or a trip is already in progress; otherwise
                // only tripstate1 is set to rejected.
                if(later||checkAccepted(sp))
                    ed.putString("ride2","ended");
                else
                    ed.putString("tripstate1","rejected");

                ed.commit();

                ed=getSharedPreferences("Requests2",MODE_PRIVATE).edit();
                if(!later)
                {
                    ed.putString("ride1","ended");ed.commit();
                }
                // fl 1 reports a rejection; the post blocks, so it gets its own thread.
                Thread t=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        postRejectNeglect(1);

                    }
                });
                t.start();

                // Stored so that a later launch for this request id goes home with the "rejected"
                // message.
                DriverDetails.putAccRejNeg(getApplicationContext(),"rejected");
                Intent returnIntent = new Intent();
                returnIntent.putExtra("requestType",1);
                returnIntent.putExtra("IsRequestAccepted", false);
                // The result goes to a caller that started this screen for a result, and
                // HomeActivity is also started directly with the finistate message.
                setResult(RESULT_OK,returnIntent);
                    Intent homeIntent = new Intent(ReceiveRequestActivity.this, HomeActivity.class);
                homeIntent.putExtra("finistate", "You rejected request");
                DriverDetails.putAllowLoadServer(getApplicationContext(), "false");
                startActivity(homeIntent);
                finish();
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The confirmation is offered only inside the allow() window; after it the driver is sent
        // home with no choice.
        if (allow(System.currentTimeMillis(), DriverDetails.getRequestTime(getApplicationContext())))
        {
            rejectRequestDialog = dialog.create();
            rejectRequestDialog.show();
        }
        else
        {
            Intent i = new Intent(ReceiveRequestActivity.this, HomeActivity.class);
            i.putExtra("finistate", "You are not allowed to take any action on this request now!");
            startActivity(i);
            finish();
        }
        }


    /**
     * Removes the posted notification with the given id.
     */
    private void cancel(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Passes the static receivedRequest on through OnMyWayActivity.newIntent with requestType 2
     * and isDriverOnHisWay 0, then closes this screen.
     */
    public void onMyWay(View v) {
        Intent onMyWayIntent = OnMyWayActivity.newIntent(this, receivedRequest);
        onMyWayIntent.putExtra("requestType", 2);
        onMyWayIntent.putExtra("isDriverOnHisWay",0);
        startActivity(onMyWayIntent);
        finish();
    }

    private void postReceiveRequest() throws JSONException
    {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "getRequest";
        // A null currentRequestId is sent as an empty string.
        requestData.add(new Pair<String, String>("request_id", Utilities.currentRequestId == null ? "" : Utilities.currentRequestId));
        Log.d("in postrecvrequest","api:"+api+",request_id:"+Utilities.currentRequestId);
        JSONObject responseData = null;
        int trials = 0;
        // retry the request up to five times
        do {
            // Attempts follow each other with no pause, so five failures come in quick succession.
            responseData = Utilities.postData(api, requestData);
            trials++;
        }while(responseData == null && trials < 5);
        // The progress dialog is dismissed on the main thread whether or not the fetch worked.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if(requestDialog != null)
                    requestDialog.dismiss();
            }
        });
        Log.d("in postrecvrequest",":"+responseData);
        // A null response, or one flagged with error true, sends the failure message.
        if (responseData != null && !responseData.getBoolean("error"))
        {
            JSONObject requestInfo = responseData.getJSONObject("request");


            // Setting the target and sending delivers the message to handleMessage on the main
            // thread.
            Message mMessage = Message.obtain();
            mMessage.obj = requestInfo;
            mMessage.arg1 = 1;
            mMessage.setTarget(receiveRequestHandler);
            mMessage.sendToTarget();
        }
        else
        {
            Message mMessage = Message.obtain();
            mMessage.obj = "Unable to connect to server at the moment. Please try again later";
            mMessage.arg1 = 0;
            mMessage.setTarget(receiveRequestHandler);
            mMessage.sendToTarget();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("SampleCoTest", "ReceiveRequestActivity onStart: " );
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Each dialog kept in a field is cancelled when the screen stops; dialogs built and shown
        // directly with adb.show() are not held and are not cancelled here.
        if (warningDialog != null) {
            warningDialog.cancel();
        }
        if (signoutDialog != null) {
            signoutDialog.cancel();
        }
        if (acceptRequestDialog != null) {
            acceptRequestDialog.cancel();
        }
        if (missedJobDialog != null) {
            missedJobDialog.cancel();
        }
        if (rejectRequestDialog != null) {
            rejectRequestDialog.cancel();
        }
        if (requestDialog != null) {
            requestDialog.cancel();
        }
        if(syncProgressDialog != null){
            syncProgressDialog.cancel();
        }
    }

    /**
     * Countdown state: timerHandler and timerRunnable are created in the request path of onCreate,
     * and tv holds the mm:ss text that settext reads and writes.
     */
    Handler timerHandler;
    Runnable timerRunnable;
    TextView tv;
    String timerText;
    LocationManager lm;
    Marker marker;

    /**
     * Fetch chain: receiveRequestRunnable runs on receiveRequestThread and reports to
     * receiveRequestHandler.
     */
    Runnable receiveRequestRunnable;
    Handler receiveRequestHandler;
    Thread receiveRequestThread;
    /**
     * Storing the map is what enables adjustCamera and setMarker; nothing else is done with it
     * here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }
    /**
     * Moves the camera at once to the point at the given zoom, with no animation.
     */
    private void goToLocation(double lat, double lng, float zoom) {
        LatLng ll = new LatLng(lat, lng);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ll, zoom);
        mGoogleMap.moveCamera(update);
    }

    /**
     * Required by GoogleApiClient.ConnectionCallbacks; no action is taken.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Acts only when a device location is known and onMapReady has set mGoogleMap. It moves to
     * the pickup point, zooms to 12 and places a marker there.
     */
    private void adjustCamera(double lat,double lng) {
        Location location = Utilities.getLocation();
        if (location != null && mGoogleMap != null){
            Log.d(TAG+"SampleTest", "adjustCamera: " );
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat,lng));
            // The centre moves at once, and the zoom to level 12 is then animated.
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(12);
            mGoogleMap.moveCamera(center);
            mGoogleMap.animateCamera(zoom);
            setMarker(lat,lng);
        }
    }

    /**
     * Adds a new marker on each call; the field keeps only the latest while earlier markers stay
     * on the map. mGoogleMap must already be set, which adjustCamera checks.
     */
    private void setMarker(double lat,double lng) {
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker5);
        MarkerOptions options = new MarkerOptions().icon(icon).position(new LatLng(lat,lng));
        marker = mGoogleMap.addMarker(options);
    }
}
