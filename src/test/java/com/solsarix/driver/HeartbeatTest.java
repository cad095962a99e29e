package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.solsarix.driver.service.Service30sec;

import backend.State;

/** The driver's position reaching the server: Service30sec's timer and GoogleApiHelper's fixes. */
public class HeartbeatTest extends AppTest {

    /** Waits a second while the app's threads would work, and checks the server kept the position it had. */
    static void stillAt(State.Driver d, double lat) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(lat, d.latitude, 0);
        }
    }

    @Test
    public void appStartsService30secWhichPostsTheCurrentFix() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Service30sec.class.getName(), className(started));
        State.Driver d = server.drivers().get("1");

        // Nobody signed in yet: the tick posts nothing.
        HomeStatusTest.grant();
        HomeStatusTest.fix(24.70, 46.68);
        ServiceController<Service30sec> before = Robolectric.buildService(Service30sec.class, started).create().startCommand(0, 1);
        stillAt(d, 0);
        before.destroy();

        HomeStatusTest.signIn();
        HomeStatusTest.fix(24.75, 46.70);
        shadowOf(Looper.getMainLooper()).idle();
        // Started a second time while it runs (a second screen starting it): it goes on.
        ServiceController<Service30sec> service = Robolectric.buildService(Service30sec.class, started).create().startCommand(0, 1).startCommand(0, 2);
        waitFor("driverLocation", () -> d.latitude == 24.75 && d.longitude == 46.70);
        service.destroy();
    }

    @Test
    public void helperPostsEachNewFixWhileSendingIsAllowed() throws InterruptedException {
        Intent home = HomeStatusTest.signIn();
        State.Driver d = server.drivers().get("1");
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        HomeStatusTest.fix(24.76, 46.71);
        waitFor("driverLocation", () -> d.latitude == 24.76 && d.longitude == 46.71);
        HomeStatusTest.fix(24.77, 46.72);
        waitFor("driverLocation", () -> d.latitude == 24.77 && d.longitude == 46.72);

        // The login screen turns sending off.
        Robolectric.buildActivity(LoginActivity.class).setup();
        HomeStatusTest.fix(24.80, 46.80);
        stillAt(d, 24.77);
    }
}
