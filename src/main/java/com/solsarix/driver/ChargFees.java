/*
 * Charges the stored cancellation fee by posting a "transferAmount" request through PostDataTask.
 * The stored fee is negated first, and nothing is sent unless the result is below zero. The
 * trip-start key in "File1" is reset either way, and the progress dialog passed to the task is
 * closed when the screen stops.
 */
package com.solsarix.driver;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ChargFees extends AppCompatActivity {
    private ProgressDialog syncProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charg_fees);
        String amtfees = DriverDetails.getCancelfees(ChargFees.this);
        // The stored fee must parse as a double. A stored "50" becomes -50.0 and is sent as
        // "-50.0".
        double d = -1 * Double.parseDouble(amtfees);
        Log.d("got cnfees", d + ":" + amtfees);

        List<Pair<String, String>> requestData = new ArrayList<Pair<String, String>>();
        String api = "transferAmount";

        SharedPreferences sp2 = getSharedPreferences("File1", MODE_PRIVATE);
        SharedPreferences.Editor ed2 = sp2.edit();

        ed2.putString("strttrip11", "def111");
        ed2.apply();
        Request currentRequest = CreateRequest.createRequest(this);
        requestData.add(new Pair<String, String>("request_id", currentRequest.getRequestId()));
        requestData.add(new Pair<String, String>("amount_fees", "" + d));
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        syncProgressDialog = new ProgressDialog(this);
        // Only a positive stored fee, and so a negative amount, is posted. A fee of "0" or a
        // negative fee sends nothing.
        if (d < 0) {
            new PostDataTask(getApplicationContext(), syncProgressDialog, api, 8,
                    requestData, currentRequest, 0).execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the dialog given to PostDataTask when the screen stops, whether or not the
        // request is still running.
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
    }
}
