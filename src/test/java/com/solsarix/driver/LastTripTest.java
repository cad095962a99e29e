package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;

/** HomeActivity's start: getTripInfo on the driver's latest ride, then the screen of its state. */
public class LastTripTest extends AppTest {
    static final String PRICES = "{\"price_per_unit_distance\":\"2.5\",\"price_per_unit_time\":\"0.5\",\"base_price\":\"10\","
            + "\"min_fare\":\"15\",\"accept\":\"1\",\"cancelcharged\":\"no\",\"firstlat\":\"24.6995,46.685\"}";

    /** Makes the ride driver 1's latest one on the server, in this state. */
    static State.Ride ride(String id, String state) {
        State.Ride r = server.rides().get(id);
        r.driverId = "1";
        r.state = state;
        r.acceptedAt = r.touchedAt = r.lastUpdatedTime = System.currentTimeMillis();
        r.addDetails = PRICES;
        return r;
    }

    static void store(String file, String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).edit().putString(key, value).commit();
    }

    /** As ReceiveRequestActivity leaves a ride it accepted: its id current, loading from the server off. */
    static void acceptedOnThisPhone(String id) {
        store("Requests2", "request_id", id);
        store("Requests2", "allowload", "false");
    }

    static Intent restart(Intent home) {
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        return nextActivity("the screen of the last trip");
    }

    @Test
    public void rideLostOnThePhoneIsFetchedAgainAndItsScreenOpens() {
        Intent home = HomeStatusTest.signIn();
        Context ctx = RuntimeEnvironment.getApplication();
        State.Ride r = ride("101", "onway");
        r.tripTime = "4:30";
        r.distanceTraveled = "6.0";
        store("Requests2", "request_id", "92");   // the phone still holds its previous ride
        Intent next = restart(home);
        assertEquals(OnMyWayActivity.class.getName(), className(next));
        assertEquals(2, next.getIntExtra("requestType", 0));
        assertEquals("101", DriverDetails.getCurrRequestId(ctx));
        assertEquals("Sara Ali", ctx.getSharedPreferences("Requests2", 0).getString("customer_name", ""));
        assertEquals("King Fahd Road, Al Olaya, Riyadh", ctx.getSharedPreferences("Requests2", 0).getString("pickup", ""));

        r.state = "arrived";
        store("Requests2", "request_id", "92");
        next = restart(home);
        assertEquals(ArrivedActivity.class.getName(), className(next));
        assertEquals("true", next.getStringExtra("loadprevstate"));

        // ended: the fare from the posted prices, 4 waiting minutes and 6 km: 10 + 0.5 x 4 + 2.5 x 6
        r.state = "ended";
        store("Requests2", "request_id", "92");
        next = restart(home);
        assertEquals(SaveRequestInfo.class.getName(), className(next));
        assertEquals(27.0, next.getDoubleExtra("fare", 0), 0);
        assertEquals("Sara Ali", next.getStringExtra("passengerName"));
    }

    @Test
    public void startedRideReopensWithItsSavedCounters() {
        Intent home = HomeStatusTest.signIn();
        acceptedOnThisPhone("101");
        SaveTrip.putRideStartedWaitingMins(RuntimeEnvironment.getApplication(), 5);
        SaveTrip.putRideStartedWaitingSecs(RuntimeEnvironment.getApplication(), 40);
        SaveTrip.putRideStartedNetDist(RuntimeEnvironment.getApplication(), 7.5);
        State.Ride r = ride("101", "started");
        r.tripTime = "6:10";
        r.distanceTraveled = "6.0";
        r.lastLatLong = "24.72,46.66";
        r.lastUpdatedTime = System.currentTimeMillis() - 130000;
        Intent next = restart(home);
        assertEquals(RideStartedAc.class.getName(), className(next));
        // the server's 6:10 (more minutes than the saved 5:40) plus the 130 s since its last update
        int seconds = next.getIntExtra("netm", 0) * 60 + next.getIntExtra("nets", 0);
        assertTrue("" + seconds, seconds >= 500 && seconds < 530);
        assertEquals(7.5, next.getDoubleExtra("netDist", 0), 0);   // the saved distance is the larger
        assertEquals(24.72, next.getDoubleExtra("lastlat", 0), 0);
        assertEquals(46.66, next.getDoubleExtra("lastlong", 0), 0);
        assertEquals(24.6995, next.getDoubleExtra("firstlat", 0), 0);
        assertEquals(46.685, next.getDoubleExtra("firstlong", 0), 0);
    }

    // The server reports every step of a ride itself, so the phone's own steps "accepted0" (accept
    // pressed, not yet answered) and "savedinfo" (trip saved, cash not yet posted) are replayed only
    // when the driver's latest ride is in a state the app does not map: here 103, which the office
    // assigned to the driver but which is still pending.

    @Test
    public void acceptPressedBeforeACrashIsPostedAgain() {
        Intent home = HomeStatusTest.signIn();
        acceptedOnThisPhone("101");
        store("File1", "tripstate1", "accepted0");
        ride("103", "pending");
        Intent next = restart(home);
        assertEquals(ReceiveRequestActivity.class.getName(), className(next));
        assertEquals(2, next.getIntExtra("requestType", 0));
        assertEquals("1", server.rides().get("101").driverId);
        assertEquals("accepted", server.rides().get("101").state);
    }

    @Test
    public void savedTripReopensTheCashScreenAfterACrash() {
        Intent home = HomeStatusTest.signIn();
        acceptedOnThisPhone("101");
        store("Requests2", "customer_name", "Sara Ali");
        store("Requests2", "customer_blnc", "12.0");
        // as PostDataTask leaves a saved trip: its state, the fare and saveRequestInfo's answer
        store("File1", "tripstate1", "savedinfo");
        store("Requests2", "lastfare", "27.0");
        DriverDetails.putSaveRequestResponse(RuntimeEnvironment.getApplication(), "{\"error\":false,\"trip_waiting_price\":\"2.00\","
                + "\"initial_waiting_price\":\"0.50\",\"total_distance_cost\":\"15.00\",\"diff_to_min_charge\":\"0.00\",\"discount_applied\":\"0.00\"}");
        ride("101", "ended");
        ride("103", "pending");
        Intent next = restart(home);
        assertEquals(CollectingCashActivity.class.getName(), className(next));
        assertEquals(27.0, next.getDoubleExtra("fare", 0), 0);
        assertEquals("aftercrash", next.getStringExtra("loadtype"));

        CollectingCashActivity cash = Robolectric.buildActivity(CollectingCashActivity.class, next).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Complete Last Payment!!!!", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, cash.findViewById(R.id.finish2).getVisibility());
        assertEquals("2.0", ((android.widget.TextView) cash.findViewById(R.id.trip_waiting_price_value)).getText().toString());
        assertEquals("15.0", ((android.widget.TextView) cash.findViewById(R.id.total_distance_cost_value)).getText().toString());
    }

    @Test
    public void refusedTripInfoIsReported() {
        Intent home = HomeStatusTest.signIn();
        server.drivers().remove("1");
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        waitForToast("Can't load last trip state! Network error!");
    }
}
