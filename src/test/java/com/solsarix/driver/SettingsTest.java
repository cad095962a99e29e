/*
 * Tests the settings screen against the in-process server. One test covers the opt-in switch,
 * which posts the driver's choice and keeps the switch in step with what was stored. The other
 * covers sign-out, which clears the login, stops Service30sec and returns to the main screen.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.solsarix.driver.service.Service30sec;

public class SettingsTest extends AppTest {

    @Test
    public void switchPostsOptinAndStoresItAndARefusalSwitchesItBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        SettingsAc settings = Robolectric.buildActivity(SettingsAc.class).setup().get();
        Switch sw = settings.findViewById(R.id.switch1);
        assertFalse(sw.isChecked());
        // Turning the switch on posts the choice for driver 1, and the wait watches for the stored
        // optstate "1" before checking the server.
        sw.performClick();
        waitFor("optstate stored", () -> "1".equals(ctx.getSharedPreferences("File1", 0).getString("optstate", "")));
        assertTrue(server.drivers().get("1").optin);
        assertEquals("You will receive requests for other cartypes!", ShadowToast.getTextOfLatestToast());

        // An unknown driver is refused: the switch goes back on once, without posting again.
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "99").commit();
        // This toast count lets each later step prove it showed exactly one more toast.
        int toasts = ShadowToast.shownToastCount();
        // This click turns the switch off for driver 99, whom the server does not know. The
        // refusal must restore it to on, and the server record and stored optstate keep the
        // earlier on state.
        sw.performClick();
        appThreadsDone();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errors:"));
        assertTrue(sw.isChecked());
        assertTrue(server.drivers().get("1").optin);
        assertEquals("1", ctx.getSharedPreferences("File1", 0).getString("optstate", ""));

        // No answer at all: the same, with its own message.
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        // The server is stopped so the post gets no answer. It is restarted in finally so later
        // steps and tests have a server even if the click throws.
        server.stop();
        try {
            sw.performClick();
            appThreadsDone();
        } finally {
            server = backend.Backend.start();
        }
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Unable to connect to server at the moment. Please try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(sw.isChecked());
        assertEquals("1", ctx.getSharedPreferences("File1", 0).getString("optstate", ""));
    }

    @Test
    public void signOutStoresMinusOneStopsTheLocationServiceAndOpensMain() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        // Robolectric's activity manager is told Service30sec is running, so sign-out finds it and
        // its stop can be checked below.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(ctx, Service30sec.class);
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        SettingsAc settings = Robolectric.buildActivity(SettingsAc.class).setup().get();
        click(settings, R.id.btnlogout);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Out?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent main = nextActivity("MainActivity");
        assertEquals(MainActivity.class.getName(), className(main));
        // The intent for the main screen must carry FLAG_ACTIVITY_CLEAR_TASK, and sign-out stores
        // id "-1" and status122 "busy".
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("-1", ctx.getSharedPreferences("loginCredentials", 0).getString("id", ""));
        assertEquals("busy", ctx.getSharedPreferences("Requests2", 0).getString("status122", ""));
        assertEquals(Service30sec.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
