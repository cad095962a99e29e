/*
 * Starts or stops a service only after checking the running-services list, logging and toasting
 * each change. The Activity overloads run the start or stop and its toast on the UI thread through
 * runOnUiThread. The Context overloads act on the calling thread, except that the Context stop
 * posts its toast to the main looper. Java picks the overload by static type, so a reference typed
 * as Activity gets the UI-thread version.
 */
package com.solsarix.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class ServiceUtils {
    /**
     * Matches by fully qualified class name against every entry the system returns. On Android 8
     * and later that list holds only the app's own services.
     */
    public static boolean isMyServiceRunning(Context c, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    public static void startService(Context c, Class<?> serviceClass) {
        try {
            if (!isMyServiceRunning(c,serviceClass)) {
                c.startService(new Intent(c, serviceClass));
                Log.e("started", "Loca update");
                Toast.makeText(c, "Location update started!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void startService(Activity c, Class<?> serviceClass) {
        try {
            if (!isMyServiceRunning(c,serviceClass)) {
                // The running check happens now on the calling thread, but the start happens later
                // on the UI thread.
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        c.startService(new Intent(c, serviceClass));
                        Log.e("started", "Loca update");
                        Toast.makeText(c, "Location update started!", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void stopService(Activity c, Class<?> serviceClass) {
        try {
            if (isMyServiceRunning(c,serviceClass)) {
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        c.stopService(new Intent(c, serviceClass));
                        Log.e("stopped", "Loca update");
                        Toast.makeText(c, "Location update Stopped!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other three methods, this one has no try/catch, so any exception from the check
     * or from stopService reaches the caller.
     */
    public static void stopService(Context c, Class<?> serviceClass){
        if (isMyServiceRunning(c,serviceClass)) {
            c.stopService(new Intent(c, serviceClass));
            Log.e("stopped", "Loca update");
            // The push service calls this from FCM's worker thread, which has no looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(c, "Location update Stopped!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
