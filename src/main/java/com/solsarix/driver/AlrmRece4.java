/*
 * Alarm receiver for the moment a scheduled pickup is due. It posts the same style of
 * high-priority notification as AlrmRece3, then promotes the upcoming ride to the current one.
 * initiateUpc marks the ride ongoing in preferences, copies each upcoming value from DriverDetails
 * over its normal counterpart, and opens StartUpcAc in a fresh task. The notification is posted
 * first, so it is shown before any of the switch runs.
 */
package com.solsarix.driver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class AlrmRece4 extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String title="Please goto pickup point! Its time!";


        NotificationCompat.Builder builder=new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.logo)
                .setTicker(title)
                .setContentTitle(title)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_request))
                .setVibrate(new long[]{0, 1000, 1000, 1000})
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);


        NotificationManager notificationmanager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 replaces any reminder still shown by AlrmRece3.
        notificationmanager.notify(0,builder.build());


        initiateUpc(context);
    }

    // Switches the stored upcoming ride to the ongoing one and opens its start screen
    private void initiateUpc(Context context){
        // canceltype in File1 and ride1 in Requests2 are both written with commit, so they are on
        // disk before the activity starts.
        SharedPreferences sp = context.getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("canceltype", "upcoming");
        ed.commit();
        SharedPreferences requestsPrefs = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor requestsEditor = requestsPrefs.edit();
        requestsEditor.putString("ride1", "ongoing");
        requestsEditor.commit();

        DriverDetails.putFirstRide2(context);
        // equals is called on the returned value, so getFirstRideUpc must not return null here.
        if(DriverDetails.getFirstRideUpc(context).equals("yes")){
            DriverDetails.putFirstRide(context);
        }

        // Each upcoming value overwrites the matching current one, replacing whatever the ongoing
        // ride had stored.
        DriverDetails.putCancelNormal(context, DriverDetails.getCancelUpc(context));
        DriverDetails.putPPUD(context, DriverDetails.getPPUDUpc(context));
        DriverDetails.putPPUT(context, DriverDetails.getPPUTUpc(context));
        DriverDetails.putBase(context, DriverDetails.getBaseUpc(context));
        DriverDetails.putMin(context, DriverDetails.getMinUpc(context));

        Intent i=new Intent(context, StartUpcAc.class);
        // NEW_TASK is required because a receiver's context is not an activity. Combined with
        // CLEAR_TASK, any existing task is cleared first, so StartUpcAc becomes its only screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(i);
    }
}
