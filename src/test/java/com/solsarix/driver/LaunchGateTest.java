/*
 * Checks which screen MainActivity opens at launch, given only what the "loginCredentials" and
 * "File1" preference files hold. launch() builds the activity, grants location, storage and phone
 * permissions on the shadow application, calls the permission callback directly and returns the
 * next started intent. Each test writes the stored login id, app version or blocked flag first, so
 * the stored state alone chooses between Login, Home and Blocked.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric itself rather than extending AppTest, so none of that class's helpers are
 * used here.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    /** Starts MainActivity from the launcher, grants what it asks for, and returns where it goes. */
    static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        // Robolectric shows no permission dialog, so the callback is invoked by hand with empty
        // arrays once the grants are in place.
        main.onRequestPermissionsResult(277, new String[0], new int[0]);
        // Null if MainActivity started nothing, and the callers' getComponent() would then throw.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void noStoredLoginOpensLogin() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedLoginOfThisVersionOpensHome() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        // The stored version equals the running one; together with the stored id this leads to
        // Home.
        ctx.getSharedPreferences("File1", 0).edit().putString("version", Versionutils.getVersion()).commit();
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());

        // Logged out through deleteid: the driver counts as logged out, and Login opens.
        DriverDetails.deleteid(Robolectric.buildActivity(Activity.class).create().get());
        // deleteid leaves a login state of 0, which sends the next launch back to Login.
        assertEquals(0, DriverDetails.getLoginStat(ctx));
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void blockedFlagOpensBlocked() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        // Only an id and the blocked flag are stored, with no version, and Blocked still opens.
        ctx.getSharedPreferences("File1", 0).edit().putString("blocked", "yes").commit();
        assertEquals(BlockedActivity.class.getName(), launch().getComponent().getClassName());
    }
}
