/*
 * Checks the main screen with every permission granted before it is built. The first test covers
 * the three tabs, the wipe button shown only on the media tab, the back key sending the app home
 * instead of finishing, and an interrupted permission request finishing the activity. The second
 * test checks that the tutorial tab starts the fixed video in its VideoView.
 */
package com.obvonix.whatsapp.recover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void start() {
        // Granting first keeps the permission flow from stopping the screen while it is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestSupport.PERMISSIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsThreeTabsAndTheWipeButtonOnTheSecondOnly() {
        TabLayout tabs = main.findViewById(R.id.tabobserv);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Discussions", tabs.getTabAt(0).getText().toString());
        assertEquals("Médias", tabs.getTabAt(1).getText().toString());
        assertEquals("Tutoriel", tabs.getTabAt(2).getText().toString());
        View wipe = main.findViewById(R.id.ecrase);
        // On the first tab both the wipe and delete buttons start hidden.
        assertEquals(View.GONE, wipe.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.delete).getVisibility());
        tabs.getTabAt(1).select();
        // Tab changes reach the button through the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, wipe.getVisibility());
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, wipe.getVisibility());

        // The key is handled (true) by starting a home intent, and the activity keeps running.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
        // An interrupted permission request gives no results: a denial.
        main.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tutorialTabPlaysTheFixedVideo() {
        ((TabLayout) main.findViewById(R.id.tabobserv)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The VideoView with id webview gets a fixed video address and is started.
        VideoView video = main.findViewById(R.id.webview);
        ShadowVideoView shadow = shadowOf(video);
        assertTrue(shadow.getVideoURIString().startsWith("https://web.whatsapp.com/"));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
