/*
 * Shows the user's shared items under two tabs, "SHARED TO ME" and "SHARED BY ME", by swapping a
 * fresh fragment into the content container whenever a tab is chosen while the device is online.
 * It also hosts the app's navigation drawer, whose entries open other screens, show the SOS or
 * help pop-ups, or log out. Before leaving for another screen, every exit path cancels any running
 * network requests tagged "logOut", "sharedList" and "deleteShare" and then finishes this
 * activity. The back button and back key return to ShareActivity carrying this activity's intent
 * extras. onDestroy shuts the networking library down and clears the app cache.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;

import com.selbemex.findmytrack.util.UtilityFunctions;

/**
 * The activity is its own drawer-item listener and tab listener, so navigation and tab switching
 * both land in the override methods below.
 */
public class SharedListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, TabLayout.OnTabSelectedListener {
    /**
     * Toolbar back view. Its click handler returns to ShareActivity exactly as the back key does
     * in onKeyUp.
     */
    private View btnBack;
    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;
    /**
     * Session built from the application context in onCreate. It supplies the drawer's user name
     * and the SOS visibility flag, and it is passed to the logout helper.
     */
    UserSessionManager session;
    /**
     * Replaced with a new instance on every setCurrentTabFragment call, together with
     * objShareByMe, even though only one of the two gets attached.
     */
    SharedToMeFragment objShareToMe;
    SharedByMeFragment objShareByMe;
    FrameLayout fragmentsContainer;
    TabLayout tabLayout;
    /**
     * Keeps the last "No Connectivity" toast from onTabSelected so that repeated offline tab taps
     * cancel the previous toast instead of queueing several.
     */
    Toast objToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_to_me_activity);




        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden so the toolbar shows only the layout's own views, such as the back
        // button.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Initialises the networking library before any tagged request can run. onDestroy undoes
        // this with shutDown.
        AndroidNetworking.initialize(getApplicationContext());

        //Session for user
        session = new UserSessionManager(getApplicationContext());

        //Navigation Drawer
        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle is wired to the toolbar and drawer, but its indicator is switched off after
        // syncState. The toolbar therefore shows no drawer icon from it, while it still receives
        // the drawer's open and close events through addDrawerListener.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The name label is looked up through the drawer rather than the activity root. The header
        // that holds it sits inside the drawer's view hierarchy.
        userNameDrawer = navDrawer.findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        // Marks the share entry as the current screen in the drawer.
        navigationView.setCheckedItem(R.id.nav_share);

        // The SOS entry is shown only when the session's SOS flag is true. It is hidden in every
        // other case, so it is never left in the layout's default state.
        if (session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three tags is cancelled only if a request with that tag is still
                // running, so nothing started on this screen can deliver its result after the
                // activity finishes.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                // Copying this activity's intent extras into the new intent hands ShareActivity
                // back whatever it received when it opened this screen.
                Intent i = new Intent(SharedListActivity.this, ShareActivity.class).putExtras(getIntent());
                // CLEAR_TOP removes any activities above an existing ShareActivity in the task.
                // finish() on the next lines then also drops this screen, so back does not return
                // here.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        });
        fragmentsContainer = findViewById(R.id.content);

        // Tab positions decide which fragment is shown: position 0 is "SHARED TO ME" and position
        // 1 is "SHARED BY ME", matching the cases in setCurrentTabFragment.
        tabLayout = findViewById(R.id.Tabs);
        TabLayout.Tab Home = tabLayout.newTab();
        Home.setText("SHARED TO ME");
        tabLayout.addTab(Home);

        TabLayout.Tab Movies = tabLayout.newTab();
        Movies.setText("SHARED BY ME");
        tabLayout.addTab(Movies);


        // The listener is registered only after both tabs exist. The automatic selection of the
        // first added tab therefore never reaches onTabSelected, and the first fragment is loaded
        // explicitly on the next call.
        tabLayout.addOnTabSelectedListener(this);

        // The initial "toMe" fragment is attached without the connectivity check that
        // onTabSelected performs.
        setCurrentTabFragment(0);


    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // isOnline reports connectivity as an int, and only the value 1 counts as online. With any
        // other value the tab strip still moves to the tapped tab, but the container keeps the
        // previous fragment, so the highlighted tab and the visible list can differ until the user
        // taps again while online.
        if (UtilityFunctions.isOnline(SharedListActivity.this) == 1) {
            setCurrentTabFragment(tab.getPosition());
        } else {
            // The old toast is cancelled before a new one is made, so fast repeated taps show one
            // message rather than a backlog.
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(SharedListActivity.this,
                    "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Reselecting the current tab does nothing, so tapping the active tab never reloads its list.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    /**
     * Both fragments are created anew on each call, so switching tabs always attaches a new
     * instance rather than reusing an earlier one. For example, position 1 attaches a new
     * SharedByMeFragment tagged "byMe". Any position other than 0 or 1 falls back to "toMe".
     */
    private void setCurrentTabFragment(int tabPosition) {
        objShareToMe = new SharedToMeFragment();
        objShareByMe = new SharedByMeFragment();
        switch (tabPosition) {
            case 0:
                replaceFragment(objShareToMe, "toMe");
                break;
            case 1:
                replaceFragment(objShareByMe, "byMe");
                break;

            default:
                replaceFragment(objShareToMe, "toMe");
        }
    }


    /**
     * Whatever fragment currently sits in R.id.content is replaced. The tag lets the fragment
     * manager find it later by name. commit() schedules the transaction rather than running it at
     * once, and no back-stack entry is added, so back never steps between tabs.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // onKeyUp below consumes the back key release itself, so this override may not run for the
        // hardware key. When it does run, it closes an open drawer first and otherwise falls back
        // to the default back handling.
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        //Checking connectivity
        if (UtilityFunctions.isOnline(SharedListActivity.this) == 1) {

            int id = item.getItemId();
            //Dashboard Drawer
            if (id == R.id.nav_dash) {
                // Every entry that leaves this screen repeats the same sequence: cancel the three
                // tagged requests, start the target with CLEAR_TOP and NEW_TASK, then finish this
                // activity. Unlike the back paths, these intents carry no extras.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, LoggedDevicesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_licenses) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, LicensesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_profile) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, MyProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_settings) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_maps) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, MapActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_list) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, ListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_replay) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, ReplayActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_share == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                // Choosing the share entry also restarts ShareActivity, but without this
                // activity's extras, unlike the back button and back key.
                Intent i = new Intent(SharedListActivity.this, ShareActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_images == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, ImagesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, CreateAlertsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_notifications) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, NotificationActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_sos) {
                // The SOS and help entries open pop-ups over this screen. They cancel no requests
                // and do not finish the activity.
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(SharedListActivity.this);
            } else if (R.id.nav_sos_manage == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                Intent i = new Intent(SharedListActivity.this, SOSManageActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(SharedListActivity.this);
            } else if (R.id.nav_logout == id) {
                // Logout cancels the three requests and then passes the session to the shared
                // logout helper. Whether this screen closes is decided inside that helper.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("deleteShare")) {
                    AndroidNetworking.cancel("deleteShare");
                }
                UtilityFunctions.LogOut(SharedListActivity.this, session);
            }

            // Reached for every online choice, including ids that match no branch, so the drawer
            // always closes after an online selection.
            navDrawer.closeDrawer(GravityCompat.START);
            //Show connectivity error
        } else {
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
        // The method returns true on both the online and the offline path, which tells
        // NavigationView to show the tapped entry as selected even when nothing happened.
        return true;
    }

    //Handling back in keyboard
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true without calling super consumes the back key release here. With the drawer
        // open, the back key closes it; otherwise it leads to ShareActivity, after the same three
        // tagged requests are cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK && navDrawer.isDrawerOpen(GravityCompat.START)) {
            // Closing the drawer consumes this back press, so the user stays on this screen.
            navDrawer.closeDrawer(GravityCompat.START);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }
            if (AndroidNetworking.isRequestRunning("sharedList")) {
                AndroidNetworking.cancel("sharedList");
            }
            if (AndroidNetworking.isRequestRunning("deleteShare")) {
                AndroidNetworking.cancel("deleteShare");
            }
            // The target, flags and extras here are the same as for the toolbar back button, so
            // the key and the button leave this screen in the same way.
            Intent i = new Intent(SharedListActivity.this, ShareActivity.class).putExtras(getIntent());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return true;
        }
        // Only the back key is intercepted. Every other key keeps the default handling.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the networking library that onCreate initialised. Any screen that uses it
        // afterwards has to initialise it again, as onCreate here does.
        AndroidNetworking.shutDown();
        // A failure while clearing the cache is caught and printed, so super.onDestroy still runs
        // whatever deleteCache throws.
        try {
            FindMyTrack.deleteCache(SharedListActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
