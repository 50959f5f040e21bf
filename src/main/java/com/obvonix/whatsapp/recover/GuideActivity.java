/*
 * Walks the user through onboarding: it asks for three runtime permissions, then for notification
 * listener access, and then hands off to MainActivity. onCreate reads the current permission state
 * and the shared settings-launched flag on RecoverApplication. From these it either jumps straight
 * to MainActivity or picks which step panel to show. Panels advance on a 2-second timer (step 1 to
 * 2) and on taps (next, next1, then the active2 container). Tapping the container starts
 * checkListenerRunnable, which opens the system listener settings once and then polls. The flag is
 * set just before leaving for settings and is read and cleared in onResume and onCreate, so the
 * order of those calls decides which panel appears on return.
 */
package com.obvonix.whatsapp.recover;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import com.obvonix.whatsapp.recover.Service.NotificatinService;
import com.obvonix.whatsapp.recover.application.RecoverApplication;

public class GuideActivity extends Activity

{
    /**
     * Created while the activity is constructed on the main thread, so both runnables run on the
     * UI thread and may change view visibility.
     */
    private Handler handler = new Handler();
    private RecoverApplication recoverApp;
    private RelativeLayout layoutDone;
    /**
     * The index order here is what hasPermission calls, reqDenied and the denial toast all rely
     * on.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] { Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private RelativeLayout layoutPermission;
    private Activity activity;

    /**
     * Posted 2000 ms after onCreate starts; it reads layoutStep1 and layoutStep2, which are
     * assigned after the post but long before it fires.
     */
    Runnable showStep2Runnable = new Runnable()
    {
        @Override
        public void run()
        {
            layoutStep1.setVisibility(View.GONE);
            layoutStep2.setVisibility(View.VISIBLE);
        }
    };
    // Opens the notification listener settings once, then polls until the listener is enabled
    Runnable checkListenerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The flag is set before settings opens, so later polling runs skip this block and
            // onResume can tell the user is coming back from settings.
            if(!recoverApp.isSettingsLaunched())
            {
                recoverApp.setSettingsLaunched(true);
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
                layoutNotification.setVisibility(View.GONE);
            }
            // Polls every 20 ms, even while settings is in front. On success it starts a fresh
            // GuideActivity with the flag still true, so the new onCreate shows the done panel
            // instead of step 1.
            if (isNotificationListenerEnabled())
            {
                Intent in = new Intent(GuideActivity.this,GuideActivity.class);
                startActivity(in);
                finish();
                // Clears any other pending copy of this runnable; this branch does not re-post it.
                handler.removeCallbacks(this);
            }
            else handler.postDelayed(this,20);

        }
    };
    private RelativeLayout layoutStep1, layoutStep2, layoutStep3, layoutStep4, layoutNotification;

    /**
     * Only checks whether the permission is granted and never asks for it; the request argument is
     * not read.
     */
    private boolean hasPermission(String permission, int request) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }else return true;
    }
    /**
     * Expects results in REQUIRED_PERMISSIONS order. Fewer than three entries (an interrupted
     * request) or a single result that is not granted counts as a denial.
     */
    private boolean reqDenied(int[] results) {
        if (results.length < REQUIRED_PERMISSIONS.length || results[0] != PackageManager.PERMISSION_GRANTED ||
                results[1] != PackageManager.PERMISSION_GRANTED||results[2] != PackageManager.PERMISSION_GRANTED) {
            return true;
        }else return false;
    }
    /**
     * The secure setting holds colon-separated flattened component names, e.g. "a.b/.X:c.d/.Y".
     * The result is true as soon as one entry belongs to this package. A null or empty setting, or
     * any entry that fails to unflatten, counts as not enabled.
     */
    private boolean isNotificationListenerEnabled()
    {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        layoutPermission = (RelativeLayout)findViewById(R.id.active);
        recoverApp = (RecoverApplication) getApplicationContext();
        activity = this;
        // The && chain short-circuits, so the block runs only when all three permissions are
        // already granted.
        if (hasPermission(REQUIRED_PERMISSIONS[0], 22) &&
                hasPermission(REQUIRED_PERMISSIONS[1], 22)
                &&hasPermission(REQUIRED_PERMISSIONS[2], 22))
        {
            startService(new Intent(recoverApp.getApplicationContext(), NotificatinService.class));
           // Skips onboarding only when the listener is enabled and the user is not returning from
           // settings. finish() does not stop onCreate, so the rest of it still runs.
           if(isNotificationListenerEnabled()&&!recoverApp.isSettingsLaunched())
            {
                Intent i = new Intent(activity,MainActivity.class);
                activity.startActivity(i);
                finish();
            }
            // With every permission granted, the permission panel is hidden on every path through
            // this block.
            layoutPermission.setVisibility(View.GONE);
        }
        ImageView imageView = (ImageView)findViewById(R.id.gif);
        Glide.with(this)
                .load(R.drawable.loading)
                .override(200,80)
                .into(imageView);


        // Posted before the layouts are looked up; this is fine because the runnable only reads
        // them 2 s later.
        handler.postDelayed(showStep2Runnable,2000);
        layoutStep1 = (RelativeLayout) findViewById(R.id.relative);
        layoutStep2 = (RelativeLayout) findViewById(R.id.relative1);
        layoutStep3 = (RelativeLayout) findViewById(R.id.relative2);
        layoutStep4 = (RelativeLayout) findViewById(R.id.relative3);
        layoutNotification = (RelativeLayout)findViewById(R.id.relative4);
        layoutDone = (RelativeLayout)findViewById(R.id.relative5);
        // Authorization du permission
        RelativeLayout permission = (RelativeLayout) findViewById(R.id.relativePermission);
        RelativeLayout permission1 = (RelativeLayout) findViewById(R.id.relativePermission1);
        // The flag is still true here when checkListenerRunnable relaunched this activity, so the
        // done panel replaces step 1 and the pending step-2 switch is cancelled.
        if(recoverApp.isSettingsLaunched())
        {
            layoutStep1.setVisibility(View.GONE);
            layoutDone.setVisibility(View.VISIBLE);
            handler.removeCallbacks(showStep2Runnable);
        }
        // Cleared so a later, ordinary launch starts again from step 1.
        recoverApp.setSettingsLaunched(false);
        layoutPermission.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(activity,REQUIRED_PERMISSIONS, 22);
            }
        });

        RelativeLayout container = (RelativeLayout) findViewById(R.id.active2);
        // The notification-access button is hidden once access already exists.
        if(isNotificationListenerEnabled())
        {
            container.setVisibility(View.GONE);
        }
        container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                layoutStep4.setVisibility(View.GONE);
                layoutNotification.setVisibility(View.VISIBLE);
                ImageView imageView =  findViewById(R.id.video);
                recoverApp = (RecoverApplication) getApplicationContext();
                Glide.with(activity)
                        .load(R.drawable.video)
                        .into(imageView);
                // The 1.5 s delay lets the tutorial video panel show before settings is opened.
                handler.postDelayed(checkListenerRunnable,1500);
            }
        });
        
        TextView next = (TextView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				layoutStep2.setVisibility(View.GONE);
				layoutStep3.setVisibility(View.VISIBLE);
			}
		});
        
        TextView next1 = (TextView) findViewById(R.id.next1);
        next1.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				layoutStep3.setVisibility(View.GONE);
				layoutStep4.setVisibility(View.VISIBLE);
			}
		});
        
        TextView terminer = (TextView) findViewById(R.id.terminer);
        terminer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, MainActivity.class);
				activity.startActivity(intent);
				finish();
			}
		});
        
        Button whatsapp = (Button) findViewById(R.id.open_whatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
				startActivity(launchIntent);
			}
		});
    }

    @Override
    protected  void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // 22 is the request code used by the permission panel's click. Any result other than a
        // code-22 denial hides the panel and starts the service.
        if (permsRequestCode == 22 && reqDenied(grantResults)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Names the permissions in index order 2, 0, 1.
                    Toast toast = Toast.makeText(getApplicationContext(), "Besoin des permissions " + REQUIRED_PERMISSIONS[2] + "/" +REQUIRED_PERMISSIONS[0]+"/" + REQUIRED_PERMISSIONS[1] , Toast.LENGTH_LONG);
                    toast.show();
                }
            });

        } else {
            layoutPermission.setVisibility(View.GONE);
            startService(new Intent(recoverApp.getApplicationContext(), NotificatinService.class));
        }
    }

    /**
     * This runs before super.onResume, so the panel choice is made as the activity returns from
     * the settings screen.
     */
    @Override
    protected void onResume()
    {
        // Coming back from the notification listener settings
        if(recoverApp.isSettingsLaunched())
        {
            // Stops the 20 ms polling before the flag is cleared, so the runnable cannot reopen
            // settings.
            handler.removeCallbacks(checkListenerRunnable);
            recoverApp.setSettingsLaunched(false);
            if(isNotificationListenerEnabled()) layoutDone.setVisibility(View.VISIBLE);
            else layoutStep4.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }
}
