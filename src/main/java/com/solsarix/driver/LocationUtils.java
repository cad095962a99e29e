/*
 * Opens the system location-source settings screen from the given activity, using request code 0.
 */
package com.solsarix.driver;

import android.app.Activity;
import android.content.Intent;

public class LocationUtils {

	public static void showLocationSettings(Activity activity) {
		activity.startActivityForResult(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
	}


}
