package com.obvonix.whatsapp.recover.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.obvonix.whatsapp.recover.R;
import com.obvonix.whatsapp.recover.ShowData;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;
import com.obvonix.whatsapp.recover.listener.RefreshListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores every message of WhatsApp's notifications, and while it runs copies the files WhatsApp
 * writes in its media folders into the app's image, video and whatsapp folders. On
 * "showNotification" it tells the user of the message that was just found deleted.
 */
public class NotificatinService extends NotificationListenerService implements RefreshListener {
    private static final String WHATSAPP = "com.whatsapp";
    private static final String CHANNEL = "deleted_messages";
    private RecoverApplication app;
    private DatabaseHelper store;
    // Kept here, since an observer that is no longer referenced stops watching.
    private final List<FileObserver> observers = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = (RecoverApplication) getApplication();
        store = new DatabaseHelper(app);
        app.addRefreshListener(this);
        for (String folder : new String[]{"image", "video", "whatsapp"}) {
            new File(getFilesDir(), folder).mkdirs();
        }
        File media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");
        for (String folder : new String[]{"WhatsApp Images", "WhatsApp Video", "WhatsApp Audio", "WhatsApp Documents"}) {
            watch(new File(media, folder));
        }
        File voiceNotes = new File(media, "WhatsApp Voice Notes");
        watch(voiceNotes);
        File[] subFolders = voiceNotes.listFiles();
        if (subFolders != null) {
            for (File subFolder : subFolders) watch(subFolder);
        }
    }

    @Override
    public void onDestroy() {
        app.removeRefreshListener(this);
        for (FileObserver observer : observers) {
            observer.stopWatching();
        }
        super.onDestroy();
    }

    /**
     * A file counts once it is complete: closed after writing, moved in, or created with its
     * content. A folder created inside (a new voice-note week) is watched in turn. A folder that
     * does not exist (WhatsApp missing) is not watched.
     */
    private void watch(final File folder) {
        if (!folder.isDirectory()) return;
        FileObserver observer = new FileObserver(folder.getPath(), FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                if (path == null) return;
                File file = new File(folder, path);
                if (file.isDirectory()) {
                    if ((event & CREATE) != 0) watch(file);
                } else if ((event & CREATE) == 0 || file.length() > 0) {
                    recover(file);
                }
            }
        };
        observer.startWatching();
        observers.add(observer);
    }

    /**
     * Copies the file by MediaFragment's rule: IMG to image, VID to video, the rest to whatsapp. A
     * file already copied is copied again, but recorded only once. Synchronized with save, since
     * the store closes its database after each write.
     */
    private synchronized void recover(File file) {
        String name = file.getName();
        String folder = name.startsWith("IMG") ? "image" : name.startsWith("VID") ? "video" : "whatsapp";
        File copy = new File(new File(getFilesDir(), folder), name);
        boolean known = copy.exists();
        try {
            app.copyFile(file, copy);
        } catch (IOException e) {
            return;
        }
        if (!known) store.saveFileEntry(app, name, System.currentTimeMillis(), true);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (!WHATSAPP.equals(sbn.getPackageName()) || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        if (style == null || style.getMessages().isEmpty()) {
            Bundle extras = notification.extras;
            save(notification.when, extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT), null, sbn.getPostTime());
            return;
        }
        CharSequence group = style.isGroupConversation() ? style.getConversationTitle() : null;
        for (NotificationCompat.MessagingStyle.Message message : style.getMessages()) {
            Person sender = message.getPerson();
            save(message.getTimestamp(), sender == null ? null : sender.getName(), message.getText(), group, sbn.getPostTime());
        }
    }

    /**
     * The message's own time is its TAG. In a group the chat is the group and the full name
     * "sender@group"; otherwise both are the sender. The user's own messages carry no sender.
     */
    private synchronized void save(long tag, CharSequence sender, CharSequence text, CharSequence group, long time) {
        if (sender == null || text == null) return;
        String name = group == null ? sender.toString() : group.toString();
        String fullName = group == null ? name : sender + "@" + group;
        store.saveMessage(app, tag, name, text.toString(), time, fullName);
    }

    @Override
    public void onRefresh(String action) {
        if (!"showNotification".equals(action)) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, ShowData.class)
                .putExtra("ShowData", app.getDeletedName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(this, app.getDeletedName().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(app.getDeletedName())
                .setContentText(app.getDeletedMessage())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        manager.notify(app.getDeletedName().hashCode(), notification);
    }
}
