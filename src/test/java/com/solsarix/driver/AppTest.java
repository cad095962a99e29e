package com.solsarix.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the backend replacement in stubs/server: one server
 * for the JVM, with the data file's fresh state for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static backend.Backend server;

    @Before
    public void freshServer() {
        if (server == null)
            server = backend.Backend.start();
        else
            server.reset();
    }

    /**
     * Ends each test only when no thread runs the app's code any more and the main looper has run
     * what they posted, so that no thread of one test posts into the next.
     */
    @After
    public void appThreadsDone() {
        long[] quietSince = {0};
        waitFor("the app's threads to end", () -> {
            if (appThread() != null || !shadowOf(Looper.getMainLooper()).isIdle())
                quietSince[0] = 0;
            else if (quietSince[0] == 0)
                quietSince[0] = System.currentTimeMillis();
            // Quiet for 50 ms: a thread started by the last posts may not have reached the app's code yet.
            return quietSince[0] != 0 && System.currentTimeMillis() - quietSince[0] >= 50;
        });
    }

    /** A live thread, other than this one, with the app's code on its stack; null when there is none. */
    static Thread appThread() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey() != Thread.currentThread())
                for (StackTraceElement frame : t.getValue())
                    if (frame.getClassName().startsWith("com.solsarix.driver."))
                        return t.getKey();
        return null;
    }

    /** Runs the main looper while the app's threads work, until the condition holds (20 s at most). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the next activity the app starts, and returns its intent. */
    static Intent nextActivity(String what) {
        Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Waits until a toast with this text has been shown. */
    static void waitForToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Clicks the view whose text is exactly this (for the buttons the layouts give no id). */
    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        fail("no view with text " + text);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
