/*
 * Runs both start-up checks through a real sign-in. For the token check, the server is given a
 * different device token for driver 1 than the one this phone registered. A Home opened from
 * MainActivity with chargecancel="true" must never reach LoginActivity. A Home opened from the
 * plain sign-in intent must log the driver out with a message and reset the stored id. For the
 * version check, raising the server's minimum app version makes Home open BlockedActivity and
 * store the block and the server's app link.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The checks HomeActivity's start makes besides the last trip: the device token and the app version. */
public class HomeGuardTest extends AppTest {

    @Test
    public void tokenOfAnotherPhoneLogsOutUnlessACancelFeeIsPending() throws InterruptedException {
        Intent home = HomeStatusTest.signIn();
        Context ctx = RuntimeEnvironment.getApplication();
        // The sign-in stored this phone's token on the server, so overwriting it makes the stored
        // and server tokens differ.
        server.drivers().get("1").deviceToken = "token-of-another-phone";

        // After a cancel fee PostDataTask opens MainActivity with chargecancel, which Home gets and skips the check for.
        Intent launch = new Intent(ctx, MainActivity.class).putExtra("chargecancel", "true");
        // MainActivity forwards the chargecancel extra unchanged to the Home it starts, as checked
        // below.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent afterCancel = nextActivity("Home after the cancel");
        assertEquals(HomeActivity.class.getName(), className(afterCancel));
        assertEquals("true", afterCancel.getStringExtra("chargecancel"));
        Robolectric.buildActivity(HomeActivity.class, afterCancel).setup();
        // Three seconds is one more than the two-second delay before the check, so a check that
        // had run would already have acted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // About 1.5 more seconds of polling, and no activity started during it may be
        // LoginActivity.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotEquals(LoginActivity.class.getName(), started == null ? null : className(started));
        }

        // The original sign-in intent carries no chargecancel, so this Home does run the token
        // check.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the check starts 2 s after the start
        Intent login = nextActivity("LoginActivity");
        assertEquals(LoginActivity.class.getName(), className(login));
        assertEquals("You were logged out due to security reasons. Please login to continue!", login.getStringExtra("message1"));
        // After the logout the stored driver id reads "-1".
        assertEquals("-1", DriverDetails.getId(ctx));
    }

    @Test
    public void versionBelowTheServersMinimumBlocks() {
        // Setting the minimum to "2.0" puts the running app below it, which the test expects to
        // block.
        server.state().settings.minAppVersion = "2.0";
        Intent home = HomeStatusTest.signIn();
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Intent blocked = nextActivity("BlockedActivity");
        assertEquals(BlockedActivity.class.getName(), className(blocked));
        assertEquals("yes", blocked.getStringExtra("fromhome"));
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("yes", ctx.getSharedPreferences("File1", 0).getString("blocked", ""));
        // The block stores the server's appLink under applink in loginCredentials.
        assertEquals(server.state().settings.appLink, ctx.getSharedPreferences("loginCredentials", 0).getString("applink", ""));
    }
}
