/*
 * Finishes a cash payment. It records the customer's balance on the request and in the Requests2
 * preferences, zeroes the stored wait-time and moving-distance counters, then posts payFare
 * through PostDataTask. start is the only public entry and forwards straight to setup, which keeps
 * this order.
 */
package com.solsarix.driver;

import android.content.Context;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class AfterCashCollection {

    public static void start(Activity act, ProgressDialog syncProgressDialog, Request request, double customerBalance) {
        setup(act, syncProgressDialog, request, customerBalance);
    }

    private static void setup(Activity act, ProgressDialog syncProgressDialog,
                              Request currentRequest, double customerBalance) {

        // A caller may pass null, and the request is then rebuilt from stored data. The check
        // below still guards a null result.
        if (currentRequest == null) {
            currentRequest = CreateRequest.createRequest(act);
        }
        DataObjectManager mDBManager = new DataObjectManager(act);


        // Without a request there is nothing to pay, so the stored values and counters are kept.
        if (currentRequest == null) {
            return;
        }
        currentRequest.setCustomerBalance(customerBalance);
        SharedPreferences sp = act.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        Log.d("re4", ":" + "requestobjwritten");

        // Written as text.
        ed.putString("customer_blnc", "" + currentRequest.getCustomerBalance());
        // commit writes synchronously, so the balance is saved before the counters are reset and
        // the fare is posted.
        ed.commit();

        // Initial and total wait minutes and seconds, and the moving distance, are cleared before
        // the post. These counters therefore hold zero once payFare is sent.
        mDBManager.addPrefInt("initial_wait_sec", 0);
        mDBManager.addPrefInt("initial_wait_min", 0);
        mDBManager.addPrefInt("total_wait_min", 0); //totalmin
        mDBManager.addPrefInt("total_wait_sec", 0);
        mDBManager.addPrefDouble("Nmoving_distance", 0);


        postPayFare(act, syncProgressDialog, currentRequest);

    }

    /**
     * currentRequest must be non-null. Fare and amount paid come from stored values, not from
     * customerBalance. Task type 7.
     */
    private static void postPayFare(Activity act, ProgressDialog syncProgressDialog, Request currentRequest) {

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "payFare";
        requestData.add(new Pair<String, String>("request_id", currentRequest.getRequestId()));
        requestData.add(new Pair<String, String>("fare", Utility.getFare(act.getApplicationContext())));
        requestData.add(new Pair<String, String>("amount_paid", Utility.getCollectedCash(act.getApplicationContext())));

        new PostDataTask(act.getApplicationContext(), syncProgressDialog, api, 7, requestData, currentRequest, 0).execute();


    }
}
