/*
 * Posts notifications that dismiss on tap and relaunch MainActivity. sendNot builds each one with
 * openAppIntent and a fresh id from nextId, so successive posts stack instead of replacing each
 * other. NotificationHelper reuses openAppIntent, and it calls sendNot as its plain fallback.
 */
package com.solsarix.driver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Posts plain notifications. Tapping one opens the app at MainActivity.
 */
public class NotiUtils {

    /**
     * Counter shared by all callers. It starts at 0, so the first id handed out is 1.
     */
    private static int notificationId = 0;

    /**
     * The method is synchronized, so concurrent posters, such as NotificationHelper's background
     * thread and the UI thread, cannot read the same value before it is incremented.
     */
    private static synchronized int nextId() {
        return ++notificationId;
    }

    /** Opens the app at its launch gate when the notification is tapped. */
    public static PendingIntent openAppIntent(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // NEW_TASK lets the intent start from outside any activity, and CLEAR_TOP removes
        // activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same intent makes every notification share one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes in place. FLAG_IMMUTABLE exists only from API 23
        // (M), hence the version check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, 0, intent, flags);
    }

    public static void sendNot(Context ctx, String title, String text) {
        // Any exception from building or posting is logged and swallowed, so callers get none.
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.mipmap.logo)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(openAppIntent(ctx));
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // When no NotificationManager is available, the post is skipped silently.
            if (manager != null)
                manager.notify(nextId(), builder.build());
        } catch (Exception e) {
            Log.d("NotiUtils", "sendNot: " + e);
        }
    }
}
