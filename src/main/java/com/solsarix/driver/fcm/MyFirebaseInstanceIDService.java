/*
 * Keeps the server's record of this device's push token up to date. When Firebase issues a new
 * token, onTokenRefresh stores it in the "File1" preferences and subscribes the app to the
 * "global" topic. Storing the token then starts registerInBackground, which reads the token back,
 * pairs it with the driver id saved in "loginCredentials" and posts both to the "deviceToken" API.
 * The token that was sent is kept under "gcmtoken", which the messaging service in this package
 * reads.
 */
package com.solsarix.driver.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.solsarix.driver.R;
import com.solsarix.driver.Utilities;
import com.solsarix.driver.Versionutils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Firebase calls this whenever the instance token is created or rotated. Any exception is
     * printed and dropped, so if savetosp throws, the topic subscription is skipped.
     */
    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Displaying token on logcat
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        try {
            savetosp(refreshedToken);
            FirebaseMessaging.getInstance().subscribeToTopic("global");
        }catch (Exception e ){
            e.printStackTrace();
        }
    }
    /**
     * Uses commit, not apply, so "instid" is written before the background task reads it back from
     * "File1". A null token removes "instid", so nothing is sent.
     */
    public void savetosp(String token){

        SharedPreferences sp;
        sp = getSharedPreferences("File1", MODE_PRIVATE);
        SharedPreferences.Editor ed;
        ed = sp.edit();
        ed.putString("instid", token);
        ed.commit();
        // The task takes no parameters and reads everything it needs from preferences, which is
        // why the commit above has to come first.
        registerInBackground reg = new registerInBackground();
        reg.execute(null,null,null);
    }
    /**
     * Posts an alert with a fixed greeting title, the message as ticker and text, the default
     * notification sound and a vibrate pattern. Posting again with the same note_id replaces the
     * earlier alert, and auto-cancel removes it when tapped.
     */
    private void notifyNew(Context context, String message, int note_id) {
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.logo)
                .setTicker(message)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo))
                .setContentTitle("Hello There!")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 1000, 0, 1000})

                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true);
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.notify(note_id, mBuilder.build());

    }
    /**
     * A non-static inner task, so it reads preferences through the service instance that created
     * it.
     */
    public class registerInBackground extends AsyncTask<Void, Void, Void> {
        protected Void  doInBackground(Void... params) {

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("loginCredentials", MODE_PRIVATE);
            // "def111" is the default returned when "loginCredentials" has no "id". In that case
            // nothing is sent, and an empty or missing "instid" also skips the post.
            String driverId = sharedPreferences.getString("id", "def111");
            if (driverId.equals("def111")) {
            } else {
                SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
                String regid = sp.getString("instid", "");
                if (!TextUtils.isEmpty(regid)) {

                    String api = "deviceToken";
                    List<Pair<String, String>> requestGCMData = new ArrayList<Pair<String, String>>();
                    requestGCMData.add(new Pair<>("driver_id", driverId));

                    requestGCMData.add(new Pair<>("device_token", regid));
                    requestGCMData.add(new Pair<>("device_type", "android"));

                    // A failed post is only printed. The lines after it still run, so "version"
                    // and "gcmtoken" are written even when the server never got the token.
                    try {
                        Utilities.postData(api, requestGCMData);
                    }catch (Exception e ){
                        e.printStackTrace();
                    }
                    Log.d("FCM key onTokenRefresh", regid);
                    SharedPreferences.Editor ed;
                    ed = sp.edit();
                    ed.putString("version", Versionutils.getVersion());
                    // This is the value the messaging service compares with the device_token of a
                    // type 8 push.
                    ed.putString("gcmtoken", "" + regid);
                    ed.commit();

                }
            }
            return null;
        }
        protected void onPostExecute(String msg) {

        }
    }


}
