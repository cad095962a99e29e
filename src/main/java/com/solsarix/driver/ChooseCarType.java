/*
 * Lets the driver pick one of their cars from the JSON array stored by
 * DriverDetails.getCarTypesExclusive, and shows it in a spinner that opens itself after layout.
 * The listener records the chosen position in index and copies that car's model, type and plate.
 * select refuses the placeholder and sends the type to "changeWalkerType" on a worker thread. Only
 * after a non-error reply are the car details and the chosen flag stored, the periodic service
 * started if idle, and HomeActivity opened in place of this screen.
 */
package com.solsarix.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.solsarix.driver.service.Service30sec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCarType extends AppCompatActivity {
    /**
     * Hold the last valid selection between the spinner listener and postChooseCar.
     */
    String carModel,carType,plateNumber;
    ProgressDialog pd;
    /**
     * Spinner position of the current selection. 0 is the placeholder, which select rejects.
     */
    int index=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_car_type);
        // Non-cancelable while the request runs. It is closed on both the success and the failure
        // path.
        pd = new ProgressDialog(this);
        pd.setMessage("Updating your car type...");
        pd.setCancelable(false);
        final Spinner sp = (Spinner) findViewById(R.id.spin1);
        // These are three parallel arrays from the same JSON, each with "--SELECT--" at position
        // 0. Spinner position i therefore maps to JSON entry i-1. If parsing fails, models is null and
        // no adapter is set.
        final String[] models= toArr(DriverDetails.getCarTypesExclusive(getApplicationContext()),"car_model");
        final String[] types= toArr(DriverDetails.getCarTypesExclusive(getApplicationContext()),"type");
        final String[] plates= toArr(DriverDetails.getCarTypesExclusive(getApplicationContext()),"car_number");
        if(models!=null) {
            // The spinner gets an adapter only when parsing succeeded. Otherwise it is left empty.
            ArrayAdapter<String> aa = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinn, models);
            sp.setAdapter(aa);
        }

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                index=i;
                // Position 0 is the placeholder and leaves carModel to plateNumber at their earlier values.
                if(index!=0){
                    carModel=models[i];
                    carType=types[i];
                    plateNumber=plates[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Posting to the root view delays the click until after layout, so the dropdown opens
        // automatically when the screen appears.
        findViewById(R.id.root).post(new Runnable() {
            public void run() {
                sp.performClick();
            }
        });
    }
    /**
     * The request runs only when a real car is chosen. For position 0 a short toast asks for a
     * valid option.
     */
    public void select(View v){
        if(index==0){
            Toast.makeText(getApplicationContext(),"Please choose a valid option",Toast.LENGTH_SHORT).show();
        }else {
            Thread tt = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        postChooseCar();
                    } catch (JSONException e) {

                        e.printStackTrace();

                    }
                }
            });
            // The dialog is shown before the thread starts, so the dismiss posted by postChooseCar
            // always comes after it.
            pd.show();
            tt.start();
        }
    }

    /**
     * Only driver_id and the chosen type go to the server. The model and plate are stored locally
     * only.
     */
    private void postChooseCar() throws JSONException {
        List<Pair<String, String>> requestData = new ArrayList<Pair<String, String>>();
        String api = "changeWalkerType";
        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));
        requestData.add(new Pair<String, String>("type",carType));
        JSONObject responseData = Utilities.postData(api, requestData);
        Log.d("devc detail", ":" + responseData);
        // Local car details change only after a non-error reply. A null reply, or one without
        // "error", counts as failure.
        if (responseData != null && !responseData.optBoolean("error", true)) {
            DriverDetails.putCarModel(getApplicationContext(),carModel);
            DriverDetails.putType(getApplicationContext(),carType);
            DriverDetails.putPlateNumber(getApplicationContext(),plateNumber);
            DriverDetails.putCarChosen(getApplicationContext(),"1");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    // Starts the periodic service only if it is not already running.
                    if(!ServiceUtils.isMyServiceRunning(getApplicationContext(),Service30sec.class)) {
                        ServiceUtils.startService(ChooseCarType.this, Service30sec.class);
                    }
                    Intent ii=new Intent(ChooseCarType.this,HomeActivity.class);
                    startActivity(ii);
                    // Finishing removes this screen, so Back from HomeActivity does not return to
                    // the chooser.
                    finish();
                }
            });
        } else {
            // Let the user retry instead of leaving the non-cancelable dialog up
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                }
            });
        }
    }
    /**
     * Builds an array one longer than the JSON array, with "--SELECT--" first. Two objects give
     * ["--SELECT--", first value, second value]. Unparsable JSON returns null. An entry without
     * the key stops the loop and leaves that slot and the later ones null.
     */
    private String[] toArr(String carTypesExclusive, String key){
        String[] values=null;
        try {
            JSONArray ja=new JSONArray(carTypesExclusive);
            values=new String[ja.length()+1];
            values[0]="--SELECT--";
            for(int ii=0;ii<ja.length();ii++){
                values[ii+1]=ja.getJSONObject(ii).getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }
}
