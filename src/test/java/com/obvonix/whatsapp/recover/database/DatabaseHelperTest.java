/*
 * Robolectric tests for DatabaseHelper. They follow saveMessage through new, repeated, deletion
 * and later texts, with the events a RefreshListener receives, and the day labels that
 * getMessagesForContact and getFiles put on rows. They also show how countUnseenMessages compares
 * flagged messages with the last-seen time that saveFileEntry stores for a name when its last
 * argument is false, and that onUpgrade empties the tables while leaving them usable.
 */
package com.obvonix.whatsapp.recover.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.obvonix.whatsapp.recover.TestSupport;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.listener.RefreshListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final RecoverApplication app = (RecoverApplication) RuntimeEnvironment.getApplication();
    private final DatabaseHelper store = new DatabaseHelper(app);
    private final List<String> events = new ArrayList<>();
    private long now;

    @Before
    public void setClock() {
        now = TestSupport.now();
    }

    /**
     * Appends every onRefresh action to events; the same list is returned for convenience.
     */
    private List<String> listen() {
        app.addRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(String action) {
                events.add(action);
            }
        });
        return events;
    }

    @Test
    public void saveMessageStoresNewFlagsChangedAndIgnoresRepeats() {
        listen();
        // A new id gives one refresh event and an unflagged row.
        store.saveMessage(app, 100, "Ann", "hello", now - 5000, "Ann");
        assertEquals("[refresh]", events.toString());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Discussion saved = store.getMessagesForContact(activity, "Ann", false).get(0);
        assertEquals(0, saved.getDeleted());

        events.clear();
        // Same id and text at a later time is a repeat, and no event fires.
        store.saveMessage(app, 100, "Ann", "hello", now - 4000, "Ann");
        assertEquals("[]", events.toString());

        // The deletion text fires showNotification before refresh. The app keeps the sender and
        // old text, and the row keeps "hello", is flagged, and takes the new time.
        store.saveMessage(app, 100, "Ann", "Ce message a été supprimé", now - 3000, "Ann");
        assertEquals("[showNotification, refresh]", events.toString());
        assertEquals("Ann", app.getDeletedName());
        assertEquals("hello", app.getDeletedMessage());
        Discussion flagged = store.getMessagesForContact(activity, "Ann", false).get(0);
        assertEquals(1, flagged.getDeleted());
        assertEquals("hello", flagged.getMessage());
        assertEquals(now - 3000, flagged.getTime());

        events.clear();
        // Once flagged, a further text for the id changes nothing: no event, one row, time still
        // now - 3000.
        store.saveMessage(app, 100, "Ann", "autre", now - 2000, "Ann");
        assertEquals("[]", events.toString());
        assertEquals(1, store.getMessagesForContact(activity, "Ann", false).size());
        assertEquals(now - 3000, store.getMessagesForContact(activity, "Ann", false).get(0).getTime());
        // No save leaves its cursor open.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement at : open.getStackTrace()) {
                assertFalse(open.getMessage().contains("CursorWindow") && at.getMethodName().equals("saveMessage"));
            }
        }
    }

    @Test
    public void dayLabelsGoOnTheNewestRowOfEachDay() {
        // Three days back, so its label is a dd/MM/yyyy date, not Aujourd'hui or Hier.
        long older = now - 3 * DateUtils.DAY_IN_MILLIS;
        store.saveMessage(app, 1, "Ann", "a", now, "Ann");
        store.saveMessage(app, 2, "Ann", "b", now - 1000, "Ann");
        store.saveMessage(app, 3, "Ann", "c", now - DateUtils.DAY_IN_MILLIS, "Ann");
        store.saveMessage(app, 4, "Ann", "d", older, "Ann");
        // Same id with a new text flags row 4 deleted, which is the one row the deleted-only query
        // returns.
        store.saveMessage(app, 4, "Ann", "changed", older, "Ann");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> labels = new ArrayList<>();
        for (Discussion message : store.getMessagesForContact(activity, "Ann", false)) labels.add(message.getDate());
        String day = DateFormat.format("dd/MM/yyyy", older).toString();
        // a and b are both today, so only the newer a is labelled and b gets an empty label.
        assertEquals("[Aujourd'hui, , Hier, " + day + "]", labels.toString());
        // Deleted only: the kept row of each day carries its label.
        List<Discussion> deleted = store.getMessagesForContact(activity, "Ann", true);
        assertEquals(1, deleted.size());
        assertEquals(day, deleted.get(0).getDate());

        // With true the entry is a file. IMG-2 is the newest of today, IMG-1 shares its day and
        // gets no label, and VID-1 is yesterday.
        store.saveFileEntry(app, "IMG-2.jpg", now, true);
        store.saveFileEntry(app, "IMG-1.jpg", now - 1000, true);
        store.saveFileEntry(app, "VID-1.mp4", now - DateUtils.DAY_IN_MILLIS, true);
        List<String> fileLabels = new ArrayList<>();
        for (FileItem file : store.getFiles(activity)) fileLabels.add(file.getFileName() + ":" + file.getTimestamp());
        assertEquals("[IMG-2.jpg:Aujourd'hui, IMG-1.jpg:, VID-1.mp4:Hier]", fileLabels.toString());
    }

    @Test
    public void unseenCountsFlaggedMessagesNewerThanLastSeen() {
        // Ann's id 1 is flagged at now - 9000 and her id 2 stays unflagged, while Bob's id 3 is
        // flagged at now - 7000.
        store.saveMessage(app, 1, "Ann", "a", now - 10000, "Ann");
        store.saveMessage(app, 1, "Ann", "x", now - 9000, "Ann");
        store.saveMessage(app, 2, "Ann", "b", now - 8000, "Ann");
        store.saveMessage(app, 3, "Bob", "c", now - 8000, "Bob");
        store.saveMessage(app, 3, "Bob", "y", now - 7000, "Bob");
        assertEquals(1, store.countUnseenMessages("Ann"));
        // A last-seen of now - 8500 for Ann is newer than her flagged now - 9000, so her count
        // drops to 0 while Bob's stays 1.
        store.saveFileEntry(app, "Ann", now - 8500, false);
        assertEquals(0, store.countUnseenMessages("Ann"));
        assertEquals(1, store.countUnseenMessages("Bob"));
        // This flags id 2 at now - 6000, newer than now - 8500, so the count goes back to 1.
        store.saveMessage(app, 2, "Ann", "z", now - 6000, "Ann");
        assertEquals(1, store.countUnseenMessages("Ann"));
        // The one dataShow row of a name moves with each save.
        store.saveFileEntry(app, "Ann", now, false);
        // Last-seen is now, past now - 6000, so the count reads 0 again.
        assertEquals(0, store.countUnseenMessages("Ann"));
    }

    @Test
    public void anUpgradeRecreatesEveryTable() {
        store.saveMessage(app, 1, "Ann", "a", now, "Ann");
        store.saveFileEntry(app, "Ann", now, false);
        // Upgrading from 1 to 2 drops the data; the save after it shows the tables exist again.
        store.onUpgrade(store.getWritableDatabase(), 1, 2);
        assertEquals(0, store.getMessages().size());
        store.saveFileEntry(app, "Ann", now, false);
    }
}
