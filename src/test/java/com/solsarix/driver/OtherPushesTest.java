/*
 * Sends FCM pushes of each type except a new ride through UpcomingRideTest's push helpers, then
 * checks what they leave behind: preferences, notifications, started activities, stopped services,
 * dialogs, sound and toasts. onRide101 sets up driver 1 during ride 101, so that ride-specific
 * pushes can be tested both with the current request id and with another one. freshDevice runs
 * before each test and resets state that would otherwise carry over between tests. notification()
 * scans the shadow NotificationManager for the last notification with a given title.
 */
package com.solsarix.driver;

import static com.solsarix.driver.UpcomingRideTest.app;
import static com.solsarix.driver.UpcomingRideTest.loggedIn;
import static com.solsarix.driver.UpcomingRideTest.prefs;
import static com.solsarix.driver.UpcomingRideTest.push;
import static com.solsarix.driver.UpcomingRideTest.pushFromFcmThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.solsarix.driver.service.Service30sec;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

import javax.imageio.ImageIO;

/** Job 21: the pushes other than a new ride. */
public class OtherPushesTest extends AppTest {

    @Before
    public void freshDevice() {
        // Gives ShadowMediaPlayer media info for any source, so the app's sounds can be prepared
        // and started in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // This static field would otherwise keep a value from an earlier test.
        Utilities.currentRequestId = null;
    }

    /** The latest notification with this title, or null. */
    static Notification notification(String title) {
        Notification found = null;
        // Keeps overwriting the match, so the latest notification with the title wins;
        // String.valueOf turns a missing title into "null" rather than throwing.
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                found = n;
        return found;
    }

    /** Driver 1 on ride 101, on the way to the client. */
    static void onRide101() {
        loggedIn();
        // The pushes compare their request_id with this stored "101"; "ride1" "ongoing" is the
        // ride state that a cancel changes.
        prefs("Requests2").edit().putString("request_id", "101").putString("ride1", "ongoing").commit();
        prefs("File1").edit().putString("tripstate1", "onmyway").commit();
    }

    @Test
    public void clientCancelSendsHomeWithDialogAndSound() {
        onRide101();
        // A cancel for ride 999, which is not current, starts nothing and leaves the ride ongoing.
        push("type", "2", "request_id", "999", "message", "User cancelled the trip");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("ongoing", prefs("Requests2").getString("ride1", ""));

        push("type", "2", "request_id", "101", "message", "User cancelled the trip");
        Intent home = nextActivity("Home");
        assertEquals(HomeActivity.class.getName(), className(home));
        assertEquals("ended", prefs("Requests2").getString("ride1", ""));
        // A matching cancel ends ride1 and sets the trip state to "def111".
        assertEquals("def111", prefs("File1").getString("tripstate1", ""));
        // The dialog and the sound come from HomeActivity, so they can be checked only after it is
        // built from the intent.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        boolean shown = false;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            shown |= d instanceof AlertDialog && "Trip Cancelled!".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    && "User cancelled the trip".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        assertTrue(shown);
        // Reads the private mediaPlayer field by reflection to check that the sound was started.
        MediaPlayer sound = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
    }

    @Test
    public void officeCancelNotifiesAndSendsHomeOnlyForTheCurrentRide() {
        onRide101();
        String text = app().getString(R.string.canceld_byofc);
        // Type "2a" is the office cancel: it posts a notification titled with the canceld_byofc
        // string and passes the same text to Home as "finistate".
        push("type", "2a", "request_id", "101");
        assertNotNull(notification(text));
        Intent home = nextActivity("Home");
        assertEquals(text, home.getStringExtra("finistate"));
        assertEquals("ended", prefs("Requests2").getString("ride1", ""));
        assertEquals("def111", prefs("File1").getString("tripstate1", ""));

        push("type", "2a", "request_id", "999");
        // For a ride that is not current, no screen opens.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void upcomingCancelEndsTheUpcomingRide() {
        onRide101();
        // Ride 102 is stored as the upcoming ride ("ridelaterid") with "ride2" ongoing, while 101
        // is still the current ride.
        prefs("File1").edit().putString("ridelaterid", "102").putString("ride2", "ongoing").commit();
        push("type", "6a", "request_id", "102");
        assertNotNull(notification("Your upcoming booking cancelled!!"));
        assertEquals("def111", prefs("File1").getString("ride2", ""));
        // While 102 is only upcoming, the cancel notifies and resets ride2 without opening any
        // screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // At pickup time it has become the current ride.
        prefs("Requests2").edit().putString("request_id", "102").commit();
        // Once 102 is the current request, the same push uses a different notification title and
        // also opens Home.
        push("type", "6a", "request_id", "102");
        assertNotNull(notification("Upcoming booking cancelled!!"));
        assertEquals("Upcoming ride booking cancelled!!", nextActivity("Home").getStringExtra("finistate"));
    }

    @Test
    public void noticeStoredAndNotifiedWithItsImage() throws Exception {
        loggedIn();
        push("type", "9", "title", "Office notice", "message", "Closed on Friday", "image", "");
        // A type 9 push received while logged in is kept as the ad notification text.
        assertEquals("Closed on Friday", DriverDetails.getAdNoti(app()));
        assertEquals("Closed on Friday", notification("Office notice").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 4 PNG, so the app has an image it can decode.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 binds a free port; the host comes from the "backend.address" system property,
        // defaulting to 127.0.0.1.
        HttpServer images = HttpServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), 0), 0);
        images.createContext("/eid.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        try {
            push("type", "9", "title", "Eid greetings", "message", "Eid Mubarak", "image",
                    "http://" + images.getAddress().getHostString() + ":" + images.getAddress().getPort() + "/eid.png");
            // The image is downloaded before the notification is posted, so the test polls for it.
            waitFor("notice with image", () -> notification("Eid greetings") != null);
            // EXTRA_PICTURE being set shows that the downloaded image is attached to the
            // notification.
            assertNotNull(notification("Eid greetings").extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            // Stops the image server in finally, so its port is released even when an assertion
            // fails.
            images.stop(0);
        }
    }

    @Test
    public void dropOffChangeIntervalAndStopOfLocationUpdates() throws InterruptedException {
        onRide101();
        // Type 11 changes the drop-off: it stores the point as "lat,long" in both endLoc and
        // lastlocation2, stores the address, and opens Home.
        push("type", "11", "request_id", "101", "latitude", "24.7743", "longitude", "46.7386", "address", "Granada Mall, Riyadh");
        assertEquals("24.7743,46.7386", prefs("Requests2").getString("endLoc", ""));
        assertEquals("Granada Mall, Riyadh", prefs("Requests2").getString("dropoff", ""));
        assertEquals("24.7743,46.7386", prefs("File1").getString("lastlocation2", ""));
        assertEquals(HomeActivity.class.getName(), className(nextActivity("Home")));

        push("type", "12", "interval", "45");
        // 30 is only the fallback passed to the getter, so getting 45 back shows that the pushed
        // interval was stored.
        assertEquals(45, DriverDetails.getApiInterval(app(), 30));

        push("type", "8", "driver", "{\"id\":1,\"device_token\":\"other\"}");
        // This type 8 push starts no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), Service30sec.class);
        // Lists Service30sec as running in the shadow ActivityManager, so that the type 14 handler
        // finds a service to stop.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        pushFromFcmThread("type", "14");
        assertEquals(Service30sec.class.getName(), className(shadowOf(app()).getNextStoppedService()));
        waitForToast("Location update stopped!");
    }

    @Test
    public void plainNotificationWithoutTypeOrLogin() {
        // The plain notification's text puts together the title, subtitle and message in this
        // fixed layout.
        String text = "New notification: Title: Hello \n subject:Captain   \nmessage:Welcome";
        push("title", "Hello", "subtitle", "Captain", "message", "Welcome", "type", "9");
        assertEquals(text, notification("Hello Partner").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no driver logged in, a type 9 push gets the plain notification and its message is
        // not stored as the ad notification.
        assertEquals("", DriverDetails.getAdNoti(app()));

        loggedIn();
        // A push with no type, sent while logged in, also gets the plain notification.
        push("title", "Hello", "subtitle", "Captain", "message", "Again");
        assertEquals(text.replace("Welcome", "Again"), notification("Hello Partner").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
