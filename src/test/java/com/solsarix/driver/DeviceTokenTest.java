/*
 * Tests MyFirebaseInstanceIDService's token refresh. Every refresh stores the current token under
 * instid in File1 and subscribes to the global topic. Only when loginCredentials holds a driver id
 * does its background AsyncTask post the token to the server, with device type android. That task
 * then stores the token as gcmtoken along with the app version.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solsarix.driver.fcm.MyFirebaseInstanceIDService;

public class DeviceTokenTest extends AppTest {

    @Test
    public void refreshStoresTokenJoinsTopicAndPostsItOnlyForALoggedInDriver() throws Exception {
        SharedPreferences file1 = RuntimeEnvironment.getApplication().getSharedPreferences("File1", 0);
        // The expected token is read from the same FirebaseInstanceId the service uses.
        String token = FirebaseInstanceId.getInstance().getToken();

        // Nobody logged in: stored and subscribed, nothing posted.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertEquals(token, file1.getString("instid", ""));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("global"));
        // AsyncTask runs its tasks one after another: once this marker has run, the refresh's task is done.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // await returns false if the marker has not run within 20 seconds, so a stuck executor
        // fails the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // A null deviceToken on driver 1 shows that no post reached the server while nobody was
        // logged in.
        assertNull(server.drivers().get("1").deviceToken);
        assertEquals("", file1.getString("gcmtoken", ""));

        // Driver 1 logged in: the token is posted with the driver's id.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // The post runs on a background thread, so the test polls instead of asserting at once.
        waitFor("deviceToken posted", () -> token.equals(server.drivers().get("1").deviceToken));
        assertEquals("android", server.drivers().get("1").deviceType);
        waitFor("gcmtoken stored", () -> token.equals(file1.getString("gcmtoken", "")));
        // The stored version is the one Versionutils reports for the running app.
        assertEquals(Versionutils.getVersion(), file1.getString("version", ""));
    }
}
