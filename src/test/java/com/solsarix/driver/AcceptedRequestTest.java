/*
 * Drives AcceptedRequestAc under Robolectric against AppTest's stub backend. Each test seeds the
 * preferences and a GPS fix, then launches the activity with the extras that select a path. It
 * then checks the next started activity, the server's ride and driver records, the stored trip
 * state, the alarms or the dialogs. The last test launches with no intent and expects the
 * missed-job path.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.State.Ride;

/** AcceptedRequestAc as Android starts it (no code of the app does). */
public class AcceptedRequestTest extends AppTest {

    /** A GPS fix, as the phone has one. */
    static void giveFix() {
        // simulateLocation on the shadow LocationManager sets the last known GPS fix. That is the
        // provider Utilities.findLocation tries first when no fix is kept.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(24.70);
        l.setLongitude(46.68);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    static Intent acceptedRequest(String requestId) {
        giveFix();
        Context ctx = RuntimeEnvironment.getApplication();
        // Driver id "1" is stored as the logged-in driver, and the request id goes under Requests2
        // "request_id". The assertions later expect the server's ride to carry driverId "1".
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        ctx.getSharedPreferences("Requests2", 0).edit().putString("request_id", requestId).commit();
        // IsRequestAccepted set to true selects the accept path.
        return new Intent(ctx, AcceptedRequestAc.class).putExtra("IsRequestAccepted", true);
    }

    @Test
    public void acceptedRequestPostsAcceptRequestAndOpensTheJob() {
        Robolectric.buildActivity(AcceptedRequestAc.class, acceptedRequest("101")).setup();
        Intent next = nextActivity("job screen");
        assertEquals(ReceiveRequestActivity.class.getName(), className(next));
        assertEquals(2, next.getIntExtra("requestType", 0));
        Ride r = server.rides().get("101");
        assertEquals("1", r.driverId);
        assertEquals("accepted", r.state);
        // The accept must also be recorded on the client, as "accepted" under File1 tripstate1.
        assertEquals("accepted", RuntimeEnvironment.getApplication().getSharedPreferences("File1", 0).getString("tripstate1", ""));
    }

    @Test
    public void acceptedRequestForLaterAcceptsItAndSetsTheAlarms() throws Exception {
        // ptime is built from the server's own pickup time in the "yyyy-MM-dd HH:mm:ss" form. The
        // last assertion parses that same string back, so the pickup alarm must match it to the
        // second.
        Ride r = server.rides().get("102");
        String ptime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(r.pickupAt));
        // The string extra later="true" selects the scheduled-ride path, which ends on the home
        // screen instead of the job screen.
        Intent intent = acceptedRequest("102").putExtra("later", "true");
        RuntimeEnvironment.getApplication().getSharedPreferences("Requests2", 0).edit().putString("ptime", ptime).commit();
        Robolectric.buildActivity(AcceptedRequestAc.class, intent).setup();
        Intent next = nextActivity("home");
        assertEquals(HomeActivity.class.getName(), className(next));
        assertEquals("Upcoming Trip Accepted! You Will Be notified 3 hrs before pickup time!", next.getStringExtra("finistate"));
        assertEquals("1", r.driverId);
        assertEquals("accepted", r.state);
        assertEquals(1, server.drivers().get("1").available);
        assertEquals("accepted0", RuntimeEnvironment.getApplication().getSharedPreferences("File1", 0).getString("tripstate2", ""));
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        long atPickup = -1;
        // Finds the alarm whose PendingIntent targets AlrmRece4. If several do, the last one
        // listed wins. If none does, atPickup stays -1 and the equality check below fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if (className(shadowOf(alarm.operation).getSavedIntent()).equals(AlrmRece4.class.getName()))
                atPickup = alarm.getTriggerAtMs();
        // Exactly two alarms must be set: the pickup-time one checked next, and one other.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ptime).getTime(), atPickup);
    }

    @Test
    public void acceptedRequestOfARideAnotherDriverHasShowsTheAssignedDialog() {
        Ride r = server.rides().get("101");
        // Driver "2" already holds ride 101 as accepted, so this driver's accept attempt meets a
        // taken ride.
        r.driverId = "2";
        r.state = "accepted";
        Robolectric.buildActivity(AcceptedRequestAc.class, acceptedRequest("101")).setup();
        // waitFor keeps running the main looper while the app's background call returns.
        // String.valueOf turns a missing title into "null", so the comparison fails instead of
        // throwing.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "TRIP ASSIGNED TO ANOTHER DRIVER!!!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2", r.driverId);
        // In this case the client trip state is "def111", not "accepted".
        assertEquals("def111", RuntimeEnvironment.getApplication().getSharedPreferences("File1", 0).getString("tripstate1", ""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), className(nextActivity("home")));
    }

    @Test
    public void notAcceptedShowsTheMissedJobDialog() {
        // Launched without the IsRequestAccepted extra, the activity shows the "Request rejected"
        // toast and then the missed-job dialog.
        AcceptedRequestAc a = Robolectric.buildActivity(AcceptedRequestAc.class).setup().get();
        waitForToast("Request rejected");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MISSED JOB!!", shadowOf(dialog).getTitle().toString());
        assertEquals(a.getString(R.string.missed_jobs_dialog_title), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the dialog's dismissal is processed before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, dialog.isShowing());
        // The server's ride 101 is untouched and stays pending.
        assertEquals("pending", server.rides().get("101").state);
    }
}
