/*
 * Runs BlockedActivity under Robolectric against AppTest's stub backend in three situations. The
 * first is a logged-in driver whose app is below the server's minimum version. The second is a
 * logged-out driver, then a logged-in one with a current version. The third is a driver sent from
 * home during an ongoing ride. blockedDriver prepares the stored login and the "blocked" flag, and
 * showing matches the latest visible dialog's message.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BlockedTest extends AppTest {

    static Context blockedDriver(String id) {
        Context ctx = RuntimeEnvironment.getApplication();
        // A null id stores no login, which gives the logged-out case in a fresh test.
        if (id != null)
            ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", id).commit();
        ctx.getSharedPreferences("File1", 0).edit().putString("blocked", "yes").commit();
        return ctx;
    }

    static boolean showing(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Joining with "" turns the CharSequence message, or null, into a String, so equals cannot
        // throw.
        return d != null && d.isShowing() && message.equals("" + shadowOf(d).getMessage());
    }

    @Test
    public void outdatedVersionKeepsTheScreenWithItsDialogUpdateOpensTheLinkCallDials() {
        Context ctx = blockedDriver("1");
        // A minimum of "2.0" puts this app's version "1.0" from Versionutils below the server's
        // requirement.
        server.state().settings.minAppVersion = "2.0";
        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class).setup().get();
        assertEquals("Provider Number :1", ((TextView) blocked.findViewById(R.id.tvinfo)).getText().toString());
        // Waits for both the dialog and the server marking driver 1 unavailable (0), since the
        // check runs in background work.
        waitFor("outdated dialog", () -> showing("App is still outdated!") && server.drivers().get("1").available == 0);
        assertEquals(server.state().settings.appLink, ctx.getSharedPreferences("loginCredentials", 0).getString("applink", ""));
        assertEquals("yes", ctx.getSharedPreferences("File1", 0).getString("blocked", ""));
        // No activity is started, so an outdated app stays on the blocked screen with the flag
        // still "yes".
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        clickText(blocked, "Update");
        // Update first shows a confirm dialog, and its positive button fires ACTION_VIEW to the
        // app link stored from the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(blocked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.state().settings.appLink, link.getDataString());

        clickText(blocked, "Call");
        Intent call = shadowOf(blocked).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Call dials CallUtils.NUMBER_1 with ACTION_CALL.
        assertEquals("tel:" + CallUtils.NUMBER_1, call.getDataString());
    }

    @Test
    public void withoutLoginAsksToLogInCurrentVersionUnblocksAndOpensMain() {
        blockedDriver(null);
        BlockedActivity loggedOut = Robolectric.buildActivity(BlockedActivity.class).setup().get();
        assertEquals("You logged out. So no Provider Number could  be displayed", ((TextView) loggedOut.findViewById(R.id.tvinfo)).getText().toString());
        waitFor("login toast", () -> ShadowToast.showedToast("Please Login First!"));
        // Called mid-test so the check's thread finishes before the progress dialog pd is
        // inspected.
        appThreadsDone();
        assertFalse(loggedOut.pd.isShowing());
        // Recheck without a login: the same toast, and the dialog goes again.
        int toasts = ShadowToast.shownToastCount();
        // Recheck repeats the check: the toast count must rise by exactly one with the same text,
        // and pd must end closed.
        clickText(loggedOut, "Recheck");
        appThreadsDone();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Please Login First!", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedOut.pd.isShowing());

        // Storing id "1" turns the same setup into the logged-in case. The server's fresh state
        // for this test has the minimum version this app meets.
        Context ctx = blockedDriver("1");
        Robolectric.buildActivity(BlockedActivity.class).setup();
        Intent main = nextActivity("MainActivity");
        assertEquals(MainActivity.class.getName(), className(main));
        // Unblocking rewrites "blocked" to "no" and marks Requests2 ride1 as "ended".
        assertEquals("no", ctx.getSharedPreferences("File1", 0).getString("blocked", ""));
        assertEquals("ended", ctx.getSharedPreferences("Requests2", 0).getString("ride1", ""));
        // The driver going unavailable on the server is awaited on its own, since it can land
        // after MainActivity starts.
        waitFor("makeBusy", () -> server.drivers().get("1").available == 0);
    }

    @Test
    public void openedFromHomeDuringARideCancelsIt() {
        Context ctx = blockedDriver("1");
        AcceptedRequestTest.giveFix();
        // Ride 101 becomes driver 1's accepted ride. Together with ride1 "ongoing" and request_id
        // "101" in Requests2, this tells the app a ride is in progress.
        server.rides().get("101").driverId = "1";
        server.rides().get("101").state = "accepted";
        ctx.getSharedPreferences("Requests2", 0).edit().putString("ride1", "ongoing").putString("request_id", "101").commit();
        // The fromhome extra "yes" selects the path that cancels the ongoing ride, and the
        // server's ride 101 must end "cancelled".
        Robolectric.buildActivity(BlockedActivity.class, new Intent(ctx, BlockedActivity.class).putExtra("fromhome", "yes")).setup();
        waitFor("cancelled", () -> ShadowToast.showedToast("Ongoing ride cancelled"));
        assertEquals("cancelled", server.rides().get("101").state);
    }
}
