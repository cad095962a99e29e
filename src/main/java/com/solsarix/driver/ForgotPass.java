/*
 * Screen where the user enters a phone number to have a password sent. A valid entry is posted to
 * the resetPassword API on a background thread while a progress dialog blocks the screen.
 * Runnables that postreset posts to the UI thread show the dialog before the request; after it,
 * they show either a toast or an alert whose OK button closes the screen.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForgotPass extends AppCompatActivity
{
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        findViewById(R.id.go_back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goback(v);
            }
        });

        findViewById(R.id.send_pass_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit(v);
            }
        });
    }

    public void submit(View v)
    {
        final String phone = ""+((EditText)findViewById(R.id.phone)).getText();

        // Only the length is checked, so any ten characters pass, including non-digits.
        if(phone.length() != 10)
        {
            Toast.makeText(this,"Please enter 10 digits!",Toast.LENGTH_SHORT).show();
        }
        else
        {
            // postreset blocks on the network call, so it runs off the main thread and hands its
            // screen work back through runOnUiThread.
            Thread t =new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    postreset(phone);
                }
            });
            t.start();

        }
    }

    public void postreset(String phno)
    {
        List<Pair<String, String>> requestData = new ArrayList<Pair<String, String>>();
        String api = "resetPassword";
        requestData.add(new Pair("phone_number", ""+phno));
        requestData.add(new Pair("fl", "0"));

        // Posted before the blocking call, so the dialog is normally up while the request is in
        // flight; pd is only touched on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                pd = new ProgressDialog(ForgotPass.this);
                pd.setMessage("Checking...");
                pd.setCancelable(false);
                pd.show();
            }
        });

        // The alert below follows once postData returns with a reply that is not an error; no
        // reply or a refusal is shown in a toast instead, and the screen stays for another try.
        final JSONObject responseData = Utilities.postData(api,requestData);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                pd.dismiss();
                // optBoolean treats a missing error key as false, so such a reply counts as
                // success; a missing errors key makes the toast text empty.
                if(responseData == null || responseData.optBoolean("error"))
                {
                    Toast.makeText(ForgotPass.this, responseData == null ? "Unable to connect to server at the moment. Please try again later" : responseData.optString("errors"), Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog.Builder adb = new AlertDialog.Builder(ForgotPass.this);
                adb.setTitle("Please check your phone...");
                adb.setMessage("Password sent to your phone number!");
                adb.setCancelable(false);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The alert is non-cancelable, so this button is the only way it closes,
                        // and it closes the screen too.
                        finish();
                    }
                });
                adb.show();
            }
        });
    }

    public void goback(View view)
    {
        finish();
    }
}
