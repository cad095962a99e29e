/*
 * Wraps the "jhaz_pref" SharedPreferences file with typed put and get helpers and keeps one
 * Request as Gson JSON. Every put method commits synchronously before returning. For a missing key
 * the getters return false, 0 or 0.0, and getRequestObject returns null. Only one request is
 * stored at a time, and deleteRequest removes it only when the request ids match.
 */
package com.solsarix.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

public class DataObjectManager
{
    private SharedPreferences pref;
    /**
     * A single editor is created in the constructor and reused by the addPref methods.
     * storeRequest and deleteRequest open their own editors.
     */
    private SharedPreferences.Editor editor;
    private Context mContext;
    private String TAG = getClass().getSimpleName();

    public static final String IS_DRIVER_ON_WAY = "ON_WAY";
    public static final String IS_DRIVER_ARRIVED = "driver_arrived";
    public static final String IS_TRIP_STARTED = "TRIP_STARTED";
    public static final String IS_TRIP_END = "TRIP_END";
    public static final String INITIAL_WAIT_MIN = "initial_wait_min";
    public static final String INITIAL_WAIT_SEC = "initial_wait_sec";
    public static final String NET_WAIT_MIN = "NET_wait_min";
    public static final String NET_WAIT_SEC = "NET_wait_sec";
    public static final String TOTAL_WAIT_SEC = "total_wait_sec";
    public static final String TOTAL_WAIT_MIN = "total_wait_min";
    public static final String MOVING_DISTANCE = "Nmoving_distance";
    public static final String IS_INITIAL_SERVICE_RUNNING = "inital_service_runing";
    public static final String IS_TRIP_SERVICE_RUNNING = "trip_service_runing";
    public static final String KEY_REQUEST_JSON = "request_json";

    public DataObjectManager(Context pContext)
    {
        mContext = pContext;
        pref = mContext.getSharedPreferences("jhaz_pref", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void addPrefBoolean(String key, boolean b)
    {
        editor.putBoolean(key, b);
        editor.commit();
    }

    public boolean getPrefBoolean(String key)
    {
        return pref.getBoolean(key, false);

    }

    public void addPrefInt(String key, int b)
    {
        editor.putInt(key, b);
        editor.commit();
    }

    public int getPrefInt(String key)
    {
        return pref.getInt(key, 0);

    }

    /**
     * SharedPreferences has no double type, so the value's 64-bit pattern is stored as a long. For
     * example, 1.5 is restored exactly by getPrefDouble.
     */
    public void addPrefDouble(String key, double value)
    {
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.commit();
    }

    public double getPrefDouble(String key)
    {
        // The fallback is the bit pattern of 0.0, so a missing key reads as 0.0.
        return Double.longBitsToDouble(pref.getLong(key, Double.doubleToLongBits(0)));

    }

    public void storeRequest(Request request)
    {
        // Each call replaces any request stored before.
        String json = new Gson().toJson(request);
        pref.edit().putString(KEY_REQUEST_JSON, json).commit();
    }

    public Request getRequestObject()
    {

        // Missing or empty JSON returns null without parsing. A Gson failure is logged and also
        // gives null.
        String json = pref.getString(KEY_REQUEST_JSON, "");
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                return new Gson().fromJson(json, Request.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, "getRequestObject: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Nothing is removed when the argument is null, when nothing is stored, or when the two
     * request ids differ.
     */
    public void deleteRequest(Request request)
    {

        Request savedRequest = getRequestObject();
        if (savedRequest != null && request != null)
        {
            if (savedRequest.getRequestId().equals(request.getRequestId()))
            {
                pref.edit().remove(KEY_REQUEST_JSON).commit();
            }
        }
    }
}
