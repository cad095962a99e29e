package com.solsarix.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Static helpers over two SharedPreferences files: "File1" holds the trip state and "Requests2"
 * holds fare, timers, distance and state. Numbers are stored as strings, so the getters parse them
 * back.
 */
public class SaveTrip {
    /**
     * Maps the stored "tripstate1" to a step code from "0" to "9" and returns it as a string, so
     * callers compare strings. A missing key or a finished or cancelled trip gives "0", and any
     * unlisted value gives "9".
     */
    public static String getLastTripState(Context context){
        SharedPreferences Tripread = context.getSharedPreferences("File1", Context.MODE_PRIVATE);
        String igACCPT = Tripread.getString("tripstate1","def111");
        // "def111" is the default, so a missing key counts as no active trip.
        if (igACCPT.equals("def111") || igACCPT.equals("rejected") || igACCPT.equals("transferredAmt")
                || igACCPT.equals("cancelledArrived") || igACCPT.equals("cancelledOnWay") || igACCPT.equals("cancelled"))
            return "0";
        else if(igACCPT.equals("accepted0"))
            return "1";
        else if(igACCPT.equals("accepted") || igACCPT.equals("onmyway"))//driver is on the way
            return "2";
        else if(igACCPT.equals("arrived"))//driver has arrived
            return "3";
        else if(igACCPT.equals("started"))//ride started
            return "4";
        else if(igACCPT.equals("ended"))//ride ended
            return "5";
        else if(igACCPT.equals("savedinfo"))
            return "6";
        else if(igACCPT.equals("paidFare"))
            return "7";
        else if(igACCPT.equals("transferredAmt"))//unreachable: transferredAmt already returns "0" above
            return "8";
        else
            return "9";
    }
    public static String getLastFare(Context context){
        SharedPreferences Tripread = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // Returns the stored text unparsed, and "0.0" if no fare was ever saved.
        String fare = Tripread.getString("lastfare","0.0");
        return fare;
    }
    public static void putFare(Context context,String putFare){
        SharedPreferences Reqread = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        // String concatenation turns a null fare into the text "null", which getLastFare then
        // returns as is.
        Reqedit.putString("lastfare", ""+putFare);
        // commit writes to disk before returning, so the value survives if the process ends right
        // after.
        Reqedit.commit();
    }

    public static void putRideStartedWaitingSecs(Context rideStartedAc, int netWaitingSeconds){
        // MODE_PRIVATE and the literal 0 used above are the same value, so every accessor opens
        // the same "Requests2" file.
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        // Stored as decimal text, e.g. 75 becomes "75", which getRideStartedWaitSecs reads back
        // with Integer.parseInt.
        Reqedit.putString("startedwaitsecs1", ""+netWaitingSeconds);
        Reqedit.commit();
    }
    public static void putRideStartedWaitingMins(Context rideStartedAc, int netWaitingMinutes){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        Reqedit.putString("startedwaitmins1", ""+netWaitingMinutes);
        Reqedit.commit();
    }

    public static void putRideStartedNetDist(Context rideStartedAc,double netdist){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        // Concatenation uses Double.toString, e.g. 12.5 gives "12.5" and 1.0E7 stays in exponent
        // form. Double.parseDouble reads both back.
        Reqedit.putString("starteddist", ""+netdist);
        Reqedit.commit();
    }

    public static double getRideStartedNetDist(Context rideStartedAc){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string =  Reqread.getString("starteddist","0.0");
        double d= 0.0;
        // On unparsable text a long toast shows and 0.0 is returned. The toast needs a thread with
        // a Looper.
        try {
             d = Double.parseDouble(string);
        }
        catch (Exception e){
            Toast.makeText(rideStartedAc, "Error: starteddist value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;

    }
    public static int getRideStartedWaitSecs(Context rideStartedAc){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string =  Reqread.getString("startedwaitsecs1","0");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(rideStartedAc, "Error: starteddwsecond value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    public static int getRideStartedWaitMins(Context rideStartedAc){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string =  Reqread.getString("startedwaitmins1","0");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(rideStartedAc, "Error: starteddwmins value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    public static int getArrwSec(Context arrivedActivity){
        SharedPreferences Reqread = arrivedActivity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // "def555" is not a number, so if no arrival wait was saved the parse fails, a toast shows
        // and 0 is returned.
        String string = Reqread.getString("arrivedwaitsecs1","def555");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(arrivedActivity, "Error: arrivedwsecs value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    public static int getArrwMin(Context arrivedActivity){
        SharedPreferences Reqread = arrivedActivity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String string = Reqread.getString("arrivedwaitmins1","def555");
        int d= 0;
        try {
            d = Integer.parseInt(string);
        }
        catch (Exception e){
            Toast.makeText(arrivedActivity, "Error: arrivedwmins value : "+string, Toast.LENGTH_LONG).show();
        }
        return d;
    }
    public static void putArrwSec(Activity arrivedActivity, int arrwaitingsec){
        SharedPreferences Reqread = arrivedActivity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        Reqedit.putString("arrivedwaitsecs1", ""+arrwaitingsec);
        Reqedit.commit();
    }
    public static void putArrwMin(Context arrivedActivity, int arrwmin){
        SharedPreferences Reqread = arrivedActivity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        Reqedit.putString("arrivedwaitmins1", ""+arrwmin);
        Reqedit.commit();
    }
    public static void putTotalTimeSeconds(RideStartedAc rideStartedAc, int totalSeconds){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        Reqedit.putString("ridesecondstotal", ""+totalSeconds);
        Reqedit.commit();
    }
    public static void putTotalTimeMins(RideStartedAc rideStartedAc, int totalMinutes){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        Reqedit.putString("rideminstotal", ""+totalMinutes);
        Reqedit.commit();
    }
    public static String getTotalTimeSeconds(RideStartedAc rideStartedAc){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // Until putTotalTimeSeconds runs, this falls back to the ride-started waiting seconds,
        // e.g. "42". The fallback is computed on every call, so its error toast can show even when
        // the key exists.
        String string = Reqread.getString("ridesecondstotal", ""+getRideStartedWaitSecs(rideStartedAc));
        return string;
    }

    public static String getTotalTimeMins(RideStartedAc rideStartedAc){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // Same fallback for minutes, using the ride-started waiting minutes.
        String string = Reqread.getString("rideminstotal", ""+getRideStartedWaitMins(rideStartedAc));
        return string;
    }
    public static void putState(Context rideStartedAc, String totalMinutes){
        SharedPreferences Reqread = rideStartedAc.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor Reqedit = Reqread.edit();
        // Stored verbatim under "state".
        Reqedit.putString("state", ""+totalMinutes);
        Reqedit.commit();
    }
    public static String getState(Context context){
        SharedPreferences Reqread = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        // "-1" means no state has been saved yet.
        String string = Reqread.getString("state", "-1");
        return string;
    }

}
