/*
 * Posts a request to a named API off the main thread and, when fl is 0, turns the JSON reply into
 * a payment history screen on the given PaymentHistoryActivity. onPreExecute builds a progress
 * dialog, doInBackground calls Utilities.postData and returns the reply as text, and onPostExecute
 * parses it into responseData before setPayHistory passes the payments array on to handlephist.
 * handlephist fills the ListView and toggles panels using flags it reads from and writes back to
 * the activity, and set8texts fills the monthly summary from the same responseData. All screen
 * work happens in onPostExecute and the methods it calls, so it runs on the main thread.
 */
package com.solsarix.driver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class FetchAndSetListTask extends AsyncTask<String, Void, String>
{
    private DataObjectManager mDBManager;
    PaymentHistoryActivity activity;
    /**
     * Only the value 1 shows and later dismisses the progress dialog and lets the summary texts be
     * filled; any other value keeps the dialog hidden.
     */
    int showfl;
    ProgressDialog pd;

    List<Pair<String, String>> parameters;
    /**
     * Parsed reply, written in onPostExecute and read by setPayHistory, handlephist and set8texts;
     * it stays null when the reply text could not be parsed.
     */
    JSONObject responseData;
    /**
     * Only 0 leads onPostExecute on to setPayHistory; any other value parses the reply and stops
     * there.
     */
    int fl;
    String api;
    Context ctxt;

    private String globalmsg = "msg";
    ListView myTripsList;
    /**
     * Row maps for the adapter, with index 0 as the header row; the click listener reads it by
     * list position, so rows must stay in step with the list.
     */
    ArrayList<HashMap<String, String>> tripsList;

    /**
     * Only stores the arguments and opens a DataObjectManager on the activity; nothing is sent
     * until execute is called.
     */
    public FetchAndSetListTask(Context context, PaymentHistoryActivity historyActivity, String apiName, int flag, List<Pair<String, String>> requestData, int showdialogflag)
    {
        api = apiName;
        activity = historyActivity;
        ctxt = context;
        showfl = showdialogflag;
        fl = flag;
        parameters = requestData;

        mDBManager = new DataObjectManager(activity);
        Log.d("posting to util3", ":" + api);
    }

    @Override
    protected void onPreExecute()
    {

        // The dialog is always built so that onPostExecute can refer to pd, but it is shown only
        // for showfl 1; being non-cancelable, it stays up until onPostExecute dismisses it.
        pd = new ProgressDialog(activity);
        pd.setTitle("Posting to server");
        pd.setMessage("Conveying details to server.....");
        pd.setCancelable(false);
        if (showfl == 1)
        {
            pd.show();
        }
        Log.d("posting to util2", ":" + api);
    }

    @Override
    protected String doInBackground(String... args)
    {

        Log.d("posting to util", ":" + api);
        JSONObject jo = Utilities.postData(api, parameters);

        Log.d("in postexec", ":");
        Log.d("in postexec b4", ":");

        Log.d("in postexec", ":" + jo);
        Log.d("in postexec after", ":");


        // Concatenation turns a null reply into the text "null", which the JSON parse in
        // onPostExecute rejects.
        return "" + jo;
    }

    @Override
    protected void onPostExecute(String result)
    {
        Log.v("in postexec2", ":" + result);

        try
        {
            Log.v("in postexec2", ":" + result);
            // Mirrors onPreExecute, which showed the dialog only when showfl is 1.
            if(showfl==1)
            {
                pd.dismiss();
            }
            Log.d("in postexec", ":" + result);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            Log.d("in postexec", ":" + result);
            // Text that is not a JSON object, such as "null", throws here; the exception is only
            // logged, and responseData keeps its earlier value, which is null on a fresh task.
            responseData = new JSONObject(result);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.d("in postexec", ":" + result);
        if (responseData != null && responseData.equals("null"))
        {
            responseData = null;
        }

        if (fl == 0)
        {
            setPayHistory();
        }
    }




    /**
     * With arg 1, obj is the payments array as text and the list is built and attached; with any
     * other arg obj is ignored and only the panel visibility below runs, which itself is skipped
     * when responseData is null.
     */
    public void handlephist(String obj, int arg)
    {
        if (arg == 1)
        {
            try
            {
                JSONArray trips = new JSONArray(obj);
                Log.d("jsonarrtrips", ":"+trips);
                HashMap<String, String> temp;
                tripsList = new ArrayList<>() ;

                myTripsList = ((ListView) activity.findViewById(R.id.my_trips_list));

                // A oneflag of 1 means an earlier call already ran, so the progress view is
                // hidden; the first call leaves it showing, and oneflag is set further down.
                if(activity.oneflag == 1)
                {
                    (activity.findViewById(R.id.prog)).setVisibility(View.GONE);

                }

                // Header row of the list
                temp = new HashMap<>();
                // Each key names an adapter slot rather than a field: trip rows put the id under
                // "Date" and the date under "ID", and the header labels follow the same layout.
                temp.put("Date","ID");
                temp.put("ID", "\t\tDate");
                temp.put("Details", "\tID");
                temp.put("Time", "Amount");
                temp.put("Distance", "Payout");
                temp.put("jf", "jf2");
                tripsList.add(temp);
                Log.d("Added1", ":"+temp);
                for (int i = 0; i < trips.length(); i++)
                {
                    // A fresh map is made for each trip; if parsing fails partway, the partly
                    // filled or empty map is still added, so list position i+1 keeps matching
                    // trips index i.
                    temp = new HashMap<>();

                    try
                    {
                        JSONObject trip = trips.getJSONObject(i);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The start time is read in the server pattern and shown as day, short
                        // month and two-digit year, then a line break and a 12-hour time with
                        // AM/PM.
                        Date startDate = formatter.parse(trip.getString("request_start_time"));
                        SimpleDateFormat formatter1 = new SimpleDateFormat("d LLL ''yy',\n'hh:mm a");
                        if(trip.getString("payment_mode").equals("1"))
                        {
                        }
                        String date = formatter1.format(startDate);
                        String jf;
                        String payoutamt= "error";
                        // Payout is total minus jahz_fees, so 100 and 15 give "85.0"; if either
                        // value is missing or not a number, both jf and the payout end up as
                        // "error".
                        try
                        {
                            jf = trip.getString("jahz_fees");
                            payoutamt=""+(Double.parseDouble( trip.getString("total"))- Double.parseDouble(jf));
                        }
                        catch (Exception e1)
                        {
                            jf = "error";
                        }
                        temp.put("Date", trip.getString("id"));
                        temp.put("ID", date);
                        temp.put("Details", trip.getString("id"));
                        temp.put("Time", trip.getString("total") + " SAR");
                        temp.put("Distance", payoutamt);
                        temp.put("jf", jf);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    Log.d("Added", ":"+temp);
                    tripsList.add(temp);
                }

                // s holds each row's "ID" value, which is the formatted date for trip rows, and is
                // handed to the adapter beside the maps.
                String[] s = new String[tripsList.size()];
                for(int i = 0;i<tripsList.size();i++)
                {
                    s[i]=tripsList.get(i).get("ID");
                }


                int measuredWidth = 0;
                Point size = new Point();
                WindowManager w = activity.getWindowManager();

                // Below Honeycomb the width stays 0, so factor is 0 and the small layout is
                // chosen.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                {
                    w.getDefaultDisplay().getSize(size);
                    measuredWidth = size.x;
                    int y= size.y;
                }
                // Width is measured in steps of 10 dp; at 320 xdpi, dpToPx(10) is 20 px, so 720 px
                // gives 36 and the small layout, 880 px gives 44 and the mid layout, and 1440 px
                // gives 72 and the big one.
                int factor = measuredWidth/dpToPx(10);
                PaymentHistoryAdapter adapter;
                if(factor < 45 && factor >= 40)
                {
                    adapter = new PaymentHistoryAdapter(activity, R.layout.midfourtextadap, tripsList, s);
                }
                else if(factor < 40)
                {
                    adapter = new PaymentHistoryAdapter(activity, R.layout.fourtextadap, tripsList, s);
                }
                else
                {
                    adapter = new PaymentHistoryAdapter(activity, R.layout.bigfourtextadap, tripsList, s);
                }


                myTripsList.setAdapter(adapter);

                myTripsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
                    {
                        // Position 0 is the header row, so tapping it opens nothing.
                        if (position != 0)
                        {
                            HashMap<String, String> item = tripsList.get(position);
                            String id = item.get("Details");
                            String jfs = item.get("jf");
                            String netEarning = item.get("Distance");
                            Intent i = new Intent(activity, TripReportActivity.class);
                            i.putExtra("requestId", id);
                            i.putExtra("ano",id);
                            i.putExtra("netearn",netEarning);
                            i.putExtra("jahzamt",jfs);
                            String amt = item.get("Time");
                            // Only the unit is removed and the space before it stays, so "100 SAR"
                            // is passed on as "100 ".
                            amt = amt.replace("SAR", "");
                            i.putExtra("fareamt",amt);
                            activity.startActivity(i);
                        }
                    }
                });


            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Reached for both arg values; with no parsed reply, the panels are left as they are.
        if (responseData != null)
        {
            // When typflg and hideflg are both 0, the second panel is shown with the summary;
            // otherwise that panel is hidden and typflg alone decides between the third panel and
            // the message view.
            if(activity.typflg ==0 && activity.hideflg ==0)
            {
                if (showfl == 1)
                {
                    set8texts(activity.glflg);
                }
                activity.findViewById(R.id.second).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.showmsg).setVisibility(View.GONE);
            }
            else
            {
                activity.findViewById(R.id.second).setVisibility(View.GONE);

                if(activity.typflg ==0)
                {
                    activity.findViewById(R.id.third).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.showmsg).setVisibility(View.GONE);
                }
                else
                {
                    activity.findViewById(R.id.third).setVisibility(View.GONE);
                    activity.findViewById(R.id.showmsg).setVisibility(View.VISIBLE);
                }
            }

            // The first call that has a reply hides the list and sets oneflag, so the list is
            // shown and the progress view hidden only from the next call on.
            if(activity.oneflag==0)
            {
                activity.oneflag =1;

                activity.findViewById(R.id.my_trips_list).setVisibility(View.GONE);
            }
            else
            {
                activity.findViewById(R.id.my_trips_list).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Fills the summary texts from payments_info; a flg of 0 also computes and shows the balance,
     * and any other value hides the balance views. A missing key aborts the outer try at that
     * point, so later texts keep their old content.
     */
    private void set8texts(int flg)
    {
        TextView tvfar = (TextView) activity.findViewById(R.id.total_fare1);
        TextView tvfar2 = (TextView) activity.findViewById(R.id.totfar2);
        TextView tvcash = (TextView) activity.findViewById(R.id.total_cashfare1);
        TextView tvcash2 = (TextView) activity.findViewById(R.id.totcash2);
        TextView tvadj = (TextView) activity.findViewById(R.id.total_adjfare1);
        TextView tvadj2 = (TextView) activity.findViewById(R.id.totoadj2);
        TextView view = (TextView) activity.findViewById(R.id.totblnc2);
        TextView tvblnc = (TextView) activity.findViewById(R.id.totblnc2);
        TextView tvnetj2 = (TextView) activity.findViewById(R.id.netj2);
        TextView header = (TextView) activity.findViewById(R.id.detmnth);
        TextView adjreas = (TextView) activity.findViewById(R.id.adjreason);

        try
        {
            Log.d("respons777", ":" + responseData);
            JSONObject pinfo = responseData.getJSONObject("payments_info");
            tvfar.setText("Total " + pinfo.getString("trips_last_month") + " trips : ");
            tvfar2.setText("SAR " + pinfo.getString("total_last_month_fare"));
            tvcash.setText(pinfo.getString("total_cash_payments_last_month") + " CASH trips : ");
            tvcash2.setText("SAR " + pinfo.getString("totalcashpaidamt"));
            tvnetj2.setText("SAR " + pinfo.getString("net_jahz_fees"));
            Log.d("sett", ":");
            // The month header and the adjustment line are only filled when the activity has dtfrm
            // set.
            if(activity.dtfrm!=null )
            {
                header.setText("DETAILS FOR MONTH " + activity.dtfrm + " :");
                tvadj.setText("Adjustments :");
                tvadj2.setText("SAR " + pinfo.getString("last_months_adjustments"));
            }
            if (flg == 0)
            {
                tvblnc.setVisibility(View.VISIBLE);
                (activity.findViewById(R.id.total_blnc)).setVisibility(View.VISIBLE);

                try
                {
                    double adjustments = Double.parseDouble(pinfo.getString("last_months_adjustments"));


                    if (adjustments >= 0)
                    {
                        tvadj2.setTextColor(activity.getResources().getColor(R.color.green));
                    } else
                    {
                        tvadj2.setTextColor(activity.getResources().getColor(R.color.red));
                    }


                    // Balance is fare minus cash paid, plus adjustments, minus net fees: 1000 -
                    // 300 + 50 - 120 gives "SAR 630.0" in green, and a negative result shows in
                    // red.
                    double tmp = (Double.parseDouble(pinfo.getString("total_last_month_fare")) - Double.parseDouble(pinfo.getString("totalcashpaidamt")));
                    tmp += Double.parseDouble(pinfo.getString("last_months_adjustments"));
                    tmp -= Double.parseDouble(pinfo.getString("net_jahz_fees"));

                    tvblnc.setText("SAR " + tmp + "");
                    if (tmp >= 0)
                    {
                        tvblnc.setTextColor(activity.getResources().getColor(R.color.green));
                    } else
                    {
                        tvblnc.setTextColor(activity.getResources().getColor(R.color.red));
                    }
                    adjreas.setText(" ( Adjustments reason : " + pinfo.getString("adjustment_reason") + ")");

                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            } else
            {
                tvblnc.setVisibility(View.GONE);
                (activity.findViewById(R.id.total_blnc)).setVisibility(View.GONE);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scales by the screen's horizontal physical dpi over the 160 dpi baseline, not by the density
     * bucket, then rounds, so 10 dp at 480 xdpi is 30 px.
     */
    public int dpToPx(int dp)
    {

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * A reply with error true, or without an error or payments key, ends here without touching the
     * screen; with no parsed reply, handlephist gets arg 0, which then also changes nothing
     * because responseData is null.
     */
    public void setPayHistory()
    {
        try
        {
            Log.d(":in phistory2",":"+responseData);
            if (responseData != null)
            {
                if (!responseData.getBoolean("error"))
                {
                    JSONArray trips = responseData.getJSONArray("payments");
                    handlephist(""+ trips, 1);
                }
            }
            else
            {
                handlephist("Unable to connect to server at the moment. Please try again later", 0);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
