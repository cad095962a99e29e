/*
 * Sends a finished trip to the server in three concurrent posts once the activity is created:
 * saveRequestInfo through a PostDataTask with a progress dialog, and addDeepDetails and
 * addTripLocations on two plain threads. The request arrives through a static field set by
 * newIntent, or is rebuilt by CreateRequest when that field is empty, and the fare and discount
 * come from intent extras. Trip figures are read from the Requests2 preferences, DriverDetails and
 * SaveTrip. A retained non-configuration marker keeps a recreated instance from posting again.
 */
package com.solsarix.driver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that sends the finished trip's details to the server
 */
public class SaveRequestInfo extends AppCompatActivity {
    private DataObjectManager mDBManager;
    /**
     * Progress dialog shown while syncing data to server
     */
    private ProgressDialog syncProgressDialog;

    /**
     * Static so newIntent can hand the request over before the activity exists; it is shared by
     * all instances and cleared in onDestroy.
     */
    private static Request currentRequest;

    /**
     * Set once in onCreate from the "fare" extra, 0 when absent, and read by both the save task
     * and the deep-details thread.
     */
    double fare;



    /**
     * Only stores the request; callers must add the "fare" and "disc_applied" extras to the
     * returned intent themselves.
     */
    public static Intent newIntent(Context packageContext, Request request) {
        SaveRequestInfo.currentRequest = request;
        return new Intent(packageContext, SaveRequestInfo.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This also runs on configuration-change recreation. The new instance then rebuilds the
        // request through CreateRequest, and posts nothing again.
        SaveRequestInfo.currentRequest = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_request_info);
        if (currentRequest == null) {
            currentRequest = CreateRequest.createRequest(this);
        }
        mDBManager = new DataObjectManager(this);

        fare=getIntent().getDoubleExtra("fare",0);

        // After a configuration change the posts below have already been sent.
        if (getLastCustomNonConfigurationInstance() != null) {
            return;
        }

        // The three posts run with no ordering between them.
        postSaveRequestInfo();

        // The threads are handed the request, since onDestroy nulls the static currentRequest
        // while they may still run.
        final Request request = currentRequest;
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                postDeepDetails(request);
            }
        });
        t.start();
        Thread t2=new Thread(new Runnable() {
            @Override
            public void run() {
                postTripLocs(request);
            }
        });
        t2.start();
        
    }

    private void postTripLocs(Request request) {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "addTripLocations";
        getSharedPreferences("Requests2",Context.MODE_PRIVATE);
        // One attempt; a null response or a server error is only logged.
        requestData.add(new Pair<>("request_id",request.getRequestId()));
        requestData.add(new Pair<>("origin_lat_long",""+DriverDetails.getFirstLat(this)));
        requestData.add(new Pair<>("destination_lat_long",DriverDetails.getLastLat(this)));
        
        JSONObject responseData = Utilities.postData(api, requestData);
        
        Log.d("respdata2",":"+responseData);
        
    }

    private void postDeepDetails(Request request) {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "addDeepDetails";
        SharedPreferences sp=getSharedPreferences("Requests2",Context.MODE_PRIVATE);
        requestData.add(new Pair<>("request_id",request.getRequestId()));
        requestData.add(new Pair<>("netfare",""+fare));
        requestData.add(new Pair<>("totaldist",sp.getString("movingdist2","0.0")));
        // Values pass through parseDouble, so a stored "5" is sent as "5.0", and a non-numeric
        // string throws NumberFormatException on this thread.
        requestData.add(new Pair<>("uptime",""+Double.parseDouble(sp.getString("waitingafter","0.0"))));
        requestData.add(new Pair<>("totaltime",""+(Double.parseDouble(sp.getString("waitingbefore","0.0"))+Double.parseDouble(sp.getString("waitingafter","0.0")))));
        requestData.add(new Pair<>("basefare",DriverDetails.getBase(this)));
        requestData.add(new Pair<>("minfare",DriverDetails.getMinf(this)));
        // timefare is (waitingbefore + waitingafter) times the per-unit time price, e.g. 2.0 + 3.5
        // at 0.5 gives "2.75"; distfare below is movingdist2 times the per-unit distance price,
        // e.g. 4.0 at 1.25 gives "5.0".
        requestData.add(new Pair<>("timefare",""+(Double.parseDouble(sp.getString("waitingbefore","0.0"))+Double.parseDouble(sp.getString("waitingafter","0.0")))*Double.parseDouble(DriverDetails.getPPUT(this))));
        requestData.add(new Pair<>("distfare",""+(Double.parseDouble(sp.getString("movingdist2","0.0"))*Double.parseDouble(DriverDetails.getPPUD(this)))));
        JSONObject jo=new JSONObject();
        try {
            jo.put("savetrip sps",""+SaveTrip.getRideStartedNetDist(this)+", Time:"+SaveTrip.getRideStartedWaitMins(this)+":"+SaveTrip.getRideStartedWaitSecs(this));
            jo.put("state",SaveTrip.getState(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestData.add(new Pair<>("further",""+jo));
        JSONObject responseData = Utilities.postData(api, requestData);
        
        Log.d("respdata",":"+responseData);
    }


    /**
     * Method to send current request details to server for saving request info
     */
    private void postSaveRequestInfo(){
        // Dismisses any earlier dialog before the reference is replaced, so it is not left
        // showing.
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        syncProgressDialog = new ProgressDialog(SaveRequestInfo.this);

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "saveRequestInfo";
        int totalSeconds = mDBManager.getPrefInt("total_wait_sec");
        int totalMinutes = mDBManager.getPrefInt("total_wait_min");
        requestData.add(new Pair<>("request_id", currentRequest.getRequestId()));
        requestData.add(new Pair<>("total_distance", Double.toString(DriverDetails.getMovDist(SaveRequestInfo.this))));
        // Dividing by 60.0 keeps the seconds fractional: 4 minutes and 30 seconds give "4.5",
        // where integer division would drop the 30 seconds.
        requestData.add(new Pair<>("total_time", Double.toString(totalMinutes + (totalSeconds / 60.0))));
        requestData.add(new Pair<>("total_money", Double.toString(fare)));

        PostDataTask pp=new PostDataTask(getApplicationContext(), syncProgressDialog, api, 5, requestData, currentRequest, fare);
        // Set before execute so the task sees it; the value is null when the extra is absent.
        pp.discount=getIntent().getStringExtra("disc_applied");
        pp
                .execute();


    }

    /**
     * Tells the instance made for a configuration change that the trip has been posted.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Any non-null value works, since onCreate only checks for null.
        return Boolean.TRUE;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the dialog when the activity stops, whether or not the save task has finished.
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
    }
}
