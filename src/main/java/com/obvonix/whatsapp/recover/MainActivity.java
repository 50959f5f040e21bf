/*
 * Main screen. It shows three tab fragments, makes sure the three runtime permissions are granted
 * and starts NotificatinService once they are. It registers itself with RecoverApplication as a
 * RefreshListener. Events arrive as strings through updateDeleteButton and leave through sendEvent
 * ("deleteMedia", "ecrase"), which lets fragments and this screen toggle the delete button.
 * Application state is saved in onPause and again in onDestroy. The back key sends the user to the
 * home screen instead of closing the activity.
 */
package com.obvonix.whatsapp.recover;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obvonix.whatsapp.recover.Service.NotificatinService;
import com.obvonix.whatsapp.recover.adapter.ViewPagerAdapter;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;
import com.obvonix.whatsapp.recover.listener.RefreshListener;

public class MainActivity extends AppCompatActivity implements RefreshListener
{
    private DatabaseHelper deleter;
    private ImageButton deleteButton;
    private RecoverApplication recoverApp;
    private AppCompatActivity activity;
    private static final String[] REQUIRED_PERMISSIONS = new String[] { Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * When the checked permission is missing it asks for all three at once and returns false.
     * Because of the && chain in onCreate, each onCreate makes at most one request.
     */
    private boolean checkPermission(String permission, int request) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, request);
            return false;
        }else return true;
    }
    /**
     * Results are read in REQUIRED_PERMISSIONS order; fewer than three results (an interrupted
     * request) or any single result not granted counts as a denial.
     */
    private boolean reqDenied(int[] results) {
        // Example: results {0, -1, 0} or an empty array both count as a denial.
        if (results.length < REQUIRED_PERMISSIONS.length || results[0] != PackageManager.PERMISSION_GRANTED ||
                results[1] != PackageManager.PERMISSION_GRANTED||results[2] != PackageManager.PERMISSION_GRANTED) {
            return true;
        }else return false;
    }
    /**
     * Only the exact strings "displayDelete" and "gonedelete" change the button; null and any
     * other event leave it as it is.
     */
    @Override
    public void updateDeleteButton(String string) {
        if(string!=null&&string.equals("displayDelete")) deleteButton.setVisibility(View.VISIBLE);
        else if(string!=null&&string.equals("gonedelete"))
            deleteButton.setVisibility(View.GONE);
    }

    /**
     * Goes to the home screen and also finishes this activity, unlike the back key, which leaves
     * it alive.
     */
    public void onBtnBackClick(View v)
    {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        recoverApp = (RecoverApplication) getApplicationContext();
        activity = this;
        if (checkPermission(REQUIRED_PERMISSIONS[0], 22) &&
                checkPermission(REQUIRED_PERMISSIONS[1], 22)
                &&checkPermission(REQUIRED_PERMISSIONS[2], 22))
        {
            // Runs only when all three permissions are already granted; otherwise the service
            // starts from onRequestPermissionsResult.
            startService(new Intent(recoverApp.getApplicationContext(), NotificatinService.class));
        }
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tab = (TabLayout)findViewById(R.id.tabobserv);
        // The order of the fragments sets the tab positions; the wipe button logic below depends
        // on the media fragment being at position 1.
        ViewPagerAdapter adapter = new ViewPagerAdapter(this.getSupportFragmentManager());
		adapter.addFragment(new ChatFragment(), this.getString(R.string.discussion));
		adapter.addFragment(new MediaFragment(), this.getString(R.string.medias));
        adapter.addFragment(new VideoFragment(),this.getString(R.string.tutopirate));
        pager.setAdapter(adapter);
        tab.setupWithViewPager(pager);
        // Used only by the wipe confirmation below, to delete every stored file.
        deleter = new DatabaseHelper(this);
        deleteButton = (ImageButton) this.findViewById(R.id.delete);
        ImageView ecrase = (ImageView) this.findViewById(R.id.ecrase);
        ecrase.setVisibility(View.GONE);
        // Both buttons start hidden; the delete button reappears only through a "displayDelete"
        // event.
        deleteButton.setVisibility(View.GONE);
        // Registration is undone in onDestroy so the application does not keep calling a destroyed
        // activity.
        recoverApp.addRefreshListener(this);
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            // The wipe button is only shown on the second tab
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Position 1 is the media tab added second above.
                if(tab.getPosition()==1)
                {
                    ecrase.setVisibility(View.VISIBLE);
                }
                else ecrase.setVisibility(View.GONE);
            }
        });
        Typeface custom_font = Typeface.createFromAsset(getResources().getAssets(),  "fonts/ChunkFive-Regular.otf");
		TextView title = (TextView)findViewById(R.id.title);
		title.setTypeface(custom_font);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Other listeners handle the actual deletion; the button hides itself until a new
                // "displayDelete" event arrives.
                recoverApp.sendEvent("deleteMedia");
                deleteButton.setVisibility(View.GONE);
            }
        });
        ecrase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(getString(R.string.deleteContent));
                alert.setMessage(R.string.confirmDelete);
                alert.setCancelable(true);
                alert.setPositiveButton(R.string.Oui,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Files are deleted first, and only then is "ecrase" broadcast, so
                            // listeners refresh against the emptied storage.
                            deleter.deleteAllFiles();
                            recoverApp.sendEvent("ecrase");
                        }
                    });
                alert.setNegativeButton(R.string.Non,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                            // Canceled.
                        }
                    });
                alert.show();
            }
        });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Saves again here as well as in onPause, then unregisters from RecoverApplication.
        recoverApp.save();
		recoverApp.removeRefreshListener(this);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the activity is sent to the background rather than
        // finished.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i); 
        return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
   @Override
    protected  void onPause()
    {
    	// Saved before super.onPause so the state is written each time the screen leaves the
    	// foreground.
    	recoverApp.save();
        super.onPause();
    }
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // A denial shows a toast built on the application context, so it stays on screen after
        // finish() closes this activity.
        if (permsRequestCode == 22 && reqDenied(grantResults)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(), "Besoin des permissions " + REQUIRED_PERMISSIONS[2] + "/" +REQUIRED_PERMISSIONS[0]+"/" + REQUIRED_PERMISSIONS[1] , Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            finish();
        } else {
            // Also reached for any request code other than 22.
            startService(new Intent(recoverApp.getApplicationContext(), NotificatinService.class));
        }
    }
}
