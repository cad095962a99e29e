/*
 * Handles the driver's answer to a ride request, read from the IsRequestAccepted intent extra. On
 * acceptance it builds the current request from stored data and posts acceptRequest through
 * PostDataTask. On rejection it shows a toast and a missed-job dialog that cannot be cancelled.
 * Both dialogs are kept in fields so that onStop can dismiss them when the activity leaves the
 * screen.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AcceptedRequestAc extends AppCompatActivity {

    private ProgressDialog syncProgressDialog;
    Request currentRequest;
    private AlertDialog missedJobDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accepted_request);

        Log.d("inAccRequ", ":" + 1);
        // A missing extra defaults to false, so starting this activity without the extra takes the
        // rejection path.
        boolean isRequestAccepted = getIntent().getBooleanExtra("IsRequestAccepted",false);

        Log.d("inAccRequ", ":" + isRequestAccepted);
        if(isRequestAccepted){

            Log.d("currrequ11", ":" + currentRequest);
            // On a newly created activity the field is still null at this point, so this path
            // always gets its request from CreateRequest.
            if(currentRequest==null) {
                currentRequest = CreateRequest.createRequest(this);
            }
            Log.d("currrequ22", ":" + currentRequest);
            postAcceptRequest();

        }else{

            Toast.makeText(this, "Request rejected", Toast.LENGTH_LONG).show();
            String globalmsg = getResources().getString(R.string.missed_jobs_dialog_title);
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("MISSED JOB!!");
            adb.setMessage(globalmsg);
            // Back presses and outside touches cannot close the dialog. Only the OK button closes
            // it: its listener is empty, and an AlertDialog dismisses itself after a button click.
            adb.setCancelable(false);
            adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            missedJobDialog=adb.create();
            missedJobDialog.show();


        }



    }

    private void postAcceptRequest() {


        syncProgressDialog = new ProgressDialog(this);
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "acceptRequest";
        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));
        // getRequestId needs a non-null currentRequest, which onCreate sets before this call.
        requestData.add(new Pair<String, String>("request_id", currentRequest.getRequestId()));
        Log.d("drividinpostacc", ":" + DriverDetails.getId(this));
        Log.d("rqid", ":" + currentRequest.getRequestId());
        Log.d("reqd", ":" + requestData);


        // Task type 0 for an immediate job, 9 for a job scheduled for later
        if(getIntent().getStringExtra("later")==null) {
            new PostDataTask(getApplicationContext(), syncProgressDialog, api, 0, requestData, currentRequest, 0).execute();
        } else{
            new PostDataTask(getApplicationContext(), syncProgressDialog, api, 9, requestData, currentRequest, 0).execute();
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Each dialog exists on only one path: the progress dialog only after acceptance, the
        // missed-job dialog only after rejection.
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
        if (missedJobDialog != null) {
            missedJobDialog.dismiss();
        }
    }
}
