/*
 * Stores listeners in registration order and calls them one by one, synchronously, on the caller's
 * thread. The five screen-state values are read from the "recover" preferences once in onCreate;
 * setters change only memory until save writes them back. Voice notes go through at most one
 * MediaPlayer at a time: playOpus stops the previous one, completion and stopOpus release it, and
 * the paused flag is kept beside it.
 */
package com.obvonix.whatsapp.recover.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvonix.whatsapp.recover.listener.RefreshListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events and actions to the registered listeners, keeps the state the screens share (stored
 * by save() for the next process) and plays opus voice notes.
 */
public class RecoverApplication extends Application {
    // Delivery walks a snapshot, so a listener may remove itself, or be added, while it runs.
    private final CopyOnWriteArrayList<RefreshListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set in onCreate, so save works only after the application has been created.
     */
    private SharedPreferences preferences;
    private boolean settingsLaunched;
    private String currentScreen;
    private String selectedMedia;
    private String deletedName;
    private String deletedMessage;
    private MediaPlayer opusPlayer;
    /**
     * Kept apart from the player and not persisted; setPaused can change it without touching
     * playback.
     */
    private boolean paused;

    @Override
    public void onCreate() {
        super.onCreate();
        // Absent keys give false or the empty string, so a first run starts with every value
        // empty.
        preferences = getSharedPreferences("recover", MODE_PRIVATE);
        settingsLaunched = preferences.getBoolean("settingsLaunched", false);
        currentScreen = preferences.getString("currentScreen", "");
        selectedMedia = preferences.getString("selectedMedia", "");
        deletedName = preferences.getString("deletedName", "");
        deletedMessage = preferences.getString("deletedMessage", "");
    }

    /**
     * apply writes in the background; paused and the player are not part of what is stored.
     */
    public void save() {
        preferences.edit()
                .putBoolean("settingsLaunched", settingsLaunched)
                .putString("currentScreen", currentScreen)
                .putString("selectedMedia", selectedMedia)
                .putString("deletedName", deletedName)
                .putString("deletedMessage", deletedMessage)
                .apply();
    }

    public void addRefreshListener(RefreshListener listener) {
        // Registering the same listener twice still gets it only one call for each event.
        listeners.addIfAbsent(listener);
    }

    public void removeRefreshListener(RefreshListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners that do not override onRefresh get the interface's empty default, so only those
     * that handle events react.
     */
    public void sendEvent(String action) {
        for (RefreshListener listener : listeners) {
            listener.onRefresh(action);
        }
    }

    /**
     * Same loop as sendEvent, but it reaches updateDeleteButton instead of onRefresh.
     */
    public void sendAction(String action) {
        for (RefreshListener listener : listeners) {
            listener.updateDeleteButton(action);
        }
    }

    public boolean isSettingsLaunched() {
        return settingsLaunched;
    }

    public void setSettingsLaunched(boolean settingsLaunched) {
        this.settingsLaunched = settingsLaunched;
    }

    public void setCurrentScreen(String currentScreen) {
        this.currentScreen = currentScreen;
    }

    public void setSelectedMedia(String selectedMedia) {
        this.selectedMedia = selectedMedia;
    }

    /**
     * Name and message change together; NotificatinService reads both on "showNotification", so
     * set them before sending that event.
     */
    public void setDeletedMessage(String name, String message) {
        deletedName = name;
        deletedMessage = message;
    }

    public String getDeletedName() {
        return deletedName;
    }

    public String getDeletedMessage() {
        return deletedMessage;
    }

    /**
     * FileOutputStream truncates an existing target, and the target's folder must already exist or
     * the open throws. The copy goes in 8 KiB chunks; on an IOException both streams are closed,
     * the bytes already written stay in the target, and the exception reaches the caller.
     */
    public void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public Bitmap getVideoThumbnail(String path) {
        // ThumbnailUtils gives null when it cannot get a frame from the file.
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 65000 gives "01:05".
     */
    public static String formatTime(long ms) {
        // Minutes do not wrap at an hour: 3725000 ms gives 62 minutes and 3725 % 60 = 5 seconds,
        // so "62:05".
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /**
     * Starts a voice note, ending the one before. The note counts as playing, paused or not,
     * until it ends or stopOpus releases it.
     */
    public void playOpus(String path) {
        // Releases any earlier player first, so two notes never play at once.
        stopOpus();
        // create gives null when the path cannot be played; then no player is kept and
        // isOpusPlaying reports false.
        opusPlayer = MediaPlayer.create(this, Uri.parse(path));
        if (opusPlayer != null) {
            opusPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing on completion makes isOpusPlaying false once the note ends by
                    // itself.
                    stopOpus();
                }
            });
            opusPlayer.start();
        }
    }

    /**
     * Without a player this does nothing, and the paused flag keeps its old value.
     */
    public void pauseOpus() {
        if (opusPlayer != null) {
            opusPlayer.pause();
            paused = true;
        }
    }

    public void resumeOpus() {
        if (opusPlayer != null) {
            // start continues from where pause left the position.
            opusPlayer.start();
            paused = false;
        }
    }

    public void stopOpus() {
        if (opusPlayer != null) {
            opusPlayer.release();
            opusPlayer = null;
        }
        // Cleared even when there is no player, so a stop always ends the paused state.
        paused = false;
    }

    public void seekOpus(int ms) {
        if (opusPlayer != null) {
            opusPlayer.seekTo(ms);
        }
    }

    public boolean isOpusPlaying() {
        // True while a player exists, paused or not.
        return opusPlayer != null;
    }

    public int getOpusDuration() {
        // Both duration and position read 0 when no note is loaded.
        return opusPlayer == null ? 0 : opusPlayer.getDuration();
    }

    public int getOpusPosition() {
        return opusPlayer == null ? 0 : opusPlayer.getCurrentPosition();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
