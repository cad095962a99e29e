/*
 * Shows the details of the current trip and lets the driver call or text the customer. The request
 * comes from CreateRequest.createRequest, while the pickup time is read as stored text from the
 * "ptime" key of the "Requests2" preferences, so it shows "NONE" when no time has been saved. The
 * customer's number is read once in onCreate and used by both contact buttons.
 */
package com.solsarix.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class TripInfoAc extends AppCompatActivity {

    String phonenum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_info);

        // Values are appended, so each view keeps any text set in the layout in front of the
        // value.
        TextView tvp = (TextView) findViewById(R.id.pickaddr);
        TextView tvdr = (TextView) findViewById(R.id.dropaddr);
        TextView tvtym = (TextView) findViewById(R.id.ptime);
        TextView tvpymod = (TextView) findViewById(R.id.payy);
        TextView tvid=(TextView)findViewById(R.id.rid);
        TextView tvname=(TextView)findViewById(R.id.cname);
        TextView tvcar=(TextView)findViewById(R.id.cartype);
        TextView tvnotes=(TextView)findViewById(R.id.notes);

            Request request = CreateRequest.createRequest(this);

        tvp.append(request.getPickupAddress());
        tvdr.append(request.getDropoffAddress());
        tvpymod.append(request.getPaymentMethod2());
        SharedPreferences sp=getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        tvtym.append(sp.getString("ptime","NONE"));
        tvid.append(request.getRequestId());
        tvname.append(request.getCustomerName());
        tvcar.append(request.getCarType2());
        tvnotes.append(request.getDriverNotes());

        // Kept in a field so callclient and smsclient dial the number loaded when the screen
        // opened.
        phonenum= DriverDetails.getCustNo(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripInfoAc.this.finish();
            }
        });

        findViewById(R.id.call_client_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripInfoAc.this.callclient(v);
            }
        });

        findViewById(R.id.sms_client_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripInfoAc.this.smsclient(v);
            }
        });
    }

    public void callclient(View v)
    {
        // ACTION_CALL places the call directly instead of opening the dialer, which requires the
        // CALL_PHONE permission.
        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        phoneIntent.setData(Uri.parse("tel:"+phonenum));
        startActivity(phoneIntent);
    }

    public void smsclient(View v)
    {
        // The "smsto:" scheme opens a messaging app addressed to the customer, with an empty
        // prefilled body.
        Uri uri = Uri.parse("smsto:"+phonenum);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "");
        startActivity(it);
    }
}
