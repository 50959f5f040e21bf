/*
 * Robolectric tests for the ShowData chat screen, fed through DatabaseHelper.saveMessage and
 * opened with the chat name as the "ShowData" extra. The first test checks rows newest first, with
 * day labels only on each day's newest row and "sender : text" for group senders. It also checks
 * date colours for deleted rows, long-click selection showing the delete button, the filter menu
 * and the RecoverApplication events, the unseen count cleared on pause, and erasing through a
 * confirm dialog. The other tests check that a selected row's grey survives row reuse, and that
 * emoji become ImageSpans whose drawables match EmojiResourceIds.
 */
package com.obvonix.whatsapp.recover;

import static com.obvonix.whatsapp.recover.TestSupport.grey;
import static com.obvonix.whatsapp.recover.TestSupport.row;
import static com.obvonix.whatsapp.recover.TestSupport.shown;
import static com.obvonix.whatsapp.recover.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.emoji.ids.EmojiResourceIds;

import com.google.android.material.navigation.NavigationView;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShowDataTest {
    private final RecoverApplication app = (RecoverApplication) RuntimeEnvironment.getApplication();
    private final DatabaseHelper store = new DatabaseHelper(app);
    /**
     * Set per test by setClock, so day labels compare against the real date.
     */
    private long now;

    @Before
    public void setClock() {
        now = TestSupport.now();
    }

    /**
     * setup() drives the activity through create, start and resume, so its list is filled.
     */
    private ActivityController<ShowData> open(String name) {
        return Robolectric.buildActivity(ShowData.class, new Intent(app, ShowData.class).putExtra("ShowData", name)).setup();
    }

    /**
     * Calls the selection handler directly with the item taken from the navigation menu, as a tap
     * would.
     */
    private void select(ShowData chat, int menuItem) {
        NavigationView menu = chat.findViewById(R.id.activity_main_nav_view);
        chat.onNavigationItemSelected(menu.getMenu().findItem(menuItem));
    }

    @Test
    public void showsAGroupChatAndDeletesSelectedMessagesAndTheChat() {
        // One day back, so this row gets the "Hier" label.
        store.saveMessage(app, 1, "Family", "yesterday", now - DateUtils.DAY_IN_MILLIS, "Ann@Family");
        store.saveMessage(app, 2, "Family", "first", now - 2000, "Ann@Family");
        store.saveMessage(app, 3, "Family", "second", now - 1000, "Max@Family");
        // The same id 2 with a new text keeps "first", flags it deleted and moves its time to now
        // - 500. That makes it the newest row, which is why row 0 below is named deleted.
        store.saveMessage(app, 2, "Family", "deleted for all", now - 500, "Ann@Family");
        ActivityController<ShowData> controller = open("Family");
        ShowData chat = controller.get();
        assertEquals("Family", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        RecyclerView list = chat.findViewById(R.id.mobile_list1);
        // Three rows, newest first: id 2 at now - 500, id 3 at now - 1000, id 1 yesterday.
        assertEquals(3, list.getAdapter().getItemCount());
        View deleted = row(list, 0);
        assertEquals("Aujourd'hui", text(deleted, R.id.timestamp));
        assertEquals("Ann : first", text(deleted, R.id.txtMessage));
        // A deleted row's date is drawn in app_white, a normal one in app_first_grey.
        assertEquals(chat.getColor(R.color.app_white), ((TextView) deleted.findViewById(R.id.date)).getCurrentTextColor());
        View second = row(list, 1);
        // Same day as row 0, so its day label is hidden.
        assertEquals(View.GONE, second.findViewById(R.id.timestamp).getVisibility());
        assertEquals("Max : second", text(second, R.id.txtMessage));
        assertEquals(chat.getColor(R.color.app_first_grey), ((TextView) second.findViewById(R.id.date)).getCurrentTextColor());
        assertEquals("Hier", text(row(list, 2), R.id.timestamp));

        View delete = chat.findViewById(R.id.delete);
        assertEquals(View.GONE, delete.getVisibility());
        // A long click selects the row, which is what shows the delete button.
        second.findViewById(R.id.relativeglobal).performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        list = chat.findViewById(R.id.mobile_list1);
        // Only the selected "second" is removed, leaving the deleted message and yesterday's one.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ann : first", text(row(list, 0), R.id.txtMessage));

        // filtre keeps the deleted messages only, and a refresh keeps that choice.
        select(chat, R.id.filtre);
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.mobile_list1)).getAdapter().getItemCount());
        app.sendEvent("refresh");
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.mobile_list1)).getAdapter().getItemCount());
        select(chat, R.id.filtre);
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.mobile_list1)).getAdapter().getItemCount());

        // Leaving stores the last-seen time, which clears the unseen count.
        assertEquals(1, store.countUnseenMessages("Family"));
        controller.pause();
        assertEquals(0, store.countUnseenMessages("Family"));
        controller.resume();
        // The displayDelete event shows the button even with nothing selected.
        app.sendEvent("displayDelete");
        assertEquals(View.VISIBLE, delete.getVisibility());

        // The looper is idled once so the dialog shows, and again after the click so the erase and
        // its refresh run.
        select(chat, R.id.ecrase);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.mobile_list1)).getAdapter().getItemCount());
        assertEquals(0, store.getMessages().size());
    }

    @Test
    public void aSelectedMessageStaysGreyAloneWhenRowsAreReused() {
        // Ten messages one second apart, m0 newest, from a single-person chat.
        for (int i = 0; i < 10; i++) store.saveMessage(app, i, "Zoe", "m" + i, now - i * 1000, "Zoe");
        RecyclerView list = open("Zoe").get().findViewById(R.id.mobile_list1);
        // Only row 0 is selected.
        shown(list, 0).findViewById(R.id.relativeglobal).performLongClick();
        // p 0 to 9 scrolls down and p 10 to 18 scrolls back through 8 to 0, so recycled holders
        // get rebound. For example, p = 12 gives position 6, which must not be grey.
        for (int p = 0; p <= 18; p++) {
            int position = p <= 9 ? p : 18 - p;
            assertEquals(position == 0, grey(shown(list, position).findViewById(R.id.relativeglobal)));
        }
    }

    @Test
    public void showsEmojiAsTheirDrawables() {
        // The surrogate pair is U+1F600 between plain text, and it must become exactly one
        // ImageSpan with "Salut " and " 10" kept around it.
        store.saveMessage(app, 1, "Emma", "Salut \uD83D\uDE00 10", now, "Emma");
        RecyclerView list = open("Emma").get().findViewById(R.id.mobile_list1);
        Spanned text = (Spanned) ((TextView) row(list, 0).findViewById(R.id.txtMessage)).getText();
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Salut ", text.subSequence(0, text.getSpanStart(spans[0])).toString());
        assertEquals(" 10", text.subSequence(text.getSpanEnd(spans[0]), text.length()).toString());
        assertEquals(EmojiResourceIds.emoji_1f600, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
    }

    @Test
    public void everyEmojiIdIsTheDrawableOfItsName() throws Exception {
        Resources resources = app.getResources();
        Field[] fields = EmojiResourceIds.class.getFields();
        // The number of public fields must match exactly, so adding or removing an emoji drawable
        // changes this count.
        assertEquals(1426, fields.length);
        for (Field field : fields) {
            int id = field.getInt(null);
            // Each field's name must equal its drawable's entry name, so no id points at another
            // emoji.
            assertEquals(field.getName(), resources.getResourceEntryName(id));
            assertEquals("drawable", resources.getResourceTypeName(id));
            // Loading each drawable makes the test fail on any that cannot be inflated.
            resources.getDrawable(id, null);
        }
    }
}
