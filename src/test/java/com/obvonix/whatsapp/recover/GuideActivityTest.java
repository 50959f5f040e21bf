/*
 * Drives GuideActivity along its full path: a permission request, a timed first panel, two next
 * panels, then the listener settings screen, which it polls until notification access is on, after
 * which it relaunches itself. The relaunched guide opens on its done panel, from which it can
 * start the com.whatsapp launcher activity or the main screen. The second test sets permissions
 * and listener access beforehand and expects the guide to go straight to MainActivity.
 */
package com.obvonix.whatsapp.recover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.obvonix.whatsapp.recover.Service.NotificatinService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Another app's component comes first in the colon-separated list, so the guide has to find
     * its own entry within the list, not only at its start.
     */
    private void enableListener() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "other.app/other.app.Listener:" + app.getPackageName() + "/" + NotificatinService.class.getName());
    }

    /**
     * Advances the main looper's clock by ms, running every task due by then.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void guidesFromPermissionsToTheMainScreen() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View panel = guide.findViewById(R.id.active);
        panel.performClick();
        // One click asks for three permissions with request code 22.
        assertEquals(22, shadowOf(guide).getLastRequestedPermission().requestCode);
        assertEquals(3, shadowOf(guide).getLastRequestedPermission().requestedPermissions.length);
        // Clears earlier starts, so the next getNextStartedActivity checks only what follows.
        shadowOf(guide).clearNextStartedActivities();

        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // A single denial shows the permissions toast and keeps the request panel visible.
        guide.onRequestPermissionsResult(22, TestSupport.PERMISSIONS, new int[]{granted, denied, granted});
        idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Besoin des permissions "));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // An interrupted request gives empty arrays; the panel stays, as for a denial.
        guide.onRequestPermissionsResult(22, new String[0], new int[0]); // interrupted
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With all three granted the panel hides and NotificatinService is started.
        guide.onRequestPermissionsResult(22, TestSupport.PERMISSIONS, new int[]{granted, granted, granted});
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(NotificatinService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals(View.VISIBLE, guide.findViewById(R.id.relative).getVisibility());
        // The first panel hides after 2000 ms and the next panel takes its place.
        idle(2000);
        assertEquals(View.GONE, guide.findViewById(R.id.relative).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.relative1).getVisibility());
        guide.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.relative2).getVisibility());
        guide.findViewById(R.id.next1).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.relative3).getVisibility());

        // The enable panel opens the listener settings, then polls until access is on.
        guide.findViewById(R.id.active2).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.relative4).getVisibility());
        idle(1500);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(guide).getNextStartedActivity().getAction());
        // While access is still off, 100 more ms start nothing new, so polling keeps waiting.
        idle(100);
        assertEquals(null, shadowOf(guide).getNextStartedActivity());
        enableListener();
        // Once access is on, the next poll, within 20 ms, relaunches the guide and finishes this
        // one.
        idle(20);
        assertEquals(GuideActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The guide comes back on its done panel.
        GuideActivity done = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The relaunched guide skips the first panels, and 2000 ms later the timed step has not
        // shown relative1.
        assertEquals(View.VISIBLE, done.findViewById(R.id.relative5).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.relative).getVisibility());
        idle(2000);
        assertEquals(View.GONE, done.findViewById(R.id.relative1).getVisibility());

        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // Registers a launcher activity for com.whatsapp, so the open button's launch intent
        // resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        done.findViewById(R.id.open_whatsapp).performClick();
        assertEquals("com.whatsapp", shadowOf(done).getNextStartedActivity().getComponent().getPackageName());
        done.findViewById(R.id.terminer).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goesStraightToTheMainScreenWhenAllIsOn() {
        // With everything granted before the guide is built, it never shows its request panel.
        shadowOf(app).grantPermissions(TestSupport.PERMISSIONS);
        enableListener();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertEquals(View.GONE, guide.findViewById(R.id.active).getVisibility());
    }
}
