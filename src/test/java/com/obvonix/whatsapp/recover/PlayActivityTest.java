/*
 * Robolectric tests for PlayActivity. Each test writes a file, or leaves it out, under an "image"
 * or "video" subfolder of the app's files folder. It then starts the activity with only the file
 * name as the "ShowData" extra and checks what the screen shows. The image case expects a bitmap
 * background, a copy on external storage, a success toast and a send intent carrying a
 * FileProvider content URI. The video case expects a started VideoView and a failure toast,
 * because its file was never written.
 */
package com.obvonix.whatsapp.recover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * The folder only decides where the bytes land; the intent carries just the name.
     */
    private PlayActivity open(String folder, String name, boolean exists) throws Exception {
        // Each test gets a new files folder, so FileProvider's static root cache would otherwise
        // still point at the previous test's folder.
        TestSupport.forgetFileProviderRoots();
        File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), folder), name);
        file.getParentFile().mkdirs();
        // With exists false nothing is created, which is what the failed download in the video
        // test relies on.
        if (exists) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Three bytes, so the downloaded copy can be checked by its length of 3.
                out.write(new byte[]{1, 2, 3});
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("ShowData", name);
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    @Test
    public void showsAnImageAndDownloadsAndSharesIt() throws Exception {
        PlayActivity play = open("image", "IMG-1.jpg", true);
        assertEquals(View.GONE, play.findViewById(R.id.videoView1).getVisibility());
        assertTrue(play.findViewById(R.id.relative).getBackground() instanceof BitmapDrawable);

        play.onBtnDownloadClick(null);
        // The copy is expected in a folder named by the app_name string under external storage,
        // keeping the original file name.
        File copy = new File(new File(Environment.getExternalStorageDirectory(), play.getString(R.string.app_name)), "IMG-1.jpg");
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);
        assertEquals(play.getString(R.string.dowSucces), ShadowToast.getTextOfLatestToast());

        play.onBtnShareClick(null);
        Intent share = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The URI is the provider authority, then the "files" root, then the path below the files
        // folder.
        assertEquals("content://com.obvonix.whatsapp.recover.fileprovider/files/image/IMG-1.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void playsAVideoAndReportsAFailedDownload() throws Exception {
        // No bytes are written, so the video still gets its URI while the download has nothing to
        // copy.
        PlayActivity play = open("video", "VID-1.mp4", false);
        VideoView video = play.findViewById(R.id.videoView1);
        assertEquals(View.VISIBLE, video.getVisibility());
        // Only the suffix is checked, since the prefix is this test's own files folder path.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/video/VID-1.mp4"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        play.onBtnDownloadClick(null);
        assertEquals(play.getString(R.string.dowFailed), ShadowToast.getTextOfLatestToast());
    }
}
