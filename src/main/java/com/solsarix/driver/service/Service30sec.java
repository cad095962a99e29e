/*
 * Sends the device location to the driverLocation endpoint every 20 seconds while the service
 * lives. The timer and its task are created with the instance, and onCreate schedules the task.
 * Each tick finds a location and passes its coordinates to postLocationData, which checks the
 * driver id and the coordinates, builds the form pairs and posts them through Utilities, logging
 * the reply. onDestroy cancels both the task and the timer, so no tick runs after the service
 * ends.
 */
package com.solsarix.driver.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.solsarix.driver.DriverDetails;
import com.solsarix.driver.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Service30sec extends Service {
    private static final String TAG = Service30sec.class.getSimpleName();
    Timer timer = new Timer();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Posts the location every 20 000 ms, with the first run at once. Scheduled once per
        // service, since a task can be scheduled only once and a later start runs onStartCommand
        // again.
        timer.scheduleAtFixedRate(timerTask, 0 , 1000 * 20);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Cancelling the task stops its later runs, and cancelling the timer ends its thread.
        timerTask.cancel();
        timer.cancel();
        super.onDestroy();

    }

    /**
     * Returns without posting when the driver id is empty or equals either of the two values
     * checked below, or when either coordinate is exactly 0, so an unset (0, 0) position is never
     * sent. Any failure of the post is caught and printed rather than passed back to the timer.
     */
    private void  postLocationData(double latitude, double longitude) throws JSONException {
        Log.d(TAG, "postLocationData() called with: latitude = [" + latitude + "], longitude = [" + longitude + "]");

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "driverLocation";

        String driverId = DriverDetails.getId(getApplicationContext());

        if(TextUtils.isEmpty(driverId) || driverId.equals("def111") || driverId.equals("-1") || latitude == 0 || longitude == 0) {
            Log.d(TAG, "postLocationData: return");
            return;
        }

        requestData.add(new Pair<>("driver_id", driverId));
        requestData.add(new Pair<>("loc_latitude", Double.toString(latitude)));
        requestData.add(new Pair<>("loc_longitude", Double.toString(longitude)));
        Log.d(  "from serv30", driverId + ":" + latitude + ":" + longitude);
        try {
            JSONObject jo = Utilities.postDataOrig(getApplicationContext(), api, requestData);
            Log.e("serv33",":"+jo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    long count =0;
    /**
     * Runs on the timer's own thread, not the main thread, once every 20 seconds.
     */
    TimerTask timerTask = new TimerTask() {
        @Override public void run() {

            // The cached location is tried first and the fresh lookup only when it is null; if
            // both are null, the call below throws inside the try, the trace is printed and the
            // next tick tries again.
            Location loc = Utilities.checkNullAndSetLocation(getApplicationContext());
            if (loc == null)
                loc = Utilities.getLocation(getApplicationContext());

            Log.e("ridestartedservice33",":"+loc);

            try {

                postLocationData(loc.getLatitude(), loc.getLongitude());
            }
            catch (Exception e) {
                e.printStackTrace();
            }


        }
    };
}
