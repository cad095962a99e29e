/*
 * Tests the driver's side of a ride, from the on-my-way screen through arrival to the running
 * ride. It runs in Robolectric against an in-process server, and the tests both edit and read that
 * server's ride "101" and driver "1" records. Each test reaches a screen through steps inherited
 * from RideSteps, acts on it, and checks the outcome in one or more of four places: the server's
 * record, the app's shared preferences, the next started activity or service, and toasts or
 * dialogs. Several tests destroy a screen or service, read a counter, wait, then read it again to
 * prove nothing kept counting.
 */
package com.solsarix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.solsarix.driver.service.InitialWaitManagmentService;
import com.solsarix.driver.service.TripStartedManagerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Jobs 14 to 16: on my way, arrived, the ride. */
public class RideTripTest extends RideSteps {

    /**
     * Reports whether a service of the given class was started by draining Robolectric's queue of
     * started-service intents. Every intent it reads is consumed, so a later call does not see the
     * same start again. It stops at the first match and leaves later intents queued, and it
     * returns false once the queue is empty.
     */
    boolean started(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    @Test
    public void onMyWayPostsShowsTheRouteCallsTextsNavigatesAndACancelledRideGoesHome() {
        OnMyWayActivity w = onMyWay();
        assertEquals("Customer: Sara Ali", text(w, R.id.cname));
        assertEquals("#101", text(w, R.id.trip_id));
        GoogleMap map = map(w.getSupportFragmentManager().findFragmentById(R.id.map));
        assertEquals("Pickup Location", map.getMarkers().get(0).getTitle());
        // The route is drawn after the screen is set up, so the test waits for exactly one
        // polyline before reading its points. Its last point has the same latitude as the
        // navigation target checked below.
        waitFor("route", () -> map.getPolylines().size() == 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(24.69, route.get(0).latitude, 1e-9);
        assertEquals(24.6995, route.get(route.size() - 1).latitude, 1e-9);

        callsAndTextsTheClient(w, R.id.call, R.id.sms);
        button(w.getWindow().getDecorView(), "Navigate").performClick();
        assertEquals("google.navigation:q=24.6995,46.685", nextActivity("navigation").getData().toString());
        button(w.getWindow().getDecorView(), "Trip Info").performClick();
        assertEquals(TripInfoAc.class.getName(), className(nextActivity("trip info")));

        // With the ride still live, 15 seconds pass without any screen being opened. Only after
        // the client cancels does the next 15-second wait lead to the home screen with the
        // cancellation message.
        seconds(15);
        assertNull(shadowOf(app).getNextStartedActivity());
        cancelledByClient();
        seconds(15);
        Intent home = nextActivity("home");
        assertEquals(HomeActivity.class.getName(), className(home));
        assertEquals("The client cancelled the ride", home.getStringExtra("finistate"));
        assertEquals("ended", pref("Requests2", "ride1"));
        assertEquals("def111", pref("File1", "tripstate1"));
    }

    /**
     * Marks ride 101 as cancelled by its client, setting state, time and flag inside one block
     * synchronized on the server object, which the app's own threads may be reading meanwhile.
     */
    void cancelledByClient() {
        synchronized (server) {
            server.rides().get("101").state = "cancelled";
            server.rides().get("101").cancelledAt = System.currentTimeMillis();
            server.rides().get("101").cancelledByClient = true;
        }
    }

    @Test
    public void onMyWayForARideCancelledMeanwhileShowsTheRefusalAndGoesHome() {
        ReceiveRequestActivity j = job();
        // The client cancels before the driver taps on my way, so on my way is refused and the
        // server's message arrives as a toast.
        cancelledByClient();
        click(j, R.id.on_my_way_button);
        open(OnMyWayActivity.class, "on my way");
        waitForToast(":Request 101 was cancelled");
        assertEquals("The client cancelled the ride", nextActivity("home").getStringExtra("finistate"));
    }

    @Test
    public void arrivedIsRefusedWhileTheCarMovesAndConfirmedOnceStopped() {
        OnMyWayActivity w = onMyWay();
        // The third argument is a speed in metres per second, as the 72 km/h note for 20 shows.
        // Here 15 m/s, or 54 km/h, brings the still-moving dialog, while 0 lets the arrival
        // question be asked.
        fix(24.6995, 46.685, 15);
        click(w, R.id.on_my_way_button);
        assertEquals(w.getString(R.string.car_still_moving_dialog), shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        fix(24.6995, 46.685, 0);
        click(w, R.id.on_my_way_button);
        answer(AlertDialog.BUTTON_POSITIVE); // No
        // Declining keeps the screen open, so a second tap asks again, and this time the answer
        // opens the arrived screen and finishes this one.
        assertFalse(w.isFinishing());
        click(w, R.id.on_my_way_button);
        answer(AlertDialog.BUTTON_NEGATIVE); // Yes
        assertEquals(ArrivedActivity.class.getName(), className(nextActivity("arrived")));
        assertTrue(w.isFinishing());
        assertNotNull(pref("Requests2", "arriv_at"));
    }

    /** The device with no location fix at all. */
    void noFix() {
        // Clears both places a fix can come from: the app's stored location and the shadow
        // location manager's last GPS fix.
        Utilities.putLocation(null);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    }

    @Test
    public void withoutAFixArrivedIsStillAskedAndARideThatCannotBeRebuiltClosesOnMyWay() {
        OnMyWayActivity w = onMyWay();
        Request ride = CreateRequest.createRequest(w);
        noFix();
        click(w, R.id.on_my_way_button);
        answer(AlertDialog.BUTTON_NEGATIVE); // Yes
        assertEquals(ArrivedActivity.class.getName(), className(nextActivity("arrived")));
        // The ride handed over while the map gets ready, and a recovery with no ride to post on my way for.
        assertTrue(RideSteps.<OnMyWayActivity>start(OnMyWayActivity.newIntent(app, ride)).isFinishing());
        assertTrue(RideSteps.<OnMyWayActivity>start(OnMyWayActivity.newIntent(app, null).putExtra("isDriverOnHisWay", 0)).isFinishing());
        assertTrue(ShadowToast.showedToast("Invalid request!"));
    }

    @Test
    public void onMyWayPausedAndResumedPollsOnlyOnce() {
        click(job(), R.id.on_my_way_button);
        ActivityController<OnMyWayActivity> w = Robolectric.buildActivity(OnMyWayActivity.class, nextActivity("on my way")).setup();
        reached("onway", "onmyway");
        // Five seconds in, the screen is paused and resumed. Once the app's threads settle, the
        // cancellation must lead home exactly once; the empty queue at the end shows no second
        // poll opened another home screen.
        seconds(5);
        w.pause().resume();
        appThreadsDone();
        cancelledByClient();
        seconds(15);
        assertEquals(HomeActivity.class.getName(), className(nextActivity("home")));
        appThreadsDone();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void arrivedWarnsWhenTheCarDrivesOffAndItsCounterEndsWithTheScreen() {
        arrived();
        fix(24.70, 46.685, 20); // 72 km/h
        seconds(1);
        assertEquals(app.getString(R.string.warning_forgot_start_ride), shadowOf(dialog()).getMessage().toString());
        // A second arrived screen, built through its lifecycle controller so it can be destroyed.
        // Its waiting counter is read after destroy and must show the same text two seconds later.
        ActivityController<ArrivedActivity> a = Robolectric.buildActivity(ArrivedActivity.class).setup();
        seconds(2);
        a.destroy();
        String counted = text(a.get(), R.id.initial_waiting);
        seconds(2);
        assertEquals(counted, text(a.get(), R.id.initial_waiting));
    }

    @Test
    public void theWaitServiceStartedTwiceStopsCountingWhenDestroyed() throws InterruptedException {
        // Two start commands, ids 1 and 2, reach one service instance before it is destroyed. The
        // real 1.5 s sleeps give any surviving timer thread time to raise the stored
        // initial_wait_sec, and equal readings show none did.
        ServiceController<InitialWaitManagmentService> s = Robolectric.buildService(InitialWaitManagmentService.class).create().startCommand(0, 1).startCommand(0, 2);
        s.destroy();
        Thread.sleep(1500);
        int counted = app.getSharedPreferences("jhaz_pref", 0).getInt("initial_wait_sec", 0);
        Thread.sleep(1500);
        assertEquals(counted, app.getSharedPreferences("jhaz_pref", 0).getInt("initial_wait_sec", 0));
    }

    @Test
    public void arrivedPostsCountsTheWaitAndStartRideConfirmOpensTheRide() {
        ArrivedActivity a = arrived();
        assertTrue(started(InitialWaitManagmentService.class));
        assertEquals("101", text(a, R.id.tvid));
        seconds(3);
        // Three seconds of waiting read as "0:3", minutes then seconds, without zero padding.
        assertEquals("0:3", text(a, R.id.initial_waiting));
        click(a, R.id.abbutton);
        answer(AlertDialog.BUTTON_POSITIVE); // No
        assertFalse(a.isFinishing());
        click(a, R.id.abbutton);
        answer(AlertDialog.BUTTON_NEGATIVE); // Yes
        assertEquals(RideStartedAc.class.getName(), className(nextActivity("ride")));
        assertEquals("0", pref("Requests2", "waitingbefore"));
    }

    @Test
    public void cancelIsRefusedForFiveMinutesThenCancelsFreesTheDriverAndStartsOver() {
        ArrivedActivity a = arrived();
        click(a, R.id.cdbutton);
        assertTrue(ShadowToast.showedToast("You can't cancel now! You have to wait for 5 mins after you have arrived!"));
        long arrivedAt = DriverDetails.getArrivedAt(app);
        // Moving the stored arrival time back by 5 × 60 × 1000 = 300000 ms passes the five-minute
        // rule without waiting. The value is stored as a string.
        DriverDetails.putArrivedAt(app, "" + (arrivedAt - 5 * 60 * 1000));
        click(a, R.id.cdbutton);
        answer(AlertDialog.BUTTON_NEGATIVE); // Yes
        Intent main = nextActivity("main");
        assertEquals(MainActivity.class.getName(), className(main));
        assertEquals("true", main.getStringExtra("chargecancel"));
        assertEquals("cancelled", server.rides().get("101").state);
        assertEquals(1, server.drivers().get("1").available);
        assertEquals("ended", pref("Requests2", "ride1"));
        assertEquals("cancelledArrived", pref("File1", "tripstate1"));
    }

    @Test
    public void rideStartsCountsPostsItsProgressAndEndRideOpensSaveWithTheFare() {
        RideStartedAc r = ride();
        drive();
        assertEquals("0m 0s", text(r, R.id.net_waiting));
        // The fix is 0.024 degrees of latitude north of the pickup, about 2.7 km, at speed 0. So
        // the waiting time keeps counting while a distance is still measured.
        fix(24.6995 + 0.001 * 24, 46.685, 0);
        seconds(6);
        assertEquals("0m 6s", text(r, R.id.net_waiting));
        waitFor("distance counted", () -> !text(r, R.id.moving_distance).equals("0 km"));
        waitFor("progress posted", () -> !server.rides().get("101").tripTime.equals("0:0"));
        assertTrue(started(TripStartedManagerService.class));
        click(r, R.id.end_ride);
        answer(AlertDialog.BUTTON_POSITIVE); // No
        assertEquals("started", server.rides().get("101").state);
        click(r, R.id.end_ride);
        answer(AlertDialog.BUTTON_NEGATIVE); // Yes
        Intent save = nextActivity("save trip");
        assertEquals(SaveRequestInfo.class.getName(), className(save));
        backend.State.Ride ride = server.rides().get("101");
        assertEquals("ended", ride.state);
        assertTrue(ride.addDetails, ride.addDetails.contains("\"ride\":\"ended\""));
        // The server's distance must match the shown one to 0.01 km. The fare passed to the save
        // screen is the server's fare rounded to a whole number, so 31.6 would arrive as 32.0.
        assertEquals(Double.parseDouble(text(r, R.id.moving_distance).replace(" km", "")), ride.distanceKm, 0.01);
        assertEquals(Math.round(ride.farePrice), save.getDoubleExtra("fare", 0), 0);
    }

    @Test
    public void aRideScreenClosedBeforeTheEndStopsCounting() {
        click(arrived(), R.id.abbutton);
        answer(AlertDialog.BUTTON_NEGATIVE);
        ActivityController<RideStartedAc> c = Robolectric.buildActivity(RideStartedAc.class, nextActivity("ride")).setup();
        reached("started", "started");
        seconds(2);
        c.pause().stop().destroy();
        // tickCount is read straight from the destroyed activity, and the same value three seconds
        // later shows its counter ended with the screen.
        int ticks = c.get().tickCount;
        seconds(3);
        assertEquals(ticks, c.get().tickCount);
    }

    @Test
    public void theTripServiceStartedAgainKeepsOneTimer() {
        Set<Thread> before = timers();
        // One service is started twice and destroyed at once. The wait passes only when every live
        // Timer- thread is one that already existed, so no timer from either start command
        // survives.
        Robolectric.buildService(TripStartedManagerService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        waitFor("the service's timers to end", () -> before.containsAll(timers()));
    }

    /**
     * java.util.Timer names its threads Timer-0, Timer-1 and so on by default, so this collects
     * the live threads of unnamed timers at the moment of the call.
     */
    static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void endRideRefusedShowsTheServersMessageAndStays() {
        RideStartedAc r = ride();
        // The ride is cancelled on the server while the ride screen runs, so confirming end ride
        // is refused and no next screen starts.
        synchronized (server) {
            server.rides().get("101").state = "cancelled";
        }
        click(r, R.id.end_ride);
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitForToast(":Request 101 was cancelled");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
