/*
 * Tests HomeActivity's status bar and status toggle, and provides helpers that other tests reuse.
 * signIn drives the real login flow: it grants permissions, sends a GPS fix, refreshes the device
 * token, logs driver 1 in, picks the Lexus in ChooseCarType and returns the Home intent. fix feeds
 * GPS positions through the shadow LocationManager. The tests then check three things. Home shows
 * the stored details and flips between Free and Busy through the server. A stored free status with
 * no ride goes busy on the first tap. Pausing Home removes its GPS listener.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solsarix.driver.fcm.MyFirebaseInstanceIDService;

public class HomeStatusTest extends AppTest {

    /** Sends a GPS fix through Android's LocationManager. */
    static void fix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current time so that it looks like a fresh position.
        l.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the GPS listeners registered at that moment, so only
        // currently listening code receives it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The permissions MainActivity asks for, granted as on a phone where the app ran before. */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
    }

    /** Signs driver 1 in through Login and ChooseCarType (the Lexus) and returns the intent of the Home it opens. */
    static Intent signIn() {
        // Permissions and a fix come first, so the screens started below already have location
        // access and a position.
        grant();
        fix(24.70, 46.68);
        // Refreshing the token before login makes it available when the login is posted.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This phone and password belong to driver 1 on the fake server.
        type(login, R.id.et_login_phone, "0501234567");
        type(login, R.id.et_login_pass, "captain1");
        click(login, R.id.login_button);
        Intent chooseCar = nextActivity("ChooseCarType");
        // Login stores optstate "1" after it opens ChooseCarType, so the test waits for that
        // before building the next screen.
        waitFor("optin stored", () -> "1".equals(login.getSharedPreferences("File1", 0).getString("optstate", "")));
        ChooseCarType choose = Robolectric.buildActivity(ChooseCarType.class, chooseCar).setup().get();
        ((Spinner) choose.findViewById(R.id.spin1)).setSelection(2);
        // Idling lets the selection to position 2 reach the screen's listener before the button at
        // child index 2 of the root is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((android.view.ViewGroup) choose.findViewById(R.id.root)).getChildAt(2).performClick();
        return nextActivity("HomeActivity");
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    static int barColour(HomeActivity home) {
        // The status bar's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) home.findViewById(R.id.status_bar).getBackground()).getColor();
    }

    /** Answers the status dialog with Yes. */
    static void confirmStatusChange(HomeActivity home, int title) {
        click(home, R.id.change_status);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the dialog title against the expected string confirms that the tap asked the
        // right question, busy or free, before Yes is pressed.
        assertEquals(home.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void homeShowsStoredDetailsAndTogglesStatusThroughServer() {
        Intent intent = signIn();
        // Setting the driver to 0 first means that a later value of 1 can only come from Home's
        // makeFree at start.
        server.drivers().get("1").available = 0;
        // No unfinished ride (the latest, 92, is paid): the version check and makeFree run at start.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The wait covers both the server record and the bar's title, because the UI updates after
        // the reply.
        waitFor("makeFree at start", () -> server.drivers().get("1").available == 1 && text(home, R.id.status_bar_title).equals("Free"));
        assertEquals("Make Busy", text(home, R.id.change_status));
        assertEquals(home.getColor(R.color.green), barColour(home));
        assertEquals("free", DriverDetails.getStatus(home));

        assertEquals("Ahmad", text(home, R.id.driver_name_id));
        // The driver id is shown with an "ID : " prefix.
        assertEquals("ID : 1", text(home, R.id.timetoarr));
        assertEquals("4.80", text(home, R.id.driver_rating));
        assertEquals("LUX 5678", text(home, R.id.car_plate_number));
        assertEquals("0501234567", text(home, R.id.phone));
        // The chosen car's type "6" is shown as Business.
        assertEquals("Car type : Business", text(home, R.id.abcd));

        confirmStatusChange(home, R.string.make_busy_dialog);
        waitFor("makeBusy", () -> server.drivers().get("1").available == 0 && text(home, R.id.status_bar_title).equals("Busy"));
        assertEquals("Make Free", text(home, R.id.change_status));
        assertEquals(home.getColor(R.color.red), barColour(home));

        // A refusal (the server no longer knows the driver) shows its message and changes nothing.
        server.drivers().remove("1");
        confirmStatusChange(home, R.string.make_free_dialog);
        waitForToast("Unknown driver 1");
        // Both the title and the colour still show Busy, so a refused request leaves the UI
        // unchanged.
        assertEquals("Busy", text(home, R.id.status_bar_title));
        assertEquals(home.getColor(R.color.red), barColour(home));
    }

    @Test
    public void storedFreeDriverWithNoRideYetGoesBusyOnTheFirstTap() {
        Intent intent = signIn();
        // With driver 1 on no ride, Home's start-up posts no status, and the stored "free" decides
        // the button.
        server.rides().values().forEach(r -> r.driverId = null);   // so Home's start posts no status
        DriverDetails.putStatus(RuntimeEnvironment.getApplication(), "free");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // ride1 turning "ended" is the sign that Home's trip check has finished, so the button is
        // read after it.
        waitFor("trip check", () -> "ended".equals(home.getSharedPreferences("Requests2", 0).getString("ride1", "")));
        assertEquals("Make Busy", text(home, R.id.change_status));
        confirmStatusChange(home, R.string.make_busy_dialog);
        waitFor("makeBusy", () -> server.drivers().get("1").available == 0 && text(home, R.id.status_bar_title).equals("Busy"));
    }

    /** Home on a phone still waiting for its device token: it posts nothing. */
    static ActivityController<HomeActivity> waitingHome() {
        grant();
        RuntimeEnvironment.getApplication().getSharedPreferences("Requests2", 0).edit().putString("tokenrecvd2", "1").commit();
        // No intent is passed, so Home starts without the sign-in extras.
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @Test
    public void pausedHomeTakesNoFixesUntilItResumes() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<HomeActivity> home = waitingHome();
        // The GPS listener count is recorded while Home is resumed, to serve as the baseline.
        int resumed = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        home.pause();
        // Pausing removes exactly one GPS listener, and resuming restores the same count.
        assertEquals(resumed - 1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        home.resume();
        assertEquals(resumed, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }
}
