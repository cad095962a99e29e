/*
 * Tests ChargFees, which settles the fee for a ride the client cancelled. The cancelledRide
 * fixture makes ride 101 on the fake server driver 1's cancelled ride, marks the driver busy and
 * stores the fee in the Requests2 preferences. Each test then builds the activity and reads back
 * the server records and the stored preferences. With a fee of 25 the ride becomes transferred, a
 * payment is recorded, the driver is freed and MainActivity opens. With 0 nothing starts and the
 * server records keep their cancelled, busy state.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.State.Ride;

public class ChargFeesTest extends AppTest {

    /** Ride 101 was driver 1's and the client cancelled it; the driver is still busy; the fee is stored. */
    static Ride cancelledRide(String fee) {
        AcceptedRequestTest.giveFix();
        Context ctx = RuntimeEnvironment.getApplication();
        // Driver id 1 has to match the driverId put on the ride below, so that the screen acts for
        // the driver the ride belongs to.
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        ctx.getSharedPreferences("Requests2", 0).edit().putString("request_id", "101").putString("cancel_fees", fee).commit();
        // The returned Ride is the server's own record, not a copy, so the tests can read the
        // state the activity leaves on it through r.
        Ride r = server.rides().get("101");
        r.driverId = "1";
        r.state = "cancelled";
        r.cancelledAt = System.currentTimeMillis();
        r.cancelledByClient = true;
        // The first test expects 1 afterwards, so starting at 0 proves the activity freed the
        // driver.
        server.drivers().get("1").available = 0;
        return r;
    }

    @Test
    public void transfersTheStoredFeeAndFreesTheDriver() {
        Ride r = cancelledRide("25");
        Robolectric.buildActivity(ChargFees.class).setup();
        // Waiting for MainActivity to start orders the checks: the server assertions below only
        // run after the screen has moved on.
        Intent next = nextActivity("MainActivity");
        assertEquals(MainActivity.class.getName(), className(next));
        assertEquals("transferred", r.state);
        // The stored string "25" reaches the server as 25.0, compared with a delta of 0, so it
        // must match exactly.
        assertEquals(25.0, r.cancellationFee, 0);
        assertEquals(25.0, PaymentHistoryTest.payment("101").total, 0);
        assertEquals(1, server.drivers().get("1").available);
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("free", DriverDetails.getStatus(ctx));
        assertEquals("transferredAmt", ctx.getSharedPreferences("File1", 0).getString("tripstate1", ""));
        assertEquals("ended", ctx.getSharedPreferences("Requests2", 0).getString("ride1", ""));
    }

    @Test
    public void noFeeStoredAboveZeroSendsNothing() {
        Ride r = cancelledRide("0");
        Robolectric.buildActivity(ChargFees.class).setup();
        // Draining the main looper lets any posted work run first, so an activity start would
        // already be recorded before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("cancelled", r.state);
        assertEquals(0, server.drivers().get("1").available);
        // strttrip11 still reads def111.
        assertEquals("def111", RuntimeEnvironment.getApplication().getSharedPreferences("File1", 0).getString("strttrip11", ""));
    }
}
