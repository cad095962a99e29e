/*
 * Drives LoginActivity against the test backend: it types into the phone and password fields,
 * submits with the button or the keyboard's Done action, then checks the error line, the stored
 * preferences and the screen that follows. errorText returns an empty string while the error view
 * is hidden, so leftover text from an earlier attempt does not count as an error. Login posts off
 * the main thread, so the tests wait with waitFor until the screen has settled, for example until
 * the button is enabled again and the dialog is gone, before they assert.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solsarix.driver.fcm.MyFirebaseInstanceIDService;

public class LoginTest extends AppTest {

    static String errorText(LoginActivity login) {
        TextView error = login.findViewById(R.id.tv_login_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    @Test
    public void wrongPasswordShowsErrorRightOneStoresDriverAndOpensChooseCarType() {
        // Refreshes the FCM token before login, so a device token exists; the successful login
        // then shows it on the server as the driver's deviceToken and in File1 "instid".
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, "0501234567");
        type(login, R.id.et_login_pass, "wrong");
        click(login, R.id.login_button);
        // Both conditions are needed: a visible error alone could be checked before the post has
        // finished and the button is enabled again.
        waitFor("error text", () -> login.findViewById(R.id.tv_login_error).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.login_button).isEnabled());
        assertEquals(login.getString(R.string.incorrect_credentials), ((android.widget.TextView) login.findViewById(R.id.tv_login_error)).getText().toString());

        // The second attempt reuses the same activity, which shows that the screen still works
        // after a refused password.
        type(login, R.id.et_login_pass, "captain1");
        click(login, R.id.login_button);
        Intent next = nextActivity("ChooseCarType");
        assertEquals(ChooseCarType.class.getName(), className(next));
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("1", ctx.getSharedPreferences("loginCredentials", 0).getString("id", ""));
        assertEquals("Ahmad", ctx.getSharedPreferences("loginCredentials", 0).getString("first_name", ""));
        assertEquals(server.drivers().get("1").deviceToken, ctx.getSharedPreferences("File1", 0).getString("instid", ""));
        // The opt-in state arrives after the next screen has opened, so it is polled for instead
        // of asserted at once.
        waitFor("optin stored", () -> "1".equals(ctx.getSharedPreferences("File1", 0).getString("optstate", "")));
    }

    @Test
    public void emptyFieldOrInvalidPhoneGivesItsMessageWithoutPosting() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, "0501234567");
        click(login, R.id.login_button);
        // Only the phone is filled in, so the missing-fields message appears.
        assertEquals(login.getString(R.string.login_missing_fields), errorText(login));

        type(login, R.id.et_login_phone, "call me");
        type(login, R.id.et_login_pass, "captain1");
        click(login, R.id.login_button);
        // Text that is not a phone number is rejected on the phone, and the server never issues a
        // user token.
        assertEquals(login.getString(R.string.incorrect_phone), errorText(login));
        assertNull(server.drivers().get("1").userToken);
        // No progress dialog is showing, which confirms that neither invalid attempt started a
        // request.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutTokenDoneOpensHomeAndAFailedTokenStepDropsTheDialog() {
        // Login with Done, before FCM has handed over a token: Home opens, flagged as waiting.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, "0501234567");
        type(login, R.id.et_login_pass, "captain1");
        ((TextView) login.findViewById(R.id.et_login_pass)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // No token was refreshed in this test, so login goes to Home instead of ChooseCarType as
        // in the first test.
        assertEquals(HomeActivity.class.getName(), className(nextActivity("HomeActivity")));
        Context ctx = RuntimeEnvironment.getApplication();
        // "tokenrecvd2" set to "1" in Requests2 is the waiting flag.
        assertEquals("1", ctx.getSharedPreferences("Requests2", 0).getString("tokenrecvd2", ""));
        // The stored version is what LaunchGateTest needs to send a later launch straight to Home.
        assertEquals(Versionutils.getVersion(), ctx.getSharedPreferences("File1", 0).getString("version", ""));
        waitFor("optin stored", () -> "1".equals(ctx.getSharedPreferences("File1", 0).getString("optstate", "")));

        // With a token but a refused deviceToken call: the dialog goes and the screen stays, open
        // for another try.
        ctx.getSharedPreferences("File1", 0).edit().putString("instid", "token-x").commit();
        // The server now answers with driver id 7, which the deviceToken call then refuses as an
        // unknown driver.
        server.drivers().get("1").id = "7";
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.et_login_phone, "0501234567");
        type(again, R.id.et_login_pass, "captain1");
        click(again, R.id.login_button);
        // Waits until the new id is stored, the dialog is dismissed and the button is enabled
        // again, that is, until the refused token step has been handled.
        waitFor("token step", () -> "7".equals(ctx.getSharedPreferences("loginCredentials", 0).getString("id", ""))
                && !ShadowDialog.getLatestDialog().isShowing() && again.findViewById(R.id.login_button).isEnabled());
        waitForToast("Unable to connect to server at the moment. Please try again later");
        waitForToast("Errors:{\"error\":true,\"errors\":\"Unknown driver 7\"}");
        assertFalse(again.isFinishing());
        // No screen was started, so the driver stays on Login.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
