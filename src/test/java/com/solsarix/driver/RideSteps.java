package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.solsarix.driver.fcm.MyFirebaseMessagingService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The ride's steps as the driver takes them, for the ride job tests: each step starts the screen the app opened. */
abstract class RideSteps extends AppTest {
    Application app;

    /** Driver 1 logged in, permissions granted, a fix near the pickup of ride 101, the app's sounds playable. */
    @Before
    public void loggedInDriverWithFix() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        fix(24.69, 46.68, 0);
        for (int raw : new int[]{R.raw.new_request, R.raw.alienjahz, R.raw.cancel})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** A fix from the GPS, as the location stand-in passes it on to the app. */
    void fix(double lat, double lng, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands FCM's type "1" push for this ride to the app, sent secondsAgo before now. */
    static void push(String requestId, long secondsAgo) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "1");
        data.put("request_id", requestId);
        data.put("request_time", "" + (System.currentTimeMillis() / 1000 - secondsAgo));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends Activity> T open(Class<T> screen, String what) {
        Intent next = nextActivity(what);
        org.junit.Assert.assertEquals(screen.getName(), className(next));
        return start(next);
    }

    static void seconds(int n) {
        for (int i = 0; i < n; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map the screen's map fragment hands out. */
    static GoogleMap map(Object fragment) {
        GoogleMap[] m = new GoogleMap[1];
        if (fragment instanceof MapFragment)
            ((MapFragment) fragment).getMapAsync(g -> m[0] = g);
        else
            ((SupportMapFragment) fragment).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    /** The button showing this text (some have no id). */
    static View button(View v, String label) {
        if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(label))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null)
                return b;
        }
        return null;
    }

    /** Taps call, then SMS, and checks that each reaches ride 101's client. */
    static void callsAndTextsTheClient(Activity a, int callId, int smsId) {
        click(a, callId);
        Intent call = nextActivity("call");
        assertEquals(Intent.ACTION_CALL + " tel:0551112233", call.getAction() + " " + call.getData());
        click(a, smsId);
        assertEquals("smsto:0551112233", nextActivity("sms").getData().toString());
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    String pref(String file, String key) {
        return app.getSharedPreferences(file, 0).getString(key, null);
    }

    /** Waits until the server has ride 101 in this state and the app has stored its own trip state. */
    void reached(String state, String tripState) {
        waitFor(state, () -> server.rides().get("101").state.equals(state)
                && tripState.equals(app.getSharedPreferences("File1", 0).getString("tripstate1", null)));
    }

    /** The push of ride 101 opened and filled. */
    ReceiveRequestActivity request() {
        push("101", 0);
        ReceiveRequestActivity r = open(ReceiveRequestActivity.class, "request screen");
        waitFor("request shown", () -> text(r, R.id.pickup_address).length() > 0 && text(r, R.id.distance).length() > 0);
        return r;
    }

    /** Ride 101 accepted: the job screen. */
    ReceiveRequestActivity job() {
        click(request(), R.id.accept_request_button);
        return open(ReceiveRequestActivity.class, "job screen");
    }

    OnMyWayActivity onMyWay() {
        click(job(), R.id.on_my_way_button);
        OnMyWayActivity w = open(OnMyWayActivity.class, "on my way");
        reached("onway", "onmyway");
        return w;
    }

    ArrivedActivity arrived() {
        OnMyWayActivity w = onMyWay();
        click(w, R.id.on_my_way_button);
        answer(AlertDialog.BUTTON_NEGATIVE);
        ArrivedActivity a = open(ArrivedActivity.class, "arrived");
        reached("arrived", "arrived");
        return a;
    }

    RideStartedAc ride() {
        click(arrived(), R.id.abbutton);
        answer(AlertDialog.BUTTON_NEGATIVE);
        RideStartedAc r = open(RideStartedAc.class, "ride");
        reached("started", "started");
        return r;
    }

    /** 24 s of driving north from the pickup at 10 m/s, a fix each second. */
    void drive() {
        for (int i = 1; i <= 24; i++) {
            fix(24.6995 + 0.001 * i, 46.685, 10);
            seconds(1);
        }
    }

    /** The ride ended after driving: the save screen. */
    SaveRequestInfo saved() {
        RideStartedAc r = ride();
        drive();
        appThreadsDone(); // the road check of the last stretch has added its distance
        click(r, R.id.end_ride);
        answer(AlertDialog.BUTTON_NEGATIVE);
        return open(SaveRequestInfo.class, "save trip");
    }

    CollectingCashActivity cash() {
        saved();
        return open(CollectingCashActivity.class, "cash");
    }
}
