/*
 * Lists the driver's upcoming trips and opens a trip's report on tap. onCreate stores the login
 * preferences in Utilities.driverPrefs, then starts a worker thread whose postUpcoming posts the
 * stored driver id to the "upcomingTrips" endpoint. The result crosses to a main-thread Handler,
 * which builds a list of row maps with a header row first and hands it to ListViewAdapter.
 * driverPrefs must be set before the thread starts, because postUpcoming reads it.
 */
package com.solsarix.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingTripsAc extends AppCompatActivity {
    ListView myTripsList;
    /**
     * Index 0 is the header row. Trips that fail to parse are left out, so a list position need
     * not match the trip's index in the response array.
     */
    ArrayList<HashMap<String, String>> tripsList;
    Runnable myTripsRunnable;
    Handler myTripsHandler;
    Thread myTripsThread;
    String[] options;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared static field that postUpcoming reads on the worker thread, so it is assigned
        // before the thread starts.
        Utilities.driverPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);

        myTripsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    postUpcoming();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Created on the main thread, so handleMessage runs there and may set the adapter.
        myTripsHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A 1 means obj is the JSONArray of trips; otherwise obj is the error string.
                if(msg.arg1 == 1) {
                    JSONArray trips = (JSONArray)msg.obj;
                    Log.d("jsonarrtrips",":"+trips);
                    // Rebuilt on every success message, so the click listener below always reads
                    // the list it was set with.
                    tripsList = new ArrayList<>();
                    // header row of the list
                    HashMap<String, String> temp = new HashMap<>();
                    // The header uses the same keys as data rows, so the adapter draws it like a
                    // trip; the "Distance" key holds the pickup address.
                    temp.put("Date", "Date");
                    temp.put("Time", "Time");
                    temp.put("ID", "Trip#");
                    temp.put("Details", "Client Name");
                    temp.put("Distance", "Pickup");
                    tripsList.add(temp);
                    Log.d("Added1",":"+temp);
                    for (int i = 0; i < trips.length(); i++) {
                        HashMap<String, String> temp1 = new HashMap<>();
                        try {
                            JSONObject trip = trips.getJSONObject(i);
                                    // The start time is parsed from "yyyy-MM-dd HH:mm:ss" and
                                    // shown as day, short month, two-digit year, a comma, a line
                                    // break and 12-hour time with AM/PM.
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date tripDate = formatter.parse(trip.getString("request_start_time"));
                                    SimpleDateFormat df = new SimpleDateFormat("d LLL ''yy',\n'hh:mm a");
                                    temp1.put("Date", df.format(tripDate));
                            temp1.put("ID", trip.getString("id"));
                            temp1.put("Details", trip.getString("client_name"));
                                    temp1.put("Distance", trip.getString("pickup_address"));
                                    // Time comes from its own "time" field and is not derived from
                                    // request_start_time.
                                    temp1.put("Time",trip.getString("time"));
                            Log.d("Added",":"+temp1);
                                tripsList.add(temp1);
                        }
                        catch (Exception e){ e.printStackTrace();}
                            }
                    ListViewAdapter adapter = new ListViewAdapter(getBaseContext(), tripsList);
                    myTripsList.setAdapter(adapter);
                    myTripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position 0 is the header row
                            if(position!=0) {
                                String requestId = tripsList.get(position).get("ID");
                                Intent intent = new Intent(UpcomingTripsAc.this, TripReportActivity.class);
                                intent.putExtra("requestId", requestId);
                                // The same id goes to "ano", which TripReportActivity shows after
                                // a "#".
                                intent.putExtra("ano",requestId);
                                startActivity(intent);
                            }
                        }
                    });
                }
                else{
                    // Shows the connection message from postUpcoming.
                    Toast.makeText(UpcomingTripsAc.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                }

            }
        };
        setContentView(R.layout.activity_upcoming_trips);
        // Goes home and finishes this screen so Back does not return here.
        findViewById(R.id.iv1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(),HomeActivity.class);
                startActivity(i);
                UpcomingTripsAc.this.finish();
            }
        });
        // Bound before the thread starts, because the handler sets its adapter.
        myTripsList =  (ListView)findViewById(R.id.my_trips_list);
        myTripsThread = new Thread(myTripsRunnable);
        myTripsThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_trips, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void postUpcoming() throws JSONException {
        List<Pair<String, String>> requestData  = new ArrayList<>();
        final String api = "upcomingTrips";
        // Falls back to "-1" when no id is stored in the preferences.
        requestData.add(new Pair<>("driver_id", Utilities.driverPrefs.getString("id", "-1")));
        final JSONObject responseData = Utilities.postData(api, requestData);
        Log.d(":in upcoming",":" + responseData);
        if(responseData != null){
            // When "error" is true no message is sent, so the list stays empty and no toast
            // appears.
            if(!responseData.getBoolean("error")){
                final JSONArray trips = responseData.getJSONArray("upcomingTrips");
                Message mMessage = Message.obtain();
                mMessage.obj = trips;
                mMessage.arg1 = 1;
                mMessage.setTarget(myTripsHandler);
                mMessage.sendToTarget();
            }
        }
        else {
            Message mMessage = Message.obtain();
            mMessage.obj = "Unable to connect to server at the moment. Please try again later";
            mMessage.arg1 = 0;
            mMessage.setTarget(myTripsHandler);
            mMessage.sendToTarget();
        }
    }
}
