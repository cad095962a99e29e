/*
 * Signs a driver in by phone and password, then routes them to the next screen. login validates
 * the input and starts a thread that posts to the login API. postLoginData hands the result to
 * loginHandler on the main thread as a Message whose arg1 is 1 on success. On success the handler
 * calls saveDriverDetails, which stores the profile, starts registerInBackground to send the
 * device token, and starts a thread that opts the driver in through the profile update API. The
 * ProgressDialog pd is created in login and must exist before saveDriverDetails or
 * registerInBackground use it.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private String TAG = LoginActivity.class.getSimpleName();
    EditText loginPhone, loginPassword;
    Button loginButton;
    TextView loginError;
    /**
     * Receives outcomes from background threads: arg1 1 carries the driver JSON; otherwise obj
     * holds the text to toast, and arg2 1 marks rejected credentials.
     */
    Handler loginHandler;
    /**
     * Set by login on the main thread just before the worker thread reads them in postLoginData.
     */
    String driverPhone, driverPassword;
    IntentFilter intentFilter;

    /**
     * Driver id from the login response; registerInBackground posts it as driver_id.
     */
    private String loggedInId;
    /**
     * Recreated on each login call and reused by saveDriverDetails and registerInBackground to
     * cover the token step.
     */
    ProgressDialog pd;
    int driverId;

    public void reset(View v) {
        Intent i = new Intent(this, ForgotPass.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Asks the API helper not to send location to the server while the driver is on this
            // screen.
            App.getGoogleApiHelper().setAllowSendLocationToServer(false);
            setContentView(R.layout.activity_login);
            loginPhone = (EditText) findViewById(R.id.et_login_phone);
            loginPassword = (EditText) findViewById(R.id.et_login_pass);
            loginError = (TextView) findViewById(R.id.tv_login_error);
            loginButton = (Button) findViewById(R.id.login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            loginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Any editor action on the password field starts a login; returning false
                    // leaves the event unconsumed, so default handling also runs.
                    login();
                    return false;
                }
            });
            // Created in onCreate on the main thread, so handleMessage runs there and may touch
            // the views.
            loginHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Only postLoginData sends arg1 1, and only on success, with the driver JSON
                    // in obj.
                    if (msg.arg1 == 1) {
                        try {
                            JSONObject driverInfo = (JSONObject) msg.obj;
                            log("savin dets");
                            // A JSONException from saveDriverDetails is only printed; this branch
                            // never re-enables the login controls.
                            saveDriverDetails(driverInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // arg2 is 0 both for a null login response and for a failed token step in
                        // registerInBackground, so only the toast is shown then.
                        if (msg.arg2 == 1) {
                            loginError.setText(R.string.incorrect_credentials);
                            loginError.setVisibility(View.VISIBLE);
                        }
                        // Restores the controls that login disabled before posting, so the driver
                        // can try again.
                        loginButton.setText(getResources().getString(R.string.login_title));
                        loginButton.setEnabled(true);
                        loginPhone.setEnabled(true);
                        loginPassword.setEnabled(true);
                        // obj is either the server's errors string or the fixed connection
                        // message; both end up in this toast.
                        Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            };

            // A caller can pass text in the message1 extra; it is shown once in a dialog whose OK
            // button only closes it.
            if (getIntent().getStringExtra("message1") != null) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage("" + getIntent().getStringExtra("message1"));
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                adb.show();
            }
        } catch (Exception e) {
            // Setup failures go to NotiUtils with the tag Exception1Login and are not rethrown, so
            // the activity stays open.
            NotiUtils.sendNot(getApplicationContext(), "Exception1Login", ":" + e);
            e.printStackTrace();
        }
    }

    /**
     * Called from loginHandler on the main thread; pd must already exist from login.
     */
    private void saveDriverDetails(JSONObject driverInfo) throws JSONException {

        // Reuses the login dialog to cover the token step; registerInBackground dismisses it when
        // it is done.
        pd.setMessage("Checking DEVICE TOKEN...");
        pd.show();
        // loggedInId must be set before the task starts, because the task posts it as driver_id.
        loggedInId = driverInfo.getString("id");
        // The id is written through the current driverPrefs before the task starts, then again
        // with the full profile below.
        Utilities.driverPrefs.edit().putString("id",loggedInId).commit();
        // The task runs alongside the rest of this method, which keeps saving even if the task has
        // already started another screen.
        new registerInBackground().execute(null, null, null);

        // Reopens the loginCredentials preferences; MainActivity.startHome reads the id from this
        // same file to decide whether login is needed.
        Utilities.driverPrefs = getSharedPreferences("loginCredentials", MODE_PRIVATE);
        SharedPreferences.Editor mEditor = Utilities.driverPrefs.edit();
        // getString throws JSONException for any absent key, so one missing field leaves these
        // edits uncommitted and skips the opt-in thread.
        mEditor.putString("id", driverInfo.getString("id"));
        mEditor.putString("first_name", driverInfo.getString("first_name"));
        mEditor.putString("last_name", driverInfo.getString("last_name"));
        mEditor.putString("phone", driverInfo.getString("phone"));
        mEditor.putString("email", driverInfo.getString("email"));
        mEditor.putString("picture", driverInfo.getString("picture"));
        mEditor.putString("bio", driverInfo.getString("bio"));
        mEditor.putString("address", driverInfo.getString("address"));
        mEditor.putString("car_number", driverInfo.getString("car_number"));
        mEditor.putString("car_model", driverInfo.getString("car_model"));
        mEditor.putString("rate", driverInfo.getString("rate"));
        // The rating is optional: a missing or non-numeric value is only logged, and the other
        // fields are still saved.
        try {
            mEditor.putFloat("driver_rating", (float) driverInfo.getDouble("driver_rating"));
        } catch (Exception e) {
            Log.d(TAG, "saveDriverDetails: " + e.getMessage());
        }
        // is_available is required and must read as an int, while user_token is stored only when
        // the response has it.
        mEditor.putInt("is_available", driverInfo.getInt("is_available"));
        if (driverInfo.has("user_token"))
            mEditor.putString("user_token", driverInfo.getString("user_token"));
        // commit writes synchronously, so the profile is on disk before the opt-in thread starts.
        mEditor.commit();
        log("hbjnb");
        // The opt-in post is network work, so it runs off the main thread; its results come back
        // through runOnUiThread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    postChangeDriverStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Runs on a worker thread; every toast and preference write that follows is posted with
     * runOnUiThread.
     */
    private void postChangeDriverStatus() throws JSONException {

        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "profileUpdateDriver";
        requestData.add(new Pair<>("driver_id", DriverDetails.getId(this)));
        // On success, optstate 1 is stored in File1 to record this opt-in.
        requestData.add(new Pair<>("optin", "1"));
        final JSONObject responseData = Utilities.postData(api, requestData);
        Log.d("optin data:", ":" + responseData);
        if (responseData != null) {
            // getBoolean throws if error is absent; the calling thread only prints that exception.
            if (!responseData.getBoolean("error")) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        Toast.makeText(getApplicationContext(), "By default you will receive requests for other cartypes!", Toast.LENGTH_SHORT).show();
                        SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("optstate", "1");
                        ed.commit();


                    }
                });


            } else {

                runOnUiThread(new Runnable() {
                    public void run() {
                        // When the server reports errors, the whole response JSON is shown in the
                        // toast.
                        Toast.makeText(getApplicationContext(), "Errors:" + responseData, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        } else {

            runOnUiThread(new Runnable() {
                public void run() {

                    Toast.makeText(LoginActivity.this, "Unable to connect to server at the moment. Please try again later", Toast.LENGTH_SHORT).show();
                }
            });


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; any other item goes to the default
        // handling.
        return item.getItemId() == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    public void register(View v) {
        Intent i = new Intent(this, ShowRatesAc.class);
        startActivity(i);
    }

    public void login() {

        // A fresh dialog on every call, shown only once the input passes validation.
        pd = new ProgressDialog(this);
        pd.setTitle("Please wait...");
        pd.setMessage("Checking your phone and password details..");
        pd.setCancelable(false);
        loginError.setVisibility(View.INVISIBLE);
        driverPhone = loginPhone.getText().toString();
        driverPassword = loginPassword.getText().toString();
        // The phone is trimmed only for the pattern check; the untrimmed text is what gets posted.
        boolean isPhoneValid = Patterns.PHONE.matcher(driverPhone.trim()).matches();
        // Emptiness is checked first, so an empty phone with password "x" shows the missing-fields
        // message, not the invalid-phone one.
        if (driverPhone.isEmpty() || driverPassword.isEmpty()) {
            loginError.setText(R.string.login_missing_fields);
            loginError.setVisibility(View.VISIBLE);
        } else if (!isPhoneValid) {
            loginError.setText(R.string.incorrect_phone);
            loginError.setVisibility(View.VISIBLE);
        } else {
            // The controls stay disabled until loginHandler receives a failure or the activity
            // finishes.
            loginButton.setText(getResources().getString(R.string.connecting_button));
            loginButton.setEnabled(false);
            loginPhone.setEnabled(false);
            loginPassword.setEnabled(false);
            pd.show();
            // The network call can't run on the main thread, so it gets its own thread; results
            // come back through loginHandler.
            Thread postThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        postLoginData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            postThread.start();
        }
    }

    private void postLoginData() throws JSONException {

        final List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "login";
        requestData.add(new Pair<>("phone_number", driverPhone));
        requestData.add(new Pair<>("password", driverPassword));
        final JSONObject responseData = Utilities.postData(api, requestData);
        // The dialog is dismissed whatever the outcome; on success saveDriverDetails shows it
        // again with a new message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
            }
        });
        if (responseData != null) {
            if (!responseData.getBoolean("error")) {
                SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                // Time of this successful login in milliseconds, stored as text.
                ed.putString("lastloginstamp", "" + System.currentTimeMillis());
                ed.commit();


                // If driver or its priority is absent, a JSONException is thrown before any
                // message is sent to the handler.
                JSONObject driverInfo = responseData.getJSONObject("driver");
                //adding priority
                DriverDetails.putPriority(LoginActivity.this, driverInfo.getString("priority"));

                Message mMessage = Message.obtain();
                mMessage.obj = driverInfo;
                mMessage.arg1 = 1;
                // Sending through the handler moves the driver JSON onto the main thread, where
                // saveDriverDetails can use pd and the views.
                mMessage.setTarget(loginHandler);
                mMessage.sendToTarget();


            } else {
                // arg2 1 makes the handler show the incorrect-credentials text as well as the
                // toast.
                Message mMessage = Message.obtain();
                mMessage.obj = responseData.getString("errors");
                mMessage.arg1 = 0;
                mMessage.arg2 = 1;
                mMessage.setTarget(loginHandler);
                mMessage.sendToTarget();
            }
        } else {

            // A null response is treated as no connection; arg2 0 skips the credentials text.
            Message mMessage = Message.obtain();
            mMessage.obj = "Unable to connect to server at the moment. Please try again later";
            mMessage.arg1 = 0;
            mMessage.arg2 = 0;
            mMessage.setTarget(loginHandler);
            mMessage.sendToTarget();

        }
    }

    private void log(String s) {
        Log.d("login", ":" + s);
    }

    /**
     * Sends the stored "instid" token with the driver id. With a token, car types are saved and
     * the user goes to ChooseCarType. Without one, "token not received" is flagged and the user
     * goes to HomeActivity. When the token step fails, the login screen is open for another try.
     */
    public class registerInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a background thread. pd is dismissed through runOnUiThread, but startActivity
         * and finish are called directly from here.
         */
        @Override
        protected Void doInBackground(Void... params) {

            SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
            // An empty default means no stored token, which takes the HomeActivity branch.
            String regid = sp.getString("instid", "");
            log(regid + ":12" + TextUtils.isEmpty(regid));
            try {

                if (!TextUtils.isEmpty(regid)) {
                    JSONObject tokenResponse = null;
                    List<Pair<String, String>> requestGCMData = new ArrayList<>();
                    String api = "deviceToken";
                    requestGCMData.add(new Pair<>("driver_id", loggedInId));
                    requestGCMData.add(new Pair<>("device_token", regid));
                    requestGCMData.add(new Pair<>("device_type", "android"));
                    tokenResponse = Utilities.postData(api, requestGCMData);
                    // A null response or a missing array throws here and ends in the catch below,
                    // which hands a failure to loginHandler, so the login controls come back.
                    DriverDetails.putCarTypesExclusive(getApplicationContext(), tokenResponse.getJSONArray("walker_cars"));
                    DriverDetails.putCarTypesAll(getApplicationContext(), tokenResponse.getJSONArray("walker_types"));

                    Log.e("car_all", DriverDetails.getCarTypesAll(getApplicationContext()));
                    Log.e("car_ex", DriverDetails.getCarTypesExclusive(getApplicationContext()));

                    Log.d("FCM key login", regid);
                    SharedPreferences.Editor ed = sp.edit();
                    // MainActivity.startHome compares this saved version with the current one to
                    // decide whether to skip login next time.
                    ed.putString("version", Versionutils.getVersion());
                    // Records the token that was just sent.
                    ed.putString("gcmtoken", "" + regid);
                    ed.commit();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                        }
                    });
                    Intent carTypeIntent = new Intent(LoginActivity.this, ChooseCarType.class);
                    startActivity(carTypeIntent);
                    // Finishing removes the login screen, so Back does not return to it.
                    LoginActivity.this.finish();

                } else {
                    log("starting+227777");
                    DriverDetails.tokenNotReceived(LoginActivity.this, "1");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                        }
                    });


                    // Only the version is saved here; no token is stored on this branch.
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("version", Versionutils.getVersion());
                    ed.commit();
                    Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(homeIntent);
                    LoginActivity.this.finish();

                }
                log("no exce");

            } catch (Exception e) {

                log("" + e);
                // Sent with arg1 0 and arg2 0, the same as postLoginData's no-connection message,
                // so the handler re-enables the controls.
                Message.obtain(loginHandler, 0, 0, 0, "Unable to connect to server at the moment. Please try again later").sendToTarget();

            }

            log("after tryc");
            return null;


        }

        protected void onPostExecute(Void msg) {
            // Runs on the main thread after doInBackground and dismisses pd again, whichever
            // branch ran.
            pd.dismiss();
        }
    }


}
