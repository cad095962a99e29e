/*
 * Posts one trip-lifecycle action to the server off the UI thread, then on the UI thread turns the
 * JSON reply into stored trip state and the next screen. The flag given to the constructor picks
 * the post-handler that runs after the reply: accept, on my way, arrived, started, ended, save
 * info, cancel, pay, transfer or scheduled accept. Each handler reads the shared responseData and
 * error fields. Trip progress is kept in the SharedPreferences files File1 and Requests2 and in
 * DataObjectManager preferences, and the wait and trip services are started or stopped to match.
 * Paying chains a second task with flag 8, and transfer and cancel free the driver on a worker
 * thread before returning to the main screen.
 */
package com.solsarix.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.solsarix.driver.service.InitialWaitManagmentService;
import com.solsarix.driver.service.TripStartedManagerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask runs once per instance, so the chained payment transfer builds a new PostDataTask
 * rather than reusing this one.
 */
public class PostDataTask extends AsyncTask<String, Void, String> {

    /**
     * Action code that selects the post-handler in onPostExecute: 0 accept, 1 on my way, 2
     * arrived, 3 started, 4 ended, 5 save info, 6 cancel, 7 pay, 8 and 10 transfer, 9 scheduled
     * accept. onPostExecute may overwrite it with -1 for a failed post or with 8 for an empty api
     * name.
     */
    int fl;
    /**
     * Parsed server reply, set in onPostExecute and read by every post-handler; it stays null when
     * the reply text is not a JSON object, including the text null produced by a failed post.
     */
    JSONObject responseData = null;
    List<Pair<String, String>> parameters;
    String api;
    Context context;
    /**
     * Message for the missed-job dialog, replaced from a string resource each time that dialog is
     * built.
     */
    private String globalmsg = "msg";
    /**
     * Set by setDriverArrived; it chooses the cancelled trip state name, whether the initial wait
     * service is stopped on cancel, and whether the chargecancel extra is sent to the main screen.
     */
    private boolean hasDriverArrivedForPickup = false;
    private String TAG = PostDataTask.class.getSimpleName();
    ProgressDialog progressDialog = null;

    /**
     * Fare breakdown parsed from the end-of-trip reply in postended and sent on to the fare
     * screen; handleRideEnded reads startingCost from this field rather than from an argument.
     */
    private double tripWaitingPrice = 0;
    private  double initialWaitingPrice = 0;
    private double totalDistanceCost = 0;
    private double startingCost = 0;

    public String discount;
    Request currentRequest;
    /**
     * Fare given to the constructor; only postsaveinfo forwards it, while handleRideEnded works
     * with a local fare built from the server total.
     */
    private double fare;
    /**
     * Retry marker: doInBackground sets it to 2 when both post attempts return null, and
     * onPostExecute then treats the action as failed.
     */
    int tr = 0;
    /**
     * Value of the last reply's error field, shared by the handlers of this instance.
     */
    boolean error;

    /**
     * Stores the inputs as given; the parameter list is read on the background thread in
     * doInBackground, and the request is read on the UI thread in the handlers.
     */
    public PostDataTask(Context activity,
                        ProgressDialog progressDialog,
                        String api,
                        int flag,
                        List<Pair<String, String>> parameters,
                        Request request,
                        double fare) {
        this.progressDialog = progressDialog;
        this.api = api;
        this.context = activity;
        this.fl = flag;
        this.parameters = parameters;
        this.currentRequest = request;
        this.fare = fare;
        Log.d(TAG + ", posting to util3", ":" + api);
    }

    /**
     * Must be called before execute to take effect, because hasDriverArrivedForPickup is read only
     * after the reply, in onPostExecute and postChangeDriverStatus.
     */
    public void setDriverArrived() {
        hasDriverArrivedForPickup = true;
    }


    /**
     * Runs on the UI thread before doInBackground; the dialog is made non-cancelable so it stays
     * up until onPostExecute or postTransfer closes it.
     */
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.setTitle("Posting to server");
            progressDialog.setMessage("Conveying details to server.....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Makes at most two attempts and stops at the first non-null reply. acceptRequest goes through
     * postDataOrig and every other non-empty name through postDataWithCtxt. An empty name posts
     * nothing, so both attempts yield null and tr becomes 2. The reply is returned as text for
     * onPostExecute to parse.
     */
    @Override
    protected String doInBackground(String... arg0) {
        Log.d(TAG + ", posting to util", ":" + api);
        JSONObject jobj = null;
        tr = 0;
        int attempts = 2;
        for (int i = 0; i < attempts; i++) {
            if (api.equals("acceptRequest")) {
                jobj = Utilities.postDataOrig(context, api, parameters);
            } else if (!api.equals(""))
                jobj = Utilities.postDataWithCtxt(context, api, parameters);

            if (jobj != null)
                break;
            // Only when the second and last attempt also yields null is the failure marked.
            if (i == 1 && jobj == null)
                tr = 2;
        }
        Log.d(TAG + ", postexec", ":");

        Log.d(TAG + ",  b4", ":");
        Log.d(TAG + ", postexec", ":" + jobj);
        Log.d(TAG + ",  after", ":");
        // Concatenation turns a null reply into the text null, which new JSONObject later rejects,
        // leaving responseData null.
        return jobj + "";
    }

    /**
     * Runs on the UI thread with the text from doInBackground. It closes the progress dialog,
     * parses the reply and settles the final flag. It then writes the new stage under tripstate1
     * (tripstate2 for flag 9) and calls the matching handler. For flags 0 to 10 the stage is
     * committed only when a reply was parsed; otherwise the editor is dropped and the earlier
     * stage stays stored.
     */
    protected void onPostExecute(String result) {

        Log.d("in postexec2", ":" + result);
        try {
            Log.d("in postexec2", ":" + result);
            if (progressDialog != null)
                progressDialog.cancel();

            Log.d(TAG + ", postexec", ":" + result);
        } catch (Exception e) {
            Log.d("FleekException", "onPostExecute: " + e.getMessage());
            e.printStackTrace();
        }
        // File1 holds tripstate1, the last trip stage written by this task.
        SharedPreferences prefz = context.getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editprefz = prefz.edit();
        Log.d(TAG + ", postexec", ":" + result);
        try {
            Log.d(TAG + ", postexec", ":" + result);
            // Throws JSONException for text that is not a JSON object, such as null from a failed
            // post; the catch leaves responseData null so the handlers report no connection.
            responseData = new JSONObject(result);

        } catch (JSONException e) {
            Log.d("FleekException", "onPostExecute: " + e.getMessage());
            e.printStackTrace();
        }
        Log.d(TAG + ", postexec", ":" + result);
        // A failed post goes to the error screen instead of the handler, unless the api name is
        // empty.
        if (tr == 2 && responseData == null)
            fl = -1;
        // Applied after the failure check so an empty api name, which never posts, still reaches
        // the transfer handler. For example, postPay starts such a task with flag 8: tr ends at 2,
        // fl is set to -1 by the check above, then set back to 8 here.
        if (api.equals(""))
            fl = 8;
        /* if the server responds by "null" */
        if (responseData != null && responseData.equals("null")) {
            responseData = null;
        }

        // Failure path: resets the trip stage to def111, committing at once, and opens
        // HomeActivity as a fresh task with the stored HTTP result and an error text chosen by
        // api.
        if (fl == -1) {
            editprefz.putString("tripstate1", "def111");
            editprefz.commit();
            Log.d(TAG, "onPostExecute: fl == -1");
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK lets startActivity work from a non-Activity context, and together with
            // CLEAR_TASK it clears the task's existing screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("error", "res:" + Utility.getHttpResult(context, "httpresult"));
            intent.putExtra("api", "" + api);
            if (api.equals("acceptRequest")) {
                Log.d("oops", "777");
                intent.putExtra("finistate", "Oops! Error accepting the booking!");
            } else {
                intent.putExtra("finistate", "Oops! Network error occured. For serious problems, please contact Captain company!");

            }
            context.startActivity(intent);
        } else {

            // Each branch writes the stage reached; without a parsed reply the write is never
            // committed, so a failed exchange leaves the previous stage in place.
            if (fl == 0) {
                editprefz.putString("tripstate1", "accepted");
                if (responseData != null) {
                    editprefz.commit();
                }
                postaccept();
            } else if (fl == 1) {
                editprefz.putString("tripstate1", "onmyway");
                if (responseData != null) {
                    editprefz.commit();
                }
                postonmyway();
            } else if (fl == 2) {
                editprefz.putString("tripstate1", "arrived");
                if (responseData != null) {
                    editprefz.commit();
                }
                postarrived();
            } else if (fl == 3) {
                editprefz.putString("tripstate1", "started");
                if (responseData != null) {
                    editprefz.commit();
                }
                poststarted();
            } else if (fl == 4) {
                Log.d(TAG, "onPostExecute: 4 START");
                editprefz.putString("tripstate1", "ended");
                if (responseData != null) {
                    editprefz.commit();
                }
                postended();
                Log.d(TAG, "onPostExecute: 4 END");
            } else if (fl == 5) {
                editprefz.putString("tripstate1", "savedinfo");
                if (responseData != null) {
                    editprefz.commit();
                }
                postsaveinfo();
            } else if (fl == 6) {
                // The cancelled stage name depends on whether setDriverArrived was called before
                // execute.
                if (hasDriverArrivedForPickup)
                    editprefz.putString("tripstate1", "cancelledArrived");
                else
                    editprefz.putString("tripstate1", "cancelledOnWay");
                if (responseData != null) {
                    editprefz.commit();
                }
                postcancel();
            } else if (fl == 7) {
                Log.d(TAG, "onPostExecute: 7 START");
                editprefz.putString("tripstate1", "paidFare");
                if (responseData != null) {
                    editprefz.commit();
                }
                postPay();
                Log.d(TAG, "onPostExecute: 7 END");
            } else if (fl == 8) {
                Log.d(TAG, "onPostExecute: 8 START");
                editprefz.putString("tripstate1", "transferredAmt");
                if (responseData != null) {
                    editprefz.commit();
                }
                postTransfer();
                Log.d(TAG, "onPostExecute: 8 END");
            } else if (fl == 10) {
                Log.d(TAG, "onPostExecute: 10 START");
                editprefz.putString("tripstate1", "transferredAmt");
                if (responseData != null) {
                    editprefz.commit();
                }
                postTransfer();
                Log.d(TAG, "onPostExecute: 10 END");
            } else if (fl == 9) {
                // Scheduled accept writes tripstate2, leaving tripstate1 of any current trip
                // unchanged, and shares postaccept with flag 0.
                Log.d(TAG, "onPostExecute: 9 START");
                editprefz.putString("tripstate2", "accepted0");
                if (responseData != null) {
                    editprefz.commit();
                }
                postaccept();
                Log.d(TAG, "onPostExecute: 9 END");
            }
        }
    }

    /**
     * Reports a completed transfer. On a new thread it uploads the driver's additional data with
     * ride set to transferred and marks ride1 ended in Requests2. For flags other than 10, the
     * same thread then frees the driver and returns to the main screen. The UI-thread part only
     * starts the thread and closes the progress dialog, so the dialog closes before that work
     * finishes.
     */
    private void postTransfer() {

        try {
            error = false;
            if (!error) {
                if (fl == 10) {
                    // if ride cancelled, we will be transferring the cancellation charge.

                }
                Thread savetripinfo = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Log.d(TAG, "run: savetripinfo");

                        try {
                            // Copies the stored additional data JSON and adds ride=transferred. A
                            // JSONException here skips the upload but not the state update and
                            // status change below.
                            JSONObject jobj = new JSONObject("" + DriverDetails.getAdditionalData(context, null)).put("ride", "transferred");
                            if (fl == 10)
                                jobj.put("cancelcharged", "yes");
                            String tripinfo = "" + jobj;
                            Log.d(TAG, "postUpdateInfoToServer: ");
                            // Sends the JSON text as trip info, with the four other arguments set
                            // to none.
                            PostTripInfo.postUpdateInfoToServer(context, "none", "none", "none", "none", tripinfo);
                        } catch (JSONException e) {
                            Log.d("FleekException", "run: " + e.getMessage());
                            e.printStackTrace();
                        }


                        SharedPreferences prefs = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editprefs = prefs.edit();
                        // Marks the current ride finished in Requests2 whether or not the upload
                        // above went through.
                        editprefs.putString("ride1", "ended");
                        editprefs.commit();


                        try {
                            // For a cancellation charge, flag 10, the status change and the return
                            // to the main screen are left out.
                            if (fl != 10) {
                                postChangeDriverStatus();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();

                            Log.d("FleekException", "run: postChangeDriverStatus: " + e.getMessage());
                        }
                    }
                });
                // Runs off the UI thread because postChangeDriverStatus waits for its posts and
                // retries them.
                savetripinfo.start();

            } else {
                String message = "Error paying fare." + responseData.getString("errors");
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FleekException", "postTransfer: " + e.getMessage());
        }
        if (progressDialog != null)
            progressDialog.cancel();
    }

    /**
     * Posts makeFree for this driver, retrying until a reply arrives. A reply without error stores
     * the status free through DriverDetails. It then opens MainActivity as a fresh task whether or
     * not the post succeeded, adding chargecancel when the driver had arrived. It runs on worker
     * threads started by postTransfer and postcancel. A reply lacking the error field throws
     * JSONException before the screen opens, and the calling thread catches it.
     */
    private void postChangeDriverStatus() throws JSONException {

        Log.d(TAG, "postChangeDriverStatus: ");
        // Local reply, separate from the field, so the task's own parsed reply stays as it was.
        JSONObject responseData = null;
        List<Pair<String, String>> parameters;
        String arg = "makeFree";
        parameters = new ArrayList<>();
        parameters.add(new Pair<>("driver_id", DriverDetails.getId(context)));
        // The loop stops at the first non-null reply or after five calls; for example, two null
        // replies and then a reply make three calls.
        for (int i = 0; i < 5 && responseData == null; i++)
            responseData = Utilities.postData(arg, parameters);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (responseData != null) {
            if (!responseData.getBoolean("error")) {
                if (arg.equals("makeBusy"))
                    DriverDetails.putStatus(context, "busy");
                else
                    DriverDetails.putStatus(context, "free");

            }
        }

        if (context != null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (hasDriverArrivedForPickup)
                intent.putExtra("chargecancel", "true");
            context.startActivity(intent);
        }
    }

    /**
     * Handles the pay reply. On success it clears strttrip11 and starts a second task with an
     * empty api name and flag 8, carrying the request id and the customer balance as amount_fees.
     * That task posts nothing and goes straight to postTransfer. No reply, or an error reply,
     * shows a toast and nothing is chained.
     */
    private void postPay() {
        try {
            String message;
            if (responseData == null) {
                message = "Unable to connect to server at the moment. Please try again later";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } else {
                error = responseData.getBoolean("error");
                if (!error) {
                    List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
                    String apii = "";
                    SharedPreferences prefz = context.getSharedPreferences("File1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editprefz = prefz.edit();
                    editprefz.putString("strttrip11", "def111");
                    // apply writes to disk in the background, but later reads in this process see
                    // the new value at once.
                    editprefz.apply();
                    parameters.add(new Pair<>("request_id", currentRequest.getRequestId()));
                    parameters.add(new Pair<>("amount_fees", Double.toString(currentRequest.getCustomerBalance())));
                    // Shares the progress dialog, so the second task shows it again in
                    // onPreExecute and postTransfer closes it.
                    new PostDataTask(context, progressDialog, apii, 8, parameters, currentRequest, 0.0).execute();

                } else {
                    message = "Error paying fare." + responseData.getString("errors");
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {

            Log.d("FleekException", "postPay: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles the end-trip reply. On success it stops the trip service, reads the total fare and
     * its breakdown, and calls handleRideEnded with arg 1. An error reply or no reply is passed on
     * with arg 0 so the message is shown. If any breakdown field is missing or not a number, the
     * inner catch resets initialWaitingPrice and no fare screen opens, although the trip service
     * has already been stopped.
     */
    public void postended() {
        try {
            String message;
            int arg;
            if (responseData != null) {
                error = responseData.getBoolean("error");
                if (!error) {
                    stopTripService();

                    message = responseData.getString("request_status");
                    // total_fare is parsed outside the inner try, so a bad value there goes to the
                    // outer catch and is only logged.
                    final double totalFare = Double.parseDouble(responseData.getString("total_fare"));
                    final double discount;
                    try {
                        tripWaitingPrice = Double.parseDouble(responseData.getString("trip_waiting_price"));
                        initialWaitingPrice = Double.parseDouble(responseData.getString("initial_waiting_price"));
                        totalDistanceCost = Double.parseDouble(responseData.getString("total_distance_cost"));
                        // diff_to_min_charge is kept as startingCost, which handleRideEnded later
                        // reads from the field.
                        startingCost = Double.parseDouble(responseData.getString("diff_to_min_charge"));
                        discount = Double.parseDouble(responseData.getString("discount_applied"));
                        arg = 1;
                        handleRideEnded(message,arg,totalFare,tripWaitingPrice,initialWaitingPrice,totalDistanceCost,discount);

                    } catch (Exception e) {
                        initialWaitingPrice = 0;

                    }

                } else {
                    arg = 0;
                    message = responseData.getString("errors");
                    handleRideEnded(message,arg,0,0,0,0,0);

                }
            } else {
                arg = 0;
                message = "Unable to connect to server at the moment. Please try again later";
                handleRideEnded(message,arg,0,0,0,0,0);
            }
        } catch (Exception e) {
            Log.d("FleekException", "postended: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * For arg 1 it builds a text trace of the stored wait and distance values and the driver's
     * fare settings. It raises the server fare to the driver's minimum fare, rounds it, saves the
     * trace and the fare, opens SaveRequestInfo with the breakdown and finishes the calling
     * Activity. For any other arg it only shows the message as a long toast.
     */
    private void handleRideEnded(String message, int arg, double totalFare, double tripWaitingPrice,
                                 double initialWaitingPrice, double totalDistanceCost, double discount) {
        if(arg==1){
            double fare = totalFare;
            // Values shown in the trace when the stored values cannot be parsed; they never enter
            // the fare.
            double waitTime = 4,movdist = 5;
            String cstr = "1.i1=4,movdist=5\n";
            SharedPreferences prefs = context.getSharedPreferences("Requests2",
                    Context.MODE_PRIVATE);
            try {

                // waitingbefore falls back to 0, but waitingafter and movingdist2 fall back to
                // def111, which parseDouble rejects. The catch then appends the exception to the
                // trace in place of the parsed values.
                waitTime = Double.parseDouble(prefs.getString("waitingbefore", "0"));
                Log.d(TAG + ", allobtd1", ":" + waitTime);
                waitTime += Double.parseDouble(prefs.getString("waitingafter", "def111"));
                Log.d(TAG + ", allobtd2tmpSOLE", ":" + Double.parseDouble(prefs.getString("waitingafter", "def111")));
                Log.d(TAG + ", allobtd2", ":" + waitTime);
                movdist = Double.parseDouble(prefs.getString("movingdist2",
                        "def111"));
                Log.d(TAG + ", allobtd3", ":" + movdist);

                Log.d(TAG + ", allobtd", ":");
                cstr = "2.i1=" + waitTime + ",movdist=" + movdist + "\n";
            } catch (Exception e) {
                Log.d("FleekException", "handleRideEnded: ");
                cstr += "3." + e + "\n";
                e.printStackTrace();
            }


            cstr += "----waitbefore : " + prefs.getString("waitingbefore",
                    "def111") + "\n";
            cstr += "----waitafter : " + prefs.getString("waitingafter",
                    "def111") + "\n";
            cstr += "----movingdist2 : "
                    + prefs.getString("movingdist2", "def111") + "\n";

            // Calculate fare here

            Intent intent = new Intent(context, SaveRequestInfo.class);

            // Parses the base, per-unit-time and per-unit-distance settings only for logging. A
            // non-numeric setting throws NumberFormatException, which the inner catch in postended
            // takes, and then no screen opens.
            Log.d(TAG + ", LogJahz", "base: " + Double.parseDouble(DriverDetails.getBase(context))
                    + "----pput" + Double.parseDouble(DriverDetails.getPPUT(context))
                    + "----i1" + waitTime + "----movdist--ppud" + movdist + "--" + Double.parseDouble(DriverDetails.getPPUD(context)));

            HashMap<String, ArrayList<String>> fareStruct = new HashMap<>();
            ArrayList<String> farelist = new ArrayList<String>();

            ArrayList<ArrayList<String>> farelists = new ArrayList<>();
            String fareStruct2 = TextUtils.join(",", farelists);


            cstr += "BaseFare : " + DriverDetails.getBase(context) + "\n";
            cstr += "Perunittime : " + DriverDetails.getPPUT(context) + "\n";
            cstr += "Perunidist : " + DriverDetails.getPPUD(context) + "\n";

            cstr += "Perunittime : " + DriverDetails.getPPUT(context) + "\n";
            cstr += "CalculatedNetFare : " + fare + "";
            // The server fare is raised to this minimum; for example, a total of 7.4 with a
            // minimum of 10 becomes 10, and parseDouble throws on a non-numeric setting.
            double minfare = Double.parseDouble(DriverDetails.getMinf(context));
            cstr += "\n----Minfare" + minfare;
            if (fare < minfare) {
                cstr += "\n Fare was less than minfare";
                fare = minfare;
            }
            cstr += "\nFinalNetFare:" + fare + "";
            Log.d(TAG + ", fare b4 timeCounter", ":" + fare);

            // Math.round rounds half up to a whole number, so 12.5 becomes 13.0 and 12.49 becomes
            // 12.0; the long result is widened back to double.
            fare = Math.round(fare);


            cstr += "\nNetFare(after roundoff):" + fare;
            // The trace and the rounded fare are stored as text before the screen change.
            DriverDetails.putLastTripInfo(context, cstr);
            SaveTrip .putFare(context, "" + fare);
            Log.d(TAG + ", fare", ":" + fare);
            intent.putExtra("fare", fare);
            intent.putExtra("tripWaitingPrice", tripWaitingPrice);
            intent.putExtra("initialWaitingPrice", initialWaitingPrice);
            intent.putExtra("totalDistanceCost", totalDistanceCost);
            intent.putExtra("startingCost", startingCost);
            // Balance and passenger name come from the request held by this task, not from the
            // reply.
            intent.putExtra("balance", currentRequest.getCustomerBalance());
            intent.putExtra("passengerName", currentRequest.getCustomerName());
            intent.putExtra("disc_applied", "" + discount);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            try {
                // Finishes the caller only when it is an Activity; any failure here is only
                // logged.
                if (context instanceof Activity)
                    ((Activity) context).finish();
            } catch (Exception e) {

                Log.d(TAG, "handleRideEnded: " + e.getMessage());
            }


        }else{
            Toast.makeText(context, ":" + message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the save-info reply. The stored save response is cleared first, so it stays empty
     * after a failed post. With a reply it stores the reply text and opens the cash collection
     * screen with the constructor's fare and the reply's breakdown fields. A missing breakdown
     * field throws JSONException, which is printed, and the screen does not open.
     */
    public void postsaveinfo() {
        String message;
        DriverDetails.putSaveRequestResponse(context, "");
        if (responseData == null) {
            message = "Unable to connect to server at the moment. Please try again later";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        } else {
            DriverDetails.putSaveRequestResponse(context, "" + responseData);
            Intent intent = CollectingCashActivity.newIntent(context, currentRequest);
            intent.putExtra("fare", fare);
            try {
                // Unlike handleRideEnded, this passes the breakdown values as the reply's strings,
                // not as parsed numbers.
                intent.putExtra("tripWaitingPrice", "" + responseData.getString("trip_waiting_price"));
                intent.putExtra("initialWaitingPrice", responseData.getString("initial_waiting_price"));
                intent.putExtra("totalDistanceCost", responseData.getString("total_distance_cost"));
                intent.putExtra("startingCost", responseData.getString("diff_to_min_charge"));
                intent.putExtra("balance", currentRequest.getCustomerBalance());
                intent.putExtra("passengerName", currentRequest.getCustomerName());
                intent.putExtra("disc_applied", "" + responseData.getString("discount_applied"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles the accept reply for flags 0 and 9. A reply without error passes request_status to
     * handleAcceptRequest with arg 1. An error reply or no reply passes arg 0 with status -888,
     * which leads to the missed-job dialog.
     */
    public void postaccept() {
        Log.d("FleekSoftTest", "PostDataTask => postaccept: ");
        int arg;
        int rqstat = -888;
        String message = "none";
        try {
            if (responseData != null) {
                error = responseData.getBoolean("error");
                Log.d(TAG + ", TASKerrinpacc", ":" + error);
                if (!error) {
                    // getInt throws when request_status is missing or not an integer; the catch
                    // below only logs, so neither a screen nor a dialog follows.
                    rqstat = responseData.getInt("request_status");
                    Log.d(TAG + ", rqstat", ":" + rqstat);
                    arg = 1;
                    handleAcceptRequest(message,arg,rqstat);
                } else {
                    arg = 0;
                    message = responseData.getString("errors");
                    handleAcceptRequest(message,arg,rqstat);
                }
            } else {
                arg = 0;
                message = "Unable to connect to server at the moment. Please try again later";
                handleAcceptRequest(message,arg,rqstat);
            }
        } catch (Exception e) {
            Log.d("FleekException", "postaccept: ");
            e.printStackTrace();
        }
    }

    /**
     * Status 1 with arg 1 confirms the trip: trip info is uploaded on a new thread, and then
     * either the trip screen opens (flag 0) or, for flag 9, two alarms are set and home is shown.
     * Any other status, or arg 0, resets tripstate1 to def111, marks ride1 ended and shows a
     * non-cancelable dialog whose OK button opens HomeActivity as a new task.
     */
    public void handleAcceptRequest(String message, int arg, int rqstat){
        Log.d("FleekSoftTest", "PostDataTask => handleAcceptRequest: ");
        Log.d(TAG+", in innoHandler:",    message+",,"+arg+",," + rqstat);
        Log.d(TAG+", in innoHandler2:",    arg+"::"+ (rqstat == 1)+":" + currentRequest);
        if(arg==1){
            boolean done = rqstat == 1;
            if (done){
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            PostTripInfo.postAddTripInfoToServer(context);
                        } catch (JSONException e) {
                            Log.d("FleekException", "run: ");
                            e.printStackTrace();
                        }

                    }
                });
                t.start();
                Intent intent = ReceiveRequestActivity.newIntent(context, currentRequest);
                intent.putExtra("requestType", 2);
                Log.d(TAG+", in innoHandler3:",    arg+"::"+ (rqstat == 1)+":" + currentRequest);

                // Any flag other than 9 gets the immediate path: the trip screen replaces the task
                // at once.
                if(fl!=9){
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else{
                    Log.d(TAG, "handleAcceptRequest: ");
                    // The reminder 3 hours before pickup, and the start of the ride at pickup time.
                    String ptime = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE).getString("ptime", "");
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Request code 3 fires three hours before pickup, computed from the ptime
                    // text, and request code 4 fires at the request's own pickup time; distinct
                    // request codes keep the two PendingIntents from replacing each other.
                    am.set(AlarmManager.RTC_WAKEUP, get3hrsbefore(ptime.substring(ptime.indexOf(' ') + 1), ptime.substring(0, ptime.indexOf(' '))),
                            PendingIntent.getBroadcast(context, 3, new Intent(context, AlrmRece3.class), 0));
                    am.set(AlarmManager.RTC_WAKEUP, currentRequest.getPickupTime().getTime(),
                            PendingIntent.getBroadcast(context, 4, new Intent(context, AlrmRece4.class), 0));
                    Intent homeIntent = new Intent(context, HomeActivity.class);
                    homeIntent.putExtra("finistate", "Upcoming Trip Accepted! You Will Be notified 3 hrs before pickup time!");
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(homeIntent);
                }
            }else {

                // Failed accept: the stored stage is reset and the ride marked ended before the
                // dialog, so the state is cleared even if the dialog is never confirmed.
                SharedPreferences prefs4 = context.getSharedPreferences(
                        "File1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editprefs4 = prefs4.edit();
                editprefs4.putString("tripstate1", "def111");
                editprefs4.commit();
                SharedPreferences prefs = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
                SharedPreferences.Editor editprefs = prefs.edit();
                editprefs.putString("ride1", "ended");
                editprefs.commit();
                globalmsg = context.getResources().getString(R.string.missed_jobs_dialog_title);
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setCancelable(false);
                adb.setTitle("TRIP ASSIGNED TO ANOTHER DRIVER!!!");
                adb.setMessage(globalmsg);
                adb.setPositiveButton("OK",	new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Log.d(TAG, "onClick: else TRIP ASSIGNED TO ANOTHER DRIVER!!!");
                        Intent intent = new Intent(context, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                adb.show();
            }
        }else{

            SharedPreferences prefs4 = context.getSharedPreferences("File1",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editprefs4 = prefs4.edit();
            editprefs4.putString("tripstate1", "def111");
            editprefs4.commit();
            SharedPreferences prefs = context.getSharedPreferences("Requests2",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editprefs = prefs.edit();

            editprefs.putString("ride1", "ended");
            editprefs.commit();
            // On this path, if building or showing the dialog throws, a long toast with the
            // exception is shown instead.
            try {
                globalmsg = context.getResources().getString(R.string.missed_jobs_dialog_title);
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setCancelable(false);
                adb.setTitle("TRIP ASSIGNED TO ANOTHER DRIVER!!!");
                adb.setMessage(globalmsg);
                adb.setPositiveButton("OK",	new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "onClick: TRIP ASSIGNED TO ANOTHER DRIVER");

                        Intent intent = new Intent(context, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(intent);
                    }
                });
                adb.show();
            } catch (Exception e) {

                if (context != null) {
                    Toast.makeText(context, "error:" + e, Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }
    }



    /**
     * Splits a time of the form H:mm or H:mm:ss and a date of the form yyyy-M-d into numbers for
     * the numeric overload. For example, time 14:05:30 with month 3 and day 1 gives hr 14, mins 5,
     * mm 3 and dd 1; the seconds are dropped. Text without the expected separators throws from
     * substring or parseInt.
     */
    public long get3hrsbefore(String reqtimes, String date) {
        Log.d(TAG + ", gottym123", ":" + reqtimes);
        Log.d(TAG + ", gotdate", date);
        int hr, mins, yyyy, mm, dd;
        hr = Integer.parseInt(reqtimes.substring(0, reqtimes.indexOf(':')));
        String mins1 = reqtimes.substring(reqtimes.indexOf(':') + 1); // to
        // parse
        // the
        // remianing
        // like
        // 34:55
        if (mins1.contains(":")) // to parse the required "34" out of
            // ("34:55").
            mins1 = mins1.substring(0, mins1.indexOf(':'));

        mins = Integer.parseInt(mins1);
        yyyy = Integer.parseInt(date.substring(0, date.indexOf('-')));
        date = date.substring(date.indexOf('-') + 1);
        mm = Integer.parseInt(date.substring(0, date.indexOf('-')));
        dd = Integer.parseInt(date.substring(date.indexOf('-') + 1));
        return (get3hrsbefore(hr, mins, yyyy, mm, dd));
    }

    /**
     * Subtracts three hours and, when that crosses midnight, moves the date back one day, then
     * parses the result in the default time zone. Hours 3 to 23 just lose three, so 14:05 becomes
     * 11:05 the same day. Hours 0, 1 and 2 become 21, 22 and 23 of the day before. An unparsable
     * result falls back to the current time.
     */
    private long get3hrsbefore(int hr, int mins, int yyyy, int mm, int dd) {
        int z;
        if (hr >= 3)
            z = hr - 3;
        else if (hr == 0)
            z = 21;
        else if (hr == 1)
            z = 22;
        else
            // (hr == 2)
            z = 23;
        // z of 21 or more comes only from hours 0 to 2, so it marks a step back into the previous
        // day.
        if (z >= 21) {
            // Day 1 rolls back to the last day of the previous month; for example, day 1 of month
            // 3 becomes day 29 of month 2 in a leap year and day 28 otherwise.
            if (dd > 1) {
                dd--;
            } else if (mm > 1) {
                mm--;
                if (mm == 9 || mm == 4 || mm == 6 || mm == 11)
                    dd = 30;
                else if (mm == 2) {
                    // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400.
                    if ((yyyy % 400 == 0) || (yyyy % 4 == 0 && yyyy % 100 != 0))
                        dd = 29;
                    else
                        dd = 28;
                } else
                    dd = 31;
            } else {
                // Day 1 of month 1 becomes day 31 of month 12 in the year before.
                yyyy--;
                mm = 12;
                dd = 31;
            }
        }
        // Fields are not zero-padded, so month 3 is written as 3; the numeric fields of
        // SimpleDateFormat still parse such text.
        String dateText = yyyy + "-" + mm + "-" + dd + " " + z + ":" + mins + ":00";
        Log.d(TAG + ", _date", ":" + dateText);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = fmt.parse(dateText);
        } catch (ParseException pe) {
            Log.d("FleekException", "getActual3hrsbefore: " + pe.getMessage());
            pe.printStackTrace();
        }
        long before3hrs = 0;
        if (date == null) {
            Log.d(TAG + ", datenull", ":" + date);
            // An RTC_WAKEUP alarm set for this time is already due, so it fires right away.
            before3hrs = System.currentTimeMillis();
        } else
            before3hrs = date.getTime();
        return before3hrs;
    }

    /**
     * On a reply without error it sets ON_WAY to true in DataObjectManager and passes the reply's
     * status to handleOnMyway; otherwise the error text or a connection message is shown. A reply
     * lacking error or status throws JSONException, which is only logged.
     */
    public void postonmyway() {
        try {
            int arg;
            String message;

            if (responseData != null) {
                error = responseData.getBoolean("error");
                if (!error) {
                    DataObjectManager db = new DataObjectManager(context);
                    db.addPrefBoolean("ON_WAY", true);
                    message = responseData.getString("status");
                    arg= 1;
                    handleOnMyway(message,arg);
                } else {
                    arg = 0;
                    message = responseData.getString("errors");
                    handleOnMyway(message,arg);
                }
            } else {
                arg = 0;
                message = "Unable to connect to server at the moment. Please try again later";
                handleOnMyway(message,arg);
            }
        } catch (Exception e) {
            Log.d("FleekException", "postonmyway: ");
            e.printStackTrace();
        }
    }

    /**
     * Nothing is shown on success; any arg other than 1 shows the message as a short toast.
     */
    public void handleOnMyway(String message,int arg){
        if (arg != 1) {
            Toast.makeText(context, ":" + message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On a reply without error it ends the ride in Requests2 and clears the on-way flag. If the
     * driver had arrived, it also clears the arrived flag and stops the initial wait service. It
     * then zeroes the stored wait and distance counters, shows the reply's status, and frees the
     * driver on a new thread, which then opens MainActivity. An error reply or no reply only shows
     * a toast.
     */
    public void postcancel() {
        try {
            if (responseData != null) {
                error = responseData.getBoolean("error");
                if (!error) {
                    SharedPreferences prefs = context.getSharedPreferences("Requests2",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editprefs = prefs.edit();
                    editprefs.putString("ride1", "ended");
                    editprefs.commit();
                    DataObjectManager mDBManager = new DataObjectManager(context);
                    mDBManager.addPrefBoolean("ON_WAY", false);
                    if (hasDriverArrivedForPickup) {
                        mDBManager.addPrefBoolean("driver_arrived", false);
                        stopInitailWaitService();
                    }
                    mDBManager.addPrefInt("initial_wait_min", 0);
                    mDBManager.addPrefInt("initial_wait_sec", 0);
                    mDBManager.addPrefInt("total_wait_sec", 0);
                    mDBManager.addPrefInt("total_wait_min", 0);
                    mDBManager.addPrefDouble("Nmoving_distance", 0d);
                    Toast.makeText(context, "Success. STATUS: " + responseData.getString("request_status"), Toast.LENGTH_LONG).show();
                    // postChangeDriverStatus waits for and retries network posts, so it runs off
                    // the UI thread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                postChangeDriverStatus();
                            } catch (JSONException e) {
                                Log.d("FleekException", "run: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } else {
                    Message mMessage = Message.obtain();
                    mMessage.obj = responseData.getString("errors");
                    mMessage.arg1 = 0;

                    Toast.makeText(context, "Errors occured. STATUS: " + responseData.getString("errors"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "Unable to connect to server at the moment. Please try again later", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d("FleekException", "postcancel: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * On success it sets driver_arrived to true and ON_WAY to false, then starts the initial wait
     * service if it is not running; postcancel and poststarted later reset these flags.
     */
    public void postarrived() {
        try {
            String message;
            int arg;
            if (responseData != null) {
                error = responseData.getBoolean("error");
                if (!error) {
                    DataObjectManager mDBManager = new DataObjectManager(context);
                    mDBManager.addPrefBoolean("driver_arrived", true);
                    mDBManager.addPrefBoolean("ON_WAY", false);
                    startInitalWaitService();
                    message = responseData.getString("status");
                    arg = 1;
                    handleArrived(message,arg);
                } else {
                    arg = 0;
                    message = responseData.getString("errors");
                    handleArrived(message,arg);
                }
            } else {
                arg = 0;
                message = "Unable to connect to server at the moment. Please try again later";
                handleArrived(message,arg);
            }
        } catch (Exception e) {
            Log.d("FleekException", "postarrived: ");
            e.printStackTrace();
        }
    }

    /**
     * Like handleOnMyway, nothing is shown on success and a short toast is shown otherwise.
     */
    public void handleArrived(String message, int arg){
        if (arg != 1) {
            Toast.makeText(context, ":" + message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success it sets TRIP_STARTED, clears ON_WAY and driver_arrived, stops the initial wait
     * service and starts the trip service. A failure in the service calls is logged and does not
     * stop the status handling below.
     */
    public void poststarted() {
        try {
            int arg;
            String message;
            if (responseData != null) {
                error = responseData.getBoolean("error");
                if (!error) {

                    DataObjectManager mDBManager = new DataObjectManager(context);
                    mDBManager.addPrefBoolean("TRIP_STARTED", true);
                    mDBManager.addPrefBoolean("ON_WAY", false);
                    mDBManager.addPrefBoolean("driver_arrived", false);
                    try {
                        Log.d(TAG + ", 1", "here");
                        stopInitailWaitService();
                        Log.d(TAG + ", 2", "here");
                        startTripService();
                        Log.d(TAG + ", 3", "here");
                    } catch (Exception e) {
                        Log.d("FleekException", "poststarted: " + e.getMessage());
                        e.printStackTrace();
                    }
                    message = responseData.getString("request_status");
                    arg = 1;
                    handleRideStarted(message,arg);
                } else {
                    arg = 0;
                    message = responseData.getString("errors");
                    handleRideStarted(message,arg);
                }
            } else {
                arg = 0;
                message = "Unable to connect to server at the moment. Please try again later";
                handleRideStarted(message,arg);
            }
        } catch (Exception e) {
            Log.d("FleekException", "poststarted: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleRideStarted(String message, int arg) {
        if (arg != 1) {
            Toast.makeText(context, ":" + message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scans the running services and compares each component's class name with the given class;
     * the start and stop helpers below use it to skip calls that would change nothing.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the service only when it is not running, so a repeated arrived reply does not deliver
     * a second start command.
     */
    private void startInitalWaitService() {
        if (!isMyServiceRunning(InitialWaitManagmentService.class)) {
            Log.d(TAG + ", 1", "notrun");
            context.startService(new Intent(context, InitialWaitManagmentService.class));
        }
    }

    private void stopInitailWaitService() {
        if (isMyServiceRunning(InitialWaitManagmentService.class)) {
            Log.d(TAG + ", 2", "run");
            context.stopService(new Intent(context, InitialWaitManagmentService.class));
        }
    }

    private void startTripService() {
        if (!isMyServiceRunning(TripStartedManagerService.class)) {
            Log.d(TAG + ", 3", "notrun");
            context.startService(new Intent(context, TripStartedManagerService.class));
        }
    }

    /**
     * postended calls this before it reads the fare, so the trip service stops even when the rest
     * of the end handling fails.
     */
    private void stopTripService() {
        if (isMyServiceRunning(TripStartedManagerService.class)) {
            context.stopService(new Intent(context, TripStartedManagerService.class));
        }
    }
    private void onEnd() {
    }


}
