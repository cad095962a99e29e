package com.solsarix.driver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small SharedPreferences helpers. Plain settings and the last HTTP outcome live in "File1"; the
 * cash held for the current ride lives in "Requests2", where CollectingCashActivity's crash
 * recovery reads it.
 */
public class Utility {

    private static final String PREFS = "File1";
    private static final String REQUEST_PREFS = "Requests2";

    /**
     * Never null: a missing key gives "".
     */
    public static String getStringSharedPreferences(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = sp.getString(key, "");
        return value == null ? "" : value;
    }

    public static void setStringSharedPreference(Context ctx, String key, String value) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        ed.putString(key, value);
        ed.commit();
    }

    public static void putFare(Context ctx, String fare) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(REQUEST_PREFS, Context.MODE_PRIVATE).edit();
        ed.putString("lastholdfare", fare);
        ed.commit();
    }

    /**
     * "0.0", the value RideStartedAc resets it to, when nothing was kept.
     */
    public static String getFare(Context ctx) {
        return ctx.getSharedPreferences(REQUEST_PREFS, Context.MODE_PRIVATE).getString("lastholdfare", "0.0");
    }

    public static void putCollectedCash(Context ctx, String cash) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(REQUEST_PREFS, Context.MODE_PRIVATE).edit();
        ed.putString("lastholdcollectedcash", cash);
        ed.commit();
    }

    public static String getCollectedCash(Context ctx) {
        return ctx.getSharedPreferences(REQUEST_PREFS, Context.MODE_PRIVATE).getString("lastholdcollectedcash", "0.0");
    }

    /**
     * The last outcome kept by Utilities.postDataOrig / postDataWithCtxt: the HTTP status code
     * (with the parse error when the body was not JSON), or the exception text; "" before any.
     */
    public static String getHttpResult(Context ctx, String key) {
        return getStringSharedPreferences(ctx, key);
    }
}
