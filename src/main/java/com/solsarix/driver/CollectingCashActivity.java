/*
 * Shows the cash-payment screen for a finished trip. It records how much cash the driver took from
 * the passenger and then passes the resulting passenger balance to AfterCashCollection. onCreate
 * reads the fare, the cost parts and the passenger balance from intent extras, rounds fare and
 * balance, and saves them to the "Requests2" preferences. It then shows how much of the fare the
 * balance covers and how much must be paid in cash. Pressing Done in the amount field runs a
 * two-step exchange: the first Done takes the collected cash and the next takes the cash returned.
 * When the intent carries a "loadtype" extra, the screen rebuilds the balance from saved
 * preferences, lets the driver only finish, and refuses new collection. The request given to
 * newIntent is held in a static field that done() hands on and onDestroy clears.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * Screen state lives in these fields and is shared between onCreate, the editor-action listener,
 * collectCash and done, so the order in which the driver acts decides what balance done() sends.
 */
public class CollectingCashActivity extends AppCompatActivity
{
    TextView passengerName;
    TextView neededAmount;
    TextView fareAmount;
    RelativeLayout fareOverlay;
    TextView passengerNameOverlay;
    EditText collectedAmount;

    TextView initialWaitingPrice, tripWaitingPrice, totalDistanceCost, discount;

    /**
     * Selects which step a Done press performs. It is false while waiting for the collected amount
     * and set true once that amount passes validation. The returned-cash step then resets it to
     * false.
     */
    boolean isCashCollected;
    /**
     * fare and balance hold whole numbers after the rounding in onCreate. A negative balance is
     * shown under an "Outstanding" label.
     */
    double fare, returnedCash, collectedCash, balance;
    /**
     * Static, so it is shared by every instance of this screen. newIntent sets it before the
     * activity starts, done() passes it to AfterCashCollection.start, and onDestroy sets it back
     * to null.
     */
    private static Request currentRequest;
    Button collectCashButton, finishButton;
    ViewGroup tripDetailToggleLayout;
    ImageButton tripDetailsBtn;
    /**
     * Set when the intent has a "loadtype" extra. It switches onCreate to the recovery display and
     * makes collectCash refuse a new collection.
     */
    boolean iscrashed = false;

    /**
     * The request travels through the static field, not the intent. The returned intent has no
     * extras, so the caller must add the string extras "disc_applied", "initialWaitingPrice",
     * "totalDistanceCost", "tripWaitingPrice" and "startingCost", which onCreate reads without
     * null checks.
     */
    public static Intent newIntent(Context packageContext, Request request)
    {
        currentRequest = request;
        return new Intent(packageContext, CollectingCashActivity.class);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the static field keeps a destroyed screen's request from being handed on by a
        // later instance that was started without newIntent.
        currentRequest = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collecting_cash);

        if (getIntent().getStringExtra("loadtype") != null)
        {
            iscrashed = true;
        }

        discount = (TextView) findViewById(R.id.promo2);
        // A literal "null" text inside the discount extra is shown as "0". The extra itself must
        // be present, because calling replace on a null string throws.
        discount.setText("" + getIntent().getStringExtra("disc_applied").replace("null", "0"));
        tripDetailToggleLayout = (ViewGroup) findViewById(R.id.trip_detail_toggle_layout);
        tripDetailsBtn = (ImageButton) findViewById(R.id.trip_details_toggle);

        isCashCollected = false;
        fare = getIntent().getDoubleExtra("fare", 0);
        // The cost parts arrive as strings. A missing or non-numeric one makes parseDouble throw,
        // which stops onCreate.
        double initialWaitingPrice = Double.parseDouble(getIntent().getStringExtra("initialWaitingPrice"));
        double totalDistanceCost = Double.parseDouble(getIntent().getStringExtra("totalDistanceCost"));
        double tripWaitingPrice = Double.parseDouble(getIntent().getStringExtra("tripWaitingPrice"));
        double startingCost = Double.parseDouble(getIntent().getStringExtra("startingCost"));
        balance = getIntent().getDoubleExtra("balance", 0);

        // Math.round gives a long that is stored back as a double. For example, 30.5 becomes 31.0
        // and -5.5 becomes -5.0, so later string forms end in ".0".
        fare = Math.round(fare);
        balance = Math.round(balance);

        SharedPreferences sp;
        SharedPreferences.Editor ed;
        // The rounded balance and fare are written as strings under "lastholdblnc" and
        // "lastholdfare". The recovery branch further down reads these keys, and this write
        // happens before that read.
        sp = getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        ed = sp.edit();
        ed.putString("lastholdblnc", balance + "");
        ed.putString("lastholdfare", fare + "");
        ed.commit();

        TextView cred = (TextView) findViewById(R.id.credit);
        TextView fareText = (TextView) findViewById(R.id.fare2);
        TextView crededuct = (TextView) findViewById(R.id.credit_deduct);
        TextView crededuct2 = (TextView) findViewById(R.id.credit_deduct2);
        TextView payable = (TextView) findViewById(R.id.payable);
        cred.append("" + balance);
        fareText.setText("" + "SAR " + fare);
        String deduct, pay;

        // Splits the fare between balance and cash. With balance 12 and fare 30, deduct is "12.0"
        // and pay is "18.0". With balance 40 and fare 30, deduct is "30.0" and pay is "0". With
        // balance -5 and fare 30, deduct is "-5.0" and pay is "35.0".
        if (balance >= fare)
        {
            deduct = "" + fare;
            pay = "" + 0;
        }
        else
        {
            deduct = "" + balance;
            pay = "" + (fare - balance);
        }

        // Cuts the text at the decimal point rather than rounding. Since fare and balance are
        // whole numbers here, only ".0" is dropped, so "18.0" becomes "18".
        if (pay.contains("."))
            pay = pay.substring(0, pay.indexOf("."));

        // A minus sign in the deducted amount means the balance is negative. The label then reads
        // "Outstanding" instead of the layout's text.
        if (deduct.contains("-"))
        {
            crededuct.setText("Outstanding : ");
        }

        crededuct2.setText("SAR " + deduct);
        payable.append(pay);

        fareOverlay = (RelativeLayout) findViewById(R.id.fare_overlay);
        fareAmount = (TextView) findViewById(R.id.fare_amount);
        passengerName = (TextView) findViewById(R.id.passenger_name);
        passengerNameOverlay = (TextView) findViewById(R.id.passenger_name_overlay);
        neededAmount = (TextView) findViewById(R.id.needed_amount);
        this.initialWaitingPrice = (TextView) findViewById(R.id.initial_waiting_price_value);
        this.tripWaitingPrice = (TextView) findViewById(R.id.trip_waiting_price_value);
        this.totalDistanceCost = (TextView) findViewById(R.id.total_distance_cost_value);

        this.initialWaitingPrice.setText(String.valueOf(initialWaitingPrice));
        this.tripWaitingPrice.setText(String.valueOf(tripWaitingPrice));
        this.totalDistanceCost.setText(String.valueOf(totalDistanceCost));

        TextView startingCostTextView = (TextView) findViewById(R.id.starting_cost_value);
        startingCostTextView.setText(String.valueOf(startingCost));

        // A zero starting cost hides its value view entirely instead of showing "0.0".
        if (startingCost == 0)
            findViewById(R.id.starting_cost_value).setVisibility(View.GONE);

        collectedAmount = (EditText) findViewById(R.id.collected_cash);
        collectCashButton = (Button) findViewById(R.id.collect_cash_button);
        finishButton = (Button) findViewById(R.id.finish_button);

        // The "#.##" pattern drops a zero fraction, so the overlay shows a fare of 31.0 as "31".
        fareAmount.setText(new DecimalFormat("#.##").format(fare));
        passengerName.setText(getIntent().getStringExtra("passengerName"));
        // The prompt uses the truncated pay string, so it reads, for example, "Collect 18 "
        // followed by the currency string.
        neededAmount.setText("Collect " + pay + " " + getResources().getString(R.string.currency) + "!");
        passengerNameOverlay.setText(getIntent().getStringExtra("passengerName"));
        collectedAmount.setHint("Please enter the amount collected");

        //When request would have been saved.
        try
        {
            // The promo details are only shown as toasts and never change fare or balance. A
            // missing "promo_code" object, a missing key or unparsable JSON ends the block in the
            // catch, which only prints the stack trace.
            JSONObject jo = new JSONObject(DriverDetails.getSaveRequestResponse(getApplicationContext()));
            JSONObject promo = jo.getJSONObject("promo_code");
            Toast.makeText(CollectingCashActivity.this, "Promo detected", Toast.LENGTH_SHORT).show();
            if (promo.getString("discount_type").equals("percent"))
            {
                Toast.makeText(CollectingCashActivity.this, "Percentage Promo:" + promo.getString("discount_percent"), Toast.LENGTH_SHORT).show();
            }
            else if (promo.getString("discount_type").equals("amount"))
            {
                Toast.makeText(CollectingCashActivity.this, "Flat Promo:" + promo.getString("discount_amount"), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(CollectingCashActivity.this, "Other Promo:" + promo.getString("discount_amount"), Toast.LENGTH_SHORT).show();
            }
            Toast.makeText(CollectingCashActivity.this, "Valid from" + promo.getString("validity_date") + "\n"
                    + "Valid to" + promo.getString("valid_end_date"), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        collectedAmount.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is handled. Returning false leaves the editor's default
                // handling of the key in place.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    boolean error = false;

                    if (!isCashCollected)
                    {
                        // An empty field counts as 0. Text that is not a number makes parseDouble
                        // throw out of the listener.
                        collectedCash = (collectedAmount.getText().toString().equals("")) ? 0 : Double.parseDouble(collectedAmount.getText().toString());

                        // These values are stored before validation, so an amount that is then
                        // rejected is still saved.
                        Utility.putCollectedCash(getApplicationContext(), "" + collectedCash);
                        Utility.putFare(getApplicationContext(), "" + fare);
                        Log.d("if", "collec:" + collectedCash);
                        Log.d("if", "fare:" + fare);
                        Log.d("if", "balance:" + balance);

                        // The balance must cover whatever part of the fare the cash does not. With
                        // fare 30 and balance 12, collecting 15 fails because 12 < 15, while
                        // collecting 18 passes because 12 < 12 is false. The two checks run
                        // independently, so both toasts can appear, for example with fare 1000,
                        // balance 0 and 600 collected.
                        if (balance < (fare - collectedCash))
                        {
                            Log.d("blnc insufficient", "here");
                            Toast.makeText(CollectingCashActivity.this, "Please accept amount equal to or greater than required amt, from client!", Toast.LENGTH_LONG).show();
                            error = true;

                        }
                        // Amounts above 500 are refused even when the balance check passes.
                        if (collectedCash > 500)
                        {
                            error = true;

                            Toast.makeText(CollectingCashActivity.this, "Maximum 500 SAR can be entered!", Toast.LENGTH_SHORT).show();
                        }

                        if (!error)
                        {
                            // The new balance is the credit plus collected minus fare. With no
                            // credit, collecting 50 on a fare of 30 gives 20. With a credit of 12,
                            // collecting 18 on 30 gives 0, the credit used up.
                            double blnc = balance + collectedCash - fare;
                            // Any nonzero result is kept as the new balance. A result of exactly
                            // zero, including -0.0, is stored as 0.
                            if (blnc > 0 || blnc < 0)
                                balance = blnc;
                            else
                                balance = 0;

                            Toast.makeText(getApplicationContext(), "Credit : " + balance, Toast.LENGTH_LONG).show();
                            Log.d("noerror", "blnc" + balance);
                            Log.d("noerror", "blnc2" + balance);

                            neededAmount.setText("Enter the amount returned to passenger");

                            Log.d("noerror", collectedCash + "here" + fare);

                            // Moves to the second step. The overlay is hidden, the finish button
                            // replaces the collect button and the trip details are hidden, so
                            // done() can now send the updated balance.
                            isCashCollected = true;
                            fareOverlay.setVisibility(View.GONE);

                            finishButton.setVisibility(View.VISIBLE);
                            collectCashButton.setVisibility(View.GONE);
                            tripDetailToggleLayout.setVisibility(View.GONE);

                            // The keyboard is hidden through the amount field's window token
                            // because the overlay that held focus has just been hidden.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(collectedAmount.getWindowToken(), 0);
                        }
                    }
                    else
                    {
                        Log.d("else", "here");
                        // The returned cash is parsed the same way as the collected cash, with
                        // empty text counting as 0. No range check is applied before it is
                        // subtracted.
                        returnedCash = (collectedAmount.getText().toString().equals("")) ? 0 : Double.parseDouble(collectedAmount.getText().toString());

                        // Takes the returned cash off the balance already set in step one. With
                        // collected 50, fare 30 and returned 15, a balance of 20 becomes 5.
                        balance -= returnedCash;

                        // Resetting the flag means the next Done press is handled as a collected
                        // amount again, starting from the balance as it now stands.
                        isCashCollected = false;

                    }
                }


                return false;
            }
        });


        // Recovery display: the balance is rebuilt from the values saved in "Requests2" instead of
        // being taken from the driver's input.
        if (iscrashed)
        {
            SharedPreferences prefer = getSharedPreferences("Requests2", Context.MODE_PRIVATE);

            String lastHoldBlnc = prefer.getString("lastholdblnc", balance + "");
            String lastHoldFare = prefer.getString("lastholdfare", fare + "");
            // If "lastholdcollectedcash" is absent, its fallback is the fare, so the rebuilt
            // balance comes out equal to the saved balance.
            String lastHoldCollectedCash = prefer.getString("lastholdcollectedcash", fare + "");

            double lastblnc = 0;
            // Each of the three parses falls back to 0 on failure, so an unreadable value counts
            // as zero in the sum below.
            try
            {
                lastblnc = Double.parseDouble(lastHoldBlnc);
            }
            catch (Exception e)
            {
            }
            double lastfare = 0;
            try
            {
                lastfare = Double.parseDouble(lastHoldFare);
            }
            catch (Exception e)
            {
            }
            double lastcashcoll = 0;
            try
            {
                lastcashcoll = Double.parseDouble(lastHoldCollectedCash);
            }
            catch (Exception e)
            {
            }

            // With a saved balance of 12, collected cash of 50 and a fare of 30, the balance
            // becomes 32. Returned cash is not part of this sum.
            balance = lastblnc + lastcashcoll - lastfare;			//new balance calculated

            // The existing fare, credit and deduction views are reused with recovery labels
            // instead of their normal contents.
            fareText.setText("User Credit before payment: " + lastblnc);
            fareText.append("\nUser Credit after payment: " + balance);
            cred.setText("Fare : " + lastfare);
            crededuct.setText("Last collected cash : " + lastcashcoll);
            payable.setText("(Please click \"Complete Payment Process\" to complete the payment)");

            // finish2 is the only action this mode offers. The dialog cannot be cancelled, and its
            // OK button just closes it.
            findViewById(R.id.finish2).setVisibility(View.VISIBLE);

            AlertDialog.Builder adb = new AlertDialog.Builder(CollectingCashActivity.this);
            adb.setMessage("Oops! It seems like app crashed. Please click \"Complete Payment Process\" to complete the last payment process");
            adb.setTitle("Please Complete Last Payment!!!!");
            adb.setCancelable(false);
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });
            // The dialog is kept in a field so that onStop can cancel it.
            lastPaymentDialog = adb.create();
            lastPaymentDialog.show();

        }

        // finish2 and finish_button both call done, which sends the balance as it currently
        // stands.
        findViewById(R.id.finish2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                done(v);
            }
        });
        findViewById(R.id.collect_cash_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                collectCash(v);
            }
        });
        findViewById(R.id.finish_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                done(v);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu_collecting_cash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In normal mode this opens the amount overlay, focuses the field and asks for the keyboard.
     * In recovery mode it shows a refusal dialog instead, so the saved amounts stand.
     */
    public void collectCash(View v)
    {
        if (!iscrashed)
        {
            fareOverlay.setVisibility(View.VISIBLE);
            collectedAmount.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(collectedAmount, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            // If building or showing the dialog throws, the same refusal is shown as a long toast
            // instead.
            try
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(CollectingCashActivity.this);
                adb.setMessage("Oops! You are not allowed to repay after app crashed. Payment and Amount transfer to user account will take place according to the amt u entered earlier(before app crashed)");
                adb.setTitle("Not Allowed!!!!");
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Toast.makeText(getApplicationContext(), "Now please click exit to go to Home Screen!", Toast.LENGTH_LONG).show();
                    }
                });
                payNotAllowedDialog = adb.create();
                payNotAllowedDialog.show();
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), "Not Allowed! Payment has been already made according to amount you entered before app crashed.Now please click exit to go to Home Screen!", Toast.LENGTH_LONG).show();
            }
        }
        // Both branches leave the details toggle in its "collapse" state with the up arrow,
        // matching the state that onTripDetailsClick flips.
        tripDetailsBtn.setTag("collapse");
        tripDetailsBtn.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
    }


    /**
     * done shows a progress dialog that cannot be cancelled and then starts AfterCashCollection
     * with the static request and the current balance. Which balance is sent depends on the steps
     * already run: the rounded starting balance, the balance after collection, the balance after
     * returned cash, or the rebuilt recovery balance.
     */
    public void done(View v)
    {

        syncProgressDialog = new ProgressDialog(this);
        syncProgressDialog.setTitle("Posting to server");
        syncProgressDialog.setMessage("Conveying details to server.....");
        syncProgressDialog.setCancelable(false);
        syncProgressDialog.show();

        // The progress dialog is not closed here; onStop cancels it when the screen stops.
        AfterCashCollection.start(this, null, currentRequest, balance);
    }

    private AlertDialog lastPaymentDialog, payNotAllowedDialog, signOutDialog;
    private ProgressDialog syncProgressDialog;

    /**
     * Every dialog this screen holds is cancelled when it stops, so none is left showing over a
     * window that is going away. Null checks cover dialogs that were never created.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (signOutDialog != null)
            signOutDialog.cancel();

        if (lastPaymentDialog != null)
            lastPaymentDialog.cancel();

        if (payNotAllowedDialog != null)
            payNotAllowedDialog.cancel();

        if (syncProgressDialog != null)
            syncProgressDialog.cancel();
    }

    /**
     * Only the tag and the arrow icon change; the layout's visibility is not touched here. Any tag
     * other than "expand" is treated as collapsed, so a click sets it to "expand" with the down
     * arrow.
     */
    public void onTripDetailsClick(View view)
    {

        if (tripDetailsBtn.getTag().equals("expand"))
        {
            tripDetailsBtn.setTag("collapse");
            tripDetailsBtn.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        }
        else
        {
            tripDetailsBtn.setTag("expand");
            tripDetailsBtn.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        }
    }
}
