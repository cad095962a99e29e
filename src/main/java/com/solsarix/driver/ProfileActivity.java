/*
 * Shows the signed-in driver's profile from the "loginCredentials" preferences and offers a side
 * drawer for trips, payment history and sign-out. onCreate does all the work: it binds the views,
 * fills them from stored values, wires the drawer and back button, loads the profile picture and
 * switches the layout to right-to-left when the stored language is "ar". Utilities.driverPrefs is
 * a shared static that this activity points at the same preferences file on each creation.
 */
package com.solsarix.driver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class ProfileActivity extends AppCompatActivity {

    DrawerLayout drawer;
    ListView drawerList;
    ImageButton drawerButton;
    String [] options;

    TextView captainName,captainID,status,rating,carModel,carID,licensePlate;


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * RequiresApi matches getLayoutDirection and setLayoutDirection below, which need API level
     * 17.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Sets the shared static handle that every profile read below goes through; it stays set
        // after this activity ends.
        Utilities.driverPrefs = getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);

        findViewById(R.id.iv1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back image returns to HomeActivity and finishes this screen so it does not
                // remain on the back stack.
                Intent i=new Intent(getApplicationContext(),HomeActivity.class);
                startActivity(i);
                finish();
            }
        });

        captainName = (TextView) findViewById(R.id.captain_name_profile);
        captainID = (TextView) findViewById(R.id.captain_id_profile);
        status = (TextView) findViewById(R.id.status_profile);
        rating = (TextView) findViewById(R.id.rating_profile);
        carModel = (TextView) findViewById(R.id.car_model_profile);
        carID = (TextView) findViewById(R.id.car_id_profile);
        licensePlate = (TextView) findViewById(R.id.license_plate_profile);

        // Missing keys show as empty text; with both names missing the label is a single space.
        captainName.setText(Utilities.driverPrefs.getString("first_name", "") + " " + Utilities.driverPrefs.getString("last_name", ""));
        captainID.setText(Utilities.driverPrefs.getString("id", ""));
        // A missing is_available key, like a missing driver_type below, passes -1 to the Utilities
        // mapping, which decides the label for that case.
        status.setText(Utilities.getDriverStatus(Utilities.driverPrefs.getInt("is_available", -1)));
        // Formats with the default locale, so a stored 4.5 shows as "4.50", and some locales show
        // a comma as the decimal separator.
        rating.setText("" + String.format("%.2f", Utilities.driverPrefs.getFloat("driver_rating", 0)));
        carModel.setText(Utilities.driverPrefs.getString("car_model", ""));
        carID.setText(Utilities.getDriverType(Utilities.driverPrefs.getInt("driver_type", -1)));
        licensePlate.setText(Utilities.driverPrefs.getString("car_number",""));








        drawer=(DrawerLayout)findViewById(R.id.drawer_layout_profile);
        drawerList=(ListView)findViewById(R.id.left_drawer_profile);
        drawerButton=(ImageButton)findViewById(R.id.drawer_button_profile);
        options = getResources().getStringArray(R.array.drawer_options);
        drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, R.id.drawer_list_string, options));
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Cases compare the item's displayed text from the drawer_options array, so an
                // entry whose text differs from these English literals matches no case and the
                // click does nothing.
                String option=options[position];
                AlertDialog.Builder dialog;
                switch (option) {
                    // My Trips and Payment History close the drawer and open a new screen without
                    // finishing this one.
                    case "My Trips":
                        drawer.closeDrawer(Gravity.START);
                        Intent myTripsIntent=new Intent(ProfileActivity.this,UpcomingTripsAc.class);
                        startActivity(myTripsIntent);
                        break;
                    case "Payment History":
                        drawer.closeDrawer(Gravity.START);
                        Intent paymentHistoryIntent=new Intent(ProfileActivity.this,PaymentHistoryActivity.class);
                        startActivity(paymentHistoryIntent);
                        break;
                    case "Sign Out":
                        // Sign Out asks for confirmation first; the drawer stays open until OK is
                        // pressed, and Cancel only lets the dialog close.
                        dialog=new AlertDialog.Builder(ProfileActivity.this);
                        dialog.setTitle("Sign Out?");
                        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                drawer.closeDrawer(Gravity.START);
                                Utilities.SignOut(ProfileActivity.this);
                            }
                        });
                        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        dialog.show();
                        break;
                }
            }
        });
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!drawer.isDrawerOpen(Gravity.START)) {
                    drawer.openDrawer(Gravity.START);
                }
                else{
                    drawer.closeDrawer(Gravity.START);
                }
            }
        });


        // Reads the same loginCredentials file again; an empty or absent picture URL leaves the
        // image view as the layout defines it.
        SharedPreferences sp=getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
        String pictureurl = sp.getString("picture","");

        if(!pictureurl.equals("")){
            Glide.with(this).load(pictureurl).into((ImageView)findViewById(R.id.cptimage));
        }
        // Only switches direction when the layout is currently left-to-right, so an already
        // mirrored layout is left alone; any other language value keeps the default direction.
        if(Utility.getStringSharedPreferences(getApplicationContext(), "languagepref").equals("ar")){
            if(getWindow().getDecorView().getLayoutDirection() ==View.LAYOUT_DIRECTION_LTR) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
