/*
 * onCreate() sets up the ads, store, toolbar, drawer and navigation, reads the discussion name
 * from the "ShowData" intent extra and loads its messages without the filter. Each change sets a
 * new MessageAdapter built from store.getMessagesForContact() with a deleted-only flag: on
 * "refresh", after the delete button, after a whole-discussion delete and on each filter toggle.
 * The "displayDelete" and "gonedelete" actions show or hide the delete button. onPause() and
 * onDestroy() unregister the listener and save a file entry stamped with the current time for the
 * discussion. onPause() also stops audio. The back key and the back button both start MainActivity
 * and finish.
 */
package com.obvonix.whatsapp.recover;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.obvonix.whatsapp.recover.adapter.MessageAdapter;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;
import com.obvonix.whatsapp.recover.database.Discussion;
import com.obvonix.whatsapp.recover.listener.RefreshListener;

import java.util.ArrayList;
import java.util.Date;

/**
 * Screen for the messages of one discussion. It rebuilds its list on refresh actions from the
 * application and offers whole-discussion delete and a deleted-only filter from the side menu.
 */
public class ShowData extends AppCompatActivity implements RefreshListener, NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private RecoverApplication app ;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private DatabaseHelper store;
    /**
     * Holds this activity so the anonymous listeners and runnables, where this means the inner
     * object, can pass it to the dialog and adapters.
     */
    private AppCompatActivity context;
    private MessageAdapter adapter;
    /**
     * Comes from the "ShowData" intent extra and is null if that extra is absent. It keys every
     * store query and the save in onPause() and onDestroy(), and it is also the title text.
     */
    private String discussionName;
    /**
     * Hidden at start. The "displayDelete" and "gonedelete" actions show and hide it, and a click
     * deletes the messages selected in the adapter.
     */
    private ImageButton deleteButton ;
    private NavigationView navigationView;
    /**
     * True when the list shows only the deleted messages. Only the filter menu item flips it, and
     * "refresh" reuses it so a reload keeps the chosen filter.
     */
    private boolean deletedOnly = false;


    private AdView adView ;
    private InterstitialAd interstitialAd;

    /**
     * Needs toolbar to be set already, which is why onCreate() calls setupToolbar() first.
     */
    private void setupDrawer(){
        drawer = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_open);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }
    private void setupNavigation(){
        navigationView = (NavigationView) findViewById(R.id.activity_main_nav_view);
        // Menu clicks go to onNavigationItemSelected() on this activity.
        navigationView.setNavigationItemSelectedListener(this);
    }
    //задаем верхний тулбар
    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        // Clears the action bar title, so the discussion name shows only in the custom title
        // TextView set in onCreate().
        getSupportActionBar().setTitle(null);
    }

    @Override
    public void onRefresh(final String action) {
        // All three actions touch views, so they run on the UI thread. A null or unknown action
        // changes nothing.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the adapter from the store with the current filter, so new messages
                // appear without losing it.
                if(action != null && action.equals("refresh")){
                    if(deletedOnly)
                        adapter = new MessageAdapter(context,store.getMessagesForContact(context,discussionName ,true));
                    else
                        adapter = new MessageAdapter(context,store.getMessagesForContact(context,discussionName ,false));
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                }else  if(action != null && action.equals("displayDelete")){
                    // Only the button's visibility changes here; the list is not reloaded.
                    deleteButton.setVisibility(View.VISIBLE);
                }else if(action != null && action.equals("gonedelete")){
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });

    }

    //Обрабатываем нажатие каждого пункта бокового навигационного меню

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        switch (id){
            case R.id.ecrase :
                // The drawer is closed first, then a confirmation dialog opens. Nothing is deleted
                // until the positive button is pressed.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawer.closeDrawers();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle(getString(R.string.deleteContent));
                        dialog.setMessage(R.string.confirmDeleteDiscussion);
                        dialog.setCancelable(true);
                        dialog.setPositiveButton(R.string.Oui,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deletes every message of the discussion by name, then
                                        // reloads with the flag false while deletedOnly keeps its
                                        // value, and hides the delete button.
                                        store.deleteMessagesByName(discussionName);
                                        adapter = new MessageAdapter(context,store.getMessagesForContact(context,discussionName ,false));
                                        recyclerView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        deleteButton.setVisibility(View.GONE);
                                    }
                                });

                        // The negative button only dismisses. setCancelable(true) also lets the
                        // back key or an outside tap dismiss without deleting.
                        dialog.setNegativeButton(R.string.Non,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                });

                break;
            case R.id.filtre :
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    // Closes the drawer from the posted runnable as well; the call after the
                    // switch closes it at once.
                    drawer.closeDrawers();
                        // Loads the filter opposite to the current one. It flips deletedOnly
                        // only afterwards, so the flag then matches what is shown. For example,
                        // deletedOnly false loads with true, then deletedOnly becomes true.
                        if(deletedOnly)
                            adapter = new MessageAdapter(context,store.getMessagesForContact(context,discussionName ,false));
                        else
                            adapter = new MessageAdapter(context,store.getMessagesForContact(context,discussionName ,true));



                        // A new layout manager and the fixed-size hint are set again with each
                        // toggled adapter.
                        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // Flipped after the adapter is set. "refresh" reads it to pick the same
                        // filter.
                        deletedOnly = !deletedOnly;
                    }
                });
                break;

            default:
                break;
        }
        // Runs for every item, known or not, and returning true marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }




    //возврат на главный экран нажатием на кнопку назад

    public void onBtnBackClick(View view){
        // Does the same as the back key in onKeyDown(): it opens MainActivity as a new activity
        // and finishes this one.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_data);
        //инициализируем Mobile Ads SDK
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        interstitialAd = new InterstitialAd(getApplicationContext());

        interstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id_iner));
        AdRequest adRequest2 = new AdRequest.Builder().build();


        // Shows the interstitial as soon as it loads, whatever the activity's state at that
        // moment.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });

        interstitialAd.loadAd(adRequest2);


        adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Must be found before any adapter is set, which happens later in this method and in
        // onRefresh().
        recyclerView = (RecyclerView) findViewById(R.id.mobile_list1);
        // The listener is added here and in onResume, and removed in both onPause and onDestroy.
        app = (RecoverApplication) getApplicationContext();
        app.addRefreshListener(this);
        this.context = this ;
        app.setCurrentScreen("");
        deleteButton = (ImageButton)findViewById(R.id.delete);
        deleteButton.setVisibility(View.GONE);
        // Uses the activity as context. All queries and deletes on this screen go through this one
        // helper.
        store = new DatabaseHelper(this);

        setupToolbar();
        setupDrawer();
        setupNavigation();

        // Deletes each selected message, then reloads with deletedOnly, so the current filter
        // stays after the delete.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Discussion content : adapter.getSelectedMessages() ){
                    store.deleteMessage(content);
                }
                adapter = new MessageAdapter(context,store.getMessagesForContact(context,discussionName ,deletedOnly));
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                deleteButton.setVisibility(View.GONE);

            }
        });

        Intent intent = getIntent();
        discussionName = intent.getStringExtra("ShowData");
        // The first load is always unfiltered, which matches deletedOnly starting as false.
        ArrayList<Discussion> results = store.getMessagesForContact(this, discussionName,false);

        adapter = new MessageAdapter(this,results);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The font is read from assets each time onCreate() runs, and createFromAsset throws if
        // the file is missing.
        Typeface myfont = Typeface.createFromAsset(getResources().getAssets(),  "fonts/ChunkFive-Regular.otf");
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(discussionName );
        title.setTypeface(myfont);



    }

    /**
     * Does the same unregister and save as onPause(), so the saved time is that of destruction.
     * The value is System time in milliseconds from new Date().getTime().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.removeRefreshListener(this);
        store.saveFileEntry(getApplicationContext(),discussionName ,new Date().getTime(), false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; returning true skips the default back handling, so this
        // screen finishes through finish() alone. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers again after onPause() removed the listener, so refresh actions reach the screen
     * after it returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.addRefreshListener(this);
    }

    /**
     * Stops audio, unregisters and saves before super.onPause(), while store and app are still in
     * use.
     */
    @Override
    protected void onPause() {
        app.stopOpus();
        app.removeRefreshListener(this);
        store.saveFileEntry(getApplicationContext(),discussionName ,new Date().getTime(), false);
        super.onPause();
    }
}
