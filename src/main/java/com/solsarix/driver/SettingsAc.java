/*
 * Settings screen with a switch that opts the driver in or out of requests for other car types, a
 * sign-out button and a server version label. The switch starts from "optstate" in "File1". Each
 * change by the user posts to "profileUpdateDriver" on a new thread. Success saves the new
 * optstate on the UI thread. An error reply or no reply toggles the switch back through flipBack,
 * and the flippingBack flag stops that toggle from posting again.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAc extends AppCompatActivity {
Switch sw;
/**
 * Set only in onCreate; later switch changes do not update it.
 */
boolean isoptin = false;
// True while a failed change is put back, so that putting it back posts nothing.
boolean flippingBack = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        sw = findViewById(R.id.switch1);
        // The switch is set before its listener is attached further down, so the starting value
        // posts nothing.
        int optState = getOptState();
        if(optState == 0){
            sw.setChecked(false);
            isoptin = false;
        }
        else{
            sw.setChecked(true);
            isoptin = true;
        }
        TextView servr_ap = (TextView)findViewById(R.id.servr_ap);
        servr_ap.setText("Server App Version : "+ Versionutils.getVersion());
        findViewById(R.id.btnlogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsAc.this);
                dialogBuilder.setTitle("Sign Out?");

                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sign-out runs only on the positive button; the negative button just
                        // closes the dialog.
                        Utilities.SignOut(SettingsAc.this);
                    }
                });
                dialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialogBuilder.show();
            }
        });
        // Every change, except putting a failed one back, starts a new thread that posts to the
        // server off the main thread.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                if (flippingBack)
                    return;
                // Each change starts its own thread, so quick toggles can post, and get replies,
                // in any order.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(b){
                                postChangeDriverStatus(1);
                            }
                            else{
                                postChangeDriverStatus(0);
                            }

                        } catch (final Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SettingsAc.this, "" + String.valueOf(e), Toast.LENGTH_LONG).show();

                                }
                            });

                        }
                    }
                });
                t.start();

          }
       });
    }

    /**
     * Returns 0 for a missing key (read as "def111") or for "0". Any other stored text, "1"
     * included, returns 1.
     */
    public int getOptState(){
        SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
        String optState = sp.getString("optstate","def111");
        if (optState.equals("def111") || optState.equals("0"))
            return 0;
        else
            return 1;
    }
    // Called from a background thread
    private void postChangeDriverStatus(final int i) throws JSONException {
        List<Pair<String,String>> requestData = new ArrayList<>();
        String api ="profileUpdateDriver";
        requestData.add(new Pair<String,String>("driver_id",DriverDetails.getId(this)));
        requestData.add(new Pair<String,String>("optin",""+i));

        // Runs on the worker thread; a null result is treated below as no connection.
        JSONObject responseData = Utilities.postData(api,requestData);
        Log.d("optin data:",":"+responseData);
        if (responseData != null){
            if(!responseData.getBoolean("error")) {
                // Success

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(i==1){
                            Toast.makeText(getApplicationContext(),"You will receive requests for other cartypes!",Toast.LENGTH_SHORT).show();

                        }
                        else
                            Toast.makeText(getApplicationContext(),"You won't receive requests for other cartypes!",Toast.LENGTH_SHORT).show();
                        // optstate is saved only after the server confirms, so reopening the
                        // screen shows the last confirmed value.
                        SharedPreferences sp = getSharedPreferences("File1", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("optstate", ""+i);
                        editor.commit();

                    }
                });


            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                Toast.makeText(getApplicationContext(), "Errors:" + responseData, Toast.LENGTH_SHORT).show();
                // Runs on the UI thread, which flipBack needs because it changes the switch.
                flipBack();
                    }
                });
            }
        }
        else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            Toast.makeText(SettingsAc.this, "Unable to connect to server at the moment. Please try again later", Toast.LENGTH_SHORT).show();
            flipBack();
                }
            });
        }
    }

    /** Puts the switch back where the server still is, without posting again. */
    private void flipBack() {
        // toggle() calls the change listener synchronously while the flag is still true. For
        // example, if the user turns the switch on and the server rejects it, toggle turns it off
        // and the listener returns without starting a thread.
        flippingBack = true;
        sw.toggle();
        flippingBack = false;
    }
}
