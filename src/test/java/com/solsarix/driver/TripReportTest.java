/*
 * Tests the trip report screen against the in-process server. It is opened from payment history
 * for a finished trip, by id for a cancelled one, with the server gone, and through its side
 * drawer. Report fields fill in after setup, so open waits for the booking number before any field
 * is read. reportOf logs in driver 1 and passes the id under both extras the screen reads.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import backend.State.Ride;

public class TripReportTest extends AppTest {

    /** The report opened with this intent, once its trip fields have arrived. */
    static TripReportActivity open(Intent intent) {
        TripReportActivity t = Robolectric.buildActivity(TripReportActivity.class, intent).setup().get();
        waitFor("trip report", () -> text(t, R.id.booking_trip_report).length() > 0);
        return t;
    }

    /** Opened as My Trips opens it: the trip id only. */
    static Intent reportOf(String requestId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        return new Intent(RuntimeEnvironment.getApplication(), TripReportActivity.class)
                .putExtra("requestId", requestId).putExtra("ano", requestId);
    }

    static String text(TripReportActivity t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    @Test
    public void openedFromPaymentHistoryShowsTheTripFieldsAndItsEarnings() {
        PaymentHistoryActivity history = PaymentHistoryTest.open();
        // Clicks the row at position 2, the third, whose report is trip 91. The intent history
        // starts carries the net earning that the report must repeat.
        PaymentHistoryTest.list(history).performItemClick(null, 2, 2);
        Intent intent = nextActivity("trip report");
        TripReportActivity t = open(intent);

        assertEquals("Trip #91", text(t, R.id.captain_name_profile));
        assertEquals("91", text(t, R.id.booking_trip_report));
        assertEquals("Lexus ES 2022", text(t, R.id.car_trip_report));
        assertEquals("Business", text(t, R.id.car_type_trip_report));
        assertEquals("LUX 5678", text(t, R.id.car_number_trip_report));
        assertEquals("15 Km", text(t, R.id.distance_trip_report));
        assertEquals("29 min", text(t, R.id.duration_trip_report));
        assertEquals("3 min", text(t, R.id.initial_wait_trip_report));
        assertEquals("Two suitcases", text(t, R.id.driver_notes_trip_report));
        assertEquals("15", text(t, R.id.starting_fare_trip_report));
        assertEquals("WELCOME5", text(t, R.id.promo_code_trip_report));
        assertEquals("5.00", text(t, R.id.promo_payment_trip_report));
        assertEquals(View.GONE, t.findViewById(R.id.cancellation_fee_layout).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.cancelled_by_driver_layout).getVisibility());

        String net = intent.getStringExtra("netearn");
        assertEquals(net, text(t, R.id.netearn));
        // The fare text keeps a trailing space, and the deduction of 9.75 is 15% of the 65.00
        // fare.
        assertEquals("SAR 65.00 ", text(t, R.id.fareamt));
        assertEquals("- SAR 9.75", text(t, R.id.jahzamt));
        assertEquals("SAR " + net, text(t, R.id.totalamt));
    }

    @Test
    public void cancelledTripShowsItsCancellationRowsAndNoEarnings() {
        // Ride 101 is turned into a client cancellation with a fee of 25 before the screen is
        // opened.
        Ride r = server.rides().get("101");
        r.driverId = "1";
        r.state = "transferred";
        r.cancelledAt = System.currentTimeMillis();
        r.cancelledByClient = true;
        r.cancellationFee = 25;
        TripReportActivity t = open(reportOf("101"));

        assertEquals("101", text(t, R.id.booking_trip_report));
        assertEquals(View.VISIBLE, t.findViewById(R.id.cancellation_fee_layout).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.cancelled_by_driver_layout).getVisibility());
        assertEquals("25", text(t, R.id.cancellation_fee_trip_report));
        // Because the client cancelled, both cancellation rows are visible but the driver's row
        // shows 0, and the earnings fields stay empty.
        assertEquals("0", text(t, R.id.cancelled_by_driver_trip_report));
        assertEquals("Gate 3, near the pharmacy", text(t, R.id.driver_notes_trip_report));
        assertEquals("", text(t, R.id.netearn));
        assertEquals("", text(t, R.id.fareamt));
    }

    @Test
    public void noAnswerFromTheServerIsToldInAToast() {
        Intent intent = reportOf("91");
        // The server is stopped before the screen is built, so its very first request gets no
        // answer.
        server.stop();
        server = null; // the next test starts a fresh one
        Robolectric.buildActivity(TripReportActivity.class, intent).setup();
        waitForToast("Unable to connect to server at the moment. Please try again later");
    }

    @Test
    public void drawerOpensMyTripsAndProfileAndSignsOut() {
        TripReportActivity t = open(reportOf("92"));
        Context ctx = RuntimeEnvironment.getApplication();
        ListView drawer = t.findViewById(R.id.left_drawer_trip);
        // Drawer positions are looked up by their labels in drawer_options, so the test holds for
        // any order of the options.
        String[] options = t.getResources().getStringArray(R.array.drawer_options);
        click(t, R.id.drawer_button_trip);

        drawer.performItemClick(null, Arrays.asList(options).indexOf("My Trips"), 0);
        assertEquals(UpcomingTripsAc.class.getName(), className(shadowOf(t).getNextStartedActivity()));
        drawer.performItemClick(null, Arrays.asList(options).indexOf("Profile"), 0);
        assertEquals(ProfileActivity.class.getName(), className(shadowOf(t).getNextStartedActivity()));

        drawer.performItemClick(null, Arrays.asList(options).indexOf("Sign Out"), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Out?", shadowOf(dialog).getTitle().toString());
        // In this dialog the negative button declines. After the looper is idled the dialog is
        // closed, nothing is started and the stored id is still "1".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, dialog.isShowing());
        assertNull(shadowOf(t).getNextStartedActivity());
        assertEquals("1", ctx.getSharedPreferences("loginCredentials", 0).getString("id", ""));

        drawer.performItemClick(null, Arrays.asList(options).indexOf("Sign Out"), 0);
        // The positive button confirms: main is started, the id becomes "-1" and the report
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), className(shadowOf(t).getNextStartedActivity()));
        assertEquals("-1", ctx.getSharedPreferences("loginCredentials", 0).getString("id", ""));
        assertEquals(true, t.isFinishing());
    }
}
