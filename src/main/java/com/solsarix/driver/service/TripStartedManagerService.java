/*
 * Keeps a running trip time in seconds and minutes, ticking once a second on a background timer
 * and saving both counts to preferences after every tick. Each start reloads the counts from the
 * same preference keys the task writes, so the total resumes after the service is restarted.
 * onCreate must create the manager first, since both the reload and every tick use it.
 */
package com.solsarix.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solsarix.driver.DataObjectManager;

import java.util.Timer;
import java.util.TimerTask;

public class TripStartedManagerService extends Service {
    private int totalSeconds = 1;
    private int totalMinutes = 0;
    private DataObjectManager mDBManager;
    private boolean isServiceRunning=true;
    private String TAG=TripStartedManagerService.class.getSimpleName();

    Timer timer=null;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mDBManager = new DataObjectManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // A start while running replaces the timer, so the old one must stop counting.
        if (timer!=null)
            timer.cancel();
        // Read before the timer starts so the first tick adds to the saved total: with 59 seconds
        // and 3 minutes stored, that tick stores 0 seconds and 4 minutes.
        totalSeconds = mDBManager.getPrefInt("total_wait_sec");
        totalMinutes = mDBManager.getPrefInt("total_wait_min");
        timer=new Timer();
        TimerTask timerTask= new TimerTask() {
            @Override
            public void run() {
                totalSeconds++;

                if(totalSeconds == 60)
                {
                    totalSeconds = 0;
                    totalMinutes++;
                }

                mDBManager.addPrefInt("total_wait_sec", totalSeconds);
                mDBManager.addPrefInt("total_wait_min", totalMinutes);

            }
        };
        timer.scheduleAtFixedRate(timerTask,0,1000);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        isServiceRunning = false;
        if (timer!=null){
            timer.cancel();
            timer.purge();
            timer=null;
        }
    }

    @Override
    public boolean stopService(Intent name) {
        isServiceRunning = false;
        return super.stopService(name);
    }
}
