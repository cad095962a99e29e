/*
 * Tests ChooseCarType. It reads the walker_cars JSON list from Requests2 and fills a spinner with
 * a placeholder row followed by the cars' models in list order. It refuses the placeholder with a
 * toast. On a real choice it sends that car's type to the server for driver 1, stores the car's
 * model, type and plate, sets car_chosen, starts Service30sec and opens HomeActivity.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.solsarix.driver.service.Service30sec;

public class ChooseCarTypeTest extends AppTest {

    @Test
    public void placeholderIsRefusedAChosenCarIsPostedStoredAndOpensHome() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        // walker_cars as the login's deviceToken call stores them.
        ctx.getSharedPreferences("Requests2", 0).edit().putString("walker_cars",
                "[{\"car_model\":\"Toyota Camry 2021\",\"type\":\"8\",\"car_number\":\"ABC 1234\"},"
                        + "{\"car_model\":\"Lexus ES 2022\",\"type\":\"6\",\"car_number\":\"LUX 5678\"}]").commit();
        ChooseCarType choose = Robolectric.buildActivity(ChooseCarType.class).setup().get();
        Spinner spinner = choose.findViewById(R.id.spin1);
        // The count is three: the placeholder at position 0 plus one row for each of the two cars.
        assertEquals(3, spinner.getCount());
        assertEquals("Toyota Camry 2021", spinner.getItemAtPosition(1));
        assertEquals("Lexus ES 2022", spinner.getItemAtPosition(2));

        // The spinner is still on position 0 here, so this tap tests that the placeholder is
        // refused.
        clickText(choose, "Select");
        assertEquals("Please choose a valid option", ShadowToast.getTextOfLatestToast());

        // Clearing the started services means the later getNextStartedService can only see a
        // service started by the valid choice.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Position 2 is the Lexus, with type "6" and plate "LUX 5678". Passing false selects it
        // without animation.
        spinner.setSelection(2, false);
        // Idling lets the spinner's selection callback run before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        clickText(choose, "Select");
        assertEquals(HomeActivity.class.getName(), className(nextActivity("HomeActivity")));
        // The server keeps the car type exactly as it appeared in the JSON, the string "6".
        assertEquals("6", server.drivers().get("1").walkerType);
        SharedPreferences requests = ctx.getSharedPreferences("Requests2", 0);
        assertEquals("Lexus ES 2022", requests.getString("car_model", ""));
        assertEquals("6", requests.getString("ab_type", ""));
        assertEquals("LUX 5678", requests.getString("plate_num", ""));
        assertEquals("1", requests.getString("car_chosen", ""));
        assertEquals(Service30sec.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
