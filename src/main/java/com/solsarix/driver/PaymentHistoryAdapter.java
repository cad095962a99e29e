/*
 * Fills list rows from a list of string maps. The item count comes from the string array given to
 * ArrayAdapter, and each row's text comes from tripslist at the same position, so tripslist needs
 * at least as many entries as that array. Each call inflates a new row and fills four text views
 * from the "ID", "Details", "Time" and "Distance" keys.
 */
package com.solsarix.driver;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentHistoryAdapter extends ArrayAdapter<String> {
    Context context;
    Activity ac;
    ArrayList<HashMap<String, String>> tripslist;
    int layoutResource;

    /**
     * The string array only sets how many rows there are. Its values are never shown.
     */
    public PaymentHistoryAdapter(Activity at, int resource, ArrayList<HashMap<String, String>> trips,
                     String[] strings) {
        super(at.getApplicationContext(), resource, strings);
        ac = at;
        context = ac.getApplicationContext();
        tripslist = trips;
        layoutResource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("gettv", "" + position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row every time and never reuses convertView.
        View myView = inflater.inflate(layoutResource, parent, false);
        TextView date = (TextView) myView.findViewById(R.id.date);
        TextView id = (TextView) myView.findViewById(R.id.id1);
        TextView amt = (TextView) myView.findViewById(R.id.amt);
        TextView payout = (TextView) myView.findViewById(R.id.payot);
        // The keys go to views as follows: "ID" to R.id.date, "Details" to R.id.id1, "Time" to
        // R.id.amt and "Distance" to R.id.payot.
        date.setText(tripslist.get(position).get("ID"));
        id.setText((tripslist.get(position).get("Details")));
        amt.setText((tripslist.get(position).get("Time")));
        payout.setText((tripslist.get(position).get("Distance")));
        return myView;
    }
}
