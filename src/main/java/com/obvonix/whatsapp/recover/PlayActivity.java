/*
 * Shows one recovered file whose name arrives in the "ShowData" extra. A name starting with "IMG"
 * is read from the image folder under the app's private files directory and shown as the layout
 * background. Any other name is read from the video folder and played in the VideoView. onCreate
 * also loads a banner and an interstitial ad, and it resolves filePath and fileUri, which the
 * download and share buttons both depend on. Download copies the file to a public folder and asks
 * the media scanner to index it; share sends the FileProvider URI.
 */
package com.obvonix.whatsapp.recover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.obvonix.whatsapp.recover.application.RecoverApplication;

import java.io.File;
import java.io.IOException;

public class PlayActivity extends Activity
{
   private Activity context;
   private Uri fileUri;
   private String fileName;
   private String filePath;
    private AdView adView;
private InterstitialAd interstitialAd;
    public void scanMediaFile(Uri photoUri)
    {
       // The broadcast asks the system media scanner to index the copied file so gallery apps can
       // list it.
       Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); //Call the media scanner
       mediaScanIntent.setData(photoUri);
        sendBroadcast(mediaScanIntent);
    }
    public void onBtnBackClick(View v)
    {
        onBackPressed();
    }
    // Copies the recovered file to a public folder named after the app
    public void onBtnDownloadClick(View v)
    {
        RecoverApplication app = (RecoverApplication) getApplicationContext();
        // The folder sits at the root of external storage and is named after the app_name string.
        File recverDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        if (!recverDir.exists()) {
            // The mkdir result is ignored; if creation fails, the copy below throws IOException
            // and the failure toast is shown.
            recverDir.mkdir();
        }
        // The copy keeps the original file name, so downloading the same file twice targets the
        // same path.
        File mediaFile = new File(recverDir, this.fileName);
        try {
            app.copyFile(new File(filePath), mediaFile);
            Toast.makeText(this.context, this.getString(R.string.dowSucces), Toast.LENGTH_SHORT).show();
            scanMediaFile(Uri.fromFile(mediaFile));
        } catch (IOException e) {
            Toast.makeText(this.context, this.getString(R.string.dowFailed), Toast.LENGTH_SHORT).show();
        }
    }
    public void onBtnShareClick(View v)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Uses the same "IMG" prefix rule as onCreate to pick an image or video MIME type.
        share.setType(fileName.startsWith("IMG") ? "image/*" : "video/*");
        // fileUri is only set at the end of onCreate, and the read grant flag lets the receiving
        // app open it.
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(share);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        this.interstitialAd = new InterstitialAd(this.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.getString(R.string.banner_ad_unit_id_iner));
        AdRequest adReques = new AdRequest.Builder().build();
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The interstitial is shown as soon as it finishes loading, with no user action
                // needed.
                PlayActivity.this.interstitialAd.show();
            }
        });
        this.interstitialAd.loadAd(adReques);
        this.adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest1);
        context = this;
        VideoView mVideoView = (VideoView)findViewById(R.id.videoView1);
        RelativeLayout relative_layout = (RelativeLayout) findViewById(R.id.relative);
		fileName=getIntent().getStringExtra("ShowData"); // Name of the file
		String baseDir =  this.getFilesDir().toString();
		File imgDir = new File(baseDir,"image");
		File videoDir = new File(baseDir,"video");
		// Example: "IMG-001.jpg" resolves to filesDir/image/IMG-001.jpg; "VID-7.mp4" resolves to
		// filesDir/video/VID-7.mp4.
		if(fileName.startsWith("IMG"))
		{
            filePath = imgDir.getAbsolutePath()+"/"+fileName;
            mVideoView.setVisibility(View.GONE);
            // decodeFile returns null if the file cannot be decoded, which leaves the background
            // empty.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		    relative_layout.setBackground(new BitmapDrawable(getResources(), bitmap));
		}
		else
		{
            filePath = videoDir.getAbsolutePath()+"/"+fileName;   
            mVideoView.setVisibility(View.VISIBLE);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(mVideoView);
    	      // The absolute path is parsed directly as the URI given to VideoView.
    	      Uri uri = Uri.parse(filePath);      
        mVideoView.setMediaController(mediaController);
            mVideoView.setVideoURI(uri);
            mVideoView.requestFocus();
            mVideoView.start();
		}
		// The authority string has to match the FileProvider this app declares, and the file must
		// lie under one of its configured paths, or getUriForFile throws.
		fileUri = FileProvider.getUriForFile(this, "com.obvonix.whatsapp.recover.fileprovider", new File(filePath));
	}
}
