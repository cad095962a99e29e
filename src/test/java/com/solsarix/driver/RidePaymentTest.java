/*
 * Takes ride 101 through the RideSteps screens to its save and cash screens, and checks the end of
 * a trip against the test server. Saving posts the fare, distance, details and locations once. The
 * cash screen checks the amount entered, works out the passenger's credit, and on finish pays,
 * transfers and frees the driver. A refused payment leaves the driver busy, and trip info shows
 * the ride and reaches the client. The enter helper types an amount and fires the keyboard's Done
 * action, which is what the cash screen reacts to.
 */
package com.solsarix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 17 to 19: save the trip, collect the cash and pay, trip info. */
public class RidePaymentTest extends RideSteps {

    static void enter(CollectingCashActivity c, String amount) {
        EditText field = c.findViewById(R.id.collected_cash);
        field.setText(amount);
        // Setting the text alone does not run the check; the amount is only handled when the Done
        // editor action fires.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void saveTripPostsInfoDetailsAndLocationsThenOpensTheCashScreen() {
        saved();
        Intent cash = nextActivity("cash");
        assertEquals(CollectingCashActivity.class.getName(), className(cash));
        backend.State.Ride ride = server.rides().get("101");
        // The fare passed to the cash screen, and posted as appFare, is the server's farePrice
        // rounded to a whole number; for example, 23.6 becomes 24.0.
        double fare = Math.round(ride.farePrice);
        assertEquals(fare, cash.getDoubleExtra("fare", 0), 0);
        assertEquals(fare, ride.appFare, 0);
        assertEquals(ride.distanceKm, ride.appDistance, 0);
        // The distance cost travels as a two-decimal string. Locale.ROOT keeps the decimal point
        // as '.'.
        assertEquals(String.format(java.util.Locale.ROOT, "%.2f", ride.distanceCost), cash.getStringExtra("totalDistanceCost"));
        assertEquals("savedinfo", pref("File1", "tripstate1"));
        // The details and the destination are posted off the main thread, so the test waits for
        // both to reach the server.
        waitFor("details and locations", () -> !server.state().deepDetails.isEmpty() && ride.destinationLatLong != null);
        Map<String, String> deep = server.state().deepDetails.get(0);
        assertEquals("101 " + fare, deep.get("request_id") + " " + deep.get("netfare"));
        assertEquals(pref("File1", "llat"), ride.destinationLatLong);
        // The expected text uses the same double sum that drive() uses for its first fix (i = 1),
        // so the string form matches exactly.
        assertEquals((24.6995 + 0.001 * 1) + ",46.685", ride.originLatLong); // the first fix of the ride
    }

    @Test
    public void turningTheSaveScreenPostsTheTripOnlyOnce() {
        RideStartedAc r = ride();
        drive();
        click(r, R.id.end_ride);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // recreate() destroys and rebuilds the save screen, which runs its start-up again. The
        // checks below prove that the rebuild does not post the trip a second time or open a
        // second cash screen.
        Robolectric.buildActivity(SaveRequestInfo.class, nextActivity("save trip")).setup().recreate();
        assertEquals(CollectingCashActivity.class.getName(), className(nextActivity("cash")));
        appThreadsDone();
        assertEquals(1, server.state().deepDetails.size());
        // No further activity start is left after the single cash screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cashIsCheckedThenPaidTransferredAndTheDriverFreed() {
        CollectingCashActivity c = cash();
        double fare = Math.round(server.rides().get("101").farePrice);
        // The payable line shows the fare cast to int.
        assertEquals("Payable : " + (int) fare, text(c, R.id.payable));
        click(c, R.id.collect_cash_button);
        assertEquals(View.VISIBLE, c.findViewById(R.id.fare_overlay).getVisibility());
        // An amount one below the fare is refused with a toast.
        enter(c, "" + (fare - 1));
        assertTrue(ShadowToast.showedToast("Please accept amount equal to or greater than required amt, from client!"));
        // 700 is over the 500 SAR limit, so it is refused as well.
        enter(c, "700");
        assertTrue(ShadowToast.showedToast("Maximum 500 SAR can be entered!"));
        assertEquals(View.GONE, c.findViewById(R.id.finish_button).getVisibility());
        // Five over the fare gives a credit of 5.0. The prompt then changes to the amount returned
        // to the passenger, and the finish button replaces the collect button.
        enter(c, "" + (fare + 5));
        assertTrue(ShadowToast.showedToast("Credit : 5.0"));
        assertEquals("Enter the amount returned to passenger", text(c, R.id.needed_amount));
        assertEquals(View.VISIBLE, c.findViewById(R.id.finish_button).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.collect_cash_button).getVisibility());

        click(c, R.id.finish_button);
        assertEquals(MainActivity.class.getName(), className(nextActivity("start")));
        backend.State.Ride ride = server.rides().get("101");
        assertEquals("paid", ride.state);
        assertEquals(fare + 5, ride.amountPaid, 0);
        assertEquals(5, ride.clientBalance, 0);
        // addDetails is passed as the message, so a failure prints the stored details.
        assertTrue(ride.addDetails, ride.addDetails.contains("\"ride\":\"transferred\""));
        assertEquals(1, server.drivers().get("1").available);
        assertEquals("ended", pref("Requests2", "ride1"));
        assertEquals("free", pref("Requests2", "status122"));
    }

    @Test
    public void cashAddsToThePassengersCreditAndTheCashReturnedIsTakenOff() {
        Request request = new Request();
        request.setRequestId("101");
        // With a fare of 20 and an existing balance of 12, entering 13 gives a credit of 13 + 12 −
        // 20 = 5.0. Entering 3 as the cash returned then leaves 5 − 3 = 2, stored as "2.0". The
        // price extras are zeroed so they add nothing.
        Intent i = CollectingCashActivity.newIntent(app, request).putExtra("fare", 20.0).putExtra("balance", 12.0).putExtra("disc_applied", "0");
        for (String price : new String[]{"initialWaitingPrice", "totalDistanceCost", "tripWaitingPrice", "startingCost"})
            i.putExtra(price, "0");
        CollectingCashActivity c = Robolectric.buildActivity(CollectingCashActivity.class, i).setup().get();
        click(c, R.id.collect_cash_button);
        enter(c, "13");
        assertTrue(ShadowToast.showedToast("Credit : 5.0"));
        enter(c, "3");
        click(c, R.id.finish_button);
        assertEquals("2.0", pref("Requests2", "customer_blnc"));
    }

    @Test
    public void payingWithNoRequestAndNoFixToRebuildOneKeepsTheCounters() {
        Utilities.putLocation(null);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        DataObjectManager counters = new DataObjectManager(app);
        counters.addPrefInt("total_wait_min", 3);
        // With no request, no stored location and no last-known GPS fix, AfterCashCollection.start
        // leaves total_wait_min at 3.
        AfterCashCollection.start(Robolectric.buildActivity(android.app.Activity.class).get(), null, null, 5);
        assertEquals(3, counters.getPrefInt("total_wait_min"));
    }

    @Test
    public void payFareRefusedShowsTheServersMessageAndKeepsTheDriverBusy() {
        CollectingCashActivity c = cash();
        click(c, R.id.collect_cash_button);
        enter(c, "50");
        synchronized (server) {
            // The ride is marked cancelled on the server, inside a block synchronized on the
            // server, before finish is pressed, so the pay call is refused.
            server.rides().get("101").state = "cancelled";
        }
        click(c, R.id.finish_button);
        waitForToast("Error paying fare.The ride is cancelled, not ended");
        // After the refusal the driver stays unavailable (0) and ride1 stays "ongoing".
        assertEquals(0, server.drivers().get("1").available);
        assertEquals("ongoing", pref("Requests2", "ride1"));
    }

    @Test
    public void tripInfoShowsTheRideOnceAndCallsAndTextsTheClient() {
        OnMyWayActivity w = onMyWay();
        button(w.getWindow().getDecorView(), "Trip Info").performClick();
        TripInfoAc t = open(TripInfoAc.class, "trip info");
        assertEquals("Trip ID: 101", text(t, R.id.rid));
        assertEquals("Customer: Sara Ali", text(t, R.id.cname));
        assertEquals("Pickup: King Fahd Road, Al Olaya, Riyadh", text(t, R.id.pickaddr));
        assertEquals("Drop-off: Riyadh Park Mall, Al Aqiq, Riyadh", text(t, R.id.dropaddr));
        // The expected pickup time formats the server's pickupAt millis with the same pattern in
        // the default time zone.
        assertEquals("Pickup time: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(server.rides().get("101").pickupAt)), text(t, R.id.ptime));
        assertEquals("Payment: CASH", text(t, R.id.payy));
        assertEquals("Car type: ECONOMY", text(t, R.id.cartype));
        assertEquals("Notes: Gate 3, near the pharmacy", text(t, R.id.notes));
        callsAndTextsTheClient(t, R.id.call_client_button, R.id.sms_client_button);
        click(t, R.id.back);
        assertTrue(t.isFinishing());
    }
}
