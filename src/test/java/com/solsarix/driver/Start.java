/*
 * Runs the launcher-icon check as a plain Java program rather than under a test task. main starts
 * the server, runs Phone through JUnit, prints each failure's trace and exits with 0 on success
 * and 1 otherwise. Phone builds the screen the launch leads to and prints the visible text on it.
 */
package com.solsarix.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the backend replacement, then the app in Robolectric as the launcher icon does (App, then
 * MainActivity with its permissions granted), and prints the screen it reaches.
 */
public class Start {

    public static void main(String[] args) {
        backend.Backend server = backend.Backend.start();
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void launcherIcon() {
            Intent next = LaunchGateTest.launch();
            Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
            // Idling the main looper runs work the screen posted during setup, so the printed
            // texts are the ones it settles on.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
            print(screen.getWindow().getDecorView());
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> classOf(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Walks the view tree depth first and prints every visible text view that has text,
         * buttons included. An invisible or gone view hides its whole subtree.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i));
        }
    }
}
