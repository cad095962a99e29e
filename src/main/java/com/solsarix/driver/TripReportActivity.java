/*
 * Shows the report for one trip. onCreate reads the request id and driver earnings from the
 * launching intent, binds the views and sets up a navigation drawer, then starts a worker thread
 * that posts the driver and request ids to the "tripReport" endpoint through Utilities.postData.
 * The worker hands its result to a Handler built on the main thread: arg1 1 carries the trip
 * JSONObject, which is written into the text views, and arg1 0 carries an error string shown as a
 * toast. The view fields must be bound before the thread starts, because the handler writes into
 * them.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TripReportActivity extends AppCompatActivity {
    String requestId;
    TextView booking;
    TextView car;
    TextView carType;
    TextView carNumber;
    TextView distance;
    TextView startingFare;
    TextView initialWait;
    TextView promoCode;
    TextView promoPayment;
    TextView driverNotes;
    TextView duration;
    TextView canceldByDriverTv;
    TextView cancelationFeeTv;
    DrawerLayout drawer;
    ImageButton drawerButton;
    ListView drawerList;
    String[] options;
    Runnable tripReportRunnable;
    Handler tripReportHandler;
    Thread tripReportThread;
    private AlertDialog signOutDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the worker starts, since postTripReport sends it as request_id.
        requestId = getIntent().getStringExtra("requestId");
        // Runs on tripReportThread; a JSONException while reading the response is only logged, so
        // the views keep their layout defaults.
        tripReportRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    postTripReport();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so handleMessage may touch views.
        tripReportHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // A 1 means obj is the trip JSONObject; anything else means obj is a message
                // string for a toast.
                if (msg.arg1 == 1) {
                    JSONObject selectedTrip = (JSONObject)msg.obj;

                    try {
                        // A missing key throws JSONException and skips every later setText in this
                        // block, while fields already set keep their new values.
                        booking.setText(Integer.toString(selectedTrip.getInt("id")));
                        car.setText(selectedTrip.getString("car_model"));
                        carType.setText(selectedTrip.getString("car_type"));
                        carNumber.setText(selectedTrip.getString("car_number"));
                        distance.setText(Integer.toString(selectedTrip.getInt("distance")) + " Km");
                        duration.setText(Integer.toString(selectedTrip.getInt("duration")) + " min");
                        // An empty note is shown as "-".
                        driverNotes.setText((selectedTrip.getString("note_to_driver").isEmpty()?"-":selectedTrip.getString("note_to_driver")));
                        startingFare.setText(Integer.toString(selectedTrip.getInt("base_fare")));
                        // wait time arrives in seconds
                        initialWait.setText(Integer.toString((selectedTrip.getInt("initial_wait_time") / 60)) + " min");
                        promoCode.setText(selectedTrip.getString("promo_code"));
                        promoPayment.setText(selectedTrip.getString("promo_payment"));
                        // Only the value 1 counts as cancelled; it shows the two cancellation
                        // rows, and any other value hides them.
                        int isCancelled = selectedTrip.getInt("is_cancelled");
                        if (isCancelled == 1) {
                            int driverCanceled = selectedTrip.getInt("cancelled_by_driver");

                            canceldByDriverTv.setText(Integer.toString(driverCanceled));
                            cancelationFeeTv.setText(Integer.toString(selectedTrip.getInt("cancellation_fees")));
                            findViewById(R.id.cancellation_fee_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.cancelled_by_driver_layout).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.cancellation_fee_layout).setVisibility(View.GONE);
                            findViewById(R.id.cancelled_by_driver_layout).setVisibility(View.GONE);
                        }
                        String jh = selectedTrip.getString("Jahz_fees");
                        int payout = selectedTrip.getInt("payout");
                        float jahzfees = 0.0f;
                        // the fee amount is the last space-separated token
                        try{
                             // For a value ending in " 12.5" this parses 12.5; with no space,
                             // lastIndexOf gives -1, so the whole string is parsed.
                             jahzfees = Float.parseFloat(jh.substring(jh.lastIndexOf(' ') + 1));
                         }
                         catch(Exception e){
                             Toast.makeText(TripReportActivity.this, "Error parsing to float:" + jh, Toast.LENGTH_SHORT).show();
                             e.printStackTrace();
                         }
                        float totalfees = 100 * jahzfees / (100 - payout);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // Failure path: obj is the connection message built in postTripReport.
                    Toast.makeText(TripReportActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
        // The layout must be set before any findViewById below, or the lookups find nothing.
        setContentView(R.layout.activity_trip_report);
        TextView netearn = (TextView) findViewById(R.id.netearn);
        TextView fareamt = (TextView) findViewById(R.id.fareamt);
        TextView jahzamt = (TextView) findViewById(R.id.jahzamt);
        TextView totalamt = (TextView) findViewById(R.id.totalamt);
        // The earnings rows are filled only when a "netearn" extra is present; otherwise they keep
        // their layout text.
        Bundle b = getIntent().getExtras();
        if(b.getString("netearn")!=null) {
            netearn.setText(b.getString("netearn"));
            // Amounts get an "SAR " prefix, the deduction a leading "- ", and the total repeats
            // the net earning.
            fareamt.setText("SAR " + b.getString("fareamt"));
            totalamt.setText("SAR " + b.getString("netearn"));
            jahzamt.setText("- SAR " + b.getString("jahzamt"));
        }
        // Goes to HomeActivity and finishes this screen, so Back does not return to it.
        findViewById(R.id.iv1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(),HomeActivity.class);
                startActivity(i);
                TripReportActivity.this.finish();
            }
        });
        // These fields are read by tripReportHandler and must be bound before tripReportThread
        // starts.
        booking = (TextView)findViewById(R.id.booking_trip_report);
        car = (TextView)findViewById(R.id.car_trip_report);
        distance = (TextView)findViewById(R.id.distance_trip_report);
        duration = (TextView)findViewById(R.id.duration_trip_report);
        initialWait = (TextView)findViewById(R.id.initial_wait_trip_report);
        driverNotes = (TextView)findViewById(R.id.driver_notes_trip_report);
        startingFare = (TextView)findViewById(R.id.starting_fare_trip_report);
        canceldByDriverTv = (TextView)findViewById(R.id.cancelled_by_driver_trip_report);
        cancelationFeeTv = (TextView)findViewById(R.id.cancellation_fee_trip_report);
        promoCode = (TextView)findViewById(R.id.promo_code_trip_report);
        promoPayment = (TextView)findViewById(R.id.promo_payment_trip_report);
        carType = (TextView)findViewById(R.id.car_type_trip_report);
        carNumber = (TextView)findViewById(R.id.car_number_trip_report);
        drawer = (DrawerLayout)findViewById(R.id.drawer_layout_trip);
        drawerList = (ListView)findViewById(R.id.left_drawer_trip);
        drawerButton = (ImageButton)findViewById(R.id.drawer_button_trip);

        // The click handler matches these labels as literal strings, so an entry renamed in the
        // resource array without a matching case does nothing.
        options = getResources().getStringArray(R.array.drawer_options);
        drawerList.setAdapter(new ArrayAdapter<>(this,R.layout.drawer_list_item, R.id.drawer_list_string, options));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels other than the three cases fall through with no action.
                switch (options[position]){
                    case "My Trips":
                        drawer.closeDrawer(Gravity.START);
                        Intent myTripsIntent = new Intent(TripReportActivity.this, UpcomingTripsAc.class);
                        startActivity(myTripsIntent);
                        break;
                    case "Profile":
                        drawer.closeDrawer(Gravity.START);
                        Intent profileIntent = new Intent(TripReportActivity.this, ProfileActivity.class);
                        startActivity(profileIntent);
                        break;
                    case "Sign Out":
                        // Sign-out asks for confirmation first; the dialog is kept in a field so
                        // onStop can dismiss it.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(TripReportActivity.this);
                        dialog.setTitle("Sign Out?");
                        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface,
                                                int paramInt) {
                                drawer.closeDrawer(Gravity.START);
                                Utilities.SignOut(TripReportActivity.this);
                            }
                        });
                        // The empty listener still closes the dialog, because AlertDialog buttons
                        // dismiss it after their listener runs.
                        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface paramDialogInterface, int paramInt)
                            {

                            }
                        });
                        signOutDialog = dialog.create();
                        signOutDialog.show();
                        break;
                }
            }
        });
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the start-side drawer with the same button.
                if (!drawer.isDrawerOpen(Gravity.START)){
                    drawer.openDrawer(Gravity.START);
                } else {
                    drawer.closeDrawer(Gravity.START);

                }
            }
        });

        TextView tv = (TextView)findViewById(R.id.captain_name_profile);
        // Appends to the text the layout already holds; UpcomingTripsAc passes the trip id as
        // "ano".
        tv.append("#" + getIntent().getStringExtra("ano"));

        // Started last, once every view field is bound.
        tripReportThread = new Thread(tripReportRunnable);
        tripReportThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trip_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the worker thread and never touches views; results reach the UI only through
     * tripReportHandler. A response whose "error" is true sends no message, so the screen stays
     * unfilled without a toast, and only a null response produces the connection message.
     */
    private void postTripReport() throws JSONException {
        List<Pair<String, String>> requestData  = new ArrayList<>();
        final String api = "tripReport";
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));
        requestData.add(new Pair<>("request_id", requestId));
        Log.d("tripr", DriverDetails.getId(this) + ":" + requestId);
        final JSONObject responseData = Utilities.postData(api, requestData);
        Log.d("tripr2", ":" + responseData);

        if(responseData != null){
             if(!responseData.getBoolean("error")){
                final JSONObject tripInfo = responseData.getJSONObject("tripReport");
                 Message mMessage = Message.obtain();
                 mMessage.obj = tripInfo;
                 mMessage.arg1 = 1;
                 // Setting the target and calling sendToTarget queues the message on the handler's
                 // looper, moving the work to the main thread.
                 mMessage.setTarget(tripReportHandler);
                 mMessage.sendToTarget();
            }
        }
        else {
            Message mMessage = Message.obtain();
            mMessage.obj = "Unable to connect to server at the moment. Please try again later";
            mMessage.arg1 = 0;
            mMessage.setTarget(tripReportHandler);
            mMessage.sendToTarget();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the sign-out dialog when the activity stops, so it does not stay showing while
        // the activity is not visible.
        if(signOutDialog != null){
            signOutDialog.dismiss();
        }
    }
}
