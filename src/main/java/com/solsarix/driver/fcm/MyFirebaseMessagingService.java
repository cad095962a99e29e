/*
 * Turns incoming data pushes for the driver app into stored state, notifications and screen
 * changes. onMessageReceived reads fields from the data map and records request_id in the shared
 * Utilities.currentRequestId. It dispatches on the "type" string only when DriverDetails reports a
 * login status of 1. New requests open ReceiveRequestActivity, while cancellations and drop-off
 * updates reset ride flags and return to HomeActivity. Other types save settings, show
 * notifications or stop the location service. Ride state lives in two preference files, read back
 * through rideongoing and rideupcongoing: "ride1" in "Requests2" for the current ride and "ride2"
 * in "File1" for an upcoming one. Pushes with no type, or that arrive at another login status,
 * become a generic notification.
 */
package com.solsarix.driver.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.solsarix.driver.DriverDetails;
import com.solsarix.driver.HomeActivity;
import com.solsarix.driver.NotiUtils;
import com.solsarix.driver.R;
import com.solsarix.driver.ReceiveRequestActivity;
import com.solsarix.driver.ServiceUtils;
import com.solsarix.driver.Utilities;
import com.solsarix.driver.helper.NotificationHelper;
import com.solsarix.driver.service.Service30sec;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Assigned the application context at the start of each message. The Builder-based notifyNew
     * overloads read this field, so they work only after onMessageReceived has set it.
     */
    Context context;

    //Invoked when a message is received
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.e(TAG, "onMessageReceived: " + remoteMessage.toString());

        // Any failure below, such as a missing field being dereferenced or a number that won't
        // parse, lands in the final catch. That catch prints the error and abandons the rest of
        // the handling for this message.
        try {

            Map<String, String> data = remoteMessage.getData();
            String message = data.get("message");
            String sub = data.get("subtitle");
            String requid = data.get("request_id");
            String title = data.get("title");
            String type = data.get("type");


            Log.d("printing incoming data", ":" + data.toString());
            Log.d("sub FCM", ":" + sub);
            Log.d("requestid", ":" + requid);
            Log.d("message", ":" + message);
            Log.d("title", ":" + title);
            Log.d("type", requid + ":" + type);
            String valjson = "";
            Log.e("here in listener", ":dfdf" + data.toString());
            Log.d("curr millis", ":" + System.currentTimeMillis());



            JSONObject js;
            try {
                // The map is turned into text with Map.toString and parsed as JSON only to read
                // "success". If parsing fails or the key is missing, valjson stays "".
                js = new JSONObject(data.toString());
                valjson = js.getString("success");

            } catch (JSONException e) {
                e.printStackTrace();

            }
            context = getApplicationContext();
            Log.d("here in listener", "valjson" + valjson);
            // Utilities.currentRequestId is static, so a push without request_id keeps the id from
            // an earlier push. The gate further down tests that remembered id, not this message's.
            if (requid != null && !requid.equals("")) {
                Utilities.currentRequestId = requid;
            }

            Log.d("typ777", DriverDetails.getLoginStat(context) + ":" + requid + ":" + type);
            // Only a non-null type together with a login status of 1 enters the dispatch. Anything
            // else falls through to the generic notification at the end.
            if (type != null && DriverDetails.getLoginStat(context) == 1) {


                if (DriverDetails.getLoginStat(context) == 1 && type.equals("8")) {
                    Log.d("printin new", ":" + data.get("driver"));
                        JSONObject jo = null;
                        try {
                            // A type 8 push without a "driver" entry throws here. The inner catch
                            // logs it, and the rest of the message is still handled.
                            jo = new JSONObject(data.get("driver").toString());
                            Log.d("printin new json", ":" + jo);
                        Log.d("printin ids", "" + jo.getInt("id") + ":" + Integer.parseInt(DriverDetails.getId(context)));
                        SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
                            // Compares the token saved at registration with the device_token the
                            // push carries for the driver.
                            Log.d("equalz", ":" + sp.getString("gcmtoken", "def111").equals(jo.getString("device_token")));
                        if (checktimedifference()){


                        }else{
                            Log.d("no", "match");
                        }
                        }catch (Exception e ){
                        Log.i("errz12", ":"+e);
                    }

                } else if (type.equals("9")) {
                    // Type 9 is handled whatever the request id is. Its message is saved through
                    // putAdNoti before any notification is shown.
                    DriverDetails.putAdNoti(getApplicationContext(), "" + message);
                    // A type 9 push without an "image" key, or with an empty one, gets the plain
                    // notification.
                    if (data.get("image") == null || data.get("image").equals("")) {
                        NotiUtils.sendNot(context, title, message);
                    } else {
                        NotificationHelper.postWithImageUrl(context, title, message, data.get("image"));
                    }
                }

                // The request-driven types below run only when the remembered request id is
                // non-empty and not "0". cancel_fees is saved for each such push and is passed as
                // null when the key is absent.
                if (Utilities.currentRequestId != null && !Utilities.currentRequestId.equals("0") && !Utilities.currentRequestId.equals("") && DriverDetails.getLoginStat(context) == 1) {
                    DriverDetails.putCancelfees(context, data.get("cancel_fees"));
                    Log.d("typ888", DriverDetails.getLoginStat(context) + ":" + requid + ":" + type);
                    // Type 6 is an upcoming booking. It is taken only when neither "ride1" nor
                    // "ride2" is active, and it then sets "ride2" to "ongoing". A later type 6 is
                    // therefore turned away with a toast until a 6a sets "ride2" to "ended".
                    if (type.equals("6")) {
                        //request accepted
                        Intent requestIntent = new Intent(context, ReceiveRequestActivity.class);
                        requestIntent.putExtra("requestType", 1);
                        requestIntent.putExtra("IsRequestAccepted", true);
                        requestIntent.putExtra("typelater","true");
                        if (!rideongoing() && !(rideupcongoing())) {
                            SharedPreferences.Editor ed;
                            ed = context.getSharedPreferences("File1", MODE_PRIVATE).edit();
                            ed.putString("ridelaterid", "" + requid);
                            ed.putString("strttrip11", "gotpushtype6" + requid);
                            ed.putString("ride2", "ongoing");

                            // apply writes to disk later, but the in-memory SharedPreferences sees
                            // the change at once, so rideupcongoing reads the new "ride2" right
                            // away.
                            ed.apply();
                            DriverDetails.putRequestTime(getApplicationContext(),""+ (System.currentTimeMillis()/1000));
                            // Passing 1 makes the alert insistent, so its sound repeats until the
                            // driver dismisses it.
                            notifyNew(1,"New upcoming request!");

                            DriverDetails.putFirstRideUpc2(context);
                            // putFirstRideUpc2 runs for every accepted type 6. putFirstRideUpc
                            // runs in addition only when "completed_first" is "0".
                            if (data.get("completed_first")!=null&&data.get("completed_first").equals("0")) {
                                DriverDetails.putFirstRideUpc(context);
                            }
                            DriverDetails.putCancelUpc(context,data.get("cancel_activation_upcoming_time"));
                            DriverDetails.putPPUDUpc(context,data.get("price_per_unit_distance"));
                            DriverDetails.putCancelfeesUpc(context,data.get("cancel_fees"));
                            DriverDetails.putPPUTUpc(context,data.get("price_per_unit_time"));
                            DriverDetails.putBaseUpc(context,data.get("base_price"));
                            DriverDetails.putMinUpc(context,data.get("min_fare"));

                            // A service, not an activity, starts this screen, so NEW_TASK is
                            // required. Combined with CLEAR_TASK, it replaces whatever activities
                            // the app had open.
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(requestIntent);
                        } else {
                            if (rideongoing()) {
                                showToast("You are currently busy!");
                            }else{
                                showToast("One upcoming ride pending!");

                            }

                        }
                    } else if ((type.equals("1"))&& (checktimediff(System.currentTimeMillis()/1000,data.get("request_time")))){
                        //request accepted

                        DriverDetails.putRequestTime(getApplicationContext(),""+ (System.currentTimeMillis()/1000));
                        // Type 1 is a live request, taken only when checktimediff finds its
                        // request_time within five minutes of the device clock. "canceltype" and
                        // "strttrip11" are written before the busy check, so they change even when
                        // the driver is busy.
                        Intent requestIntent = new Intent(context, ReceiveRequestActivity.class);
                        requestIntent.putExtra("requestType", 1);
                        requestIntent.putExtra("IsRequestAccepted", true);
                        SharedPreferences.Editor ed;
                        ed = context.getSharedPreferences("File1", MODE_PRIVATE).edit();
                        ed.putString("canceltype", "normal");
                        ed.putString("strttrip11", "gotpush" + requid);
                        ed.apply();
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (!rideongoing()) {
                            message = data.toString();
                            if (data.containsKey("subtitle")) {
                                sub = data.get("subtitle");
                            }


                            SharedPreferences.Editor ed2;
                            ed2 = getSharedPreferences("Requests2", MODE_PRIVATE).edit();

                            ed2.putString("ride1", "ongoing");
                            ed2.putString("timeofreq", "" + System.currentTimeMillis());
                            // jo gathers the request time, completed_first (set to "1" when
                            // absent) and the fare fields. It is stored whole through
                            // putAdditionalData after the individual DriverDetails setters run.
                            JSONObject jo = new JSONObject();
                            jo.put("timeofreq", System.currentTimeMillis());
                            if (data.get("completed_first") != null) {
                                jo.put("completed_first", data.get("completed_first"));
                            } else {
                                jo.put("completed_first", "1");
                            }
                            // This commit covers only "ride1" and "timeofreq". "ongoing" makes
                            // rideongoing true until a cancellation writes "ended", and
                            // "timeofreq" is the millisecond value that type 2 later subtracts
                            // from.
                            ed2.commit();
                            DriverDetails.putFirstRide2(context);
                            if (data.get("completed_first") != null && data.get("completed_first").equals("0")) {
                                DriverDetails.putFirstRide(context);
                            }
                            DriverDetails.putCancelNormal(context,data.get("cancel_activation_normal_time"));
                            DriverDetails.putPPUD(context,data.get("price_per_unit_distance"));
                            DriverDetails.putPPUT(context,data.get("price_per_unit_time"));
                            DriverDetails.putBase(context,data.get("base_price"));
                            DriverDetails.putMin(context,data.get("min_fare"));
                            jo.put("cancel_activation_normal_time", data.get("cancel_activation_normal_time"));
                            jo.put("price_per_unit_distance", data.get("price_per_unit_distance"));
                            jo.put("price_per_unit_time", data.get("price_per_unit_time"));
                            jo.put("base_price", data.get("base_price"));
                            jo.put("min_fare", data.get("min_fare"));
                            DriverDetails.putAdditionalData(getApplicationContext(), jo);
                            requestIntent.putExtra("playrequest", "cancel");
                            context.startActivity(requestIntent);
                        } else {
                            // While a ride is ongoing, the request screen is not opened. The
                            // driver instead gets a plain notification carrying the raw data map.
                            notifyNew("Your status is busy!77:", data.toString());
                        }
                    } else if (type.equals("11")) {

                        SharedPreferences.Editor ed;
                        ed = getSharedPreferences("Requests2", MODE_PRIVATE).edit();

                        // String concatenation turns a missing latitude or longitude into the text
                        // "null", so the stored value can read "null,null".
                        ed.putString("endLoc", data.get("latitude") + "," + data.get("longitude"));
                        ed.putString("dropoff", "" + data.get("address"));
                        Log.e("abcd", ":" + data.get("address"));
                        ed.commit();
                        // The same coordinates are saved a second time under "lastlocation2" in
                        // "File1".
                        ed = getSharedPreferences("File1", MODE_PRIVATE).edit();

                        ed.putString("lastlocation2", data.get("latitude") + "," + data.get("longitude"));
                        ed.commit();
                        Log.e("saved", ":");
                        Intent requestIntent = new Intent(context, HomeActivity.class);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(requestIntent);
                    } else if (type.equals("12")) {

                        // A missing "interval" is stored as the text "null" because of the ""
                        // prefix.
                        DriverDetails.putApiInterval(getApplicationContext(), "" + data.get("interval"));
                    } else if (type.equals("14")) {
                        // Stops Service30sec only if it is running. The toast is shown either way.
                        if (ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class)) {
                            ServiceUtils.stopService(getApplicationContext(), Service30sec.class);
                        }
                        showToast("Location update stopped!");

                    } else if (type.equals("6a")) {
                        // Type 6a cancels an upcoming booking. Setting "ride2" to "ended" makes
                        // rideupcongoing false, so the next type 6 can be accepted.
                        SharedPreferences.Editor ed;
                        ed = context.getSharedPreferences("File1", MODE_PRIVATE).edit();
                        ed.putString("ridelaterid", "" + requid);
                        ed.putString("strttrip11", "gotpushtype6" + requid);
                        ed.putString("ride2", "ended");

                        ed.commit();
                        DriverDetails.putUpcStatus(context, "ok");
                        Intent requestIntent = new Intent(context, HomeActivity.class);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        requestIntent.putExtra("finistate", "Upcoming ride booking cancelled!!");
                        // The cancelled id is matched first against the current request, which
                        // also reopens HomeActivity. It is then matched against the stored
                        // upcoming request, which only notifies. An id matching neither changes no
                        // screen, although "ride2" is already "ended".
                        if (DriverDetails.getCurrRequestId(context).equals(requid)) {
                            notifyNew(2, "Upcoming booking cancelled!!");
                            DriverDetails.endUpcRide(context);

                            context.startActivity(requestIntent);
                        } else if (DriverDetails.getCurrUpcRequestId(context).equals(requid)) {
                            notifyNew(2, "Your upcoming booking cancelled!!");
                            DriverDetails.endUpcRide(context);
                        } else {

                        }
                    } else if (type.equals("2a")) {
                        // Type 2a sets "ride1" to "ended" and "tripstate1" to "def111" for any
                        // request id. It returns to HomeActivity only when the id is the current
                        // request.
                        notifyNew(2, getResources().getString(R.string.canceld_byofc));

                        Intent requestIntent = new Intent(context, HomeActivity.class);
                        SharedPreferences.Editor ed2;
                        ed2 = getSharedPreferences("Requests2", MODE_PRIVATE).edit();

                        ed2.putString("ride1", "ended");

                        ed2.commit();
                        SharedPreferences.Editor ed;
                        ed = getSharedPreferences("File1", MODE_PRIVATE).edit();
                        ed.putString("tripstate1", "def111");
                        ed.commit();
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        requestIntent.putExtra("finistate", getResources().getString(R.string.canceld_byofc));
                        if (DriverDetails.getCurrRequestId(context).equals(requid)) {
                            context.startActivity(requestIntent);
                        }

                    } else if (type.equals("2")) {
                        String currRequestId = DriverDetails.getCurrRequestId(context);

                        // Type 2 acts only on the current request. A push without request_id
                        // throws on requid.equals and is dropped by the outer catch.
                        if (requid.equals(currRequestId)) {
                            Intent requestIntent = new Intent(context, HomeActivity.class);
                            SharedPreferences.Editor ed2;
                            ed2 = getSharedPreferences("Requests2", MODE_PRIVATE).edit();

                            ed2.putString("ride1", "ended");

                            ed2.commit();
                            SharedPreferences sp3 = getSharedPreferences("File1", MODE_PRIVATE);
                            SharedPreferences.Editor ed;
                            ed = sp3.edit();
                            requestIntent.putExtra("playrequest", "cancel");
                            if (data.get("message") != null) {
                                requestIntent.putExtra("playnoti", "" + data.get("message"));

                            } else {
                                requestIntent.putExtra("playnoti", "Booking cancelled!");
                            }
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // l is the time in milliseconds since "timeofreq" was stored; when the
                            // key is absent the default is now, so l is about 0. The test below
                            // needs l above 5*60*1000 = 300000 ms (five minutes) and a message
                            // containing "User cancelled the trip".
                            long l = System.currentTimeMillis()-Long.parseLong(getSharedPreferences("Requests2",
                                    MODE_PRIVATE).getString("timeofreq",""+System.currentTimeMillis()));
                            Log.d("printin diff",data.get("message")+":"+l);
                            if (l>5*60*1000&& data.get("message")!=null &&data.get("message").contains("User cancelled the trip")){


                                // Only the trip states "accepted", "onmyway" and "arrived" take
                                // the first branch; any other state is logged.
                                if (sp3.getString("tripstate1","def555").equals("accepted")||sp3.getString("tripstate1","def555").equals("onmyway")||sp3.getString("tripstate1","def555").equals("arrived")){

                                }else{
                                    Log.d("not charginf cancell",":"+sp3.getString("tripstate1","def555"));
                                }
                            }
                            // "tripstate1" is reset only after the check above has read it.
                            // Resetting it earlier would hide the state that check depends on.
                            ed.putString("tripstate1", "def111");
                            ed.commit();
                            Log.d("after edit",":"+sp3.getString("tripstate1","def555"));


                            context.startActivity(requestIntent);
                        }

                    }

                }
            } else {

                // The fallback for pushes with no type or a login status other than 1.
                notifyNew("New notification: Title: " + title + " \n subject:" + sub + "   \nmessage:" + message, 14);

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //This method is only generating push notification

    private void notifyNew(int i, String message) {
        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo))
                .setTicker(message)

                .setContentTitle(message);
        mBuilder.setVibrate(new long[]{0, 1000, 1000, 1000});

        mBuilder.setContentText(message).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true);
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification note = mBuilder.build();
        if (i == 1) {
            note.flags |= Notification.FLAG_INSISTENT;
        }
        // Every call uses the same id 1234, so a newer alert replaces the previous one instead of
        // stacking. The message serves as both title and text.
        notificationmanager.notify(1234, note);
    }
    /**
     * Compares two epoch-second values and accepts an absolute gap of up to 300 seconds. For
     * example, currtime 1000 with servertime "1250" gives x = 250, which is true; "600" gives
     * -400, flipped to 400, which is false. A null or "null" server time returns false, and a
     * non-numeric one throws NumberFormatException into onMessageReceived.
     */
    private boolean checktimediff(long currtime,String servertime) {
        boolean success = false;
        if (servertime == null){
            Log.d("requestime","null1");
        }else if (servertime .equals("null")){
            Log.d("requestime","null2");

        }else {
            long x = Long.parseLong(servertime) - currtime;
            Log.d("server diff", ":" + x);
            if (x < 0) {
                x = x * -1;
            }
            Log.d("server diff2", ":" + x);
            if (x <= 300) {
                success = true;
            }
        }
            return success;

    }
    private boolean checktimedifference() {
        return false;
    }
    /**
     * Returns true when "ride2" holds any value other than absent or "ended". Type 6 writes
     * "ongoing" and type 6a writes "ended".
     */
    private boolean rideupcongoing() {
        SharedPreferences sh = getSharedPreferences("File1",
                MODE_PRIVATE);

        String s1 = sh.getString("ride2", "def111");

        if (s1.equals("def111")) {
            return false;
        } else {
            if (s1.equals("ended")) {
                return false;
            } else {
                return true;
            }

        }
    }

    /**
     * Applies the same rule to "ride1" in "Requests2", which type 1 sets to "ongoing" and types 2
     * and 2a set to "ended".
     */
    private boolean rideongoing() {
        SharedPreferences sh = getSharedPreferences("Requests2",
                MODE_PRIVATE);

        String s1 = sh.getString("ride1", "def111");
        Log.e("rideon777", ":" + s1);
        if (s1.equals("def111")) {
            return false;
        } else {
            if (s1.equals("ended")) {
                return false;
            } else {
                return true;
            }

        }
    }

    /**
     * Shows the full message in an expanded BigTextStyle under the heading, with the time set to
     * 0. The fixed id 0 means each call replaces the last.
     */
    private void notifyNew(String heading, String type, String title, String sub, String message) {

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.
                BigTextStyle().bigText(message);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);


        Notification notification = mBuilder
                .setSmallIcon(R.mipmap.logo)
                .setTicker(heading)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(heading)
                .setTicker(heading)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{0, 1000})
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo))
                .setContentText(message).setPriority(Notification.PRIORITY_HIGH).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);


    }

    // FCM calls onMessageReceived on a worker thread with no looper, so toasts go to the main one.
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The String-based overloads go through NotiUtils.sendNot with the application context, so
     * unlike the Builder-based ones they don't depend on the context field.
     */
    private void notifyNew(String message) {
        NotiUtils.sendNot(getApplicationContext(), "Hello Partner", message);
    }


    private void notifyNew(String title, String message) {

        NotiUtils.sendNot(getApplicationContext(), title, message);
    }

    /**
     * Used by the fallback for pushes that skip the dispatch, and posts under the same "Hello
     * Partner" title as the one-argument form.
     */
    private void notifyNew(String message, int i) {
        NotiUtils.sendNot(getApplicationContext(), "Hello Partner", message);
    }
}
