/*
 * Robolectric tests for RecoverApplication: listener dispatch through sendEvent and sendAction,
 * state saved by save and reloaded by onCreate, and formatTime.
 */
package com.obvonix.whatsapp.recover.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvonix.whatsapp.recover.listener.RefreshListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecoverApplicationTest {
    private final RecoverApplication app = (RecoverApplication) RuntimeEnvironment.getApplication();

    @Test
    public void deliversEventsAndActionsEvenWhenAListenerLeavesOnTheWay() {
        final List<String> got = new ArrayList<>();
        // This listener removes itself while being called, so dispatch must still reach the
        // listener after it, and later events must skip it.
        app.addRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(String action) {
                got.add("first " + action);
                app.removeRefreshListener(this);
            }
        });
        app.addRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(String action) {
                got.add("second " + action);
            }

            @Override
            public void updateDeleteButton(String action) {
                got.add("button " + action);
            }
        });
        // refresh reaches both listeners; ecrase reaches only the second; the action goes only to
        // updateDeleteButton, which only the second listener overrides.
        app.sendEvent("refresh");
        app.sendEvent("ecrase");
        app.sendAction("displayDelete");
        assertEquals("[first refresh, second refresh, second ecrase, button displayDelete]", got.toString());
    }

    @Test
    public void saveKeepsTheStateForTheNextStart() {
        app.setSettingsLaunched(true);
        app.setDeletedMessage("Ann", "hello");
        app.save();
        // Values are cleared in memory so that only what save stored can bring them back in
        // onCreate.
        app.setSettingsLaunched(false);
        app.setDeletedMessage("", "");
        app.onCreate();
        assertTrue(app.isSettingsLaunched());
        assertEquals("hello", app.getDeletedMessage());
    }

    @Test
    public void formatsTimesAsMinutesAndSeconds() {
        assertEquals("00:00", RecoverApplication.formatTime(0));
        // 65999 ms is 65 whole seconds, giving "01:05", so leftover milliseconds are dropped.
        assertEquals("01:05", RecoverApplication.formatTime(65999));
        // 720000 ms is exactly 12 minutes.
        assertEquals("12:00", RecoverApplication.formatTime(720000));
    }
}
