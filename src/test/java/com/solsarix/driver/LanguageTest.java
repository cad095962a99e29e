/*
 * Tests LanguageAc. A language chosen there is stored as languagepref in File1 and only takes
 * effect after the app is launched again. chooseAndRelaunch picks a radio button, confirms it,
 * relaunches through LaunchGateTest.launch and builds the Home that results. drawerGravity reads
 * the alignment of Home's first drawer row. Arabic gives right-aligned rows, right-to-left layout
 * and an ar default locale. Switching back to English gives left alignment and left-to-right
 * layout.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LanguageTest extends AppTest {

    /** Picks a language in LanguageAc, starts the app again from the launcher and returns the Home it opens. */
    static HomeActivity chooseAndRelaunch(int radio) {
        LanguageAc lang = Robolectric.buildActivity(LanguageAc.class).setup().get();
        click(lang, radio);
        click(lang, R.id.done_button);
        // The choice only shows a toast and finishes the screen; the change is seen after the
        // relaunch below.
        assertEquals("You will need to relaunch to see changes!", ShadowToast.getTextOfLatestToast());
        assertTrue(lang.isFinishing());
        // The relaunch is expected to land on Home, because a driver id and the current version
        // are stored beforehand.
        Intent home = LaunchGateTest.launch();
        assertEquals(HomeActivity.class.getName(), className(home));
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    /** Home's first drawer row gravity. */
    static int drawerGravity(HomeActivity home) {
        ListView drawer = home.findViewById(R.id.left_drawer_home);
        // Masking keeps only the horizontal gravity bits, so any vertical gravity on the row does
        // not affect the comparison.
        return ((TextView) drawer.getAdapter().getView(0, null, drawer)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void chosenLanguageIsStoredAndHomeAppliesItAtItsNextStart() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        // The stored version equals the app's own version, as it would on a phone where this
        // version already ran.
        ctx.getSharedPreferences("File1", 0).edit().putString("version", Versionutils.getVersion()).commit();

        HomeActivity home = chooseAndRelaunch(R.id.radioAr);
        assertEquals(Gravity.RIGHT, drawerGravity(home));
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.getWindow().getDecorView().getLayoutDirection());
        assertEquals("ar", ctx.getSharedPreferences("File1", 0).getString("languagepref", ""));
        // Applying the language also changes the JVM's default Locale, not just the layout
        // direction.
        assertEquals("ar", Locale.getDefault().getLanguage());

        LanguageAc again = Robolectric.buildActivity(LanguageAc.class).setup().get();
        // Reopening LanguageAc shows the stored choice as the checked radio button.
        assertEquals(R.id.radioAr, ((RadioGroup) again.findViewById(R.id.radiogroup)).getCheckedRadioButtonId());
        home = chooseAndRelaunch(R.id.radioEng);
        assertEquals(Gravity.LEFT, drawerGravity(home));
        assertEquals(View.LAYOUT_DIRECTION_LTR, home.getWindow().getDecorView().getLayoutDirection());
        assertEquals("en", ctx.getSharedPreferences("File1", 0).getString("languagepref", ""));
        // Only the language part of the locale is compared, and it must begin with en.
        assertTrue(Locale.getDefault().getLanguage().startsWith("en"));
    }
}
