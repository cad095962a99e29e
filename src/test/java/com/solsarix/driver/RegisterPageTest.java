/*
 * Taps Register on the login screen and starts the ShowRatesAc it opened, using the same intent.
 * The test checks that the web view loads the registration page with JavaScript on, that after two
 * seconds the page is shown and the progress view is gone, and that the back button finishes the
 * screen.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterPageTest extends AppTest {

    @Test
    public void registerOpensTheRegistrationPageInTheWebView() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickText(login, "Register");
        Intent intent = nextActivity("ShowRatesAc");
        assertEquals(ShowRatesAc.class.getName(), className(intent));

        ShowRatesAc page = Robolectric.buildActivity(ShowRatesAc.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://taxi-portal.example/register", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Two seconds of main-looper time let the page-load callbacks swap the progress view for
        // the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pr).getVisibility());
        click(page, R.id.backk);
        assertTrue(page.isFinishing());
    }
}
