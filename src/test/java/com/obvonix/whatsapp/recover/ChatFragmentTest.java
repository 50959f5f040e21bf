/*
 * Seeds the database with messages from three chats, builds MainActivity under Robolectric and
 * checks its chat list. There is one row for each chat, newest first, with a day label that shows
 * the time for today, "Hier" for yesterday and a full date for older days. A badge appears only on
 * the chat with two messages. A message saved while the screen is open adds a row once the main
 * looper runs, and tapping a row opens ShowData with that chat's name and finishes the main
 * screen.
 */
package com.obvonix.whatsapp.recover;

import static com.obvonix.whatsapp.recover.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    @Test
    public void listsOneRowAChatNewestFirstAndOpensIt() {
        long now = TestSupport.now();
        RecoverApplication app = (RecoverApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(TestSupport.PERMISSIONS);
        DatabaseHelper store = new DatabaseHelper(app);
        // Both messages of the first chat share tag 1 and the same time, three days back.
        store.saveMessage(app, 1, "anna", "old one", now - 3 * DateUtils.DAY_IN_MILLIS, "anna");
        store.saveMessage(app, 1, "anna", "gone", now - 3 * DateUtils.DAY_IN_MILLIS, "anna");
        store.saveMessage(app, 2, "Bob", "hi", now - DateUtils.DAY_IN_MILLIS, "Bob");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.mobile_list);
        // Three messages give two rows, one for each chat.
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 is the chat whose latest message is more recent, from yesterday.
        View bob = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", text(bob, R.id.name));
        assertEquals("hi", text(bob, R.id.msg));
        assertEquals("Hier", text(bob, R.id.date));
        assertEquals(View.GONE, bob.findViewById(R.id.badge_notification_1).getVisibility());
        View anna = list.getAdapter().getView(1, null, list);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(now - 3 * DateUtils.DAY_IN_MILLIS), text(anna, R.id.date));
        assertEquals("1", text(anna, R.id.badge_notification_1));
        // Binding the second row into the first row's view, whose badge was hidden, checks that a
        // reused view gets its badge shown again.
        assertEquals("1", text(list.getAdapter().getView(1, bob, list), R.id.badge_notification_1)); // Bob's row reused
        assertTrue(((ImageView) anna.findViewById(R.id.image_view)).getDrawable() instanceof TextDrawable);

        // A new message refreshes the list; today's row shows its time.
        store.saveMessage(app, 3, "Carl", "new", now, "Carl");
        // The refresh reaches the list through the main looper, so it has to run before the count
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        View carl = list.getAdapter().getView(0, null, list);
        assertEquals("Carl", text(carl, R.id.name));
        assertEquals(new SimpleDateFormat("hh:mm", Locale.getDefault()).format(now), text(carl, R.id.date));

        // The click handler starts ShowData with the chat's name under the "ShowData" key.
        anna.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowData.class.getName(), open.getComponent().getClassName());
        assertEquals("anna", open.getStringExtra("ShowData"));
        assertTrue(main.isFinishing());
    }
}
