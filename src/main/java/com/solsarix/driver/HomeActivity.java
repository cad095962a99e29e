/*
 * Runs the driver's home screen. It picks the locale and layout, sets up the map, drawer and
 * profile, and, unless DriverDetails reports that no device token has arrived yet, checks on a
 * worker thread which state the driver's last trip reached. postGetTripInfo turns the server's
 * trip_state into the "tripstate1" entry of the "File1" preferences and merges waiting time and
 * distance with the saved values through findMax. It then either fetches the request again
 * (postReceiveRequest, handleRequest, writeToPrefs) or calls loadLastTripState, which reopens the
 * screen for most saved states. Status changes run postChangeDriverStatus on a worker thread, and
 * changeDriverStatusHandler flips isDriverBusy on the main thread; several fields are shared
 * between those threads.
 */
package com.solsarix.driver;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solsarix.driver.service.InitialWaitManagmentService;
import com.solsarix.driver.service.Service30sec;
import com.solsarix.driver.service.TripStartedManagerService;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives fixes both as a Play services LocationListener and, through the platform
 * locationListener field, as a LocationManager listener; both paths end in onLocationChanged,
 * which recenters the map once.
 */
public class HomeActivity extends AppCompatActivity implements LocationListener {
    Marker marker;
    /**
     * Assigned only inside onMapReady, which arrives asynchronously after setUpMapIfNeeded, so
     * every user of the map checks it for null first.
     */
    GoogleMap mMap;

    private LocationManager lm;
    /**
     * Set by postGetTripInfo when the server's last_latlong is "null", empty or "0,0";
     * writeToPrefs then takes lastlat and lastlong from the pickup coordinates instead.
     */
    private boolean failedGettingLastLocation = false;
    /**
     * Holds "en" or "ar" after onCreate's language step; it chooses between the left-to-right and
     * right-to-left drawer row layouts.
     */
    private String type;
    /**
     * Written by postGetTripInfo, loadLastTripState and strtR; onCreate and acceptrequest declare
     * locals of the same name, which leave this field untouched.
     */
    Request currentRequest;
    /**
     * isDriverBusy chooses the next status call in postChangeDriverStatus; commitRideEnded only
     * gates committing ride1 there.
     */
    private boolean isDriverBusy = true;
    private boolean commitRideEnded = false;
    private String TAG = HomeActivity.class.getSimpleName();

    /**
     * Each dialog is kept in a field so that onStop can dismiss whatever is still open when the
     * activity leaves the screen.
     */
    private AlertDialog playrequestDialog = null;
    private AlertDialog signOutDialog = null;
    private AlertDialog deviceRegisterErrorDialog = null;
    private AlertDialog infoDialog = null;
    private AlertDialog newNotificationDialog = null;
    /**
     * Shared by several flows: onCreate shows it while the last trip is checked,
     * changeDriverStatus and postChangeDriverStatus replace it, and postGetTripInfo,
     * postReceiveRequest and postChangeDriverStatus dismiss it from the UI thread.
     */
    private ProgressDialog checkLastTripStatusDialog = null;
    private AlertDialog missedJobDialog = null;
    private AlertDialog gpsDisabledDialog = null;
    private AlertDialog deliveryStatusDialog = null;
    private ProgressDialog syncProgressDialog;


    /**
     * Built in onCreate on the main thread, so the no-argument Handler binds to the main looper;
     * postChangeDriverStatus sends its result here from worker threads.
     */
    private Handler changeDriverStatusHandler;
    private Button changeStatusButton ;
    private TextView statusBarTitle ;
    private Toolbar statusbar ;
    /**
     * Created only for the cancellation sound in onCreate; onPause stops it five seconds after
     * leaving, and onDestroy releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Makes onLocationChanged recenter only on the first fix; it is never reset here, so that
     * happens once per activity instance.
     */
    private boolean isCentered = false;
    private ListView drawerList;
    /**
     * Drawer labels from R.array.drawer_options; item clicks compare the clicked label with
     * entries 0 to 3, so the array needs at least four entries in that order.
     */
    String[] options;
    private ImageButton drawerButton;
    private DrawerLayout drawer;
    /**
     * Last known position of a started trip, parsed from last_latlong in postGetTripInfo or copied
     * from the pickup point in writeToPrefs; loadLastTripState passes both values to RideStartedAc
     * for state "4".
     */
    private double lastlat;
    private double lastlong;
    /**
     * Set by postGetTripInfo when it hands off to loadLastTripState rather than fetching the
     * request again.
     */
    boolean loaded = false;
    boolean gtinfo = false;

    /**
     * Adapts the platform listener to this activity's onLocationChanged; onResume registers it for
     * the GPS and network providers, and onPause removes it.
     */
    private android.location.LocationListener locationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            HomeActivity.this.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only with the drawer closed does the activity
        // handle back normally.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Either location permission is enough to register; without both denied checks passing, no
        // updates are requested and only the null-location check below runs.
        if(
                ActivityCompat.checkSelfPermission(HomeActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(HomeActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if(lm!=null && locationListener!=null){
                // A minimum time of 0 and a minimum distance of 0 ask each provider for every fix
                // it produces, so both providers feed the same listener.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
        }
        // A null location shows a blocking dialog on every resume; OK calls
        // LocationUtils.showLocationSettings.
        Location ll= Utilities.getLocation(lm,HomeActivity.this);
        // Runs on every resume; on first launch onCreate shows the same dialog, so with a null
        // location both appear.
        if(ll==null){

            AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(HomeActivity.this);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LocationUtils.showLocationSettings(HomeActivity.this);
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle("Location Error!");
            dialogBuilder.setMessage("Location is coming null.");
            dialogBuilder.show();

        }    }

    /**
     * Read only by onPause: when it is 1 it is reset to 0, MainActivity is started and this
     * activity finishes.
     */
    int flag=0;
    protected  void onPause(){
        super.onPause();


        try {
            // A sound that is still playing may continue for up to five seconds after leaving; the
            // delayed Runnable checks again because onDestroy may have released and cleared
            // mediaPlayer in the meantime.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mediaPlayer!=null && mediaPlayer.isPlaying()){
                                mediaPlayer.stop();
                            }
                        }
                    }, 5000);

                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Removal needs the same permission as registration, so it is done under the same
        // either-permission check as in onResume.
        boolean fineLocation = ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fineLocation || coarseLocation) {
               Log.d("printing fl value", ":" + flag);
               // onResume requests the updates again.
               lm.removeUpdates(locationListener);
        }
        if(flag==1){
            flag=0;
            Intent requestIntent = new Intent(HomeActivity.this, MainActivity.class);
            startActivity(requestIntent);
            finish();
        }


    }
    PendingIntent pendingIntent;
    /**
     * Cancels any alarm matching pendingIntent; this is the click handler of the stop_alarm
     * button. The success toast is shown whenever cancel returns, and the failure toast only when
     * it throws.
     */
    public void stopAlarm(View view) {
        AlarmManager am =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        try {
            // stop your alarm
            am.cancel(pendingIntent);
            Toast.makeText(getApplicationContext(), "Location update will be STOPPED shortly!", Toast.LENGTH_SHORT).show();
            Log.d("done","cancell;;");
        }catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Couldn\'t stop location update", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }
    Runnable r;
    /**
     * Sets up the screen in a fixed order: location and location service, ride1 reset, language
     * and layout (before any findViewById), map, profile, status bar, then either the
     * device-registration dialog or the background trip check. The whole sequence is inside one
     * try, so a failure stops the remaining setup and posts a notification holding the exception
     * text; the three button listeners after the try are still attached.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        try {

            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            App.getGoogleApiHelper().setAllowSendLocationToServer(true);

            // start the location service if it isn't running yet
            if (!ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class)) {
                ServiceUtils.startService(this, Service30sec.class);

            }
            type="en";
            // ride1 in "Requests2" is set to "ongoing" with a synchronous commit; postGetTripInfo
            // may later commit "ended" for a first ride, and postChangeDriverStatus may commit
            // "ended" for saved states 0 and 8.
            SharedPreferences requestsPrefs = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
            SharedPreferences.Editor requestsEditor = requestsPrefs.edit();
            requestsEditor.putString("ride1", "ongoing");
            requestsEditor.commit();
            // This local shadows the lm field but reads the same system service; it is used only
            // for the null-location check that follows.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location ll= Utilities.getLocation(lm,HomeActivity.this);
            if(ll==null){

                AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(HomeActivity.this);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LocationUtils.showLocationSettings(HomeActivity.this);
                    }
                });
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle("Location Error!");
                dialogBuilder.setMessage("Location is coming null.");
                dialogBuilder.show();

            }






            // "ar" loads an Arabic locale, sets type to "ar" and forces right-to-left layout; "en"
            // loads the English locale; any other stored value, including none, loads English and
            // stores "en", so the next start takes the "en" branch. The locale is applied before
            // setContentView so the layout inflates with the chosen resources.
            if ((Utility.getStringSharedPreferences(getApplicationContext(), "languagepref").equals("ar"))) {
                Log.d("arabic7",":");
                String languageToLoad  = "ar";
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                type="ar";

                setContentView(R.layout.activity_home);

                // Switches the window to right-to-left only when it currently reads left-to-right.
                if ((getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)) {
                    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

                }



            }else if ((Utility.getStringSharedPreferences(getApplicationContext(), "languagepref").equals("en"))){
                Log.d("en777",":");
                String languageToLoad  = "en-GB";
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                setContentView(R.layout.activity_home);



            }else{
                Log.d("en888",":");
                String languageToLoad  = "en-GB";
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                Utility.setStringSharedPreference(getApplicationContext(), "languagepref", "en");
                setContentView(R.layout.activity_home);





            }
            // Must follow setContentView, because the map fragment is looked up by id in the
            // inflated layout.
            setUpMapIfNeeded();

            SharedPreferences sp=getSharedPreferences("loginCredentials",Context.MODE_PRIVATE);
            String link=sp.getString("picture","");
            // An empty picture entry, the default when none is stored, skips the Glide load and
            // leaves the image view as laid out.
            if(!link.equals("")){
                Glide.with(HomeActivity.this)
                        .load(link)
                        .into(((ImageView)findViewById(R.id.cptimage)));
            }
            // Sets the shared static preferences handle that other Utilities callers read; a
            // missing driver_type is passed on as -1.
            Utilities.driverPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
            TextView carID = findViewById(R.id.car_id_profile);
            carID.setText(Utilities.getDriverType(Utilities.driverPrefs.getInt("driver_type", -1)));


            Log.d("homeac1",":");
            // The "playrequest" extra equal to "cancel" shows a non-cancelable dialog with the
            // "playnoti" text and plays the cancel sound; mediaPlayer keeps the player so onPause
            // and onDestroy can stop and release it.
            if(getIntent().getStringExtra("playrequest")!=null  && getIntent().getStringExtra("playrequest").equals("cancel") ){
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle("Trip Cancelled!");
                dialogBuilder.setMessage("" + getIntent().getStringExtra("playnoti"));
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

                playrequestDialog = dialogBuilder.create();
                playrequestDialog.show();
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.cancel);
                mediaPlayer.start();


            }



            statusBarTitle = (TextView) findViewById(R.id.status_bar_title);
            statusbar = (Toolbar) findViewById(R.id.status_bar);
            changeStatusButton = (Button) findViewById(R.id.change_status);


            Log.d("homeac1",":");

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            int measuredWidth = size.x;
            int i1 = measuredWidth / dpToPx(10);


            ((View) findViewById(R.id.traffic)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {


                        if (mMap != null) {
                            if (mMap.isTrafficEnabled()) {
                                Toast.makeText(HomeActivity.this, "Disabling traffic...", Toast.LENGTH_SHORT).show();
                                mMap.setTrafficEnabled(false);
                            } else {
                                Toast.makeText(HomeActivity.this, "Enabling traffic...", Toast.LENGTH_SHORT).show();
                                mMap.setTrafficEnabled(true);
                            }

                        } else {
                            Toast.makeText(HomeActivity.this, "map not ready yet", Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){Log.d("big err",":"+e);}
                }
            });


            options = getResources().getStringArray(R.array.drawer_options);
            drawer = findViewById(R.id.drawer_layout_home);

            drawerList = (ListView) findViewById(R.id.left_drawer_home);
            drawerButton = (ImageButton) findViewById(R.id.drawer_button_home);
            if(type.equals("en")){
                drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, R.id.drawer_list_string, options));

            }else{
                drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item_rtl, R.id.drawer_list_string, options));
            }
            // Clicks are matched by label text rather than position: entry 0 opens payment
            // history, 1 settings, 3 language and 2 places a call. The language entry leaves the
            // drawer open. The call starts only if CALL_PHONE is already granted, otherwise the
            // click does nothing.
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Do something when a list item is clicked
                    String opt = options[position];
                    if (opt.equals(options[0])) {
                        drawer.closeDrawer(GravityCompat.START);
                        Intent paymentHistoryIntent = new Intent(HomeActivity.this, Payment2Activity.class);
                        startActivity(paymentHistoryIntent);
                    } else if (opt.equals(options[1])) {
                        drawer.closeDrawer(GravityCompat.START);
                        Intent i = new Intent(HomeActivity.this, SettingsAc.class);
                        startActivity(i);
                    } else if (opt.equals(options[3])) {
                        Intent i = new Intent(HomeActivity.this, LanguageAc.class);
                        startActivity(i);
                    } else if (opt.equals(options[2])) {
                        drawer.closeDrawer(GravityCompat.START);
                        Intent v = new Intent(Intent.ACTION_CALL);
                        v.setData(Uri.parse("tel:" + "555010000"));
                        if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            HomeActivity.this.startActivity(v);
                        }
                    }
                }
            });

            // Profile fields are filled from values stored by DriverDetails; nothing here reaches
            // the network.
            TextView driverNameId = (TextView) findViewById(R.id.driver_name_id);
            TextView driverIdView = (TextView) findViewById(R.id.timetoarr);
            TextView driverRating = (TextView) findViewById(R.id.driver_rating);
            TextView driverType = (TextView) findViewById(R.id.abcd);
            TextView carPlateNumber = (TextView) findViewById(R.id.car_plate_number);
            TextView phone = (TextView) findViewById(R.id.phone);
            driverNameId.setText(DriverDetails.getFirstName(HomeActivity.this));
            driverIdView.setText(getResources().getString(R.string.id) + " : " + DriverDetails.getId(HomeActivity.this));
            driverRating.setText(DriverDetails.getDriverRate(HomeActivity.this));
            carPlateNumber.setText(DriverDetails.getPlateNum(HomeActivity.this));
            phone.setText(DriverDetails.getPhone(HomeActivity.this));
            driverType.setText(getResources().getString(R.string.cartype) + " : " + DriverDetails.resolveNameFromType(getApplicationContext(), DriverDetails.getType(getApplicationContext())));

            drawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.openDrawer(GravityCompat.START);
                    } else {
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }
            });



            // On arg1 == 1 the labels are computed from isDriverBusy before it flips, so they show
            // the new state: a free driver (false) gets the "busy" title and "make free" button,
            // then isDriverBusy becomes true and the bar turns red. Any other arg1 shows
            // message.obj as a toast and leaves the state unchanged.
            changeDriverStatusHandler = new Handler() {
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    if (message.arg1 == 1) {


                        statusBarTitle.setTextColor(!isDriverBusy ? ContextCompat.getColor(HomeActivity.this, R.color.white) : ContextCompat.getColor(HomeActivity.this, R.color.white));

                        statusBarTitle.setText(!isDriverBusy ? R.string.status_busy : R.string.status_free);

                        changeStatusButton.setText(!isDriverBusy ? R.string.make_free : R.string.make_busy);
                        changeStatusButton.setTextColor(isDriverBusy ? ContextCompat.getColor(HomeActivity.this, R.color.black) : ContextCompat.getColor(HomeActivity.this, R.color.black));


                        isDriverBusy = !isDriverBusy;


                        if (isDriverBusy) {
                            statusbar.setBackgroundColor(getResources().getColor(R.color.red));


                        } else {
                            statusbar.setBackgroundColor(getResources().getColor(R.color.green));
                        }
                        int i3 = (!isDriverBusy ? 4 : 0);
                        if (i3 == 0) {
                            SharedPreferences sp2 = getSharedPreferences("File1", Context.MODE_PRIVATE);
                            String acceptValue = sp2.getString("accept", "def111");
                            if (!acceptValue.equals("def111")) {
                                if (acceptValue.equals("done")) {
                                }
                            }
                        }
                    } else {
                        Toast.makeText(HomeActivity.this, message.obj.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            };
            // Only a stored status of "free" clears isDriverBusy; any other value keeps its
            // initial true, and then the layout's default labels stay in place.
            String status = DriverDetails.getStatus(HomeActivity.this);
            if (status.equals("free")) {
                isDriverBusy = false;

            }
            if (!isDriverBusy) {
                statusBarTitle.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.white));
                statusBarTitle.setText(R.string.status_free);
                changeStatusButton.setText(R.string.make_busy);
                changeStatusButton.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.black));


            }
            // Here isDriverBusy matches the stored status and the labels above. The start's own
            // status posts (finistate, and loadLastTripState for states 0 and 8) set it to true
            // first, so they post makeFree.

            if (statusBarTitle.getText().toString().equalsIgnoreCase("Busy")) {

                statusbar.setBackgroundColor(getResources().getColor(R.color.red));


            }


            // Without a device token the driver gets a non-cancelable dialog whose OK finishes the
            // activity, and none of the trip check, status post or logout check is started.
            if (DriverDetails.isTokenNotReceived(this) && DriverDetails.getToken(HomeActivity.this).equals("def111")) {


                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);

                dialogBuilder.setMessage("We are working on registering YOUR DEVICE to system. This may take up to 5 minutes depending on network conditions!");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle("Please wait...");
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(HomeActivity.this, "You will be notified once your device is registered!", Toast.LENGTH_LONG).show();
                        finish();

                    }
                });

                deviceRegisterErrorDialog = dialogBuilder.create();
                deviceRegisterErrorDialog.show();

            } else {
                // Shown before the worker starts; postGetTripInfo dismisses it on the UI thread
                // once the server has answered.
                checkLastTripStatusDialog = new ProgressDialog(HomeActivity.this);
                checkLastTripStatusDialog.setTitle("Please wait...");
                checkLastTripStatusDialog.setMessage("Checking your last trip's status");
                checkLastTripStatusDialog.setCancelable(false);
                checkLastTripStatusDialog.show();

                // Both calls run one after the other on the same thread, so an exception from
                // postGetTripInfo also skips postUpdateDeviceDetails; both are only logged.
                Thread postGetTripInfoThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            postGetTripInfo();
                            postUpdateDeviceDetails();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "run: " + e.getMessage());
                        }
                    }
                });
                postGetTripInfoThread.start();
                // Created here but started only in the "finistate" branch below.
                final Thread postDriverStatusThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            postChangeDriverStatus();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


                // With a "finistate" extra the text is shown with one substring replaced; if an
                // "error" extra is also present, the message becomes finistate plus error without
                // that replacement, and postDeepDetails reports the error on its own thread.
                // isDriverBusy is then set to true, so postChangeDriverStatus posts makeFree.
                if (getIntent().getStringExtra("finistate") != null) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setMessage("" + getIntent().getStringExtra("finistate")
                            .replace("Jahz", "Captsa"));
                    if (getIntent().getStringExtra("error") != null) {
                        dialogBuilder.setMessage(getIntent().getStringExtra("finistate") + "\n" + getIntent().getStringExtra("error"));
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                postDeepDetails("ap:" + getIntent().getStringExtra("api"), "" + getIntent().getStringExtra("error"));
                            }
                        };
                        new Thread(r).start();
                    }
                    infoDialog = dialogBuilder.create();
                    infoDialog.show();


                    isDriverBusy = true;
                    postDriverStatusThread.start();
                }

                // This local request only feeds the log line; an exception while building it is
                // printed and setup continues.
                try {
                    Request currentRequest = CreateRequest.createRequest(HomeActivity.this);
                    Log.d("aabbss", ":" + (currentRequest.getCustomerBalance()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without a "chargecancel" extra, the logout check starts two seconds later; the
                // delay is posted on the main thread and the network call runs on its own thread.
                if (getIntent().getStringExtra("chargecancel") == null)
                {
                    Log.d("no cancel fees","checking logout");
                    final Thread postCheckLogoutThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                postCheckLogout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Handler n = new Handler();
                    n.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postCheckLogoutThread.start();
                        }
                    }, 2000);
                }
                // A stored admin notification is shown once: pressing OK stores an empty string,
                // which fails this check on later starts.
                if (!DriverDetails.getAdNoti(getApplicationContext()).equals("")) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                    dialogBuilder.setTitle("New Notification : ");
                    dialogBuilder.setMessage("" + DriverDetails.getAdNoti(getApplicationContext()));
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            DriverDetails.putAdNoti(getApplicationContext(), "");
                        }
                    });

                    newNotificationDialog = dialogBuilder.create();
                    newNotificationDialog.show();
                }
                }
        } catch (Exception e) {
            NotiUtils.sendNot(getApplicationContext(), "Exception1Home", ":" + e);
            e.printStackTrace();
        }
        // Registered after the try block, so these three buttons get listeners even when part of
        // the setup above threw.
        findViewById(R.id.status_change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeStatusClick(v);
            }
        });
        findViewById(R.id.stop_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm(v);
            }
        });
        findViewById(R.id.change_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDriverStatus(v);
            }
        });

    }

/**
 * Sent inside the "furthur" JSON of postUpdateDeviceDetails; nothing in this class assigns it
 * another value.
 */
String extraval="";



    /**
     * Only resets "ride2" in "File1" to "def111" with a synchronous commit; the driver's status
     * itself changes through changeDriverStatus.
     */
    public void onChangeStatusClick(View v) {
        SharedPreferences sp = getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("ride2", "def111");
        ed.commit();
    }

    /**
     * The request pairs are built on the calling thread and sent on a new thread; a failed post is
     * only logged, and the toast appears only if creating or starting the thread throws. setMarker
     * runs right away, without waiting for the post.
     */
    private void postLocationData(final double latitude, final double longitude) {

        final List<Pair<String, String>> requestData = new ArrayList<>();
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(App.getInstance().getApplicationContext())));
        requestData.add(new Pair<>("loc_latitude", Double.toString(latitude)));
        requestData.add(new Pair<>("loc_longitude", Double.toString(longitude)));
        Log.d("UPDATIN LOCASHAN", DriverDetails.getId(App.getInstance().getApplicationContext()) + ":" + latitude + ":" + longitude);
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Utilities.postDataOrig(HomeActivity.this, "driverLocation", requestData);
                    } catch (Exception e) {
                        Log.d(TAG, "run: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(HomeActivity.this, "Location update failed", Toast.LENGTH_SHORT).show();
        }

        setMarker(latitude,longitude);

    }

    private void setMarker(double latitude, double longitude) {
    }





    /**
     * Scales by the horizontal dots per inch over 160, so at an xdpi of 320, 10 dp gives
     * Math.round(10 × 2.0) = 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * Blocks on Utilities.postData, so it must run off the main thread. The wait dialog is
     * dismissed first whatever the answer; then a "data" array means a first ride, an error-free
     * "data" object goes through the trip-state branch, and an error answer only shows a toast. A
     * null response only shows the network notification.
     */
    private void postGetTripInfo() throws JSONException {
        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "getTripInfo";
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));


        final JSONObject responseData = Utilities.postData(api, requestData);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkLastTripStatusDialog.dismiss();
                } catch (Exception e) {
                    NotiUtils.sendNot(HomeActivity.this, "Warning! Checking is not over", "Please reopen Captain app to solve the problem!");
                    e.printStackTrace();
                }


                if (responseData == null) {
                    NotiUtils.sendNot(HomeActivity.this, getResources().getString(R.string.errorexcla), getResources().getString(R.string.erornetw));
                }
            }
        });

        if (responseData != null) {
            boolean firstride=false;
            try {
                // Succeeds only when "data" is a JSON array; that case is treated as the first
                // ride and wins over the error flag, while a JSON object throws here and leaves
                // firstride false.
                responseData.getJSONArray("data");
                firstride=true;

            }catch (Exception e){
                e.printStackTrace();
            }
            Log.d("Firstride",":"+firstride);

            boolean error = responseData.getBoolean("error");
            if (!error && !firstride) {
                SharedPreferences sp = getSharedPreferences("File1", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();

                final JSONObject tripData = responseData.getJSONObject("data");
                String trip_state = "";
                // A missing trip_state is treated as "transferred", which stores "transferredAmt"
                // below.
                try {
                    Log.d("g2g3", ":" + tripData.getString("trip_state"));
                    trip_state = tripData.getString("trip_state");
                } catch (JSONException e) {
                    Log.d("tag777", ":no vaalue . so considering tripas deleted!" + e);
                    trip_state = "transferred";
                }
                Log.d("trip_777", ":" + trip_state);


                // Maps server states onto "tripstate1": accepted, onway to onmyway, arrived,
                // started, ended, and both paid and transferred to transferredAmt; cancelled is
                // handled after this chain, and any other value writes nothing.
                if(trip_state.equals("accepted")){
                    ed.putString("tripstate1", "accepted");
                    ed.commit();
                }else if(trip_state.equals("onway")){
                    ed.putString("tripstate1", "onmyway");
                    ed.commit();
                }else if(trip_state.equals("arrived")){
                    ed.putString("tripstate1", "arrived");
                    ed.commit();
                }else if(trip_state.equals("started")){
                    ed.putString("tripstate1", "started");
                    ed.commit();
                    DriverDetails.putAdditionalData(HomeActivity.this,new JSONObject(tripData.getString("add_details")));
                    try {
                        // findMax is called three times with the same strings: index 0 returns
                        // minutes, 1 returns seconds, and 2 returns nothing useful but stores the
                        // larger distance in netdist.
                        int netWaitm = findMax(tripData.getString("time"), tripData.getString("distance_traveled"), 0);
                        int netWaits = findMax(tripData.getString("time"), tripData.getString("distance_traveled"), 1);
                        findMax(tripData.getString("time"), tripData.getString("distance_traveled"), 2);

                        // Adds the seconds elapsed since last_updated_time (epoch milliseconds)
                        // and carries whole minutes. Example: a merged 12:40 with 95 s elapsed
                        // gives netWaits 135, so netWaitm becomes 12 + 2 = 14 and netWaits 135 %
                        // 60 = 15.
                        long timediff=System.currentTimeMillis()-Long.parseLong(tripData.getString("last_updated_time"));
                        netWaits+=(timediff/1000);

                        netWaitm+=(netWaits/60);
                        netWaits=(netWaits%60);

                        // The merged values are saved and also copied into nets, netm and
                        // netdist2, which loadLastTripState passes to RideStartedAc for state "4".
                        SaveTrip.putRideStartedWaitingSecs(HomeActivity.this, netWaits);
                        SaveTrip.putRideStartedWaitingMins(HomeActivity.this, netWaitm);
                        SaveTrip.putRideStartedNetDist(HomeActivity.this, netdist);
                        nets=netWaits;
                        netm=netWaitm;
                        netdist2=netdist;

                        // last_latlong is expected as "lat,long" and split at its first comma; a
                        // parse failure is caught by the block's catch, which leaves lastlat and
                        // lastlong unchanged. Any exception in this block also skips the saves
                        // that follow it.
                        String ss=tripData.getString("last_latlong");
                        if(ss.equalsIgnoreCase("null") || ss.equals("") || ss.equals("0,0")){

                            failedGettingLastLocation=true;
                        }else{
                            lastlat = Double.parseDouble(ss.substring(0, ss.indexOf(',')));
                            lastlong = Double.parseDouble(ss.substring(ss.indexOf(',') + 1));
                        }


                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }else if(trip_state.equals("ended")){
                    ed.putString("tripstate1", "ended");
                    ed.commit();

                    int netWaitm=findMax(tripData.getString("time"), tripData.getString("distance_traveled"), 0);
                    int netWaits=findMax(tripData.getString("time"), tripData.getString("distance_traveled"), 1);
                    findMax(tripData.getString("time"), tripData.getString("distance_traveled"), 2);

                    SaveTrip.putRideStartedWaitingSecs(HomeActivity.this, netWaits);
                    SaveTrip.putRideStartedWaitingMins(HomeActivity.this, netWaitm);
                    SaveTrip.putRideStartedNetDist(HomeActivity.this, netdist);
                }else if(trip_state.equals("paid")){
                    ed.putString("tripstate1", "transferredAmt");
                    ed.commit();
                }else if(trip_state.equals("transferred")){
                    ed.putString("tripstate1", "transferredAmt");
                    ed.commit();
                }

                // A cancellation by the client ("1") more than 300,000 ms after "accept" that is
                // not yet charged ("no") takes the fee path. Example: accept 1,000,000 and cancel
                // 1,400,000 differ by 400,000, so it qualifies. That path resets "strttrip11"; a
                // missing field or unparsable time is only printed.
                if(trip_state.equals("cancelled")){
                    ed.putString("tripstate1", "cancelled");
                    ed.commit();
                    try {
                        long cancel = Long.parseLong(tripData.getString("trip_cancel_time"));
                        // cancelledBy holds cancelled_by_client, "1" for a cancel by the client.
                        String cancelledBy = tripData.getString("cancelled_by_client");
                        JSONObject addDetails = new JSONObject(tripData.getString("add_details"));
                        long accept = Long.parseLong(addDetails.getString("accept"));
                        String charged = addDetails.getString("cancelcharged");

                        Log.d("canminaccc888", ":" + (cancel - accept));
                        if (cancelledBy.equals("1") && (cancel - accept) > 300 * 1000 && charged.equals("no")) {

                            String amtfees = DriverDetails.getCancelfees(HomeActivity.this);
                            currentRequest = CreateRequest.createRequest(HomeActivity.this);
                            double balanceAfterFees = currentRequest.getCustomerBalance() + -1 * Double.parseDouble(amtfees);
                            Log.d("got cnfees", (balanceAfterFees) + ":" + (amtfees));
                            SharedPreferences sp2 = getSharedPreferences("File1", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed2 = sp2.edit();
                            ed2.putString("strttrip11", "def111");
                            ed2.apply();



                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // add_details is parsed again for every trip state; if it is missing or not JSON,
                // the JSONException leaves the method before either the refetch or
                // loadLastTripState.
                JSONObject jo = new JSONObject(responseData.getJSONObject("data").getString("add_details"));
                Log.d("b4777","check"+trip_state);
                String ride = "";
                try {
                    Log.d("b47772", "check" + jo.getString("ride") + "," + DriverDetails.getCurrRequestId(getApplicationContext()) + "," + tripData.getString("request_id"));
                    ride = jo.getString("ride");
                } catch (Exception e) {
                    Log.d("b4777ex", "" + e);
                }
                Log.e("b4777ex",""+DriverDetails.isAllowLoadServer(getApplicationContext()));
                Log.e("b4777ex",""+ride);
                Log.e("b4777ex",""+DriverDetails.getCurrRequestId(getApplicationContext()));
                Log.e("b4++",""+tripData.getString("request_id"));



                // A stored current id of "0", "" or "def111" is replaced by the server's
                // request_id, so the check below then finds them equal and takes the
                // loadLastTripState path.
                if (DriverDetails.getCurrRequestId(getApplicationContext()).equals("0") || DriverDetails.getCurrRequestId(getApplicationContext()).equals("") || DriverDetails.getCurrRequestId(getApplicationContext()).equals("def111")) {
                    DriverDetails.putCurrReqID(getApplicationContext(), tripData.getString("request_id"));
                }
                Log.e("valuezer11" , ":"+(DriverDetails.isAllowLoadServer(getApplicationContext()) && !ride.equals("transferred") && !DriverDetails.getCurrRequestId(getApplicationContext()).equals(tripData.getString("request_id"))));

                // Fetches the request again only when server loading is allowed, the "ride" value
                // is not "transferred" and the stored id differs from the server's; otherwise
                // loadLastTripState runs on the UI thread.
                if (DriverDetails.isAllowLoadServer(getApplicationContext()) && !ride.equals("transferred") && !DriverDetails.getCurrRequestId(getApplicationContext()).equals(tripData.getString("request_id"))) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Reuses the dialog that was dismissed above, changes its texts and
                            // shows it again; postReceiveRequest dismisses it.
                            checkLastTripStatusDialog.setMessage("Seems data was lost while your previous trip was in progress. No worries...");
                            checkLastTripStatusDialog.setTitle("Getting request");
                            checkLastTripStatusDialog.show();

                            // On a worker thread: store add_details, mark "File1" with a normal
                            // cancel type and "gotpush" plus the stored id, set ride1 to "ongoing"
                            // with the request time, save the fare parameters with their string
                            // defaults, then fetch the request by the server's id. Any exception
                            // shows a toast and stops the sequence at that point.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        DriverDetails.putAdditionalData(HomeActivity.this, new JSONObject(responseData.getJSONObject("data").getString("add_details")));

                                        SharedPreferences sp = getSharedPreferences("File1", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor ed = sp.edit();
                                        ed.putString("canceltype", "normal");
                                        ed.putString("strttrip11", "gotpush" + DriverDetails.getCurrRequestId(getApplicationContext()));
                                        ed.apply();




                                        SharedPreferences sp2 = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor ed2 = sp2.edit();
                                        ed2.putString("ride1", "ongoing");
                                        ed2.putString("timeofreq",""+jo.optString("timeofreq",""+System.currentTimeMillis()));
                                        ed2.commit();
                                        DriverDetails.putFirstRide2(getApplicationContext());
                                        // A missing completed_first counts as "0", which marks
                                        // this as the driver's first ride.
                                        if(jo.optString("completed_first","0").equals("0")) {//first ride
                                            DriverDetails.putFirstRide(getApplicationContext());
                                        }
                                    DriverDetails.putCancelNormal(getApplicationContext(),jo.optString("cancel_activation_normal_time","0"));
                                    DriverDetails.putPPUD(getApplicationContext(),jo.optString("price_per_unit_distance","0.0"));
                                    DriverDetails.putPPUT(getApplicationContext(),jo.optString("price_per_unit_time","0.0"));
                                    DriverDetails.putBase(getApplicationContext(),jo.optString("base_price","0.0"));
                                    DriverDetails.putMin(getApplicationContext(),jo.optString("min_fare","0.0"));

                                        postReceiveRequest(tripData.getString("request_id"));


                                    }catch (Exception e){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(HomeActivity.this,"Cannot fetch data:"+String.valueOf(e),Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();}
                                }
                            });
                            t.start();
                        }
                    });


                } else {
                    Log.d("loading777",":");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadLastTripState();
                        }
                    });
                    // Set on the worker thread right after posting; loadLastTripState itself runs
                    // later on the UI thread.
                    loaded=true;

                }
            }else if(firstride){
                SharedPreferences requestsPrefs = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                SharedPreferences.Editor requestsEditor = requestsPrefs.edit();
                requestsEditor.putString("ride1", "ended");
                requestsEditor.commit();

            }
                
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomeActivity.this, "Can't load last trip state! Network error!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * netdist2, netm and nets carry the restored distance and waiting time from postGetTripInfo to
     * the state "4" intent; they stay 0 when no started trip was restored.
     */
    double netdist2=0.0;int netm;int nets;int fl=0;
    String excep=null;


    /**
     * Starts from the saved waiting time and distance and parses s as "minutes:seconds" and s2 as
     * a distance. The larger minute count wins together with its own seconds, so saved 5:50
     * against server 5:10 keeps 5:50, while server 6:01 gives 6:01. Distance takes the larger
     * value on its own. All three numbers are parsed before any comparison, so a parse error
     * returns the saved values unchanged.
     */
    private int findMax(String s, String s2, int i) {

        int dm=SaveTrip.getRideStartedWaitMins(HomeActivity.this);
        int ds=SaveTrip.getRideStartedWaitSecs(HomeActivity.this);
        double distd=SaveTrip.getRideStartedNetDist(HomeActivity.this);

        try{
        int sm=Integer.parseInt(s.substring(0, s.indexOf(':')));
        int ss=Integer.parseInt(s.substring(s.indexOf(':') + 1));
            double dists=Double.parseDouble(s2);
            if(sm>dm){
                dm=sm;
                ds=ss;
            }
            if(dists>distd){
                distd=dists;
            }


        }catch (Exception e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // Index 0 returns minutes and 1 returns seconds; any other index stores the distance in
        // netdist and returns -1.
        switch (i){
            case 0:
                return dm;
            case 1:
                return ds;
            default:
                netdist=distd;
                return -1;


        }
    }


    /**
     * Written by findMax's default case and read by its callers right after that call.
     */
    double netdist=0.0;




    /**
     * Blocks on the network and runs on a worker thread. The version name falls back to the
     * literal default if the package lookup fails; device_make joins seven Build fields with
     * commas, and extra data goes as a JSON string under "furthur". The response is only logged.
     */
    private void postUpdateDeviceDetails() throws JSONException {
        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "driverPhoneDetails";

        String appVersion = "2.3x";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("android", Build.VERSION.SDK_INT + ":" + Build.VERSION.CODENAME + ":" + Build.VERSION.RELEASE + ":");

        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));
        requestData.add(new Pair<>("android_version", Build.VERSION.RELEASE));
        requestData.add(new Pair<>("play_store_version", appVersion));
        requestData.add(new Pair<>("server_version", Versionutils.getVersion()));


        requestData.add(new Pair<>("device_make", Build.BRAND + "," + Build.DEVICE + "," + Build.MANUFACTURER + "," + Build.HARDWARE + "," + Build.MODEL + "," + Build.PRODUCT + "," + Build.ID));
        requestData.add(new Pair<>("status", DriverDetails.getStatus(this)));
        JSONObject jo = new JSONObject();
        jo.put("versionint", Build.VERSION.SDK_INT);
        jo.put("exception", "none");
        jo.put("review", "none");
        jo.put("extraval", extraval);
        requestData.add(new Pair<>("furthur", "" + jo));

        JSONObject responseData = Utilities.postData(api, requestData);
        Log.d("devc detail", ":" + responseData);

        if (responseData != null) {
            boolean error = responseData.getBoolean("error");
            Log.d("error", ":" + error);
        }
    }

    /**
     * Opens a plain-text mail chooser whose subject is "#" plus the current request id and whose
     * body holds that id and the last trip info.
     */
    private void sendMail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setData(Uri.parse("mailto:"));
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example","trips@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "#" + DriverDetails.getCurrRequestId(getApplicationContext()));
        i.putExtra(Intent.EXTRA_TEXT, DriverDetails.getCurrRequestId(getApplicationContext()) + "\n" + DriverDetails.getLastTripInfo(this));
        startActivity(Intent.createChooser(i, "Send mail..."));
    }

    /**
     * A missing "gcmtoken" in "File1" logs the driver out: id "-1", status busy, LoginActivity
     * with a relogin message, then finish.
     */
    private void checkTokenSp() {
        final SharedPreferences sp = getSharedPreferences("File1", Context.MODE_PRIVATE);

        if (sp.getString("gcmtoken", "def111").equals("def111")) {
            SharedPreferences loginPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
            final SharedPreferences.Editor loginEditor = loginPrefs.edit();
            loginEditor.putString("id", "-1");
            loginEditor.commit();
            DriverDetails.putStatus(getApplicationContext(), "busy");
            Intent requestIntent = new Intent(HomeActivity.this, LoginActivity.class);
            requestIntent.putExtra("message1", "Please Relogin!");
            startActivity(requestIntent);
            finish();
        }
    }


    /**
     * Blocks on the network; called from a worker thread in loadLastTripState. A status of "500"
     * blocks the driver: status busy, "blocked" set to "yes", the server link stored and
     * BlockedActivity opened in a cleared new task. Any other status stores "free"; error or null
     * responses change nothing.
     */
    private void postCheckAppVersion() throws JSONException {
        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "checkAppVersion";
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));
        requestData.add(new Pair<>("version", Versionutils.getVersion()));
        requestData.add(new Pair<>("product", "driver"));
        requestData.add(new Pair<>("platform", "android"));
        JSONObject responseData = Utilities.postData(api, requestData);
        if (responseData != null) {
            boolean error = responseData.getBoolean("error");
            if (!error) {
                if (responseData.getString("status").equals("500")) {
                    DriverDetails.putStatus(HomeActivity.this, "busy");

                    SharedPreferences sp = getSharedPreferences("File1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("blocked", "yes");
                    ed.commit();






                    Intent i = new Intent(getApplicationContext(), BlockedActivity.class);
                    DriverDetails.putLink(HomeActivity.this, "" + responseData.getString("link"));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
                    // application context, and combined with CLEAR_TASK it clears the existing
                    // task first.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("fromhome", "yes");
                    getApplicationContext().startActivity(i);

                    finish();
                } else {

                    DriverDetails.putStatus(HomeActivity.this, "free");
                    Log.d("App ", "verlatest");
                }
            }
        }
    }

    /*Function to set the saved state of the last trip**/
    private void loadLastTripState() {

        // Runs on the UI thread and routes on the saved state string: "1" accept again, "2" on my
        // way, "3" arrived, "4" ride started, "5" fare, "6" cash collection after a crash; "0" and
        // "8" only reset the driver status, and "7" does nothing. An upcoming trip finishes this
        // activity first, but finish() does not return, so the routing below still runs.
        String lastState = SaveTrip.getLastTripState(HomeActivity.this);

        if (DriverDetails.getUpcStatus(HomeActivity.this) == 1) {
            isDriverBusy = false;
            Intent i = new Intent(HomeActivity.this, StartUpcAc.class);
            Toast.makeText(HomeActivity.this, "We detected your device was offline! So redirecting you to Upcoming Trip!", Toast.LENGTH_LONG).show();
            startActivity(i);
            finish();
        }
        String checkStatus = "";
        Log.d("inloadl777", ":" + lastState);
        // checkStatus becomes "0" only for states 0 and 8; the branch for 8 below sets it again.
        if (lastState.equals("0") || lastState.equals("8")) {

            checkStatus = "0";

        }
        if(lastState.equals("0")){

        }else if (lastState.equals("1")) {//accepted

            // This intent has no target; it only carries the extras that acceptrequest reads.
            Intent i = new Intent();
            i.putExtra("requestType", 1);
            i.putExtra("IsRequestAccepted", true);

            acceptrequest(i);
        } else if (lastState.equals("2")) {
            Intent onMyWayIntent = new Intent(HomeActivity.this, OnMyWayActivity.class);
            onMyWayIntent.putExtra("requestType", 2);
            onMyWayIntent.putExtra("isDriverOnHisWay", 0);
            startActivity(onMyWayIntent);
        } else if (lastState.equals("3")) {
            Intent arrivedIntent = new Intent(HomeActivity.this, ArrivedActivity.class);
            arrivedIntent.putExtra("loadprevstate", "true");
            startActivity(arrivedIntent);
        } else if (lastState.equals("4")) {
            // firstlat is read from additional data as "lat,long"; only a JSONException switches
            // to the stored request's pickup point. lastlat, lastlong, netdist2, netm and nets
            // come from postGetTripInfo's started branch.
            double firstlat, firstlong;
            try {
                String s = DriverDetails.getAdditionalData(HomeActivity.this, null).getString("firstlat");
                firstlat = Double.parseDouble(s.substring(0, s.indexOf(',')));
                firstlong = Double.parseDouble(s.substring(s.indexOf(',') + 1));
            } catch (JSONException e) {
                currentRequest = CreateRequest.createRequest(HomeActivity.this);
                firstlat = currentRequest.getPickupLocation().getLatitude();
                firstlong = currentRequest.getPickupLocation().getLongitude();
                e.printStackTrace();
            }
            Intent i = new Intent(HomeActivity.this, RideStartedAc.class);
            i.putExtra("loadprevstate", "true");
            i.putExtra("lastlat",lastlat);
            i.putExtra("lastlong",lastlong);
            i.putExtra("firstlat",firstlat);
            i.putExtra("firstlong",firstlong);
            i.putExtra("netDist",netdist2);
            i.putExtra("netm",netm);
            i.putExtra("nets",nets);
            startActivity(i);
        } else if (lastState.equals("5")) {
            Log.d("eije","5");
            // Only the whole waiting minutes enter the fare, not the seconds. Example: base 5, 0.5
            // per minute × 10 minutes and 1.2 per unit × 8 give 5 + 5 + 9.6 = 19.6, rounded to 20;
            // with a minimum fare of 25 the result is 25. An error in the try leaves minutes and
            // distance at 0.
            double waitMinutes = 0;
            double movdist = 0.0;
            try {
                SharedPreferences sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                Log.d("allobtd1", ":" + waitMinutes);

                waitMinutes += SaveTrip.getRideStartedWaitMins(HomeActivity.this);
                Log.d("allobtd2tmpSOLE", ":" + Double.parseDouble(sp.getString("waitingafter", "0.0")));

                Log.d("allobtd2", ":" + waitMinutes);
                movdist =SaveTrip.getRideStartedNetDist(HomeActivity.this);
                Log.d("allobtd3", ":" + movdist);
                Log.d("allobtd", ":");

            } catch (Exception e) {
                e.printStackTrace();

            }
            double fare = Double.parseDouble(DriverDetails.getBase(HomeActivity.this)) + (Double.parseDouble(DriverDetails.getPPUT(HomeActivity.this)) * waitMinutes) + (Double.parseDouble(DriverDetails.getPPUD(HomeActivity.this)) * movdist);
            double minfare = Double.parseDouble(DriverDetails.getMinf(HomeActivity.this));
            if (fare < minfare) { //IF MINIMUM FARE IS MORE THAN CALCULATED FARE , TAKE MINIMUM FARE
                fare = minfare;
            }
            Log.d("LogJahz", "base: " + Double.parseDouble(DriverDetails.getBase(HomeActivity.this)) + "----pput" + Double.parseDouble(DriverDetails.getPPUT(HomeActivity.this))+ "----i1"+ waitMinutes+ "----movdist--ppud" + movdist+ "--" + Double.parseDouble(DriverDetails.getPPUD(HomeActivity.this)));
            Log.d("fare b4 timeCounter", ":" + fare);

            // Math.round returns a long, which is stored back into the double, so the saved and
            // passed fare is a whole number such as "20.0".
            fare = Math.round(fare);
            SaveTrip.putFare(HomeActivity.this, "" + (fare));
            Log.d("fare after timeCounter", ":" + fare);
            currentRequest = CreateRequest.createRequest(HomeActivity.this);

            Intent fareIntent = new Intent(HomeActivity.this, SaveRequestInfo.class);
            fareIntent.putExtra("fare", fare);
            fareIntent.putExtra("balance", currentRequest.getCustomerBalance());
            fareIntent.putExtra("passengerName", currentRequest.getCustomerName());

            startActivity(fareIntent);
        } else if (lastState.equals("6")) {

            Toast.makeText(HomeActivity.this, "Your previous trip's payment wasn't made due to app crash! Please wait while we complete it!", Toast.LENGTH_LONG).show();
            Toast.makeText(HomeActivity.this, "Your previous trip's payment wasn't made due to app crash! Please wait while we complete it!", Toast.LENGTH_LONG).show();
            currentRequest = CreateRequest.createRequest(HomeActivity.this);
            double lastFare = 0.0;
            try {
                // lastFare stays 0.0 when the saved fare cannot be parsed, and the raw saved text is
                // shown in a toast.
                lastFare = Double.parseDouble(SaveTrip.getLastFare(HomeActivity.this));
            }catch (Exception e){
                Toast.makeText(HomeActivity.this,"Fare prefs:"+SaveTrip.getLastFare(HomeActivity.this),Toast.LENGTH_LONG).show();
            }
            // An unparsable saved fare sends 0.0. The cost breakdown comes from the saved request
            // response, and the first missing key ends the try, so the extras after that key are
            // not added.
            Intent fareIntent = CollectingCashActivity.newIntent(HomeActivity.this, currentRequest);
            fareIntent.putExtra("fare", lastFare);
            fareIntent.putExtra("balance", currentRequest.getCustomerBalance());
            fareIntent.putExtra("passengerName", currentRequest.getCustomerName());
            try {
                JSONObject saved = new JSONObject(DriverDetails.getSaveRequestResponse(HomeActivity.this));
                fareIntent.putExtra("tripWaitingPrice", saved.getString("trip_waiting_price"));
                fareIntent.putExtra("initialWaitingPrice", saved.getString("initial_waiting_price"));
                fareIntent.putExtra("totalDistanceCost", saved.getString("total_distance_cost"));
                fareIntent.putExtra("startingCost", saved.getString("diff_to_min_charge"));
                fareIntent.putExtra("disc_applied", saved.getString("discount_applied"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fareIntent.putExtra("loadtype", "aftercrash");
            startActivity(fareIntent);
        } else if (lastState.equals("7")) {
        } else if (lastState.equals("8")) {

            checkStatus = "0";


        }
        // For states 0 and 8, commitRideEnded lets postChangeDriverStatus commit ride1 = ended, and
        // isDriverBusy makes it post makeFree. The version check and the status post each run on
        // their own thread, started from the UI thread.
        if(checkStatus.equals("0")){
            commitRideEnded = true;
            isDriverBusy = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Thread versionThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                postCheckAppVersion();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    versionThread.start();
                    final Thread statusThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                postChangeDriverStatus();
                            } catch (JSONException e) {
                                e.printStackTrace();



                            }
                        }
                    });
                    statusThread.start();
                }
            });
        }
    }


    /**
     * From loadLastTripState the flag is always true, so the request is accepted again; a false or
     * missing flag shows the missed-job dialog.
     */
    private void acceptrequest(Intent data) {
        Log.d("inAccRequ", ":1");

        boolean isRequestAccepted = data.getBooleanExtra("IsRequestAccepted", false);
        Log.d("inAccRequ", ":" + isRequestAccepted);

        if (isRequestAccepted) {

            Request currentRequest = CreateRequest.createRequest(HomeActivity.this);
            Log.d("currrequ22", ":" + currentRequest);
            postAcceptRequest(data, currentRequest);
        } else {

            Toast.makeText(HomeActivity.this, "Request rejected", Toast.LENGTH_LONG).show();

            String globalmsg = getResources().getString(R.string.missed_jobs_dialog_title);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
            dialogBuilder.setTitle("MISSED JOB!!");
            dialogBuilder.setMessage(globalmsg);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            missedJobDialog = dialogBuilder.create();
            missedJobDialog.show();
        }
    }

    /**
     * Any earlier sync dialog is dismissed, and a new one is handed to PostDataTask, whose fourth
     * argument is 0 without a "later" extra and 9 with one. A null request makes getRequestId
     * throw into the catch, which then takes the GPS dialog branch; other failures show the
     * exception text.
     */
    private void postAcceptRequest(Intent data, Request currentRequest) {
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        syncProgressDialog = new ProgressDialog(HomeActivity.this);
        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "acceptRequest";
        try {

            requestData.add(new Pair<>("driver_id", DriverDetails.getId(HomeActivity.this)));

            requestData.add(new Pair<>("request_id", currentRequest.getRequestId()));
            Log.d("drividinpostacc", ":" + DriverDetails.getId(HomeActivity.this));
            Log.d("rqid", ":" + currentRequest.getRequestId());
            Log.d("reqd", ":" + requestData);
            if (data.getStringExtra("later") == null) {
                PostDataTask postDataTask = new PostDataTask(getApplicationContext(),syncProgressDialog, api, 0, requestData, currentRequest, 0.0);

                postDataTask.execute(new String[0]);
            } else {
                PostDataTask postDataTask = new PostDataTask(getApplicationContext(), syncProgressDialog, api, 9, requestData, currentRequest, 0.0);

                postDataTask.execute(new String[0]);
            }

        } catch (Exception e) {
            if (currentRequest == null) {
                AlertDialog.Builder adb = new AlertDialog.Builder(HomeActivity.this);
                adb.setMessage(getResources().getString(R.string.makesuregps));
                adb.setCancelable(false);
                adb.setPositiveButton("Switch on", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationUtils.showLocationSettings(HomeActivity.this);

                    }
                });
                adb.show();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(HomeActivity.this);
                adb.setTitle(getResources().getString(R.string.erroracce));
                adb.setMessage("Error occured!  " + e);
                adb.setCancelable(false);

                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                adb.show();
            }
        }

    }

    /**
     * Animates to the point at zoom 12; before the map is ready the call is only logged.
     */
    private void recenter(double latitude, double longitude) {
        Log.d(TAG, "recenter() called with: latitude = [" + latitude + "], longitude = [" + longitude + "]");
        try {
            if (mMap != null) {
                Log.d(TAG + "FleekTest", "recenter: map recenter");
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
            } else {
                Log.d(TAG, "recenter: mMap is null");
            }

        } catch (Exception e) {
            Toast.makeText(this, "err: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The map arrives asynchronously; mMap is assigned and setUpMap runs only in the callback, and
     * never with a null map.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {


                    if (null != googleMap) {
                        Log.d(TAG + "FleekTest", "onMapReady: ");
                        mMap = googleMap;
                        setUpMap();
                    }
                }
            });

        }
    }


    private void setUpMap() {
        adjustCamera();
    }

    /**
     * Centers camera
     */
    private void adjustCamera() {

        // Moves to the current position without animation, then animates the zoom to 10; with no
        // location the camera stays put. Unlike onResume, the my-location layer needs both fine
        // and coarse permission, and traffic always starts off.
        Location location = Utilities.getLocation();
        if (null != location) {
            Log.d(TAG + "FleekTest", "adjustCamera: ");
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(
                    location.getLatitude(), location.getLongitude()));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(10);

            mMap.moveCamera(center);
            mMap.animateCamera(zoom);
        }
        if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setTrafficEnabled(false);
    }

    /**
     * Adds a toast to iv1 and the same traffic toggle that onCreate attaches.
     */
    private void setupLayouts() {
        ((View) findViewById(R.id.iv1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(HomeActivity.this, "You are already at Homepage!", Toast.LENGTH_SHORT).show();
            }
        });
        ((View) findViewById(R.id.traffic)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {


                    if (mMap != null) {
                        if (mMap.isTrafficEnabled()) {
                            Toast.makeText(HomeActivity.this, "Disabling traffic...", Toast.LENGTH_SHORT).show();
                            mMap.setTrafficEnabled(false);
                        } else {
                            Toast.makeText(HomeActivity.this, "Enabling traffic...", Toast.LENGTH_SHORT).show();
                            mMap.setTrafficEnabled(true);
                        }

                    } else {
                        Toast.makeText(HomeActivity.this, "map not ready yet", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){Log.d("big err",":"+e);}            }
        });

    }


    public void strtR(View v) {

        DataObjectManager dbManager = new DataObjectManager(HomeActivity.this);
       Request request = dbManager.getRequestObject();
        // A request stored in DataObjectManager replaces currentRequest before the intent hands it
        // to RideStartedAc. A null one makes writevalues throw inside the try, so nothing starts.
        if (request != null) {
            // startActivity runs only after writevalues succeeds and only with a non-null request;
            // an exception from writeAll is printed and nothing starts.
            currentRequest = new Request();
            currentRequest = request;
        }
        Intent i = RideStartedAc.newIntent(HomeActivity.this, currentRequest);
        Log.d("list", "" + currentRequest);
        try {
            writevalues(currentRequest);
            Log.d("list",":");

            if (currentRequest != null) {
                startActivity(i);

            }

        } catch (Exception e) {
            e.printStackTrace();
        } }


    /**
     * The dialog title offers the opposite of the current state. Yes shows a new progress dialog,
     * sets uploadnow and posts the status change on its own thread; No only closes the dialog.
     */
    public void changeDriverStatus(View cv){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(!isDriverBusy ? R.string.make_busy_dialog : R.string.make_free_dialog));
        dialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {



                checkLastTripStatusDialog = new ProgressDialog(HomeActivity.this);

                checkLastTripStatusDialog.setCancelable(false);
                checkLastTripStatusDialog.setMessage("Changing your status...");
                checkLastTripStatusDialog.show();

                Thread postThread = new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            uploadnow=true;
                            postChangeDriverStatus();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                postThread.start();

            }
        });


        dialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        deliveryStatusDialog = dialogBuilder.create();
        deliveryStatusDialog.show();

    }
    /**
     * Once changeDriverStatus sets it, it stays true for this activity, so every later successful
     * status post also sends device details.
     */
    private boolean uploadnow=false;

    /**
     * Blocks on the network and runs on a delayed worker thread. When the stored token is "def111"
     * or differs from the server's device_token, the id is set to "-1", status to busy and ride1
     * to "ongoing", Service30sec is stopped and LoginActivity opens with a message. Matching
     * tokens, error answers and null responses change nothing.
     */
    private void postCheckLogout() throws JSONException {
        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "getDriverDeviceToken";
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));
        JSONObject responseData = Utilities.postData(api, requestData);
        Log.d("respdataLogout", ":" + responseData);
        if (responseData != null) {
            boolean error = responseData.getBoolean("error");
            if (!error) {
                String devicetoken = responseData.getString("device_token");
                Log.d("devicetoknsrvr", ":<hidden>");
                Log.d("tokndriver", ":<hidden>");


                if (DriverDetails.getToken(HomeActivity.this).equals("def111")) {
                    SharedPreferences loginPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor loginEditor = loginPrefs.edit();

                    loginEditor.putString("id", "-1");
                    loginEditor.commit();
                    DriverDetails.putStatus(getApplicationContext(), "busy");

                    SharedPreferences sp2 = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed2 = sp2.edit();
                    ed2.putString("ride1", "ongoing");
                    ed2.commit();

                    Intent requestIntent = new Intent(HomeActivity.this, LoginActivity.class);
                    requestIntent.putExtra("message1", "Please login to continue!");
                    if(ServiceUtils.isMyServiceRunning(getApplicationContext(),Service30sec.class)){
                        ServiceUtils.stopService(this,Service30sec.class);
                    }
                    startActivity(requestIntent);
                    finish();
                } else if (!DriverDetails.getToken(HomeActivity.this).equals(devicetoken)) {
                    SharedPreferences loginPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor loginEditor = loginPrefs.edit();
                    loginEditor.putString("id", "-1");
                    loginEditor.commit();
                    DriverDetails.putStatus(getApplicationContext(), "busy");

                    SharedPreferences sp2 = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed2 = sp2.edit();
                    ed2.putString("ride1", "ongoing");
                    ed2.commit();


                    if(ServiceUtils.isMyServiceRunning(getApplicationContext(),Service30sec.class)){
                        ServiceUtils.stopService(this,Service30sec.class);
                    }
                    Intent requestIntent = new Intent(HomeActivity.this, LoginActivity.class);
                    requestIntent.putExtra("message1", "You were logged out due to security reasons. Please login to continue!");
                    startActivity(requestIntent);
                    finish();
                }
            } else {
                Log.d("err1logout", ":" + responseData.getString("errors"));
            }
        } else {
            Log.d("err2", "Unable to connect to server at the moment. Please try again later");
        }
    }


    /**
     * A busy driver posts makeFree and a free one makeBusy. isDriverBusy flips only when the
     * handler runs on the main thread, so a second call made before that posts the same api again.
     * A success updates the stored status and stops or starts Service30sec, and every outcome ends
     * as a message to changeDriverStatusHandler.
     */
    private void postChangeDriverStatus() throws JSONException {
        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api;
        if (!isDriverBusy)
            api = "makeBusy";
        else
            api = "makeFree";
        SharedPreferences sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("ride1","ended");
        // The ride1 = ended edit is committed only when commitRideEnded is set, which only
        // loadLastTripState does, for states 0 and 8. Otherwise the editor is dropped unsaved.
        if(commitRideEnded) {
            ed.commit();
        }

        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));



        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the dialog only when one exists and is not showing. After
                // postGetTripInfo dismissed it, the state 0 and 8 path gets a new "Checking your
                // status" dialog; while changeDriverStatus's dialog is showing, it is kept.
                if (checkLastTripStatusDialog!=null && !checkLastTripStatusDialog.isShowing()){
                    checkLastTripStatusDialog = new ProgressDialog(HomeActivity.this);
                    checkLastTripStatusDialog.setCancelable(false);

                    checkLastTripStatusDialog.setMessage("Checking your status...");
                    if (!isFinishing())
                    checkLastTripStatusDialog.show();
                }
            }
        });




        final JSONObject responseData = Utilities.postData(api, requestData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkLastTripStatusDialog!=null && checkLastTripStatusDialog.isShowing()) {
                    checkLastTripStatusDialog.dismiss();
                }
            }
        });
        if (responseData != null) {

            boolean error = responseData.getBoolean("error");

            if (!error) {
                String msg = responseData.getString("status");

                Message message = Message.obtain();
                message.obj = msg;
                message.arg1 = 1;

                // Stopping Service30sec for busy and starting it for free keeps the location
                // service running only while the driver is free.
                if(api.equals("makeBusy")){
                    DriverDetails.putStatus(HomeActivity.this, "busy");
                    if (ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class)) {
                        ServiceUtils.stopService(this, Service30sec.class);
                    }
                }else{
                    if (!ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class)) {
                        ServiceUtils.startService(this, Service30sec.class);
                    }
                    DriverDetails.putStatus(HomeActivity.this, "free");
                }
                if(uploadnow){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Thread tt = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        postUpdateDeviceDetails();
                                    }catch (JSONException e){e.printStackTrace();}
                                }
                            });
                            tt.start();

                        }
                    });
                }
                // arg1 1 tells the handler to flip the state and labels; the error paths below
                // send arg1 0 with text that the handler shows as a toast.
                message.setTarget(changeDriverStatusHandler);
                message.sendToTarget();
            } else {

                Message message = Message.obtain();
                message.obj = responseData.getString("errors");
                message.arg1 = 0;
                message.setTarget(changeDriverStatusHandler);
                message.sendToTarget();
            }
        } else {
            //unable to connect to server
            Message message = Message.obtain();
            message.obj = "Unable to connect to server at the moment. Please try again later";
            message.arg1 = 0;
            message.setTarget(changeDriverStatusHandler);
            message.sendToTarget();
        }
    }


    private void writevalues(Request currentRequest) {
        currentRequest.writeAll();
    }

    /**
     * Looks for a running service with the same fully qualified class name, using ActivityManager
     * rather than ServiceUtils.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startInitalWaitService() {
        // The start and stop helpers below act only when the service's running state calls for it.
        if (!isMyServiceRunning(InitialWaitManagmentService.class))
            startService(new Intent(this, InitialWaitManagmentService.class));
    }

    private void stopInitailWaitService() {
        if (isMyServiceRunning(InitialWaitManagmentService.class))
            stopService(new Intent(this, InitialWaitManagmentService.class));
    }

    private void startTripService() {
        if (!isMyServiceRunning(TripStartedManagerService.class))
            startService(new Intent(this, TripStartedManagerService.class));
    }


    /**
     * Retries up to five times, with no pause, while postData returns null. The wait dialog is
     * dismissed whatever the answer, and only an error-free response reaches handleRequest on the
     * UI thread; errors there are logged.
     */
    private void postReceiveRequest(String id) throws JSONException {
        int trials=0;
        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "getRequest";
        requestData.add(new Pair<>("request_id", id));
        Log.d("in postrecvrequest", "api:getRequest,request_id:" + Utilities.currentRequestId);
        JSONObject responseData;
        do {
            responseData = Utilities.postData(api, requestData);
            trials++;
        }while (responseData==null && trials<5);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkLastTripStatusDialog!=null){
                    checkLastTripStatusDialog.dismiss();
                }
            }
        });

        Log.d("in postrecvrequest", ":" + responseData);
        if (responseData != null) {
            boolean error = responseData.getBoolean("error");
            if (!error) {
                final JSONObject finalResponseData = responseData;
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONObject requestInfo = finalResponseData.getJSONObject("request");
                            handleRequest(requestInfo);
                        } catch (Exception e) {
                            Log.e("err1150", ":" + e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores pickup and destination as "lat,long" in "File1" first, so they are saved even if
     * later parsing fails. If Utilities.getLocation() returns null, the setters throw inside the
     * try and the request keeps null locations.
     */
    private void handleRequest(JSONObject requestData) throws JSONException, ParseException {

        String s2 = requestData.getString("owner_origin_latitude") + "," + requestData.getString("owner_origin_longitude");
        SharedPreferences sp = getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("lastlocation", "" + s2);
        s2 = requestData.getString("D_latitude") + "," + requestData.getString("D_longitude");
        ed.putString("lastlocation2", "" + s2);
        ed.commit();
        Log.d("printinbetr", ":" + Double.parseDouble(requestData.getString("owner_origin_latitude")));
        Log.d("printinbetr1", ":" + Double.parseDouble(requestData.getString("owner_origin_longitude")));
        Log.d("printinbetr2", ":" + Double.parseDouble(requestData.getString("D_latitude")));
        Log.d("printinbetr3", ":" + Double.parseDouble(requestData.getString("D_longitude")));

        Location pickupLocation = Utilities.getLocation();
        Location dropoffLocation = Utilities.getLocation();
        try {

            pickupLocation.setLatitude(Double.parseDouble(requestData.getString("owner_origin_latitude")));
            pickupLocation.setLongitude(Double.parseDouble(requestData.getString("owner_origin_longitude")));

            dropoffLocation.setLatitude(Double.parseDouble(requestData.getString("D_latitude")));
            dropoffLocation.setLongitude(Double.parseDouble(requestData.getString("D_longitude")));
        } catch (Exception e) {
            Log.e("err1142", ":" + e);
            e.printStackTrace();
        }
        Request request = new Request();
        Log.d("re3", ":requestobjmade");
        request.setRequestId(requestData.getString("id"));
        DriverDetails.putCustNo(requestData.getString("phone"),HomeActivity.this);

        // A request whose id equals the stored current id restarts HomeActivity and finishes this
        // one, so none of the fields below are saved.
        if (DriverDetails.getCurrRequestId(getApplicationContext()).equals(requestData.getString("id"))) {
            Intent i = new Intent(HomeActivity.this, HomeActivity.class);
            startActivity(i);
            finish();
        } else {
            DriverDetails.putNewRideID(getApplicationContext(), requestData.getString("id"));
            request.setCustomerName(requestData.getString("customer_name"));
            request.setCustomerBalance(Double.parseDouble(requestData.getString("debt")));

            // The same completed_request flag sets both the customer type (false or missing gives
            // NEW) and, further down, the pickup schedule (false or missing gives NOW).
            boolean completedRequest = false;
            try {
                completedRequest = requestData.getBoolean("completed_request");
            } catch (Exception e) {
                Log.e("err1143", ":" + e);
                e.printStackTrace();
            }
            if (!completedRequest) {
                request.setCustomerType(CustomerType.NEW);
            } else {
                request.setCustomerType(CustomerType.REGULAR);
            }

            // "Business" or "6", "Max" or "7" and "Economy" or "8" pick their types, with case
            // ignored for the names; anything else, including the default when car_type is
            // missing, becomes MINI.
            String carType = "Jahz";
            try {
                carType = requestData.getString("car_type");
            } catch (Exception e) {
                Log.e("err1144", ":" + e);
                e.printStackTrace();
            }
            Utilities.driverPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
            final SharedPreferences.Editor loginEditor = Utilities.driverPrefs.edit();

            if (carType.equalsIgnoreCase("Business") || carType.equals("6")) {
                request.setCarType(CarType.BUSINESS);

            } else if (carType.equalsIgnoreCase("Max") || carType.equals("7")) {
                request.setCarType(CarType.MAX);
            } else if (carType.equalsIgnoreCase("Economy") || carType.equals("8")) {
                request.setCarType(CarType.ECONOMY);
            } else {
                request.setCarType(CarType.MINI);
            }
            loginEditor.commit();

            request.setPickupAddress(requestData.getString("start_address"));
            request.setDropoffAddress(requestData.getString("end_address"));
            // Only "cash", ignoring case, gives CASH; any other payment method becomes CREDITCARD.
            request.setPaymentMethod(requestData.getString("payment_method").equalsIgnoreCase("cash") ? PaymentMethod.CASH : PaymentMethod.CREDITCARD);
            try {
                request.setPickupLocation(pickupLocation);
                request.setDropoffLocation(dropoffLocation);
            } catch (Exception e) {
                Log.e("err1145", ":" + e);
                e.printStackTrace();
            }
            completedRequest = false;
            try {
                completedRequest = requestData.getBoolean("completed_request");
            } catch (Exception e) {
                Log.e("err1146", ":" + e);
                e.printStackTrace();
            }
            if (!completedRequest) {
                request.setPickupSchedule(PickupSchedule.NOW);
            } else {
                request.setPickupSchedule(PickupSchedule.LATER);
            }
            // Parses with the device's default locale and time zone; a date in another shape
            // throws ParseException, which postReceiveRequest's Runnable only logs, so nothing
            // after this line is saved.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            request.setPickupTime(formatter.parse(requestData.getString("owner_pickup_date_time")));

            // org.json's getString returns "null" for a JSON null, so null, "null" and an empty
            // note are all stored as "NONE".
            request.setDriverNotes(requestData.getString("note_to_driver"));
            if (request.getDriverNotes() == null) {
                request.setDriverNotes("NONE");
            } else {
                if (request.getDriverNotes().equals("null") || request.getDriverNotes().equals("")) {
                    request.setDriverNotes("NONE");
                }
            }
            Log.d("222Printin1", "here1");
            // The request is written before writeToPrefs stores its id as current, and
            // loadLastTripState then routes on whatever state is saved.
            request.writeAll();
            writeToPrefs(request,requestData.getString("owner_pickup_date_time"),requestData.getString("owner_origin_latitude"),
                    requestData.getString("owner_origin_longitude"),
                    requestData.getString("D_latitude"), requestData.getString("D_longitude"));

            loadLastTripState();
        }
    }
     /**
      * Makes the request's id current, so a later handleRequest for the same id takes the restart
      * path. It saves the request fields to "Requests2" and, when no last position came from the
      * server, uses the pickup point for lastlat and lastlong. The arrival waiting counters are
      * reset to 0.
      */
     private void writeToPrefs(Request request, String owner_pickup_date_time, String owner_origin_latitude, String owner_origin_longitude, String d_latitude, String d_longitude) {
        DriverDetails.putCurrReqID(getApplicationContext(), request.getRequestId());
        SharedPreferences sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        Log.d("re4", ":requestobjwritten" + owner_pickup_date_time);
        ed.putString("customer_name", request.getCustomerName());
        ed.putString("customer_blnc", "" + request.getCustomerBalance());
        ed.putString("customer_type", request.getCustomerType2());
        ed.putString("car_type", request.getCarType2());
        ed.putString("pickup", request.getPickupAddress());
        ed.putString("dropoff", request.getDropoffAddress());
        ed.putString("pmethod", request.getPaymentMethod2());
        ed.putString("startLoc", owner_origin_latitude+","+owner_origin_longitude);
        if(failedGettingLastLocation){
            lastlat = Double.parseDouble(owner_origin_latitude);
            lastlong = Double.parseDouble(owner_origin_longitude);
        }
        ed.putString("endLoc",d_latitude+","+d_longitude);
        Log.d("aa", ":" + request.getPickupTime());
        Log.d("aa",owner_origin_latitude+","+owner_origin_longitude);
        Log.d("aa", d_latitude+","+d_longitude);
        ed.putString("pschedule", request.getPickupSchedule2());
        ed.putString("ptime",""+owner_pickup_date_time);
        Log.d("ptime",":"+owner_pickup_date_time);
        ed.putString("notes", "" + request.getDriverNotes());
        ed.commit();
        SaveTrip.putArrwSec(HomeActivity.this, 0);
        SaveTrip.putArrwMin(HomeActivity.this, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG + "Fleek", "onStart: ");
    }

    /**
     * Each stored dialog is dismissed; a dialog dismissed here is not shown again when the
     * activity returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playrequestDialog != null) {
            playrequestDialog.dismiss();
        }
        if (signOutDialog != null) {
            signOutDialog.dismiss();
        }
        if (deviceRegisterErrorDialog != null) {
            deviceRegisterErrorDialog.dismiss();
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (newNotificationDialog != null) {
            newNotificationDialog.dismiss();
        }
        if (checkLastTripStatusDialog != null) {
            checkLastTripStatusDialog.dismiss();
        }
        if (missedJobDialog != null) {
            missedJobDialog.dismiss();
        }
        if (gpsDisabledDialog != null) {
            gpsDisabledDialog.dismiss();
        }
        if (deliveryStatusDialog != null) {
            deliveryStatusDialog.dismiss();
        }
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing and clearing mediaPlayer makes the delayed stop from onPause skip it.
        App.getGoogleApiHelper().removeLocationListener(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix from either listener recenters the map; later fixes are only logged.
        Log.d(TAG, "onLocationChanged: " + location.toString());
        if (!isCentered) {
            isCentered = true;
            recenter(location.getLatitude(), location.getLongitude());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {
        // Layout direction exists from API 17 on, so older devices keep their default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * Blocks on the network; onCreate calls it on its own thread. It reports an error through the
     * addDeepDetails fields: request_id gets a leading "-", totaldist carries the driver id, the
     * fare fields carry -999, and the JSON under "further" holds the api label and error text. A
     * null response is retried once.
     */
    private void postDeepDetails(String initialState, String realEx){
        final List<Pair<String,String>> requestData = new ArrayList<>();
        String api = "addDeepDetails";
        SharedPreferences sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);

        requestData.add(new Pair<>("request_id", "-"+DriverDetails.getCurrRequestId(getApplicationContext())));
        requestData.add(new Pair<>("netfare","error"));
        requestData.add(new Pair<>("totaldist",""+DriverDetails.getId(getApplicationContext())));
        requestData.add(new Pair<>("uptime",""+initialState));

        requestData.add(new Pair<>("totaltime","-999"));
        requestData.add(new Pair<>("basefare","-999"));
        requestData.add(new Pair<>("minfare","-999"));
        requestData.add(new Pair<>("timefare","-999"));
        requestData.add(new Pair<>("distfare","-999"));

        JSONObject jo=new JSONObject();
        try{
            jo.put("savetrip sps","");
            jo.put("state","");
            jo.put("api",""+initialState);
            jo.put("result",""+realEx);

        }catch (JSONException e){e.printStackTrace();}
        requestData.add(new Pair<>("further",""+jo));
        JSONObject responseData = Utilities.postData(api, requestData);
        if (responseData == null) {
            responseData = Utilities.postData(api, requestData);
        }
        Log.d("respdata", ":" + responseData);


    }
}
