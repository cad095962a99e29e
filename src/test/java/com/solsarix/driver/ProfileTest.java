/*
 * Checks that the profile screen shows the driver details stored at login, loads the driver's
 * picture, opens other screens from the drawer, and signs out. The test seeds the
 * "loginCredentials" preferences and serves the picture from a local HTTP server before starting
 * ProfileActivity, so the screen can read both. It then opens the drawer and picks options by
 * their label, checking the activity each one starts. Last, it confirms sign-out in the dialog and
 * checks the cleared-task intent to MainActivity and the preference values the sign-out writes.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends AppTest {

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    static void pick(ProfileActivity profile, ListView list, String option) {
        // The row position is the label's index in the drawer_options string array, so this relies
        // on the drawer adapter listing rows in that array's order. A label that is not in the
        // array gives -1, and getView then fails.
        int position = Arrays.asList(profile.getResources().getStringArray(R.array.drawer_options)).indexOf(option);
        // The row view is built from the adapter so performItemClick has a view to pass on, and
        // the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void showsStoredDetailsAndPictureAndTheDrawerOpensScreensAndSignsOut() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The picture link the login stores points at a web server, as the backend's do.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/marker5.png"));
        HttpServer pictures = HttpServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), 0), 0);
        pictures.createContext("/captain.png", ex -> {
            // The content length is set to the exact byte count before the body is written.
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        pictures.start();
        // getAddress().getPort() returns the port that was actually bound, which the URL needs
        // because the port was chosen at bind time.
        String picture = "http://" + System.getProperty("backend.address", "127.0.0.1") + ":" + pictures.getAddress().getPort() + "/captain.png";
        // The details as the login stores them.
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").putString("first_name", "Ahmad")
                .putString("last_name", "Saleh").putInt("is_available", 1).putFloat("driver_rating", 4.8f)
                .putString("car_model", "Toyota Camry 2021").putString("car_number", "ABC 1234")
                .putString("picture", picture).commit();
        // setup() takes the activity through create, start and resume, so the views are filled
        // from the preferences before the checks.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ahmad Saleh", text(profile, R.id.captain_name_profile));
        assertEquals("1", text(profile, R.id.captain_id_profile));
        // An is_available value of 1 is shown as "Free".
        assertEquals("Free", text(profile, R.id.status_profile));
        // The stored float 4.8 is shown with two decimals, as "4.80".
        assertEquals("4.80", text(profile, R.id.rating_profile));
        assertEquals("Toyota Camry 2021", text(profile, R.id.car_model_profile));
        assertEquals("ABC 1234", text(profile, R.id.license_plate_profile));
        ImageView image = profile.findViewById(R.id.cptimage);
        // Glide loads the picture off the main thread. A GlideBitmapDrawable in the view means the
        // download was fetched and decoded, so the server is stopped only after this point.
        waitFor("picture", () -> image.getDrawable() instanceof GlideBitmapDrawable);
        pictures.stop(0);

        DrawerLayout drawer = profile.findViewById(R.id.drawer_layout_profile);
        click(profile, R.id.drawer_button_profile);
        // One second of main-looper time runs the drawer's posted open animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // what the next drawn frame does: the slide settles
        // Running what the settled slide posted updates the drawer's state, so isDrawerOpen
        // reports true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView list = profile.findViewById(R.id.left_drawer_profile);
        pick(profile, list, "Payment History");
        // getNextStartedActivity removes the intent it returns, so each pick is checked only
        // against the intent it started.
        assertEquals(PaymentHistoryActivity.class.getName(), className(shadowOf(profile).getNextStartedActivity()));
        pick(profile, list, "My Trips");
        assertEquals(UpcomingTripsAc.class.getName(), className(shadowOf(profile).getNextStartedActivity()));

        pick(profile, list, "Sign Out");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Out?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation's work is posted to the main looper and must run before the started
        // intent and preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), className(main));
        // Other flags may also be set, so only the CLEAR_TASK bit is tested.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Sign-out overwrites the stored id with "-1" rather than removing the key.
        assertEquals("-1", ctx.getSharedPreferences("loginCredentials", 0).getString("id", ""));
        assertEquals("busy", ctx.getSharedPreferences("Requests2", 0).getString("status122", ""));
        assertTrue(profile.isFinishing());
    }
}
