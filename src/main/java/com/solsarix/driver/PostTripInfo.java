/*
 * Posts a driver's trip progress to the server's addTripInfo endpoint as form pairs through
 * Utilities.postData. postAddTripInfoToServer sends a zeroed starting record and first stamps the
 * accept time into the driver's additional data, while postUpdateInfoToServer sends values the
 * caller has measured. Both make up to five attempts, stop at the first non-null response, and
 * only log when the server reports no error.
 */
package com.solsarix.driver;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTripInfo {

    /**
     * Saves the "accept" timestamp and cancelcharged "no" through DriverDetails before any post,
     * so the stored additional data holds them even if every attempt fails; the same object is
     * then sent as add_details.
     */
    public static void postAddTripInfoToServer(Context context) throws JSONException {

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "addTripInfo";
        String dist="0";
        String uptime="0:0";
        String alllat="{}";
        String lastlat="0"+","+"0";
        JSONObject addnl= DriverDetails.getAdditionalData(context,null);
        addnl.put("accept",""+System.currentTimeMillis());
        addnl.put("cancelcharged","no");
        DriverDetails.putAdditionalData(context,addnl);

        JSONObject responseData=null;

        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(context)));
        requestData.add(new Pair<>("request_id",DriverDetails.getCurrRequestId(context)));
        requestData.add(new Pair<>("distance_traveled",dist));
        requestData.add(new Pair<>("time",uptime));
        requestData.add(new Pair<>("last_updated_time",""+System.currentTimeMillis()));
        requestData.add(new Pair<>("all_latlong",alllat));
        requestData.add(new Pair<>("last_latlong",lastlat));
        requestData.add(new Pair<>("add_details",""+addnl));
        // trip_accept_time reads the clock separately from the "accept" stamp above, so the two
        // values can differ by the time between the calls.
        requestData.add(new Pair<>("trip_accept_time",""+System.currentTimeMillis()));

        // A null response counts as a failed attempt; attempts follow one another with no pause,
        // and after five nulls nothing is logged or thrown.
        for(int i=0;i<5;i++) {
            responseData = Utilities.postData(api, requestData);

            if (responseData != null) {
                break;
            }
        }
        if(responseData!=null){
            // getBoolean throws JSONException when the response has no "error" key, and that
            // exception leaves the method.
            if(!responseData.getBoolean("error")) {
                Log.d("saved","info");


            }

        }

    }

    public static void postUpdateInfoToServer(Context context,String dist,String uptime,String alllat,String lastlat,String additional) throws JSONException {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "addTripInfo";

        JSONObject responseData=null;

        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(context)));
        requestData.add(new Pair<>("request_id",DriverDetails.getCurrRequestId(context)));
        requestData.add(new Pair<>("distance_traveled",dist));
        requestData.add(new Pair<>("time",uptime));
        requestData.add(new Pair<>("last_updated_time",""+System.currentTimeMillis()));
        requestData.add(new Pair<>("all_latlong",alllat));
        requestData.add(new Pair<>("last_latlong",lastlat));
        requestData.add(new Pair<>("add_details",additional));
        // Sends the literal "none" instead of an accept time, unlike postAddTripInfoToServer,
        // which sends the current clock.
        requestData.add(new Pair<>("trip_accept_time","none"));

        for(int i=0;i<5;i++) {
            responseData = Utilities.postData(api, requestData);

            if (responseData != null) {
                break;
            }
        }
        if(responseData!=null){
            if(!responseData.getBoolean("error")) {
                Log.d("saved","info");


            }

        }
    }
}
