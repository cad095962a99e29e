/*
 * Tests rides booked for later, driven by data pushes handed straight to the app's messaging
 * service. A type 6 push opens the request screen. Accepting posts to the server and sets two
 * alarms, one three hours before pickup and one at pickup. Firing them brings a reminder
 * notification, then the start screen, which leads to on my way. Other tests cover rejection and a
 * ride already taken by another driver. They also cover pushes refused while busy or with another
 * later ride pending, and the start screen closing before it fetches the ride.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solsarix.driver.fcm.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 20: a ride for later, from its push to the on-my-way screen at pickup time. */
public class UpcomingRideTest extends AppTest {
    static final String PICKUP_102 = "Kingdom Centre, Al Olaya, Riyadh";

    /** As on a phone: sounds play (Robolectric knows no media of its own), and no push came before. */
    @Before
    public void freshDevice() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // currentRequestId is static, so it outlives a test unless it is reset here.
        Utilities.currentRequestId = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, 0);
    }

    /** Driver 1 logged in, with location permission and a fix in Riyadh. */
    static void loggedIn() {
        prefs("loginCredentials").edit().putString("id", "1").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.70);
        fix.setLongitude(46.68);
        // The fix carries the current time and is handed to the shadow location manager as if the
        // GPS had reported it.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Hands a data push to the app as FCM does. */
    static void push(String... keysAndValues) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message(keysAndValues));
    }

    static RemoteMessage message(String... keysAndValues) {
        // Reads the arguments as key, value pairs: ("type", "6", "request_id", "102") becomes
        // {type=6, request_id=102}, and a repeated key keeps its last value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(data);
    }

    /** Hands a data push to the app on a worker thread with no looper, where FCM calls it. */
    static void pushFromFcmThread(String... keysAndValues) throws InterruptedException {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // onMessageReceived runs on a new thread that has no looper, and join waits for it to
        // return before the test goes on.
        Thread fcm = new Thread(() -> service.onMessageReceived(message(keysAndValues)));
        fcm.start();
        fcm.join();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The type 6 push for ride 102, and the request screen it opens, once the ride is shown. */
    static ReceiveRequestActivity upcomingRequestShown() {
        // Besides the ride id, the push carries prices and cancel settings, such as the 3.5 and 25
        // read back from DriverDetails further down.
        push("type", "6", "request_id", "102", "price_per_unit_distance", "3.5", "price_per_unit_time", "0.75",
                "base_price", "15", "min_fare", "25", "cancel_activation_upcoming_time", "10", "cancel_fees", "5");
        Intent request = nextActivity("ReceiveRequestActivity");
        assertEquals(ReceiveRequestActivity.class.getName(), className(request));
        ReceiveRequestActivity receive = Robolectric.buildActivity(ReceiveRequestActivity.class, request).setup().get();
        // The screen fetches the ride after it is set up, so the wait holds until ride 102's
        // pickup address appears.
        waitFor("ride shown", () -> text(receive, R.id.pickup_address).equals(PICKUP_102));
        return receive;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void acceptedForLaterThenRemindedAndStartedAtPickupTime() {
        loggedIn();
        // Tomorrow 15:30, so the reminder falls at 12:30.
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.DAY_OF_YEAR, 1);
        pickup.set(Calendar.HOUR_OF_DAY, 15);
        pickup.set(Calendar.MINUTE, 30);
        pickup.set(Calendar.SECOND, 0);
        pickup.set(Calendar.MILLISECOND, 0);
        // The server's pickup time for ride 102 is set before the push, so the request screen and
        // the alarms both use it.
        server.rides().get("102").pickupAt = pickup.getTimeInMillis();

        click(upcomingRequestShown(), R.id.accept_request_button);
        Intent home = nextActivity("Home");
        assertEquals(HomeActivity.class.getName(), className(home));
        assertEquals("Upcoming Trip Accepted! You Will Be notified 3 hrs before pickup time!", home.getStringExtra("finistate"));
        assertEquals("1", server.rides().get("102").driverId);

        // The alarms are copied and sorted by trigger time, so the reminder comes first whatever
        // order the shadow keeps. 15:30 minus 3 × 3600000 = 10800000 ms is 12:30, and the second
        // alarm is the pickup time itself.
        List<ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<>(alarms().getScheduledAlarms());
        set.sort(Comparator.comparingLong(a -> a.triggerAtTime));
        assertEquals(2, set.size());
        assertEquals(pickup.getTimeInMillis() - 3 * 3600000L, set.get(0).triggerAtTime);
        assertEquals(pickup.getTimeInMillis(), set.get(1).triggerAtTime);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the reminder alarm posts a notification with id 0 once its work finishes.
        alarms().fireAlarm(set.get(0));
        waitFor("reminder", () -> shadowOf(nm).getNotification(0) != null);
        assertEquals("3 hours to go for the trip!", shadowOf(shadowOf(nm).getNotification(0)).getContentTitle().toString());

        // Ride 101 was driven in the meantime; the client of ride 102 has no completed requests.
        server.rides().get("102").later = false;
        // Requests2 still names ride 101 and its pickup, so the checks below show the start screen
        // replacing them with ride 102.
        prefs("Requests2").edit().putString("request_id", "101").putString("pickup", "King Fahd Road, Al Olaya, Riyadh").commit();
        alarms().fireAlarm(set.get(1));
        Intent start = nextActivity("StartUpcAc");
        assertEquals(StartUpcAc.class.getName(), className(start));
        // By now the push's values are stored: price_per_unit_distance 3.5, min_fare 25, and
        // cancel_activation_upcoming_time 10 under cancel_normal.
        assertEquals("3.5", DriverDetails.getPPUD(app()));
        assertEquals("25", DriverDetails.getMinf(app()));
        assertEquals("10", prefs("Requests2").getString("cancel_normal", ""));
        StartUpcAc upc = Robolectric.buildActivity(StartUpcAc.class, start).setup().get();
        waitFor("ride stored", () -> prefs("Requests2").getString("request_id", "").equals("102"));
        assertEquals(PICKUP_102, prefs("Requests2").getString("pickup", ""));
        assertEquals(PICKUP_102, text(upc, R.id.pickup_address));
        assertEquals("NONE", text(upc, R.id.driver_notes));
        assertEquals("LATER", prefs("Requests2").getString("pschedule", ""));
        click(upc, R.id.on_my_way_button);
        Intent onMyWay = nextActivity("OnMyWay");
        assertEquals(OnMyWayActivity.class.getName(), className(onMyWay));
        assertEquals(2, onMyWay.getIntExtra("requestType", 0));
        Robolectric.buildActivity(OnMyWayActivity.class, onMyWay).setup();
        waitFor("on my way posted", () -> server.rides().get("102").state.equals("onway"));
    }

    @Test
    public void upcomingRequestRejectedOrTakenByAnotherDriver() {
        loggedIn();
        // A client with no completed requests: the ride is still shown for its pickup time.
        server.rides().get("102").later = false;
        ReceiveRequestActivity receive = upcomingRequestShown();
        // The pickup time is formatted with the 12-hour pattern hh:mm a, for example 03:30 PM, and
        // it must end the schedule text.
        String time = new SimpleDateFormat("hh:mm a").format(new Date(server.rides().get("102").pickupAt));
        assertTrue(text(receive, R.id.request_schedule).endsWith(time));
        click(receive, R.id.reject_request_button);
        // Here the negative button confirms the rejection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent home = nextActivity("Home");
        assertEquals("You rejected request", home.getStringExtra("finistate"));
        assertEquals("ended", prefs("File1").getString("ride2", ""));
        waitFor("rejection counted", () -> server.drivers().get("1").rejected == 1);

        // The ride now belongs to driver 2, so accepting it is refused with a dialog, no alarm is
        // set and the server keeps driver 2.
        server.rides().get("102").driverId = "2";
        server.rides().get("102").state = "accepted";
        click(upcomingRequestShown(), R.id.accept_request_button);
        // The title check tells the refusal apart from the reject dialog opened earlier in this
        // test.
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "TRIP ASSIGNED TO ANOTHER DRIVER!!!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("2", server.rides().get("102").driverId);
    }

    @Test
    public void upcomingPushRefusedWhileBusyOrAnotherPending() throws InterruptedException {
        loggedIn();
        // ride1 "ongoing" makes the driver busy. With it ended, ride2 "ongoing" means a later ride
        // is pending. Each push is turned away with its own toast and opens no screen.
        prefs("Requests2").edit().putString("ride1", "ongoing").commit();
        pushFromFcmThread("type", "6", "request_id", "102");
        waitForToast("You are currently busy!");
        prefs("Requests2").edit().putString("ride1", "ended").commit();
        prefs("File1").edit().putString("ride2", "ongoing").commit();
        pushFromFcmThread("type", "6", "request_id", "102");
        waitForToast("One upcoming ride pending!");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void startScreenClosesWhenOfflineOrRideCancelled() {
        loggedIn();
        prefs("File1").edit().putString("ridelaterid", "102").putString("ride2", "ongoing").commit();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the mobile and the Wi-Fi network are reported disconnected, so the screen sees no
        // connection at all.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        StartUpcAc offline = Robolectric.buildActivity(StartUpcAc.class).setup().get();
        // Offline, the screen closes at once, records upcstat "stuck" and a "busy" status, and
        // leaves ride2 as it was.
        assertTrue(offline.isFinishing());
        assertEquals("stuck", prefs("Requests2").getString("upcstat", ""));
        assertEquals("busy", DriverDetails.getStatus(app()));
        assertEquals("ongoing", prefs("File1").getString("ride2", ""));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Back online but with no stored ridelaterid, the screen closes with a toast, and ride2 is
        // still untouched.
        prefs("File1").edit().remove("ridelaterid").commit();
        StartUpcAc noId = Robolectric.buildActivity(StartUpcAc.class).setup().get();
        assertTrue(noId.isFinishing());
        waitForToast("Exiting with negative id");
        assertEquals("ongoing", prefs("File1").getString("ride2", ""));

        // With the id back but ride2 "ended", the screen closes with its own toast. None of the
        // three runs opened a dialog, and upcstat ends as "ok".
        prefs("File1").edit().putString("ridelaterid", "102").putString("ride2", "ended").commit();
        StartUpcAc cancelled = Robolectric.buildActivity(StartUpcAc.class).setup().get();
        assertTrue(cancelled.isFinishing());
        waitForToast("ride2 cancelled!");
        // Neither screen went on to fetch the ride.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("ok", prefs("Requests2").getString("upcstat", ""));
    }
}
