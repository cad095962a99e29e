/*
 * Binds a list of string maps to trip rows for a list view, filling each row's four text views
 * from the map at that position under the keys Date, Details, Time and Distance. A row is inflated
 * only when the list view passes no recycled view, so the lookup and styling in getView run on
 * every bind. The plain text colours are captured once, from the first row bound, and shared by
 * all later rows.
 */
package com.solsarix.driver;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter {

    /**
     * Kept by reference, so getCount and getView read whatever the caller's list holds at bind
     * time.
     */
    ArrayList<HashMap<String, String>> list;
    LayoutInflater layoutInflater;
    /**
     * Reassigned on every getView call, so they only point at the row being bound at that moment.
     */
    TextView txtDate,txtDetails,txtTime,txtDistance;
    /**
     * Null until the first bind, then the default colours handed back to every row other than
     * position 0.
     */
    ColorStateList plainColors;

    public ListViewAdapter(Context context, ArrayList<HashMap<String, String>> list){
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns 0 for every position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if(view == null){
            // Inflated with no parent; a recycled view skips this and keeps its old texts and
            // styles until they are overwritten below.
            view = layoutInflater.inflate(R.layout.my_trips_list_item,null);
        }
        // Look the views up on the row actually being bound, including recycled rows
        txtDate = (TextView) view.findViewById(R.id.my_trips_list_date);
        txtDetails = (TextView) view.findViewById(R.id.my_trips_list_details);
        txtTime = (TextView) view.findViewById(R.id.my_trips_list_time);
        txtDistance = (TextView) view.findViewById(R.id.my_trips_list_distance);

        // A key absent from the map yields null, which is passed straight to setText.
        HashMap<String, String> map = list.get(i);
        txtDate.setText(map.get("Date"));
        txtDetails.setText(map.get("Details"));
        txtTime.setText(map.get("Time"));
        txtDistance.setText(map.get("Distance"));

        // The first row bound is still plain: its colours are the ones other rows get back
        if(plainColors == null) {
            plainColors = txtDate.getTextColors();
        }

        // Only position 0 is given bold black text in all four fields. A recycled row that showed
        // position 0 is made plain again.
        if(i == 0) {
            txtDate.setTypeface(null, Typeface.BOLD);
            txtDate.setTextColor(Color.parseColor("#000000"));

            txtDetails.setTypeface(null, Typeface.BOLD);
            txtDetails.setTextColor(Color.parseColor("#000000"));

            txtTime.setTypeface(null, Typeface.BOLD);
            txtTime.setTextColor(Color.parseColor("#000000"));

            txtDistance.setTypeface(null, Typeface.BOLD);
            txtDistance.setTextColor(Color.parseColor("#000000"));
        } else {
            for (TextView txt : new TextView[]{txtDate, txtDetails, txtTime, txtDistance}) {
                txt.setTypeface(null, Typeface.NORMAL);
                txt.setTextColor(plainColors);
            }
        }

        return view;
    }
}
