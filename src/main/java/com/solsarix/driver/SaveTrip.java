/*
 * Saves and reads ride progress in app-private SharedPreferences. The trip state comes from
 * "File1" and every other key lives in "Requests2". Numbers are stored as decimal strings and
 * parsed back on read. A failed parse shows a long toast with the raw text and returns 0, so
 * callers cannot tell a bad value from a real zero. Every write uses commit(), so the value is on
 * disk when the method returns. The total-time getters fall back to the ride-started wait values,
 * so they read two keys.
 */
package com.solsarix.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class SaveTrip {
    /**
     * Maps the stored state string to a code from "0" to "9" by a chain of exact, case-sensitive
     * matches. A missing key reads as "def111" and gives "0". For example, "onmyway" gives "2",
     * and any string not listed, such as "Started", gives "9".
     */
    public static String getLastTripState(Context context){
        SharedPreferences sp = context.getSharedPreferences("File1", Context.MODE_PRIVATE);
        String tripState = sp.getString("tripstate1","def111");
        if (tripState.equals("def111") || tripState.equals("rejected") || tripState.equals("transferredAmt")
                || tripState.equals("cancelledArrived") || tripState.equals("cancelledOnWay") || tripState.equals("cancelled"))
            return "0";
        else if(tripState.equals("accepted0"))
            return "1";
        else if(tripState.equals("accepted") || tripState.equals("onmyway"))//driver is on the way
            return "2";
        else if(tripState.equals("arrived"))//driver has arrived
            return "3";
        else if(tripState.equals("started"))//ride started
            return "4";
        else if(tripState.equals("ended"))//ride ended
            return "5";
        else if(tripState.equals("savedinfo"))
            return "6";
        else if(tripState.equals("paidFare"))
            return "7";
        else if(tripState.equals("transferredAmt"))//unreachable: transferredAmt already returns "0" above
            return "8";
        else
            return "9";
    }
    /**
     * Returns the fare text exactly as stored, unparsed, or "0.0" when it was never saved.
     */
    public static String getLastFare(Context context){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        return sp.getString("lastfare","0.0");
    }
    public static void putFare(Context context,String fare){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // The empty-string prefix turns a null fare into the text "null" rather than throwing.
        ed.putString("lastfare", ""+fare);
        // commit() writes synchronously on the caller's thread, and its boolean result is ignored
        // here and in every other setter.
        ed.commit();
    }

    public static void putRideStartedWaitingSecs(Context context, int netWaitingSeconds){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Stored as text, so 45 becomes "45"; getRideStartedWaitSecs parses it back with
        // Integer.parseInt.
        ed.putString("startedwaitsecs1", ""+netWaitingSeconds);
        ed.commit();
    }
    public static void putRideStartedWaitingMins(Context context, int netWaitingMinutes){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("startedwaitmins1", ""+netWaitingMinutes);
        ed.commit();
    }

    public static void putRideStartedNetDist(Context context,double netdist){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Double's string form round-trips exactly, so 12.5 is stored as "12.5" and read back as
        // 12.5.
        ed.putString("starteddist", ""+netdist);
        ed.commit();
    }

    public static double getRideStartedNetDist(Context context){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string =  sp.getString("starteddist","0.0");
        double d= 0.0;
        try {
             d = Double.parseDouble(string);
        }
        catch (Exception e){
            // On a bad value, d keeps its starting 0.0, so the caller still gets a number after
            // the toast.
            Toast.makeText(context, "Error: starteddist value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;

    }
    public static int getRideStartedWaitSecs(Context context){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string =  sp.getString("startedwaitsecs1","0");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(context, "Error: starteddwsecond value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    public static int getRideStartedWaitMins(Context context){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string =  sp.getString("startedwaitmins1","0");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(context, "Error: starteddwmins value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    public static int getArrwSec(Context context){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // The default is not numeric, so an arrived-wait key that was never written goes through
        // the catch, showing a toast and returning 0.
        String string = sp.getString("arrivedwaitsecs1","def555");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(context, "Error: arrivedwsecs value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    public static int getArrwMin(Context context){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string = sp.getString("arrivedwaitmins1","def555");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(context, "Error: arrivedwmins value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    /**
     * Takes an Activity where its sibling putArrwMin takes a Context, but both write the same kind
     * of decimal string to "Requests2".
     */
    public static void putArrwSec(Activity activity, int arrwaitingsec){
        SharedPreferences sp = activity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("arrivedwaitsecs1", ""+arrwaitingsec);
        ed.commit();
    }
    public static void putArrwMin(Context context, int arrwmin){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("arrivedwaitmins1", ""+arrwmin);
        ed.commit();
    }
    /**
     * Accepts only a RideStartedAc, so only that activity can call the total-time setters and
     * getters.
     */
    public static void putTotalTimeSeconds(RideStartedAc rideStartedAc, int totalSeconds){
        SharedPreferences sp = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("ridesecondstotal", ""+totalSeconds);
        ed.commit();
    }
    public static void putTotalTimeMins(RideStartedAc rideStartedAc, int totalMinutes){
        SharedPreferences sp = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("rideminstotal", ""+totalMinutes);
        ed.commit();
    }
    public static String getTotalTimeSeconds(RideStartedAc rideStartedAc){
        SharedPreferences sp = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // The fallback argument is evaluated on every call, even when a total exists, so this can
        // toast over a bad startedwaitsecs1. With no total and startedwaitsecs1 set to "45", this
        // returns "45".
        return sp.getString("ridesecondstotal", ""+getRideStartedWaitSecs(rideStartedAc));
    }

    public static String getTotalTimeMins(RideStartedAc rideStartedAc){
        SharedPreferences sp = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        return sp.getString("rideminstotal", ""+getRideStartedWaitMins(rideStartedAc));
    }
    public static void putState(Context context, String state){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // A null state is saved as the text "null", which getState then returns as is.
        ed.putString("state", ""+state);
        ed.commit();
    }
    public static String getState(Context context){
        SharedPreferences sp = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // "-1" marks a state that was never written.
        return sp.getString("state", "-1");
    }

}
