/*
 * Counts elapsed time in seconds and minutes on a background timer that ticks once a second, and
 * writes both counts to preferences through DataObjectManager after every tick so other code can
 * read the running wait. onCreate must build the manager before onStartCommand schedules the task,
 * because every tick uses it. The counts start at zero for each service instance and are never
 * reloaded from preferences.
 */
package com.solsarix.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solsarix.driver.DataObjectManager;

import java.util.Timer;
import java.util.TimerTask;

public class InitialWaitManagmentService extends Service {


    private int initialWaitingSeconds = 0;
    private int initialWaitingMinutes =0;
    private DataObjectManager mDBManager;
     private boolean isServiceRunning=true;

    Timer timer=null;
    private String TAG=InitialWaitManagmentService.class.getSimpleName();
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
        // A repeated start replaces the running timer rather than adding a second one.
        if (timer != null)
            timer.cancel();
        timer=new Timer();

        TimerTask timerTask= new TimerTask() {
            @Override
            public void run() {

                // The first run is immediate, so the stored seconds reach 1 right after start;
                // seconds stay in 0..59, and 125 ticks from zero give 2 minutes and 5 seconds.
                initialWaitingSeconds++;

                if(initialWaitingSeconds == 60)
                {
                    initialWaitingSeconds = 0;
                    initialWaitingMinutes++;
                }
                mDBManager.addPrefInt("initial_wait_sec", initialWaitingSeconds);
                mDBManager.addPrefInt("initial_wait_min", initialWaitingMinutes);

            }
        };
       timer.scheduleAtFixedRate(timerTask,0,1000);




        return START_STICKY;

    }



    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        isServiceRunning = false;
        // Cancelling stops further ticks, and the last counts written stay in preferences.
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
