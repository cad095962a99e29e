/*
 * Application class that sets up shared services once at startup and exposes them statically.
 * onCreate stores the singleton and starts Crashlytics and Stetho. It then builds an OkHttpClient
 * whose network interceptor reports traffic to Stetho and binds the loginCredentials preferences
 * to Utilities.driverPrefs. Finally it initialises GoogleApiHelper and starts Service30sec if that
 * service is not already running.
 */
package com.solsarix.driver;

import android.support.multidex.MultiDexApplication;

import com.solsarix.driver.google.GoogleApiHelper;
import com.solsarix.driver.service.Service30sec;
import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import io.fabric.sdk.android.Fabric;

import okhttp3.OkHttpClient;

public class App extends MultiDexApplication {

    private static App instance;

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }
    public static boolean isRunning = false;
    GoogleApiHelper mGoogleApiHelper;
    OkHttpClient okHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // One try block covers every step, so an exception stops the rest of the setup and only
        // sends a notification. isRunning then stays false if Fabric failed, and later fields may
        // remain null.
        try {
            Fabric.with(this, new Crashlytics());
            isRunning = true;

            Stetho.initializeWithDefaults(this);
            okHttpClient = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new StethoInterceptor())
                    .build();

            Utilities.driverPrefs = getSharedPreferences(
                    "loginCredentials", MODE_PRIVATE);


            mGoogleApiHelper = new GoogleApiHelper(getApplicationContext());
            mGoogleApiHelper.init(this);

            if (!ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class)) {
                ServiceUtils.startService(getApplicationContext(), Service30sec.class);
            }


        } catch (Exception e) {
            NotiUtils.sendNot(getApplicationContext(), "Exception", ":" + e);
            e.printStackTrace();
        }

    }


    public static GoogleApiHelper getGoogleApiHelper() {
        // Throws a NullPointerException if called before onCreate, because getInstance still
        // returns null then.
        return App.getInstance().mGoogleApiHelper;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
