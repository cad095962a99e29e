/*
 * Entry screen that checks location settings and runtime permissions, then routes to the home,
 * login or blocked screen. On Android M and later it collects the location, storage and phone
 * permissions still missing and requests them together with code 277. onRequestPermissionsResult
 * then requires fine location, storage write and call phone to continue, and otherwise closes. On
 * older versions it goes straight to startHome, which picks the target from the stored login id,
 * the saved app version and a blocked flag, passes on two extras, starts the target and finishes.
 */
package com.solsarix.driver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.solsarix.driver.helper.LocationHelper;
import com.solsarix.driver.service.Service30sec;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Hold the latest checkSelfPermission results; onRequestPermissionsResult refreshes them
     * before deciding.
     */
    private int hasLocationPermission;
    private int hasCallPermission;
    private int hasStorageWritePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Test.decode("701011792823411101701997927");

        try {
            setContentView(R.layout.activity_main);
            if (LocationHelper.isLocationDisabled(this)) {
                LocationHelper.showLocationEnableDialog(this);
            }
        } catch (Exception e) {
            // Errors here are reported, but the permission checks below still run.
            NotiUtils.sendNot(getApplicationContext(), "Exception1Main", ":" + e);
            e.printStackTrace();
        }
        // Runtime permission prompts exist only from Android M; earlier versions grant permissions
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCallPermission = checkSelfPermission(android.Manifest.permission.CALL_PHONE);
            hasLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);

            hasStorageWritePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<String>();
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                Log.d("adding", ":loca");
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Coarse location is requested here, but onRequestPermissionsResult does not check it
            // again.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (hasStorageWritePermission != PackageManager.PERMISSION_GRANTED) {
                Log.d("adding", ":strREAD");
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasCallPermission != PackageManager.PERMISSION_GRANTED) {
                Log.d("adding", ":call");
                permissions.add(android.Manifest.permission.CALL_PHONE);
            }
            if (!permissions.isEmpty()) {
                // Code 277 ties this request to the case handled in onRequestPermissionsResult; if
                // only CALL_PHONE is missing, the array holds just that one permission.
                requestPermissions(permissions.toArray(new String[permissions.size()]), 277);
            } else {
                // Nothing is missing, so routing goes ahead without a prompt.
                startHome();
            }
        } else {
            try {
                // On older versions an error from startHome is only toasted, and this screen stays
                // open.
                writetofile("in else starthome caLING");
                startHome();
            } catch (Exception e) {
                Toast.makeText(this, "err" + e, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void writetofile(String started) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("called", ":1");
        switch (requestCode) {
            case 277: {
                // The state is read again instead of using grantResults, so permissions granted
                // earlier also count.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    hasStorageWritePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    hasCallPermission = checkSelfPermission(android.Manifest.permission.CALL_PHONE);

                }
                // All three must be granted; denying only storage still shows the toast and ends
                // the activity.
                if (hasLocationPermission == PackageManager.PERMISSION_GRANTED && hasStorageWritePermission == PackageManager.PERMISSION_GRANTED && hasCallPermission == PackageManager.PERMISSION_GRANTED) {

                    startHome();

                } else {
                    Toast.makeText(this, "You didnt grant all permissions. Please grant them in settings or next time you open the app.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }

            default: {

            }
        }
    }

    /**
     * Defaults to HomeActivity and switches to LoginActivity unless a real login id is stored and
     * the saved version matches the current one.
     */
    private void startHome() {
        writetofile("In starthome");
        Intent i = new Intent(MainActivity.this, HomeActivity.class);
        // def555 is the fallback when no id is stored; the check below treats -1 the same way.
        String id = getSharedPreferences("loginCredentials", MODE_PRIVATE).getString("id", "def555");
        Log.e("in main b3", ":running:" + ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class));
        String savedVersion = getSharedPreferences("File1", MODE_PRIVATE).getString("version", "def555");
        // With id 42 and a matching version, the intent stays on HomeActivity; after a version
        // change it goes to LoginActivity, since only a new login saves the version again.
        if (!id.equals("def555") && !id.equals("-1") && savedVersion.equals(Versionutils.getVersion())) {

        } else {
            // The background service is stopped before the driver is sent to login.
            if (ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class)) {

                ServiceUtils.stopService(MainActivity.this, Service30sec.class);
            }
            i = new Intent(MainActivity.this, LoginActivity.class);
            // The stored car choice is reset to 0 on this path.
            DriverDetails.putCarChosen(getApplicationContext(), "0");
        }


        // The "wrongfare" and "chargecancel" extras are passed on to whichever screen is chosen.
        if (getIntent().getStringExtra("wrongfare") != null) {
            // Only the presence of wrongfare matters; it is passed on as yes.
            i.putExtra("wrongfare", "yes");
        }
        if (getIntent().getStringExtra("chargecancel") != null) {
            i.putExtra("chargecancel", getIntent().getStringExtra("chargecancel"));
        }
        Log.d("stafroMain", ":" + id);

        if (getSharedPreferences("File1", MODE_PRIVATE).getString("blocked", "no").equals("yes")) {
            // A blocked flag overrides both earlier choices and drops the extras, because a new
            // intent replaces i.
            i = new Intent(MainActivity.this, BlockedActivity.class);
        }
        Log.e("in main after", ":running:" + ServiceUtils.isMyServiceRunning(getApplicationContext(), Service30sec.class));

        startActivity(i);
        // Finishing removes this screen, so Back does not return to it.
        finish();
    }

    private void startOnlyIfAppVersionCorrect() {

    }


}
