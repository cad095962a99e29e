package com.solsarix.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.util.Pair;

import com.solsarix.driver.service.Service30sec;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Shared helpers: the server calls, the last location fix and the driver's stored details.
 */
public class Utilities {

    private static final String TAG = "Utilities";
    private static final String BASE_URL = "https://taxi-backend.example/taxi/api/v1.0/";

    /** The "loginCredentials" preferences, set by App and the screens that read the driver's details. */
    public static SharedPreferences driverPrefs;
    /** The id of the request the driver is handling, set when a push arrives. */
    public static String currentRequestId;

    /** The last fix handed over by GoogleApiHelper. */
    private static Location lastLocation;

    private static OkHttpClient fallbackClient;

    /**
     * The client App builds; a plain one when App has not made it (its onCreate failed early).
     */
    private static synchronized OkHttpClient getClient() {
        App app = App.getInstance();
        if (app != null && app.getOkHttpClient() != null)
            return app.getOkHttpClient();
        if (fallbackClient == null)
            fallbackClient = new OkHttpClient();
        return fallbackClient;
    }

    /**
     * Posts the pairs as form fields. A null value is sent as "".
     */
    private static Response post(String url, List<Pair<String, String>> pairs) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        if (pairs != null) {
            for (Pair<String, String> pair : pairs) {
                body.add(pair.first, pair.second == null ? "" : pair.second);
            }
        }
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(body.build())
                .build();
        return getClient().newCall(request).execute();
    }

    /**
     * Posts to BASE_URL + api and parses the body as a JSON object, whatever the status code
     * (like GetTimeout, an error body is still read). Any failure gives null. When ctx is given
     * the outcome (status code, or the exception) is kept under "httpresult".
     */
    private static JSONObject postJson(Context ctx, String api, List<Pair<String, String>> pairs) {
        JSONObject responseData = null;
        String result;
        Response response = null;
        try {
            response = post(BASE_URL + api, pairs);
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            result = "" + response.code();
            try {
                responseData = new JSONObject(text);
            } catch (Exception e) {
                result = result + " " + e;
            }
        } catch (Exception e) {
            result = "" + e;
        } finally {
            if (response != null)
                response.close();
        }
        if (ctx != null) {
            // Read back by Utility.getHttpResult(ctx, "httpresult").
            SharedPreferences.Editor ed = ctx.getSharedPreferences("File1", Context.MODE_PRIVATE).edit();
            ed.putString("httpresult", result);
            ed.commit();
        }
        if (api.equals("driverLocation")) {
            Log.d("returning from util", "driverloc api:" + responseData);
        } else {
            Log.d("returning from util", "" + api + ":" + responseData);
        }
        return responseData;
    }

    public static JSONObject postData(String api, List<Pair<String, String>> pairs) {
        return postJson(null, api, pairs);
    }

    public static JSONObject postDataOrig(Context ctx, String api, List<Pair<String, String>> pairs) {
        return postJson(ctx, api, pairs);
    }

    public static JSONObject postDataWithCtxt(Context ctx, String api, List<Pair<String, String>> pairs) {
        return postJson(ctx, api, pairs);
    }

    /**
     * Posts to the full url and returns the body text, or null when no answer comes.
     */
    public static String postDataText(Context ctx, String url, List<Pair<String, String>> pairs) {
        Response response = null;
        try {
            response = post(url, pairs);
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        } catch (Exception e) {
            Log.d(TAG, "postDataText: " + e);
            return null;
        } finally {
            if (response != null)
                response.close();
        }
    }

    public static void putLocation(Location loc) {
        lastLocation = loc == null ? null : new Location(loc);
    }

    /**
     * The kept fix, or else the LocationManager's last known one (GPS, then network). Always a
     * copy, or null.
     */
    private static Location findLocation(LocationManager lm, Context ctx, boolean keep) {
        Location loc = lastLocation;
        if (loc != null)
            return new Location(loc);
        if (lm == null && ctx != null)
            lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return null;
        try {
            loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null)
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            // No permission or no such provider.
            Log.d(TAG, "getLastKnownLocation: " + e);
            loc = null;
        }
        if (loc == null)
            return null;
        if (keep)
            lastLocation = new Location(loc);
        return new Location(loc);
    }

    public static Location getLocation() {
        return findLocation(null, App.getInstance(), false);
    }

    public static Location getLocation(Context ctx) {
        return findLocation(null, ctx, false);
    }

    public static Location getLocation(LocationManager lm, Context ctx) {
        return findLocation(lm, ctx, false);
    }

    /**
     * Like getLocation, and when there was no kept fix the one found is kept.
     */
    public static Location checkNullAndSetLocation(Context ctx) {
        return findLocation(null, ctx, true);
    }

    /**
     * Maps the stored is_available value: 1 is free, 0 is busy.
     */
    public static String getDriverStatus(int isAvailable) {
        if (isAvailable == 1)
            return "Free";
        else if (isAvailable == 0)
            return "Busy";
        return "Unknown";
    }

    /**
     * The name of the car type with this id in the stored walker_types, "NONE" when unknown.
     */
    public static String getDriverType(int type) {
        App app = App.getInstance();
        if (app == null)
            return "NONE";
        return DriverDetails.resolveNameFromType(app.getApplicationContext(), "" + type);
    }

    /**
     * Sign-out order: the stored id becomes "-1", the status "busy", the location service stops,
     * and MainActivity opens in a cleared task.
     */
    public static void SignOut(Activity activity) {
        final SharedPreferences.Editor mEditor = activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE).edit();
        mEditor.putString("id", "-1");
        mEditor.commit();
        DriverDetails.putStatus(activity, "busy");
        if (ServiceUtils.isMyServiceRunning(activity.getApplicationContext(), Service30sec.class)) {
            ServiceUtils.stopService(activity, Service30sec.class);
        }
        Intent ii = new Intent(activity, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back cannot
        // return to signed-in screens.
        ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ii.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(ii);
        activity.finish();
    }
}
