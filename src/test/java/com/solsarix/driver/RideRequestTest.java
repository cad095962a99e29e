/*
 * Takes ride 101's request push through the request screen to acceptance, the job screen and On My
 * Way. It also checks rejecting, missing, timeout, refusal, stale requests and a ride already
 * taken by another driver, against the test server and the app's preferences. The tests use
 * RideSteps to push and open screens. seconds() advances the main-looper clock one second at a
 * time so the countdown ticks. notified() looks through every posted notification for a matching
 * title.
 */
package com.solsarix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: the new ride request from its push, and the accepted job. */
public class RideRequestTest extends RideSteps {

    /**
     * Compares the title stored in each notification's extras under EXTRA_TITLE, and returns false
     * when no notification has that title.
     */
    boolean notified(String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
                return true;
        return false;
    }

    @Test
    public void pushShowsTheRequestWithMapDistanceAndCountdownAndAcceptTakesIt() {
        ReceiveRequestActivity r = request();
        assertEquals("King Fahd Road, Al Olaya, Riyadh", text(r, R.id.pickup_address));
        assertEquals("Riyadh Park Mall, Al Aqiq, Riyadh", text(r, R.id.dropoff_address));
        assertEquals("NOW CASH ECONOMY", text(r, R.id.request_schedule) + " " + text(r, R.id.request_payment_method) + " " + text(r, R.id.request_car_type));
        assertEquals("Distance: 1.1 km", text(r, R.id.distance));
        // The countdown starts at 20 seconds, so after 3 seconds it reads 00:17.
        assertEquals("2 mins", text(r, R.id.timee));
        GoogleMap map = map(r.getFragmentManager().findFragmentById(R.id.map_fragment));
        assertEquals(24.6995, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(46.6850, map.getCameraTarget().longitude, 1e-9);
        seconds(3);
        // Three one-second steps take the 20-second countdown down to 17.
        assertEquals("00:17", text(r, R.id.timertext));

        click(r, R.id.accept_request_button);
        Intent job = nextActivity("job screen");
        // requestType 2 reopens ReceiveRequestActivity as the job screen rather than as a new
        // request.
        assertEquals(2, job.getIntExtra("requestType", 0));
        assertEquals("accepted", server.rides().get("101").state);
        assertEquals("1", server.rides().get("101").driverId);
        assertEquals(0, server.drivers().get("1").available);
        assertEquals("accepted", pref("File1", "tripstate1"));
        // The accept time is posted off the main thread, so the test waits for it.
        waitFor("accept time posted", () -> server.rides().get("101").tripAcceptTime != null);
    }

    @Test
    public void acceptedJobShowsPickupCallsAndTextsTheClientAndSetsOffOnMyWay() {
        ReceiveRequestActivity j = job();
        assertEquals("#101", text(j, R.id.trip_no));
        assertEquals("King Fahd Road, Al Olaya, Riyadh", text(j, R.id.pickup_address));
        assertEquals("Name: Sara Ali", text(j, R.id.driver_notes));
        callsAndTextsTheClient(j, R.id.call, R.id.sms);

        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(j.findViewById(R.id.ll1));
        // Expanding the bottom sheet hides the On My Way button (INVISIBLE) and shows the hint to
        // swipe down; collapsing it brings the button back. Each change is given one second to
        // settle.
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        seconds(1);
        assertEquals(View.INVISIBLE, j.findViewById(R.id.on_my_way_button).getVisibility());
        assertEquals("Swipe down to hide", text(j, R.id.btmtxt1));
        sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        seconds(1);
        assertEquals(View.VISIBLE, j.findViewById(R.id.on_my_way_button).getVisibility());

        click(j, R.id.on_my_way_button);
        Intent onMyWay = nextActivity("on my way");
        assertEquals(OnMyWayActivity.class.getName(), className(onMyWay));
        // The On My Way screen is started with isDriverOnHisWay set to 0.
        assertEquals(0, onMyWay.getIntExtra("isDriverOnHisWay", 1));
        assertTrue(j.isFinishing());
    }

    @Test
    public void rejectAsksFirstThenCountsTheRejectionAndGoesHome() {
        ReceiveRequestActivity r = request();
        click(r, R.id.reject_request_button);
        answer(AlertDialog.BUTTON_POSITIVE); // No
        // Refusing the first confirmation keeps the request screen open.
        assertFalse(r.isFinishing());
        click(r, R.id.reject_request_button);
        answer(AlertDialog.BUTTON_NEGATIVE); // Yes
        Intent home = nextActivity("home");
        assertEquals(HomeActivity.class.getName(), className(home));
        assertEquals("You rejected request", home.getStringExtra("finistate"));
        waitFor("rejection counted", () -> server.drivers().get("1").rejected == 1);
        assertEquals("ended", pref("Requests2", "ride1"));
        assertEquals("rejected", pref("File1", "tripstate1"));
        // A rejection is counted against the driver but leaves the ride pending on the server.
        assertEquals("pending", server.rides().get("101").state);
    }

    @Test
    public void requestLeftUnansweredIsMissedMakesTheDriverBusyAndCountsIt() {
        ReceiveRequestActivity r = request();
        // 21 seconds passes the 20-second countdown, so the request counts as missed. The screen
        // finishes, a "Missed Request!" notification is posted, and the driver is made
        // unavailable.
        seconds(21);
        assertTrue(r.isFinishing());
        assertTrue(notified("Missed Request!"));
        waitFor("missed counted", () -> server.drivers().get("1").missed == 1 && server.drivers().get("1").available == 0);
        assertEquals("neglected", pref("Requests2", "request_accrejneg"));
        assertEquals("ended", pref("Requests2", "ride1"));
        assertEquals("pending", server.rides().get("101").state);
    }

    @Test
    public void aTimeoutOfAMinuteAddsItToTheCountdownAndTheSameRequestReopenedCountsDownWhatIsLeft() {
        // A timeout of "60" is added to the 20-second countdown, which then starts at 01:20.
        app.getSharedPreferences("File1", 0).edit().putString("timeout", "60").commit();
        ReceiveRequestActivity r = request();
        assertEquals("01:20", text(r, R.id.timertext));
        // Backdating the request time by 70 s leaves 80 − 70 = 10 s for the reopened screen.
        DriverDetails.putRequestTime(app, "" + (System.currentTimeMillis() / 1000 - 70));
        ReceiveRequestActivity again = start(new Intent(app, ReceiveRequestActivity.class));
        waitFor("request shown again", () -> text(again, R.id.pickup_address).length() > 0);
        assertTrue(text(again, R.id.timertext), text(again, R.id.timertext).startsWith("00:")); // 00:10 less the seconds the reopening took
        seconds(21);
        // The first screen counts down on its own time, 80 − 21 = 59 s, while the reopened screen,
        // which had about 10 s, has been missed and finished.
        assertEquals("00:59", text(r, R.id.timertext));
        assertTrue(again.isFinishing());
        waitFor("missed counted", () -> server.drivers().get("1").missed == 1);
    }

    @Test
    public void aReturningClientsRequestIsForNow() {
        server.rides().get("101").later = true; // this server sends completed_request from its later flag
        assertEquals("NOW", text(request(), R.id.request_schedule));
    }

    @Test
    public void aRequestTheServerRefusesClosesTheScreen() {
        // Pushes request 999, which this test expects the server to refuse.
        push("999", 0);
        ReceiveRequestActivity refused = open(ReceiveRequestActivity.class, "refused request screen");
        waitFor("screen closed", refused::isFinishing);
    }

    @Test
    public void acceptAndRejectOfARequestLeftHoursOpenAreRefused() {
        ReceiveRequestActivity r = request();
        // Backdating the request time by six hours makes both accept and reject refused with a
        // message. The ride stays pending and no rejection is counted.
        DriverDetails.putRequestTime(app, "" + (System.currentTimeMillis() / 1000 - 6 * 3600));
        click(r, R.id.reject_request_button);
        assertEquals("You are not allowed to take any action on this request now!", nextActivity("home").getStringExtra("finistate"));
        click(r, R.id.accept_request_button);
        assertEquals("You are not allowed to receive this request now!", nextActivity("home").getStringExtra("finistate"));
        assertEquals("pending", server.rides().get("101").state);
        assertEquals(0, server.drivers().get("1").rejected);
    }

    @Test
    public void rideAnotherDriverHasGivesItsDialogThenHome() {
        // The ride is already accepted by driver 2, so accepting it shows the
        // assigned-to-another-driver dialog and leaves the ride with driver 2.
        server.rides().get("101").driverId = "2";
        server.rides().get("101").state = "accepted";
        click(request(), R.id.accept_request_button);
        // Prefixing "" turns a missing title into the text "null", so the comparison stays false
        // until the dialog appears.
        waitFor("dialog", () -> "TRIP ASSIGNED TO ANOTHER DRIVER!!!".equals("" + shadowOf(dialog()).getTitle()));
        assertEquals("ended", pref("Requests2", "ride1"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), className(nextActivity("home")));
        assertEquals("2", server.rides().get("101").driverId);
    }

    @Test
    public void pushesAreTurnedAwayWhileARideRunsOrWhenStaleAndWelcomeAgainAfterExit() {
        ReceiveRequestActivity r = request();
        // While the request screen is open, another push starts no activity and posts a busy
        // notification instead.
        push("103", 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(notified("Your status is busy!77:"));

        r.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE); // Exit
        assertTrue(ShadowToast.showedToast(r.getString(R.string.exited)));
        assertEquals("ended", pref("Requests2", "ride1"));
        // After exiting, a push 400 s old still starts nothing, but a fresh push opens the request
        // screen again.
        push("103", 400);
        assertNull(shadowOf(app).getNextStartedActivity());
        push("103", 0);
        assertEquals(ReceiveRequestActivity.class.getName(), className(nextActivity("next request")));
    }
}
