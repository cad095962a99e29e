/*
 * Tests ForgotPass, reached from the login screen's "Forgot Password?" link. Three phone numbers
 * are tried in turn. Nine digits are refused locally with a toast. An unknown ten-digit number
 * gets the server's refusal as a toast while the screen stays open. A known number shows a
 * confirmation dialog whose positive button closes the screen. A second instance is built from the
 * same intent to check the back button on its own.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgotPassTest extends AppTest {

    @Test
    public void otherThanTenDigitsIsRefusedTenArePostedAndConfirmedBackCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickText(login, "Forgot Password?");
        Intent intent = nextActivity("ForgotPass");
        assertEquals(ForgotPass.class.getName(), className(intent));

        ForgotPass forgot = Robolectric.buildActivity(ForgotPass.class, intent).setup().get();
        // Nine digits is one short of the required ten, so no request should be made and only the
        // toast appears.
        type(forgot, R.id.phone, "050123456");
        click(forgot, R.id.send_pass_button);
        assertEquals("Please enter 10 digits!", ShadowToast.getTextOfLatestToast());

        // A number no driver has: the server's refusal is shown, and the screen stays.
        type(forgot, R.id.phone, "0500000000");
        click(forgot, R.id.send_pass_button);
        waitForToast("No driver is registered with the phone number 0500000000");
        // A dialog was opened for the request, and after the refusal it must no longer be showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.phone, "0501234567");
        click(forgot, R.id.send_pass_button);
        // The confirmation dialog appears only once the reply arrives, so the condition checks for
        // null before it reads the dialog's state and message.
        waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Password sent to your phone number!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's click handling on the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forgot.isFinishing());

        // The first instance is already finishing, so the back button is checked on a fresh
        // instance built from the same intent.
        ForgotPass back = Robolectric.buildActivity(ForgotPass.class, intent).setup().get();
        click(back, R.id.go_back_button);
        assertTrue(back.isFinishing());
    }
}
