/*
 * Shows a driver's payment history as a table in a ListView, filtered through a radio group by all
 * time, day, month or year. Each filter works out a date range from the page offset, shows it in
 * datetext and starts a FetchAndSetListTask. myTripsHandler turns a JSONArray message into rows
 * under a header row, and tapping a data row opens TripReportActivity for that id. The back and
 * next buttons shift the page offset: 1 is the current period, and lower values reach further into
 * the past.
 */
package com.solsarix.driver;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryActivity extends AppCompatActivity {
    ImageButton drawerButton;
    ListView myTripsList;
    String[] options;
    ArrayList<HashMap<String, String>> tripsList;
    Handler myTripsHandler;
    TextView datetext;

    /**
     * Period offset: 1 is the current day, month or year, and back lowers it by one. Next refuses
     * to go past 1, so the value stays at or below 1.
     */
    int page=1;
    /**
     * hideflg is 1 while the "third" panel is shown in place of the "second" one, and 0 otherwise.
     */
    public int typflg=0, hideflg=0;
    int oneflag=1;
    String dtfrm, dtto;
    /**
     * Resource id of the chosen filter. It is compared with checkedId so that reselecting the same
     * filter does not fetch again.
     */
    private int radioval;
    private String TAG = PaymentHistoryActivity.class.getSimpleName();
    /**
     * Today's date as yyyy-MM-dd, set once in onCreate.
     */
    String limit;
    int glflg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView();
        populateViews();

        // A message with arg1 equal to 1 carries a JSONArray of trips in obj. Any other arg1 shows
        // obj's text as a long toast instead.
        myTripsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.arg1 ==1) {

                    JSONArray trips = (JSONArray) msg.obj;
                    Log.d("jsonarrtrips", ":" + trips);
                    tripsList = new ArrayList<>();


                    // The first row holds the column titles under the same keys the data rows use;
                    // this is why clicks at position 0 are ignored.
                    HashMap<String, String> temp = new HashMap<>();
                    temp.put("Date", "ID");
                    temp.put("ID", "ID");
                    temp.put("Details", "Amount");
                    temp.put("Time", "Ridely fees");
                    temp.put("Distance", "Payout");
                    tripsList.add(temp);

                    Log.d("Added1", ":" + temp);
                    for (int i = 0; i < trips.length(); i++) {

                        HashMap<String, String> temp1 = new HashMap<>();
                        try {
                            JSONObject trip = trips.getJSONObject(i);

                            // A missing or unparseable request_start_time throws into the outer
                            // catch, which skips the rest of the row's puts, but temp1 is still
                            // added below, possibly empty.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date tripDate = formatter.parse(trip.getString("request_start_time"));
                            SimpleDateFormat formatter1 = new SimpleDateFormat("d LLL ''yy',\n'hh:mm a");
                            if (trip.getString("payment_mode").equals("1")) {
                            }
                            formatter1.format(tripDate);

                            String payoutamt="error";
                            String jahzfees;
                            try {
                                // The fee is the payout field taken as a percentage of total, and
                                // the payout is total minus the fee. For payout 20 and total 150,
                                // the fee is "30.0" and the payout is "120.0", since doubles are
                                // turned into text by concatenation.
                                jahzfees = (Double.parseDouble(trip.getString("payout"))
                                        * Double.parseDouble(trip.getString("total"))
                                        /100)+"";
                                payoutamt = (Double.parseDouble(trip.getString("total"))
                                        - Double.parseDouble(jahzfees))
                                        +"";
                            } catch (Exception e) {
                                // If either number fails to parse, both cells stay "error",
                                // because payoutamt is only assigned after the fee is computed.
                                jahzfees="error";
                            }


                            // The Date column shows the trip id, the same value as ID.
                            temp1.put("Date", trip.getString("id"));
                            temp1.put("ID", trip.getString("id"));
                            temp1.put("Details", trip.getString("total")+" SAR");
                            temp1.put("Time", jahzfees);
                            temp1.put("Distance", payoutamt);

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        Log.d("Added", ":" + temp1);
                        tripsList.add(temp1);
                    }
                    ListViewAdapter adapter = new ListViewAdapter(getBaseContext(),
                            tripsList);
                    myTripsList.setAdapter(adapter);
                    myTripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // Position 0 is the header row, so it opens nothing.
                            if (position != 0) {
                                String requestId = tripsList.get(position)
                                        .get("ID");
                                Intent intent = new Intent(PaymentHistoryActivity.this,
                                        TripReportActivity.class);
                                intent.putExtra("requestId", requestId);
                                // The same id is passed under both extra keys.
                                intent.putExtra("ano", requestId);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    Toast.makeText(PaymentHistoryActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        limit = formatter.format(date);



        datetext=(TextView)findViewById(R.id.dat);

        // The hide and show buttons swap the two panels and keep hideflg in step with them.
        findViewById(R.id.hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideflg=1;
                findViewById(R.id.third).setVisibility(View.VISIBLE);
                findViewById(R.id.second).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideflg=0;
                findViewById(R.id.third).setVisibility(View.GONE);
                findViewById(R.id.second).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.iv1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all-time view has no pages, so back only shows a toast there.
                if(radioval==R.id.all)  {
                    Toast.makeText(PaymentHistoryActivity.this, "Reached start", Toast.LENGTH_SHORT).show();
                }
                else {

                    // Lowering the page moves one period into the past; the resolve call below
                    // rebuilds the range from the new value.
                    page--;

                    if (radioval == R.id.day) {
                        glflg =1;
                        typflg = 1;
                        resolveDay();
                    }
                    else if (radioval == R.id.mnth) {
                        glflg =1;
                        typflg = 0;
                        resolveMnth();
                    }
                    else if (radioval == R.id.year) {
                        glflg =1;
                        typflg = 1;
                        resolveYear();
                    }
                }
            }
        });


        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1 is the newest period, so next stops there; it does the same for the
                // all-time view.
                if (page==1 || radioval==R.id.all) {
                    Toast.makeText(PaymentHistoryActivity.this, "Reached end", Toast.LENGTH_SHORT).show();
                } else {
                    page ++;
                    if (radioval==R.id.day) {
                        glflg =1;
                        typflg = 1;
                        resolveDay();
                    } else if (radioval == R.id.mnth) {
                        glflg =1;
                        typflg = 0;
                        resolveMnth();
                    } else if (radioval == R.id.year) {
                        glflg =1;
                        typflg = 1;
                        resolveYear();
                    }
                }
            }
        });

            radioval  =R.id.all;
        datetext.setText("All Trips");

        RadioGroup rg = (RadioGroup) findViewById(R.id.radiosort);
        // The group is checked before its listener is attached, so this fires no callback; the
        // first load comes from resolveAll at the end of onCreate.
        rg.check(R.id.all);


        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("checked", ":" + checkedId);
                // Every branch needs radioval to differ from checkedId. Each filter except all
                // resets page to 1, so a new filter starts at the current period.
                if(checkedId==R.id.all && radioval!=checkedId) {
                    radioval=R.id.all;
                    resolveAll();
                } else if(checkedId==R.id.day && radioval!=checkedId) {
                    radioval=R.id.day;
                    page=1;
                    typflg=1;
                    glflg =0;
                    resolveDay();
                } else if(checkedId==R.id.mnth && radioval!=checkedId) {
                    radioval=R.id.mnth;
                    page=1;
                    typflg=0;
                    glflg =0;
                    resolveMnth();
                } else if(checkedId==R.id.year && radioval!=checkedId) {
                    radioval=R.id.year;
                    page=1;
                    glflg=0;
                    typflg=1;
                    resolveYear();
                }
            }
        });


        options = getResources().getStringArray(R.array.drawer_options);
        Log.d("startingmtT", "n");

        try {
            resolveAll();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Picks a layout from the screen size measured in units of 10 dp. For example, with xdpi 320,
     * dpToPx(10) is 20, so a 1080×1920 screen gives factors 54 and 96 and gets the larger layout.
     * Narrower or shorter screens get the mdpi layout.
     */
    private void setContentView() {
        Point size =new Point();
        WindowManager w= getWindowManager();
        w.getDefaultDisplay().getSize(size);

        int measuredWidth = size.x;
        int measuredHeight =size.y;
        int factor = measuredWidth/dpToPx(10);
        int factor2 = measuredHeight/dpToPx(10);


        if (factor>40 && factor2>=60)
            setContentView(R.layout.activity_payment_history);
        else
            setContentView(R.layout.activity_payment_historymdpi);




    }


    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over the 160 baseline, not by the display's
        // density bucket. With xdpi 240, 10 dp becomes 15 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void populateViews() {
        myTripsList = (ListView)findViewById(R.id.my_trips_list);
        drawerButton = (ImageButton) findViewById(R.id.drawer_button_my_trips);

    }

    private void resolveYear() {

        try {
            String dateto, datefrom;

            // On page 1 the range runs from January 1 of this year to tomorrow, so trips from
            // today are included.
            if(page==1) {
                dateto = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000));
                datefrom = new SimpleDateFormat("yyyy").format(new Date(System.currentTimeMillis()))+"-01-01";
            } else {
                dateto = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
                // The year is the text before the first '-'. For this year Y, page 0 gives
                // Y-1-01-01 to Y-01-01, and page -1 gives Y-2-01-01 to Y-1-01-01.
                datefrom = dateto.substring(0,dateto.indexOf('-'));
                dateto=Integer.parseInt(datefrom)+page+"-01-01";
                datefrom=Integer.parseInt(datefrom)-1+page+"-01-01";
            }
            datetext.setText(datefrom+" to "+dateto);

            postPaymentHistory(2, datefrom, dateto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resolveMnth() {
        try {

            String dateto, datefrom;
            if(page==1) {

                dateto = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000));
                // On page 1 the range runs from the first of this month to tomorrow.
                datefrom = new SimpleDateFormat("yyyy-MM").format(new Date(System.currentTimeMillis()))+"-01";

            } else {

                // Whole months back from the first of this month: a page is a calendar month
                Calendar month = Calendar.getInstance();
                month.set(Calendar.DAY_OF_MONTH, 1);
                // For page 0 this moves back one month, giving the first of last month to the
                // first of this month. Page -2 gives the month three back to the month two back.
                month.add(Calendar.MONTH, page - 1);
                datefrom = (new SimpleDateFormat("yyyy-MM-dd").format(month.getTime()));
                month.add(Calendar.MONTH, 1);
                dateto = (new SimpleDateFormat("yyyy-MM-dd").format(month.getTime()));
                Log.d("date", page+":"+datefrom+":"+dateto);
            }
            datetext.setText(datefrom+" to "+dateto);
            postPaymentHistory(1, datefrom, dateto);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void resolveDay() {
        try {
            String dateto, datefrom;
            // Page 1 gives today to tomorrow, and page 0 gives yesterday to today. The 24L keeps
            // the multiplication in long arithmetic, so it cannot overflow int for large negative
            // pages.
            datefrom = (new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + (page-1) * 24L * 60 * 60 * 1000)));

            dateto = (new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + (page) * 24L * 60 * 60 * 1000)));
            datetext.setText(datefrom+" to "+dateto);

            postPaymentHistory(1, datefrom, dateto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void resolveAll() {
        // Sets the flags the paging handlers also set and restores the label before requesting the
        // full history.
        glflg =1;
        typflg = 1;
        datetext.setText("All Trips");
        try {

            loadAllHistory();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "run: " + e.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_trips, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps the requested range in dtfrm and dtto; an empty or null start falls back to today's
     * date. The fl argument only changes the range when it is 0; the shown callers pass 1 or 2, so
     * their ranges are sent as given.
     */
    private void postPaymentHistory(int fl, String datefrom, String dateto)
            throws JSONException {

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "payments";

        dtfrm = datefrom;
        dtto = dateto;

        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        if(dtfrm==null || dtfrm.equals("")) {
            dtfrm = formatter.format(new Date(System.currentTimeMillis()));
        }

        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));

        if (fl==0) {
            dateto = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000));
            // Keeps tomorrow's text up to and including the last '-' and appends "01", giving the
            // first day of tomorrow's month.
            datefrom =  dateto.substring(0, dateto.lastIndexOf('-')+1)+"01";
        }


        requestData.add(new Pair<String, String>("date_from", datefrom));
        requestData.add(new Pair<String, String>("date_to", dateto));

        // info_date keeps only the first seven characters, the year and month part of a yyyy-MM-dd
        // start.
        if(dtfrm.length()>7)
            dtfrm=dtfrm.substring(0,7);

        requestData.add(new Pair<String, String>("info_date", dtfrm));


        Log.d("taaag", "why crashin?"+datefrom+",,,,,"+dateto);
        // Runs on the shared thread pool, so a new request can start while an earlier one is still
        // running.
        new FetchAndSetListTask(getApplicationContext(), this, api, 0, requestData,1).executeOnExecutor
                (AsyncTask.THREAD_POOL_EXECUTOR);


    }


    /**
     * Requests the full history with only the driver id and no date range; its last task argument
     * is 0, where postPaymentHistory passes 1.
     */
    private void loadAllHistory() throws JSONException{

        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "allPayments";

        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));
        new FetchAndSetListTask(getApplicationContext(), this, api, 0, requestData,0).executeOnExecutor
                (AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Abstract scroll listener that asks for the next page as the user nears the end of a list.
     * Subclasses implement onLoadMore and return true while that load is still in progress.
     */
    public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * A load is requested once fewer than this many items remain below the visible ones.
         */
        private int visibleThreshold = 40;
        private int currentPage = 0;
        private int previousTotalItemCount = 0;
        private boolean loading = true;
        private int startingPageIndex = 0;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        public EndlessScrollListener(int visibleThreshold, int startPage) {
            this.visibleThreshold = visibleThreshold;
            this.startingPageIndex = startPage;
            this.currentPage = startPage;
        }


        @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A shrinking item count means the list was reset, so paging restarts from
            // startingPageIndex. An empty list also re-arms loading.
            if (totalItemCount < previousTotalItemCount) {
                this.currentPage = this.startingPageIndex;
                this.previousTotalItemCount = totalItemCount;
                if (totalItemCount == 0) {
                    this.loading = true;
                }
            }
            // Growth in the item count marks the pending load as finished and counts one more
            // page.
            if (loading && (totalItemCount > previousTotalItemCount)) {
                loading = false;
                previousTotalItemCount = totalItemCount;
                currentPage++;
            }

            // For example, with first visible item 0, 10 visible items, threshold 40 and a total
            // of 45, the sum 50 is at least 45, so page currentPage + 1 is requested.
            if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
                loading = onLoadMore(currentPage + 1, totalItemCount);
            }
        }

        public abstract boolean onLoadMore(int page, int totalItemsCount);
    }

}
