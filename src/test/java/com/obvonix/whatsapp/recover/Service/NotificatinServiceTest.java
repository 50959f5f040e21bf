/*
 * Robolectric tests for NotificatinService. The first test feeds it posted MessagingStyle
 * notifications and checks, through DatabaseHelper, three things: WhatsApp group messages are
 * stored under the conversation title; a repost in which a message turned into the deletion text
 * keeps the old text flagged as deleted and raises a notification that opens ShowData; and another
 * package's notification is ignored. The second test creates the WhatsApp media folders on
 * external storage and starts the service and MainActivity's media tab. It then drops files into
 * the folders, waits until the list shows their copies in the app's files folder, and erases them
 * through the confirm dialog.
 */
package com.obvonix.whatsapp.recover.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obvonix.whatsapp.recover.MainActivity;
import com.obvonix.whatsapp.recover.R;
import com.obvonix.whatsapp.recover.ShowData;
import com.obvonix.whatsapp.recover.TestSupport;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;
import com.obvonix.whatsapp.recover.database.Discussion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificatinServiceTest {
    private final RecoverApplication app = (RecoverApplication) RuntimeEnvironment.getApplication();

    /**
     * Both package arguments are pkg, with id 1, no tag and time as the post time.
     */
    private static StatusBarNotification posted(String pkg, Notification notification, long time) {
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, time);
    }

    /**
     * Arguments alternate text and timestamp: ("hello", "1000", "see you", "2000") gives two
     * messages from Ann at 1000 and 2000 ms. An odd count fails at i + 1.
     */
    private Notification group(String... textsAndTimes) {
        // The conversation title "Family" is the name the chat is stored under, as the asserts
        // below expect.
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("Moi").build())
                .setConversationTitle("Family").setGroupConversation(true);
        for (int i = 0; i < textsAndTimes.length; i += 2) {
            style.addMessage(textsAndTimes[i], Long.parseLong(textsAndTimes[i + 1]), new Person.Builder().setName("Ann").build());
        }
        return new Notification.Builder(app, "any").setSmallIcon(android.R.drawable.stat_notify_chat).setStyle(style).build();
    }

    @Test
    public void storesWhatsAppMessagesAndTellsOfDeletedOnes() {
        // Fixes Robolectric's clock at the real time and keeps the value for the post times.
        long now = TestSupport.now();
        NotificatinService service = Robolectric.buildService(NotificatinService.class).create().get();
        DatabaseHelper store = new DatabaseHelper(app);
        // Two messages in one post give one chat holding two messages, with each sender stored as
        // sender@title, here "Ann@Family".
        service.onNotificationPosted(posted("com.whatsapp", group("hello", "1000", "see you", "2000"), now));
        List<Discussion> chats = store.getMessages();
        assertEquals(1, chats.size());
        assertEquals("Family", chats.get(0).getName());
        // false asks for every message of the chat, while true below asks for deleted ones only.
        List<Discussion> messages = store.getMessagesForContact(Robolectric.buildActivity(ShowData.class).get(), "Family", false);
        assertEquals(2, messages.size());
        assertEquals("Ann@Family", messages.get(0).getFullName());

        // The message at time 1000 now carries the deletion text. The store keeps "hello", flags
        // it, and leaves "see you" unflagged.
        service.onNotificationPosted(posted("com.whatsapp", group("Ce message a été supprimé", "1000", "see you", "2000"), now + 10));
        messages = store.getMessagesForContact(Robolectric.buildActivity(ShowData.class).get(), "Family", true);
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).getMessage());
        // The flagged message counts as unseen because no last-seen time was stored for "Family".
        assertEquals(1, store.countUnseenMessages("Family"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The raised notification is titled with the chat name and carries the recovered text.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Family", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ShowData.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A notification from any other package, without a messaging style, must leave the chat
        // count at 1.
        Notification other = new Notification.Builder(app, "any").setContentTitle("Zoe").setContentText("hey").build();
        service.onNotificationPosted(posted("org.other", other, now + 20));
        assertEquals(1, store.getMessages().size());
    }

    /**
     * Writing to a temp file and then moving it makes the file appear complete at once. Its
     * content is its own name, which is checked against each copy.
     */
    private static void drop(File folder, String name) throws IOException {
        File temp = File.createTempFile("media", null);
        Files.write(temp.toPath(), name.getBytes());
        Files.move(temp.toPath(), new File(folder, name).toPath());
    }

    @Test
    public void copiesTheFilesWhatsAppWritesAndListsThem() throws Exception {
        // Grants the storage permissions so the service can read the external media folders.
        shadowOf(app).grantPermissions(TestSupport.PERMISSIONS);
        File media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");
        File images = new File(media, "WhatsApp Images"), video = new File(media, "WhatsApp Video");
        // Voice notes sit one folder deeper, and their copy is expected in the "whatsapp" folder,
        // not a "voice" one.
        File voice = new File(media, "WhatsApp Voice Notes/202650");
        for (File folder : new File[]{images, video, voice}) folder.mkdirs();
        // The service is only created; the test relies on creation alone to start watching the
        // folders.
        Robolectric.buildService(NotificatinService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabobserv)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();

        drop(images, "IMG-20261216-WA0001.jpg");
        drop(video, "VID-20261216-WA0002.mp4");
        drop(voice, "PTT-20261216-WA0003.opus");
        File[] copies = {new File(app.getFilesDir(), "image/IMG-20261216-WA0001.jpg"),
                new File(app.getFilesDir(), "video/VID-20261216-WA0002.mp4"),
                new File(app.getFilesDir(), "whatsapp/PTT-20261216-WA0003.opus")};
        RecyclerView list = main.findViewById(R.id.rvmedia);
        // Copies arrive off the main thread, so this polls up to 200 times 50 ms, about 10 s,
        // idling the main looper so adapter updates land.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getItemCount());
        for (File copy : copies) assertEquals(copy.getName(), new String(Files.readAllBytes(copy.toPath())));

        // Erasing asks for confirmation, and only the positive button empties the three copy
        // folders and the list.
        main.findViewById(R.id.ecrase).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (File copy : copies) assertTrue(copy.getParentFile().list().length == 0);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
