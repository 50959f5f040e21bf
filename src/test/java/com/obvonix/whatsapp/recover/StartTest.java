/*
 * One Robolectric test asks the package manager for the ACTION_MAIN launcher activity of this
 * package and builds it with that same intent. It prints the application class, the visible view
 * tree and the next started activity, if any, then asserts that the launcher is GuideActivity.
 */
package com.obvonix.whatsapp.recover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as the launcher does: the activity that the manifest names as launcher, under the
 * application class, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheLauncherActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Takes the first match; with none, get(0) throws and the test fails.
        String name = found.get(0).activityInfo.name;
        // asSubclass makes a non-Activity launcher class fail here with a ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher activity: " + name);
        print(activity.getWindow().getDecorView(), "");
        // Null when the activity started nothing, printed as "nothing".
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        assertEquals(GuideActivity.class.getName(), name);
    }

    /**
     * Depth-first with two more spaces per level. An invisible view is skipped along with all its
     * children, ids print as their entry names, and TextViews add their text, as in "  TextView
     * #title "Hi"".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
