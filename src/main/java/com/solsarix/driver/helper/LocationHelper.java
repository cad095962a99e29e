/*
 * Reports location as off only when both the GPS and network providers are disabled. It also
 * offers a dialog that cannot be cancelled by tapping away, whose OK hands off to LocationUtils to
 * open the system location settings.
 */
package com.solsarix.driver.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.util.Log;

import com.solsarix.driver.LocationUtils;

/**
 * Checks whether location is switched on and asks the driver to switch it on.
 */
public class LocationHelper {

    /**
     * True when neither the GPS nor the network provider is enabled.
     */
    public static boolean isLocationDisabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // With no LocationManager at all, location is treated as disabled.
        if (lm == null)
            return true;
        boolean gps = false;
        boolean network = false;
        // Each provider is queried in its own try. An exception from one, for example a provider
        // the device lacks, leaves that flag false and still checks the other.
        try {
            gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.d("LocationHelper", "gps: " + e);
        }
        try {
            network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.d("LocationHelper", "network: " + e);
        }
        // GPS off and network on gives !false && !true, which is false, so location counts as on.
        return !gps && !network;
    }

    /**
     * OK opens the system location settings through LocationUtils.
     */
    public static void showLocationEnableDialog(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Location is off");
        dialogBuilder.setMessage("Please enable location to receive requests.");
        // Back presses and outside taps don't dismiss the dialog. The driver has to pick OK or
        // Cancel.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LocationUtils.showLocationSettings(activity);
            }
        });
        // The Cancel listener is empty, and the button's standard dismissal closes the dialog.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }
}
