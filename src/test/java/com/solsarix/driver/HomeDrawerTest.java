/*
 * Tests HomeActivity's navigation drawer for a signed-in driver. settle steps the drawer's slide
 * animation by hand. pick taps a row and returns whatever activity that tap started, or null. The
 * test maps each row to what it opens: row 0 the payment portal, whose page is loaded and then
 * shown, row 1 settings, row 2 a phone call and row 3 language. It also checks that without the
 * call permission the call row only closes the drawer.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class HomeDrawerTest extends AppTest {

    /** Runs the drawer's slide to its end: frames of the main looper, each with the scroll step a draw would make. */
    static void settle(DrawerLayout drawer) {
        // Thirty 16 ms frames come to about 480 ms of animation time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Robolectric does not draw, so computeScroll is called by hand to move the drawer's
            // scroller forward one step per frame.
            drawer.computeScroll();
        }
    }

    static Intent pick(HomeActivity home, int position) {
        // The returned intent is only the start caused by this tap when nothing else started an
        // activity since the queue was last read.
        shadowOf((ListView) home.findViewById(R.id.left_drawer_home)).performItemClick(position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void drawerOpensPortalSettingsSupportAndLanguage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeStatusTest.signIn()).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout_home);
        click(home, R.id.drawer_button_home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        Intent portal = pick(home, 0);
        assertEquals(Payment2Activity.class.getName(), className(portal));
        Payment2Activity page = Robolectric.buildActivity(Payment2Activity.class, portal).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // The portal page is loaded asynchronously, so the test polls until the web view has
        // received its data.
        waitFor("portal page", () -> shadowOf(web).getLastLoadData() != null);
        String html = shadowOf(web).getLastLoadData().data;
        // The HTML is passed as the assertion message, so a failure prints the page that was
        // actually loaded.
        assertTrue(html, html.contains("Payments of Ahmad Saleh") && html.contains("<td>92</td>") && html.contains("id=\"balance\""));
        // After two seconds the web view must be visible and the progress view pr hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pr).getVisibility());

        assertEquals(SettingsAc.class.getName(), className(pick(home, 1)));
        assertEquals(LanguageAc.class.getName(), className(pick(home, 3)));

        Intent call = pick(home, 2);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent's data must be the tel: URI of the support number.
        assertEquals("tel:555010000", call.getDataString());
        // Without the call permission the tap only closes the drawer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE denied no activity is started, so pick returns null.
        assertNull(pick(home, 2));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
