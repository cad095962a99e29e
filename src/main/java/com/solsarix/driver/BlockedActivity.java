/*
 * Runs the screen shown while the driver's app is blocked as outdated. On creation it stops
 * Service30sec, shows the provider number and installed version, and starts up to three background
 * threads with no fixed order between them: one marks the driver busy on the server, one cancels
 * an ongoing ride when the "fromhome" extra is present, and one checks the app version. The shared
 * progress dialog is shown by onCreate and recheck and closed by whichever version-check path
 * runs. If the version reply has a status other than "500", the driver is unblocked, marked free
 * and sent to MainActivity in a new task.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solsarix.driver.service.Service30sec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedActivity extends AppCompatActivity {
    /**
     * Created in onCreate, so recheck assumes onCreate has already run and reuses the same dialog.
     */
    ProgressDialog pd;
    /**
     * Assigned on the UI thread before the cancel thread starts, and read only by postCancelRide.
     */
    Request currentRequest;

    /**
     * Only explains the steps and then opens the update link. Coming back and pressing RECHECK is
     * what clears the block.
     */
    public void update(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Please follow these steps!");
        adb.setMessage("Steps:\n1.Click OK below to go to link\n2.Download and install apk.\n3.Reopen App\n4.Click on RECHECK button to complete updation process.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // A null stored link makes the OK button do nothing. Every other value opens
                // either the stored link or the Play Store page.
                if (DriverDetails.getLink(BlockedActivity.this) != null) {
                    // The Play Store fallback is used for an empty link, the literal text "null",
                    // or a link containing neither "capt-sa" nor "play.google.com". For example, a
                    // stored link of "null" opens the fallback page.
                    if (DriverDetails.getLink(BlockedActivity.this).equals("") || DriverDetails.getLink(BlockedActivity.this).equals("null") ||
                            (!DriverDetails.getLink(BlockedActivity.this).contains("capt-sa") && !DriverDetails.getLink
                                    (BlockedActivity.this).contains("play.google.com"))) {
                        load("https://play.google.com/store/apps/details?id=com.solsarix.driver");
                    } else {
                        load(DriverDetails.getLink(BlockedActivity.this));
                    }
                }
            }
        });
        adb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.show();
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW.
     */
    private void load(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!url.startsWith("http")) {
            browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://" + url));
        }
        startActivity(browserIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        // The periodic service is stopped only if it is running, so opening this screen twice does
        // not try to stop it twice.
        if (ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class)) {
            ServiceUtils.stopService(this, Service30sec.class);
        }
        TextView tv = (TextView) findViewById(R.id.tvinfo);
        TextView tv2 = (TextView) findViewById(R.id.versioninfo);
        // "def111" is the stored default id and is treated here as logged out.
        if (DriverDetails.getId(this).equals("def111")) {
            tv.setText("You logged out. So no Provider Number could" + "  be displayed");
        } else {
            tv.setText("Provider Number :" + DriverDetails.getId(this));
        }
        tv2.setText("Server App Version installed on this device : " + Versionutils.getVersion());
        // This dialog is non-cancelable. postCheckAppVersion dismisses it once its request
        // returns, whatever the result, and without a login it goes with the login toast.
        pd = new ProgressDialog(this);
        pd.setMessage("Checking...");
        pd.setCancelable(false);
        pd.show();
        // The server is told the driver is busy whatever the version turns out to be. Failures
        // only show a toast through showtoast.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    postChangeDriverStatus();
                } catch (JSONException e) {

                    e.printStackTrace();

                }
            }
        });
        t.start();
        // A ride is cancelled only when this screen was opened with the "fromhome" extra.
        if (getIntent().getStringExtra("fromhome") != null) {
            // rideongoing reads "ride1" before it is overwritten below, so it reflects the state
            // from before this screen opened.
            if (rideongoing()) {
                //cancel ride
                currentRequest = CreateRequest.createRequest(this);
                Thread tt = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            postCancelRide();
                        } catch (JSONException e) {

                            e.printStackTrace();

                        }
                    }
                });
                tt.start();
            }
        }
        // Marks "ride1" as "ongoing" until a successful version check resets it to "ended". A
        // later visit from home will therefore try to cancel a ride.
        SharedPreferences sp = getSharedPreferences("Requests2", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("ride1", "ongoing");
        ed.commit();
        // Resets the trip state in "File1" to the default marker.
        SharedPreferences tripPrefs = getSharedPreferences("File1", MODE_PRIVATE);
        SharedPreferences.Editor tripEditor = tripPrefs.edit();
        tripEditor.putString("tripstate1", "def111");
        tripEditor.commit();
        // The version check needs a real driver id. Without one, the dialog is closed here,
        // because postCheckAppVersion will not run to close it.
        Thread t2 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!DriverDetails.getId(BlockedActivity.this).equals("def111")) {
                        postCheckAppVersion();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                showtoast("Please Login First!");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        t2.start();
    }

    /**
     * ACTION_CALL places the call directly and needs the platform's CALL_PHONE permission.
     */
    public void call(View v) {
        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        phoneIntent.setData(Uri.parse("tel:" + CallUtils.NUMBER_1));
        startActivity(phoneIntent);
    }

    /**
     * Sends driver_id, version, product and platform to "checkAppVersion" and acts on the reply.
     * It runs on a worker thread and reaches the UI only through runOnUiThread or showtoast.
     */
    private void postCheckAppVersion() throws JSONException {
        List<Pair<String, String>> requestData = new ArrayList<Pair<String, String>>();
        String api = "checkAppVersion";
        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));
        requestData.add(new Pair<String, String>("version", Versionutils.getVersion()));
        requestData.add(new Pair<String, String>("product", "driver"));
        requestData.add(new Pair<String, String>("platform", "android"));
        JSONObject responseData = Utilities.postData(api, requestData);
        // The dialog is closed before the reply is examined, so it goes away even on a null reply
        // or a parse exception.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
            }
        });
        // A null reply closes the dialog without any message. A reply missing "error" or "status"
        // throws JSONException to the calling thread, which only prints it.
        if (responseData != null) {
            if (!responseData.getBoolean("error")) {
                // A status of "500" means the app is still outdated. The new link is stored so
                // that update opens it next time.
                if (responseData.getString("status").equals("500")) {
                    // Concatenating with "" keeps the stored value a string.
                    DriverDetails.putLink(this, "" + responseData.getString("link"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder adb = new AlertDialog.Builder(BlockedActivity.this);
                            // Not cancelable, so the user must press OK before using the screen
                            // again.
                            adb.setCancelable(false);
                            adb.setMessage("App is still outdated!");
                            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            adb.show();
                        }
                    });
                } else {
                    // Unblocking writes the "free" status, "blocked"="no" in "File1" and
                    // "ride1"="ended" in "Requests2" before MainActivity is opened.
                    DriverDetails.putStatus(BlockedActivity.this, "free");
                    SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("blocked", "no");
                    ed.commit();
                    showtoast("App is latest! Welcome back! ");
                    SharedPreferences sp2 = getSharedPreferences("Requests2", MODE_PRIVATE);
                    SharedPreferences.Editor ed2 = sp2.edit();
                    ed2.putString("ride1", "ended");
                    ed2.commit();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Opened from the application context, which needs NEW_TASK.
                            // CLEAR_TASK then clears the task's earlier activities, including this
                            // blocked screen.
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(i);
                        }
                    });
                }
            } else {
                // Also shown when the server sets "error", not only for connection failures.
                showtoast("Network error!");
            }
        }
    }

    /**
     * Reopens the existing dialog and repeats the same version check that onCreate starts.
     */
    public void recheck(View v) {
        pd.show();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!DriverDetails.getId(BlockedActivity.this).equals("def111")) {
                        postCheckAppVersion();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                showtoast("Please Login First!");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Posts "cancelRequest" for the request built in onCreate and reports the result with one of
     * three toasts.
     */
    private void postCancelRide() throws JSONException {
        List<Pair<String, String>> requestData = new ArrayList<Pair<String, String>>();
        String api = "cancelRequest";
        requestData.add(new Pair<String, String>("request_id", currentRequest.getRequestId()));
        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));
        // Coordinates are sent only when a last known location exists. Otherwise the request
        // carries just the two ids.
        Location location = App.getGoogleApiHelper().getLastLocation();
        if (location != null) {
            requestData.add(new Pair<String, String>("loc_latitude", Double.toString(location.getLatitude())));
            requestData.add(new Pair<String, String>("loc_longitude", Double.toString(location.getLongitude())));
        }
        JSONObject responseData = Utilities.postData(api, requestData);
        if (responseData != null) {
            if (!responseData.getBoolean("error")) {
                showtoast("Ongoing ride cancelled");
            } else {
                showtoast("Ongoing not cancelled");
            }
        } else {
            showtoast("Connection error while cancelling ongoing ride");
        }
    }

    /**
     * A missing key (default "def111") or "ended" means no ride. Any other value, such as
     * "ongoing", counts as a ride in progress.
     */
    private boolean rideongoing() {
        SharedPreferences sp1 = getSharedPreferences("Requests2", MODE_PRIVATE);
        String ride1 = sp1.getString("ride1", "def111");
        return !(ride1.equals("def111") || ride1.equals("ended"));
    }

    /**
     * Posts "makeBusy" for the driver and stores "busy" locally on success.
     */
    private void postChangeDriverStatus() throws JSONException {
        List<Pair<String, String>> requestData = new ArrayList<Pair<String, String>>();
        String api = "makeBusy";
        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));
        JSONObject responseData = null;
        // Makes at most two attempts. If the first reply is null, the second iteration posts
        // again. If it is non-null, the second iteration breaks, so one reply is enough.
        for (int i = 0; i < 2; ++i) {
            if (responseData == null) {
                responseData = Utilities.postData(api, requestData);
            } else {
                break;
            }
        }
        if (responseData != null) {
            if (!responseData.getBoolean("error")) {
                DriverDetails.putStatus(this, "busy");
            } else {
                // The whole JSON reply is shown in the toast.
                showtoast("Errors" + responseData);
            }
        } else {
            showtoast("Unable to connect to server at the moment. Please try again later");
        }
    }

    /**
     * Toasts must be shown on the UI thread, so the worker-thread methods call this instead of
     * Toast directly. Concatenating with "" turns a null message into "null".
     */
    private void showtoast(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "" + s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
