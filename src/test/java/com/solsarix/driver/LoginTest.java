package com.solsarix.driver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.solsarix.driver.fcm.MyFirebaseInstanceIDService;

public class LoginTest extends AppTest {

    @Test
    public void wrongPasswordShowsErrorRightOneStoresDriverAndOpensChooseCarType() {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, "0501234567");
        type(login, R.id.et_login_pass, "wrong");
        click(login, R.id.login_button);
        waitFor("error text", () -> login.findViewById(R.id.tv_login_error).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.login_button).isEnabled());
        assertEquals(login.getString(R.string.incorrect_credentials), ((android.widget.TextView) login.findViewById(R.id.tv_login_error)).getText().toString());

        type(login, R.id.et_login_pass, "captain1");
        click(login, R.id.login_button);
        Intent next = nextActivity("ChooseCarType");
        assertEquals(ChooseCarType.class.getName(), className(next));
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("1", ctx.getSharedPreferences("loginCredentials", 0).getString("id", ""));
        assertEquals("Ahmad", ctx.getSharedPreferences("loginCredentials", 0).getString("first_name", ""));
        assertEquals(server.drivers().get("1").deviceToken, ctx.getSharedPreferences("File1", 0).getString("instid", ""));
    }
}
