/*
 * Writes recovered files into the image, video and whatsapp folders, records each in the database,
 * and checks the media tab of MainActivity. The first test covers day headers, newest first,
 * opening an image in PlayActivity and other files through a FileProvider view intent, voice-note
 * and mp3 playback, deleting a long-press selection, and wiping everything. The second test
 * scrolls ten rows down and back, and checks that recycled rows keep their own card, play icon,
 * selection and playback state.
 */
package com.obvonix.whatsapp.recover;

import static com.obvonix.whatsapp.recover.TestSupport.grey;
import static com.obvonix.whatsapp.recover.TestSupport.row;
import static com.obvonix.whatsapp.recover.TestSupport.shown;
import static com.obvonix.whatsapp.recover.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MediaFragmentTest {
    private final RecoverApplication app = (RecoverApplication) RuntimeEnvironment.getApplication();

    /**
     * The file's content is its own name, so it is not a real image or video, and
     * ShadowMediaPlayer gets a 60000 ms entry so a player can prepare it.
     */
    private File recovered(String folder, String name, long time) throws IOException {
        File file = new File(new File(app.getFilesDir(), folder), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        new DatabaseHelper(app).saveFileEntry(app, name, time, true);
        return file;
    }

    /**
     * Returns the drawable resource that the row's play icon was created from, to tell playing
     * from paused.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.thumbnail_video_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsPlaysOpensAndDeletesRecoveredFiles() throws Exception {
        TestSupport.forgetFileProviderRoots();
        long now = TestSupport.now();
        shadowOf(app).grantPermissions(TestSupport.PERMISSIONS);
        File image = recovered("image", "IMG-1.jpg", now - 1000);
        recovered("video", "VID-1.mp4", now - 2000);
        recovered("whatsapp", "report.pdf", now - 3000);
        recovered("whatsapp", "song.mp3", now - 4000);
        recovered("whatsapp", "PTT-1.opus", now - DateUtils.DAY_IN_MILLIS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabobserv)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rvmedia);
        // Five entries, newest first, so the image is row 0 and yesterday's voice note row 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Aujourd'hui", text(row(list, 0), R.id.timestamp));
        // A row on the same day as the row above hides its header.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.timestamp).getVisibility());
        assertEquals("Hier", text(row(list, 4), R.id.timestamp));

        row(list, 0).findViewById(R.id.image).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The image goes to PlayActivity with its file name under the "ShowData" key.
        assertEquals("IMG-1.jpg", play.getStringExtra("ShowData"));
        row(list, 2).findViewById(R.id.cardView).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Row 2 is the pdf, opened by ACTION_VIEW on a FileProvider content URI with a read grant.
        assertEquals("content://com.obvonix.whatsapp.recover.fileprovider/files/whatsapp/report.pdf", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The voice note plays through the application's player, the mp3 through the adapter's.
        View opus = row(list, 4);
        // The opus row plays through RecoverApplication's player, so isOpusPlaying turns true and
        // the icon shows playback.
        opus.findViewById(R.id.thumbnail_video_icon).performClick();
        assertTrue(app.isOpusPlaying());
        assertEquals(R.drawable.ic_play_audio, icon(opus));
        opus.findViewById(R.id.thumbnail_video_icon).performClick();
        assertTrue(app.isPaused());
        assertEquals(R.drawable.ic_play, icon(opus));
        View mp3 = row(list, 3);
        // The first tap on the mp3 row ends the voice note in the application's player.
        mp3.findViewById(R.id.thumbnail_video_icon).performClick();
        assertFalse(app.isOpusPlaying());
        mp3.findViewById(R.id.thumbnail_video_icon).performClick();
        assertEquals(R.drawable.ic_play_audio, icon(mp3));
        // One second of playback makes the elapsed time read "00:01".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals("00:01", text(mp3, R.id.txt_audio_time));
        mp3.findViewById(R.id.thumbnail_video_icon).performClick();
        // Pausing the mp3 also sets the application's paused flag.
        assertTrue(app.isPaused());
        assertEquals(R.drawable.ic_play, icon(mp3));

        // A long press selects; the main screen's delete button removes the selection.
        View delete = main.findViewById(R.id.delete);
        // The long press selects the image row and shows the main screen's delete button.
        row(list, 0).findViewById(R.id.relativeglobal).performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, delete.getVisibility());
        list = main.findViewById(R.id.rvmedia);
        // The image entry is gone from the list and its file from the image folder.
        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(image.exists());

        main.findViewById(R.id.ecrase).performClick();
        // The wipe asks first; only the positive button empties the list and all three folders.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        for (String folder : new String[]{"image", "video", "whatsapp"}) {
            assertEquals(0, new File(app.getFilesDir(), folder).listFiles().length);
        }
    }

    @Test
    public void scrolledRowsShowTheirOwnItemAndPlayback() throws Exception {
        long now = TestSupport.now();
        shadowOf(app).grantPermissions(TestSupport.PERMISSIONS);
        // Ten rows: the image at 0, the pdf at 1, then song0 to song7 at positions 2 to 9, newest
        // first.
        recovered("image", "IMG-1.jpg", now - 1000); // not an image: its card is hidden
        recovered("whatsapp", "report.pdf", now - 2000);
        for (int i = 0; i < 8; i++) recovered("whatsapp", "song" + i + ".mp3", now - 3000 - i);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabobserv)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rvmedia);
        // Position 2 (song0) is selected, and position 3 (song1) starts playing.
        shown(list, 2).findViewById(R.id.relativeglobal).performLongClick();
        shown(list, 3).findViewById(R.id.thumbnail_video_icon).performClick();

        // Down to the end and back: each audio row shows its card, its play icon and its own
        // selection. At the end, song1's row is off screen, and a tap on song7 stops it.
        for (int p = 2; p <= 16; p++) {
            // p from 2 to 9 visits positions 2 to 9; p from 10 to 16 gives 18 - p, back from 8 to
            // 2.
            int position = p <= 9 ? p : 18 - p;
            View row = shown(list, position);
            assertEquals(View.VISIBLE, row.findViewById(R.id.cardView).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail_video_icon).getVisibility());
            // Only song0's row, selected before scrolling, shows as selected.
            assertEquals(position == 2, grey(row.findViewById(R.id.relativeglobal)));
            if (p == 9) row.findViewById(R.id.thumbnail_video_icon).performClick();
        }
        // A second long press on the selected row clears the selection and hides delete.
        shown(list, 2).findViewById(R.id.relativeglobal).performLongClick();
        assertEquals(View.GONE, main.findViewById(R.id.delete).getVisibility());

        // Pausing song7 and tapping song6 plays song6.
        shown(list, 9).findViewById(R.id.thumbnail_video_icon).performClick();
        shown(list, 9).findViewById(R.id.thumbnail_video_icon).performClick();
        // After two taps on song7's row the application reports a pause.
        assertTrue(app.isPaused());
        shown(list, 8).findViewById(R.id.thumbnail_video_icon).performClick();
        shown(list, 8).findViewById(R.id.thumbnail_video_icon).performClick();
        assertFalse(app.isPaused());
        // song6's row shows the playing icon while song7's shows the play icon.
        assertEquals(R.drawable.ic_play_audio, icon(shown(list, 8)));
        assertEquals(R.drawable.ic_play, icon(shown(list, 9)));
    }
}
