/*
 * Loads the driver's stored ride-later request from the server and shows it on screen. onCreate
 * checks connectivity and the saved id and "ride2" flag in the "File1" preferences, then shows a
 * blocking progress dialog. It starts a worker thread that runs postReceiveRequest, which tries
 * the "getRequest" call up to five times and posts the result to receiveRequestHandler. The
 * handler builds the shared request field, fills the views, and copies the data into "Requests2"
 * preferences for later screens. onMyWay hands that same request to the next screen, so it needs
 * the handler to have finished first.
 */
package com.solsarix.driver;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>StartUpcAc</code> class fetches the stored ride-later request from the server
 * and shows its details to the driver
 */

public class StartUpcAc extends AppCompatActivity {
    /**
     * Read from the "ridelaterid" preference in onCreate and sent as the request_id parameter by
     * the worker thread.
     */
    private String currentRequestId;

    Location pickupLocation;
    Location dropoffLocation;

    TextView paymentMethod;
    TextView carType;
    TextView pickupAddress;
    TextView dropoffAddress;
    TextView driverNotes;
    Handler receiveRequestHandler;
    ProgressDialog pd;
    private Runnable receiveRequestRunnable;

    Request request;

    /**
     * Checks the mobile network first and falls back to Wi-Fi, returning true only when one of
     * them reports CONNECTED; any exception, such as a missing connectivity service, leaves the
     * result false.
     */
    public boolean isNetworkOnline() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()== NetworkInfo.State.CONNECTED) {
                status= true;
            }
            else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return status;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * This function fetches the stored request from the server and makes a {@link Request}
         * out of it.
         * @param savedInstanceState Bundle containing saved values
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_job);

        paymentMethod = (TextView) findViewById(R.id.request_payment_method);
        carType = (TextView) findViewById(R.id.request_car_type);
        pickupAddress = (TextView) findViewById(R.id.pickup_address);
        dropoffAddress = (TextView) findViewById(R.id.dropoff_address);
        driverNotes = (TextView) findViewById(R.id.driver_notes);

        // When offline, the driver is marked "busy" with upc status "stuck" and the screen closes
        // before any request is read.
        if(!isNetworkOnline())
        {
            SharedPreferences sp=getSharedPreferences("File1", Context.MODE_PRIVATE);
            DriverDetails.putStatus(this,"busy");
            DriverDetails.putUpcStatus(this,"stuck");

            finish();
            return;
        }

        DriverDetails.putUpcStatus(this,"ok");

        SharedPreferences sp=getSharedPreferences("File1", Context.MODE_PRIVATE);

        // Both reads use the same key but different defaults: a missing key makes rideLaterId
        // "-1", which exits below, so the fetch only runs when the key holds a value that does not
        // start with "-".
        currentRequestId = sp.getString("ridelaterid", "");
        String rideLaterId=sp.getString("ridelaterid","-1");
        if(rideLaterId.startsWith("-")){
            Toast.makeText(this,"Exiting with negative id",Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        //a ride2 status other than "ongoing" means it was cancelled, otherwise it is now marked "ended"
        String status=sp.getString("ride2","ongoing");
        if(!status.equals("ongoing")) {
            Toast.makeText(this,"ride2 cancelled!",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        else{
            // Writing "ended" with a synchronous commit before the fetch means a second launch for
            // the same entry stops at the check above.
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("ride2", "ended");
            ed.commit();
        }

        // Not cancelable, so the driver waits until the worker thread dismisses it after its last
        // attempt.
        pd = new ProgressDialog(this);
        pd.setTitle("Fetching Request...");
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();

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


        // Created on the main thread without an explicit Looper, so handleMessage runs on the UI
        // thread. arg1 is 1 when obj holds the request JSON and 0 when the server could not be
        // reached.
        receiveRequestHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.arg1 == 1) {
                    final JSONObject requestData = (JSONObject) msg.obj;
                    try {
                        //giving the requested location
                        int coarseLocationPermission = ContextCompat.checkSelfPermission(StartUpcAc.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        // Coordinates are applied only with coarse location permission; otherwise
                        // both location fields keep their earlier values, which are null on a
                        // first load.
                        if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                            pickupLocation = Utilities.getLocation();
                            dropoffLocation = Utilities.getLocation();

                            // Pickup and drop-off are also saved as "lat,lng" text under
                            // "lastlocation" and "lastlocation2" in "File1".
                            String s = requestData.getString("owner_origin_latitude") + "," + requestData.getString("owner_origin_longitude");
                            SharedPreferences sp=getSharedPreferences("File1", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed=sp.edit();
                            ed.putString("lastlocation", "" + s);

                            s=requestData.getString("D_latitude") + "," + requestData.getString("D_longitude");

                            ed.putString("lastlocation2", "" + s);
                            ed.commit();

                            Log.d("printinbetr", ":" + Double.parseDouble(requestData.getString("owner_origin_latitude")));
                            Log.d("printinbetr1", ":" + Double.parseDouble(requestData.getString("owner_origin_longitude")));
                            Log.d("printinbetr2", ":" + Double.parseDouble(requestData.getString("D_latitude")));
                            Log.d("printinbetr3", ":" + Double.parseDouble(requestData.getString("D_longitude")));

                            pickupLocation.setLatitude(Double.parseDouble(requestData.getString("owner_origin_latitude")));
                            pickupLocation.setLongitude(Double.parseDouble(requestData.getString("owner_origin_longitude")));
                            dropoffLocation.setLatitude(Double.parseDouble(requestData.getString("D_latitude")));
                            dropoffLocation.setLongitude(Double.parseDouble(requestData.getString("D_longitude")));
                        }
                        request = new Request();

                        Log.d("re3", ":requestobjmade");
                        //giving the requested values
                        request.setRequestId(requestData.getString("id"));
                        request.setCustomerName(requestData.getString("first_name") + " " + requestData.getString("last_name"));
                        // A non-numeric "debt" throws here, and the outer catch then skips
                        // everything below, so the views stay unfilled.
                        request.setCustomerBalance(Double.parseDouble(requestData.getString("debt")));
                        boolean status = false;
                        // A missing or non-boolean "completed_request" leaves status false, which
                        // makes the customer NEW.
                        try {
                            status = requestData.getBoolean("completed_request");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!status) {
                            request.setCustomerType(CustomerType.NEW);
                        } else {
                            request.setCustomerType(CustomerType.REGULAR);
                        }
                        // The default matches none of the checks below, so a missing "car_type"
                        // gives MINI.
                        String c = "Jahz";
                        try {
                            c = requestData.getString("car_type");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Utilities.driverPrefs = getSharedPreferences("loginCredentials", MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = Utilities.driverPrefs.edit();

                        // The server may send a name or a numeric code: "business" or "6" gives
                        // BUSINESS, "max" or "7" MAX, "economy" or "8" ECONOMY, and any other
                        // value MINI.
                        if (c.equalsIgnoreCase("Business") || c.equals("6")) {
                            request.setCarType(CarType.BUSINESS);

                        } else if (c.equalsIgnoreCase("Max") || c.equals("7")) {
                            request.setCarType(CarType.MAX);

                        } else if (c.equalsIgnoreCase("Economy") || c.equals("8")) {
                            request.setCarType(CarType.ECONOMY);

                        } else {
                            request.setCarType(CarType.MINI);

                        }
                        mEditor.commit();
                        request.setPickupAddress(requestData.getString("start_address"));
                        request.setDropoffAddress(requestData.getString("end_address"));
                        // Only "cash", in any letter case, gives CASH; every other value,
                        // including unknown ones, gives CREDITCARD.
                        request.setPaymentMethod(requestData.getString("payment_method").equalsIgnoreCase("cash") ? PaymentMethod.CASH : PaymentMethod.CREDITCARD);
                        request.setPickupLocation(pickupLocation);
                        request.setDropoffLocation(dropoffLocation);
                        // This screen opens only the stored ride-later request.
                        request.setPickupSchedule(PickupSchedule.LATER);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // A time not matching this pattern throws ParseException, which the outer
                        // catch swallows before the views and preferences are written.
                        request.setPickupTime(formatter.parse(requestData.getString("owner_pickup_date_time")));
                        request.setDriverNotes(requestData.getString("note_to_driver"));

                        // org.json returns a JSON null as the text "null", so that text, an empty
                        // string and a real null all become "NONE".
                        if(request.getDriverNotes()==null)
                            request.setDriverNotes("NONE");
                        else if(request.getDriverNotes().equals("null") || request.getDriverNotes().equals(""))
                            request.setDriverNotes("NONE");


                        Log.d("34upc34Printin1", "here1");
                        request.writeAll();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pickupAddress.setText(request.getPickupAddress());
                                driverNotes.setText(request.getDriverNotes());
                            }
                        });



                        // The raw server strings are passed so the stored pickup time and
                        // coordinates keep the server's format rather than the parsed values.
                        writeToPrefs(request,requestData.getString("owner_pickup_date_time"),requestData.getString("owner_origin_latitude"),requestData.getString("owner_origin_longitude"),requestData.getString("D_latitude"),requestData.getString("D_longitude"));
                        // Needs request to be complete, since it reads the pickup time, payment
                        // method and car type.
                        updateRequestInfo();
                    } catch (Exception e) {
                        // Any failure only logs, leaving the screen open with whatever text was
                        // already set.
                        Log.d("reachedexce", "here1");
                        e.printStackTrace();
                    }

                } else {
                    // Failure path: the result tells the calling screen the request was not
                    // accepted (requestType 1) before this screen closes.
                    Intent returnIntent=new Intent();
                    returnIntent.putExtra("requestType",1);
                    returnIntent.putExtra("IsRequestAccepted",false);
                    setResult(RESULT_OK,returnIntent);
                    Log.d("argRequest","arg:"+msg.arg1);
                    finish();
                }
            }
        };
        Thread t = new Thread(receiveRequestRunnable);
        t.start();
    }

    /**
     * Uses the request built by receiveRequestHandler; it is only set once a successful response
     * has been handled.
     */
    public void onMyWay(View v) {
        /**
         * This function opens the on-my-way screen for the current request and
         * closes this one.
         * @param v View the button is child of
         */
        Intent onMyWayIntent = OnMyWayActivity.newIntent(this, request);
        // requestType 2 and isDriverOnHisWay 0 tell the next screen what kind of request it is and
        // that the driver has not yet set out.
        onMyWayIntent.putExtra("requestType",2);
        onMyWayIntent.putExtra("isDriverOnHisWay",0);
        startActivity(onMyWayIntent);
        finish();
    }

    /**
     * Stores every request field as text in the "Requests2" preferences, for example a balance of
     * 12.5 as "12.5". It then zeroes the SaveTrip waiting times, distance and fare so the new trip
     * does not inherit the previous one's counters.
     */
    private void writeToPrefs(Request request, String owner_pickup_date_time,String owner_origin_latitude,String owner_origin_longitude,String d_latitude,String d_longitude) {
        SharedPreferences sp=getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed=sp.edit();
        Log.d("re4", ":requestobjwritten"+owner_pickup_date_time);
        ed.putString("request_id",request.getRequestId());
        ed.putString("customer_name",request.getCustomerName());
        ed.putString("customer_blnc",request.getCustomerBalance()+"");
        ed.putString("customer_type",request.getCustomerType2());
        ed.putString("car_type",request.getCarType2());
        ed.putString("pickup",request.getPickupAddress());
        ed.putString("dropoff",request.getDropoffAddress());
        ed.putString("pmethod",request.getPaymentMethod2());
        ed.putString("startLoc",owner_origin_latitude + "," + owner_origin_longitude);
        ed.putString("endLoc",d_latitude + "," + d_longitude);
        Log.d("aa",":"+request.getPickupTime());
        Log.d("aa",owner_origin_latitude + "," + owner_origin_longitude);
        Log.d("aa",d_latitude + "," + d_longitude);
        ed.putString("pschedule",request.getPickupSchedule2());
        ed.putString("ptime",""+ owner_pickup_date_time);
        ed.putString("notes",""+request.getDriverNotes());
        Log.d("ptime2",":"+owner_pickup_date_time);

        ed.commit();

        SaveTrip.putArrwSec(this,0);
        SaveTrip.putArrwMin(this,0);
        SaveTrip.putRideStartedWaitingSecs(this,0);
        SaveTrip.putRideStartedWaitingMins(this,0);
        SaveTrip.putRideStartedNetDist(this,0.0);
        SaveTrip.putFare(this,"0.0");

    }

    private void updateRequestInfo() {
        SimpleDateFormat comparer = new SimpleDateFormat("dd/MM/yyyy");
        // The day is compared by formatting both today and the pickup time as dd/MM/yyyy, so the
        // time of day does not affect the result.
        String reqDate = comparer.format(Calendar.getInstance().getTime());
        SimpleDateFormat formatter;
        if (reqDate.compareTo(comparer.format(request.getPickupTime())) == 0)
            formatter = new SimpleDateFormat("'Today\n'hh:mm a");
        else
            formatter = new SimpleDateFormat("EEEE'\n'LLL d'th\n'hh:mm a");

        // The views show the enums' toString text, not the raw server values.
        String pmeth=request.getPaymentMethod().toString();
        Log.d("recv1",":"+pmeth);
        paymentMethod.setText(""+pmeth);
        pmeth=request.getCarType().toString();
        Log.d("recv2",":"+pmeth);
        carType.setText(""+pmeth);
        pickupAddress.setText(request.getPickupAddress());
        // A missing drop-off address is shown as "Guest will advise".
        dropoffAddress.setText(request.getDropoffAddress()==null?"Guest will advise":request.getDropoffAddress());
    }

    /**
     * Runs on the worker thread, so all view work is posted back through runOnUiThread or the
     * handler.
     */
    private void postReceiveRequest() throws JSONException {

        JSONObject requestData;
        List<Pair<String, String>> requestInfo = new ArrayList<>();
        String api = "getRequest";
        // A null id is sent as an empty string rather than left out.
        requestInfo.add(new Pair<>("request_id", currentRequestId == null ? "" : currentRequestId));
        Log.d("in postrecvrequest", "api:getRequest,request_id:" + currentRequestId);

        int trials = 0;
        // Retries right away, with no delay, until a response arrives or five attempts have been
        // made.
        do {
            requestData = Utilities.postData(api, requestInfo);
            trials++;
        } while (requestData == null && trials < 5);

        // The dialog is dismissed whatever the outcome, and on the UI thread, since this code runs
        // off it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
            }
        });
        Log.d("in postrecvrequest", ":" + requestData);
        if (requestData != null) {
            // When the server answers with "error" true, no message is sent, so the screen stays
            // open without request data.
            if (!requestData.getBoolean("error")) {
                JSONObject requestJson = requestData.getJSONObject("request");

                Message mMessage = Message.obtain();
                mMessage.obj = requestJson;
                mMessage.arg1 = 1;
                mMessage.setTarget(receiveRequestHandler);
                mMessage.sendToTarget();
            }
        } else {
            // Only a null result after all tries reaches the handler's failure branch, which
            // closes the screen.
            Message mMessage = Message.obtain();
            mMessage.obj = "Unable to connect to server at the moment. Please try again later";
            mMessage.arg1 = 0;
            mMessage.setTarget(receiveRequestHandler);
            mMessage.sendToTarget();
        }
    }

}
