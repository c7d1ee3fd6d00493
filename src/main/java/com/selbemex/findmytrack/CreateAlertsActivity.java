/*
 * Shows the alert menu screen, where each tile opens one alert-configuration screen, with a
 * navigation drawer for reaching the app's other screens. onCreate wires the toolbar, drawer and
 * tiles. Each navigating click follows the same steps: check connectivity, cancel any pending
 * request tagged "logOut", start the target activity with CLEAR_TOP and NEW_TASK, then finish this
 * one. When offline it shows a short toast instead. The toast is kept in a field so that each new
 * message replaces the one before it. onDestroy shuts the networking library down and empties the
 * cache directory.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;

import com.selbemex.findmytrack.util.UtilityFunctions;

public class CreateAlertsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Tile views are kept as fields because the shared tile listener in onCreate compares the
     * clicked view against haltAlert, overSpeedAlert and engineAlert by reference to choose the
     * target screen.
     */
    View geoFenceAlert;
    private View haltAlert;
    View overSpeedAlert;
    private View noConnectionAlert;
    View engineAlert;
    View powerAlert;
    View btnBack;
    TextView userNameDrawer;
    UserSessionManager session;
    /**
     * Holds the most recent toast so that the next message can cancel it first; repeated taps then
     * replace the message instead of queuing several.
     */
    Toast objToast;
    DrawerLayout navDrawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_alerts_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The networking library is initialised with the application context before any request
        // can be made from this screen, and onDestroy shuts it down again.
        AndroidNetworking.initialize(getApplicationContext());
        session = new UserSessionManager(getApplicationContext());
        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle is added as a drawer listener so it follows open and close events; disabling
        // its indicator right after syncState hides the toolbar's drawer icon.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, navDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        actionBarDrawerToggle.syncState();
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(actionBarDrawerToggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The user-name label is looked up inside the drawer layout and filled from the stored
        // session name.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        // Marks this screen's own entry as checked; selecting it again only shows the "Already
        // Selected" toast rather than restarting the screen.
        navigationView.setCheckedItem(R.id.nav_create_alerts);
        btnBack = findViewById(R.id.backButton);
        // The back button skips the connectivity check and always returns to the dashboard.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent listAct = new Intent(CreateAlertsActivity.this, DashboardActivity.class);
                // Passes the incoming "page" extra on to the dashboard unchanged; if it is absent,
                // no extra is added.
                if (getIntent().hasExtra("page")) {
                    listAct.putExtra("page", getIntent().getStringExtra("page"));
                }
                // CLEAR_TOP brings an existing dashboard instance forward and drops the activities
                // above it, and finish removes this screen, so the back stack does not grow with
                // each hop.
                listAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(listAct);
                finish();
            }
        });
        // The SOS drawer entry is shown only while the session's SOS flag is set and is hidden
        // otherwise.
        if(session.getKeySosCheck())
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        geoFenceAlert = findViewById(R.id.fastFenceAlert);
        geoFenceAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only a return value of exactly 1 from isOnline counts as connected; any other
                // value shows the connectivity toast and the screen stays where it is.
                if( UtilityFunctions.isOnline(CreateAlertsActivity.this) == 1 ){
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    Intent listAct = new Intent(CreateAlertsActivity.this, FastFenceActivity.class);
                    listAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    listAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(listAct);
                    finish();
                }
                else{
                    // Cancels the previous toast before a new one is made, so a burst of offline
                    // taps shows one message at a time.
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(CreateAlertsActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });
        noConnectionAlert = findViewById(R.id.noConnectionAlert);
        noConnectionAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if( UtilityFunctions.isOnline(CreateAlertsActivity.this) == 1 ){
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    Intent listAct = new Intent(CreateAlertsActivity.this, NoConnectionAlertActivity.class);
                    listAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    listAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(listAct);
                    finish();
                }
                else{
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(CreateAlertsActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });
        haltAlert = findViewById(R.id.haltAlert);
        overSpeedAlert = findViewById(R.id.overSpeedAlert);
        engineAlert = findViewById(R.id.engineAlert);
        powerAlert = findViewById(R.id.powerAlert);
        // A single listener serves four tiles; the three alert screens picked below are chosen by
        // view identity, and any other view falls through to the default.
        View.OnClickListener alertTile = new View.OnClickListener() {
            public void onClick(View view) {
                if( UtilityFunctions.isOnline(CreateAlertsActivity.this) == 1 ){
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    // Defaults to the power alert screen, so the power tile needs no branch of its
                    // own; for example, a tap on engineAlert fails the halt and over-speed checks
                    // and matches the third check, which opens EngineAlertActivity.
                    Class<?> screen = PowerAlertActivity.class;
                    if (view == haltAlert)
                        screen = HaltAlertActivity.class;
                    else if (view == overSpeedAlert)
                        screen = SpeedAlertActivity.class;
                    else if (view == engineAlert)
                        screen = EngineAlertActivity.class;
                    Intent listAct = new Intent(CreateAlertsActivity.this, screen);
                    listAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    listAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(listAct);
                    finish();
                }
                else{
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(CreateAlertsActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        };
        haltAlert.setOnClickListener(alertTile);
        overSpeedAlert.setOnClickListener(alertTile);
        engineAlert.setOnClickListener(alertTile);
        powerAlert.setOnClickListener(alertTile);
    }

    /**
     * While the drawer is open, the back action only closes it; otherwise the normal back handling
     * runs.
     */
    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START))
            navDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every drawer choice, including the pop-ups and logout, is gated on connectivity; when
        // offline, only the toast appears and the drawer stays open.
        if (UtilityFunctions.isOnline(this) == 1) {
            int id = item.getItemId();
            if (id == R.id.nav_dash) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent homeAct = new Intent(CreateAlertsActivity.this, DashboardActivity.class);
                homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                homeAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeAct);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent loggedDevAct = new Intent(CreateAlertsActivity.this, LoggedDevicesActivity.class);
                loggedDevAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loggedDevAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loggedDevAct);
                finish();
            } else if (id == R.id.nav_licenses) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent licensesAct = new Intent(CreateAlertsActivity.this, LicensesActivity.class);
                licensesAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                licensesAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(licensesAct);
                finish();
            } else if (id == R.id.nav_profile) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent myProfileAct = new Intent(CreateAlertsActivity.this, MyProfileActivity.class);
                myProfileAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myProfileAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myProfileAct);
                finish();
            } else if (id == R.id.nav_settings) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent settAct = new Intent(CreateAlertsActivity.this, SettingsActivity.class);
                settAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                settAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settAct);
                finish();
            } else if (id == R.id.nav_maps) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent mapAct = new Intent(CreateAlertsActivity.this, MapActivity.class);
                mapAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mapAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mapAct);
                finish();
            } else if (id == R.id.nav_list) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent listAct = new Intent(CreateAlertsActivity.this, ListActivity.class);
                listAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(listAct);
                finish();
            } else if (id == R.id.nav_replay) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent listAct = new Intent(CreateAlertsActivity.this, ReplayActivity.class);
                listAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(listAct);
                finish();
            }else if (R.id.nav_share == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent shareAct = new Intent(CreateAlertsActivity.this, ShareActivity.class);
                shareAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shareAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareAct);
                finish();
            }
            else if (R.id.nav_images == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent imagesAct = new Intent(CreateAlertsActivity.this, ImagesActivity.class);
                imagesAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                imagesAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(imagesAct);
                finish();
            }
            else if (R.id.nav_create_alerts == id) {
                // Choosing this screen's own entry does not navigate; it only replaces any current
                // toast with an "Already Selected" message.
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(CreateAlertsActivity.this, "Already Selected Alerts.", Toast.LENGTH_SHORT);
                objToast.show();
            } else if (id == R.id.nav_notifications) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent notiAct = new Intent(CreateAlertsActivity.this, NotificationActivity.class);
                notiAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notiAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notiAct);
                finish();
            } else if (id == R.id.nav_sos) {
                // SOS and help open pop-ups over this screen and do not call finish, so the user
                // stays here afterwards.
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(this);
            } else if (R.id.nav_sos_manage == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent helpAct = new Intent(CreateAlertsActivity.this, SOSManageActivity.class);
                helpAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                helpAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(helpAct);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                // Any pending "logOut" request is cancelled before a fresh logout is handed to
                // UtilityFunctions together with the session.
                UtilityFunctions.LogOut(CreateAlertsActivity.this,session);
            }
            // The drawer is closed after any handled choice, including ids that match no branch.
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(CreateAlertsActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
        // Returns true in every case, offline included, which tells the NavigationView to treat
        // the item as selected.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles the back key on release: the first press closes an open drawer, and a press with
        // the drawer closed goes to the dashboard the same way the toolbar back button does. True
        // is returned so the key is consumed and super is not called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (navDrawer.isDrawerOpen(GravityCompat.START)) {
                navDrawer.closeDrawer(GravityCompat.START);
                return true;
            }

            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }
            Intent listAct = new Intent(CreateAlertsActivity.this, DashboardActivity.class);
            if (getIntent().hasExtra("page")) {
                listAct.putExtra("page", getIntent().getStringExtra("page"));
            }
            listAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            listAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(listAct);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Networking is shut down before the cache directory is removed. Any exception from the
        // cache removal is printed and swallowed, so super.onDestroy still runs.
        AndroidNetworking.shutDown();
        try {
            FindMyTrack.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
