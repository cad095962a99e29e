/*
 * Builds two components with Robolectric that no app code in the document starts. For AccepttripD
 * it checks that the inflated layout is shown with its first text. For ChatHeadService it reads
 * the views added through the shadow window manager, clicks the floating image to open
 * OnMyWayActivity, and checks that destroying the service removes the view.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** AccepttripD and ChatHeadService as Android starts them (no code of the app does). */
public class OtherScreensTest extends AppTest {

    @Test
    public void accepttripDShowsItsLayout() {
        AccepttripD a = Robolectric.buildActivity(AccepttripD.class).setup().get();
        // The first child of android.R.id.content is the root of the layout set as the activity's
        // content.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.isShown());
        assertEquals("Trip accepted", ((TextView) root.getChildAt(0)).getText().toString());
    }

    @Test
    public void chatHeadFloatsOnTheScreenAndATapOpensOnMyWay() {
        ServiceController<ChatHeadService> controller = Robolectric.buildService(ChatHeadService.class).create();
        // The shadow of the service's window manager records every view added to the screen.
        ShadowWindowManagerImpl wm = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        assertEquals(1, views.size());
        assertTrue(views.get(0) instanceof ImageView);
        // TYPE_PHONE is the overlay window type that lets the head float over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).type);

        views.get(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnMyWayActivity.class.getName(), className(next));
        // A start from a service context needs FLAG_ACTIVITY_NEW_TASK, since there is no activity
        // task to join.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        controller.destroy();
        // Destroying the service removes the floating view from the window manager.
        assertEquals(0, wm.getViews().size());
    }
}
