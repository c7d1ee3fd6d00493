/*
 * Gives the screens that extend it one shared setup. setUpDrawer inflates the layout, wires the
 * toolbar, drawer toggle, navigation listener and back button, fills in the user name from
 * UserSessionManager, and records which drawer item belongs to the screen. Navigation goes through
 * openScreen and goBack, and both call cancelRequests first so that a subclass override can stop
 * its own tasks before the activity finishes. Drawer taps are acted on only when
 * UtilityFunctions.isOnline returns 1. The session and navDrawer fields are set only by
 * setUpDrawer, so a subclass must call it in onCreate before anything reads them.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;

import com.selbemex.findmytrack.util.UtilityFunctions;

/**
 * The toolbar, drawer, back button and drawer navigation that the list, notification, images and
 * share screens have in common. Each screen calls setUpDrawer with its layout and its own drawer
 * item, whose choice only says it is already selected, and stops its own work in cancelRequests.
 */
public abstract class DrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    View btnBack;
    TextView userNameDrawer;
    UserSessionManager session;
    Toast objToast;
    DrawerLayout navDrawer;
    NavigationView navigationView;
    private int ownItem;
    /**
     * Screen name used in the toast shown when the screen's own item is chosen; for example,
     * "List" gives "Already Selected List."
     */
    private String ownName;

    protected void setUpDrawer(int layout, int item, String name) {
        setContentView(layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Initialises the networking library before this screen can start a request; onDestroy
        // shuts it down again.
        AndroidNetworking.initialize(getApplicationContext());
        session = new UserSessionManager(getApplicationContext());
        navDrawer = findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, navDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        actionBarDrawerToggle.syncState();
        // syncState matches the toggle to the drawer's current state. Disabling the indicator
        // afterwards stops the toggle from drawing its icon on the toolbar, while the listener
        // added below still tracks drawer events.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(actionBarDrawerToggle);
        navigationView.setNavigationItemSelectedListener(this);
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        ownItem = item;
        ownName = name;
        navigationView.setCheckedItem(item);
        // The SOS entry is shown only while the session's SOS flag is true, and this is checked
        // each time a screen is set up.
        if (session.getKeySosCheck())
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);

        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
            }
        });
    }

    /**
     * Subclasses override this to stop their own tasks, and they call super so that a running
     * logout request is still cancelled. goBack, openScreen and logout all call it first.
     */
    protected void cancelRequests() {
        if (AndroidNetworking.isRequestRunning("logOut")) {
            AndroidNetworking.cancel("logOut");
        }
    }

    /**
     * Passes on any "page" extra this screen received. CLEAR_TOP reuses a dashboard already in the
     * stack by removing what lies above it, and finish removes this screen, so back from the
     * dashboard does not return here.
     */
    protected void goBack() {
        cancelRequests();
        Intent intent = new Intent(this, DashboardActivity.class);
        if (getIntent().hasExtra("page")) {
            intent.putExtra("page", getIntent().getStringExtra("page"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Uses the same flags and finish as goBack, but the target starts with no extras.
     */
    protected void openScreen(Class<?> screen) {
        cancelRequests();
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The previous toast is cancelled first, so repeated messages replace each other instead of
     * queueing.
     */
    protected void showToast(String text) {
        if (objToast != null) {
            objToast.cancel();
            objToast = null;
        }
        objToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        objToast.show();
    }

    /**
     * Closes an open drawer instead of leaving. With the drawer closed, the back key is taken by
     * onKeyUp, which calls goBack.
     */
    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START))
            navDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (UtilityFunctions.isOnline(this) == 1) {
            int id = item.getItemId();
            // The own item is checked before all others, so choosing the current screen never
            // restarts it.
            if (id == ownItem) {
                showToast("Already Selected " + ownName + ".");
            } else if (id == R.id.nav_dash) {
                openScreen(DashboardActivity.class);
            } else if (id == R.id.nav_logged_devices) {
                openScreen(LoggedDevicesActivity.class);
            } else if (id == R.id.nav_licenses) {
                openScreen(LicensesActivity.class);
            } else if (id == R.id.nav_profile) {
                openScreen(MyProfileActivity.class);
            } else if (id == R.id.nav_settings) {
                openScreen(SettingsActivity.class);
            } else if (id == R.id.nav_maps) {
                openScreen(MapActivity.class);
            } else if (id == R.id.nav_list) {
                openScreen(ListActivity.class);
            } else if (id == R.id.nav_replay) {
                openScreen(ReplayActivity.class);
            } else if (id == R.id.nav_share) {
                openScreen(ShareActivity.class);
            } else if (id == R.id.nav_images) {
                openScreen(ImagesActivity.class);
            } else if (id == R.id.nav_create_alerts) {
                openScreen(CreateAlertsActivity.class);
            } else if (id == R.id.nav_notifications) {
                openScreen(NotificationActivity.class);
            } else if (id == R.id.nav_sos) {
                // SOS and help only show a popup and leave this screen open.
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(this);
            } else if (id == R.id.nav_sos_manage) {
                openScreen(SOSManageActivity.class);
            } else if (id == R.id.nav_help) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(this);
            } else if (id == R.id.nav_logout) {
                cancelRequests();
                UtilityFunctions.LogOut(this, session);
            }
            // Runs after every choice made while online, including the popups and logout.
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            showToast("No Connectivity!!!");
        }
        // Returning true marks the chosen item as selected, whether online or not.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With the drawer open, the key goes to super, which can reach onBackPressed to close the
        // drawer.
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Runs when any drawer screen is destroyed. A failure while deleting the cache is only
        // printed, so super.onDestroy still runs.
        AndroidNetworking.shutDown();
        try {
            FindMyTrack.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
