/*
 * Checks the upcoming-trips list, UpcomingTripsAc, opened from the navigation drawers of
 * ProfileActivity and TripReportActivity. openMyTrips clicks drawer item 4, asserts that the
 * started intent targets UpcomingTripsAc and builds that activity from the intent. The list fills
 * after a server fetch, so the tests wait for an adapter before reading it. Position 0 of the
 * adapter is a header row, and trips start at position 1.
 */
package com.solsarix.driver;

import static com.solsarix.driver.UpcomingRideTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22: My Trips, from the drawers of Profile and Trip report. */
public class MyTripsTest extends AppTest {

    static UpcomingTripsAc openMyTrips(android.app.Activity from, int drawerList) {
        shadowOf((ListView) from.findViewById(drawerList)).performItemClick(4); // "My Trips"
        Intent trips = nextActivity("My Trips");
        assertEquals(UpcomingTripsAc.class.getName(), className(trips));
        return Robolectric.buildActivity(UpcomingTripsAc.class, trips).setup().get();
    }

    static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void upcomingTripsListedAndRowOpensItsReport() {
        loggedIn();
        // Ride 102 is assigned to driver 1 and accepted, which makes it the one upcoming trip: a
        // count of 2 is the header plus this row.
        server.rides().get("102").driverId = "1";
        server.rides().get("102").state = "accepted";
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        UpcomingTripsAc trips = openMyTrips(profile, R.id.left_drawer_profile);
        ListView list = trips.findViewById(R.id.my_trips_list);
        waitFor("trips listed", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Client Name", cell(header, R.id.my_trips_list_details));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Omar Hassan", cell(row, R.id.my_trips_list_details));
        assertEquals(UpcomingRideTest.PICKUP_102, cell(row, R.id.my_trips_list_distance));
        // the header's bold black row, recycled for a trip, shows it as plain as a new row
        TextView fresh = row.findViewById(R.id.my_trips_list_date);
        // Passes the header's view as the convertView for a trip row, to check that the adapter
        // resets the header's bold type and colour when it reuses the view.
        TextView reused = list.getAdapter().getView(1, header, list).findViewById(R.id.my_trips_list_date);
        assertFalse(reused.getTypeface() != null && reused.getTypeface().isBold());
        assertEquals(fresh.getCurrentTextColor(), reused.getCurrentTextColor());

        // Position 1 is the first trip, so the report is opened for ride 102.
        shadowOf(list).performItemClick(1);
        Intent report = nextActivity("trip report");
        assertEquals(TripReportActivity.class.getName(), className(report));
        assertEquals("102", report.getStringExtra("requestId"));

        TripReportActivity reportActivity = Robolectric.buildActivity(TripReportActivity.class, report).setup().get();
        // Opens the same list again from the trip report's drawer, to show that this second way in
        // also loads.
        UpcomingTripsAc again = openMyTrips(reportActivity, R.id.left_drawer_trip);
        waitFor("trips listed again", () -> ((ListView) again.findViewById(R.id.my_trips_list)).getAdapter() != null);
    }

    @Test
    public void noAnswerShowsMessage() {
        loggedIn();
        // With the backend stopped, the list's fetch fails and the connection toast appears.
        server.stop();
        try {
            Robolectric.buildActivity(UpcomingTripsAc.class).setup();
            waitForToast("Unable to connect to server at the moment. Please try again later");
        } finally {
            // Restarts the backend in finally and stores it in the shared server field, so later
            // tests have a live backend even if this one fails.
            server = backend.Backend.start();
        }
    }
}
