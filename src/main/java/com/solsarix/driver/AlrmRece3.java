/*
 * Alarm receiver that posts a high-priority notification telling the driver the trip is three
 * hours away. It plays the app's new_request sound and vibrates; nothing else is read from the
 * intent.
 */
package com.solsarix.driver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class AlrmRece3 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String title = "3 hours to go for the trip!";


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.logo)
                .setTicker(title)
                .setContentTitle(title)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_request))
                .setVibrate(new long[]{0, 1000, 1000, 1000})

                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);


        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // AlrmRece4 also uses id 0, so whichever notification fires later replaces the other.
        notificationmanager.notify(0, builder.build());
    }




}
