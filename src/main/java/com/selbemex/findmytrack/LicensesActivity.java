/*
 * Runs the licence screen, where two tabs swap an add fragment and a view fragment in one
 * container. A side drawer leads to the app's other screens, and logging out stops the tracking
 * services before a server call runs off the UI thread. onCreate builds the toolbar, the drawer
 * and the tabs, then shows the add fragment. Tab and drawer choices check connectivity through
 * isOnline first. Each route to another screen cancels any pending logout task held in
 * objLogOutTask, starts that screen with CLEAR_TOP and NEW_TASK, and finishes this activity.
 */
package com.selbemex.findmytrack;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

/**
 * Acts as its own drawer and tab listener, so taps in both menus arrive at
 * onNavigationItemSelected and onTabSelected.
 */
public class LicensesActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, TabLayout.OnTabSelectedListener {
    /**
     * Both fragments are built once in onCreate and reused, so switching tabs back and forth puts
     * the same instances back rather than creating new ones.
     */
    AddLicenceFragment objAddFragment;
    ViewLicenceFragment objViewFragment;

    DrawerLayout navDrawer;
    TextView userNameDrawer;
    NavigationView navigationView;

    FrameLayout fragmentsContainer;
    TabLayout tabLayout;

    UserSessionManager session;
    /**
     * Set only by LogOut; null means no logout request is held. Each path that starts another
     * activity cancels it and sets it back to null first.
     */
    LogOutTask objLogOutTask = null;

    private View btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licenses_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Read the display metrics
        DisplayMetrics objMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(objMetrics);

        // Built on the application context rather than on this activity. It supplies the drawer's
        // user name and the flag that controls SOS visibility.
        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is synced before its indicator is turned off. With the indicator disabled,
        // the toggle no longer draws the drawer icon in the toolbar, and the layout's back button
        // takes that place for navigation.
        toggle.syncState();

        toggle.setDrawerIndicatorEnabled(false);

        navigationView = findViewById(R.id.nav_view);

        // Registered as a drawer listener so the toggle's state follows the drawer as it slides,
        // opens and closes.
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        // Looked up through the drawer layout, which contains the navigation view and its header.
        userNameDrawer = navDrawer.findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());

        // Marks this screen's entry as checked, so the drawer shows which screen is current.
        navigationView.setCheckedItem(R.id.nav_licenses);
        // The SOS entry is shown only when the session flag is on. A hidden item can't be tapped,
        // so the nav_sos branch below runs only with the flag set.
        if (session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }
        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels a pending logout before leaving. cancel(true) may interrupt
                // doInBackground, and the null marks that no task is held.
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                Intent intent = new Intent(LicensesActivity.this, DashboardActivity.class);
                // The "page" extra is passed on only when it is present, so an incoming intent
                // without it sends none to the dashboard.
                if (getIntent().hasExtra("page"))
                    intent.putExtra("page", getIntent().getStringExtra("page"));

                // CLEAR_TOP brings an existing dashboard forward and removes the activities above
                // it instead of stacking a new copy. finish() then drops this screen, so Back does
                // not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                finish();
            }
        });

        fragmentsContainer = findViewById(R.id.fragmentsContainer);

        tabLayout = findViewById(R.id.TabsNotification);

        objAddFragment = new AddLicenceFragment();
        objViewFragment = new ViewLicenceFragment();

        // Tab positions follow the order they are added: add is 0 and view is 1.
        // setCurrentTabFragment maps these positions back to fragments.
        TabLayout.Tab tabAddLicence = tabLayout.newTab(); // Create a new Tab
        tabAddLicence.setText("ADD LICENCE");

        tabLayout.addTab(tabAddLicence);

        TabLayout.Tab tabViewLicence = tabLayout.newTab(); // Create a new Tab
        tabViewLicence.setText("VIEW LICENCE");

        tabLayout.addTab(tabViewLicence);

        // The listener is attached only after both tabs exist. So the automatic selection of the
        // first added tab never reaches onTabSelected, and the next call shows the first fragment
        // directly, without a connectivity check.
        tabLayout.addOnTabSelectedListener(this);

        setCurrentTabFragment(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Offline, the add fragment is shown whichever tab was picked. For example, tapping tab 1
        // with no network puts objAddFragment in the container. Only the fragment changes here;
        // the tab strip's selection is left as tapped.
        if (isOnline()) {
            setCurrentTabFragment(tab.getPosition());
        } else {
            Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            setCurrentTabFragment(0);
        }
    }

    /**
     * No cleanup is needed on leaving a tab, because onTabSelected replaces the container's
     * content.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Reselecting the current tab leaves its fragment as it is and does not reload it.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Maps a tab position to its fragment. Position 1 gives the view fragment, and every other
     * value falls to the default add fragment. For example, 0 or an unexpected 2 both show
     * objAddFragment.
     */
    private void setCurrentTabFragment(int tabPosition) {
        switch (tabPosition) {
            default:
                replaceFragment(objAddFragment, "add");
                break;

            case 1:
                replaceFragment(objViewFragment, "view");
                break;
        }
    }

    /**
     * Replaces whatever is in fragmentsContainer with the given fragment under the given tag,
     * using the standard open transition. Nothing is added to the back stack, so Back does not
     * step between tabs. commit() schedules the change instead of applying it at once.
     */
    public void replaceFragment(Fragment objFragment, String fragmentTag) {
        FragmentTransaction objTransaction = getSupportFragmentManager().beginTransaction();

        objTransaction.replace(R.id.fragmentsContainer, objFragment, fragmentTag);

        objTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        objTransaction.commit();
    }


    /**
     * Closes an open drawer first. Otherwise it falls to the default handling, which finishes the
     * activity without building the dashboard intent that the back button and onKeyUp use.
     */
    @Override
    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles drawer items only when online; offline it just shows a toast and leaves the drawer
     * open. Items that open another screen cancel any logout task, start that screen and finish
     * this one. Licences, SOS and help stay on this screen. It always returns true, so the tapped
     * item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (isOnline()) {
            int id = item.getItemId();

            if (id == R.id.nav_dash) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this, DashboardActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (id == R.id.nav_licenses) {
                // This screen is already showing, so only a toast appears; the drawer still closes
                // below.
                Toast.makeText(getBaseContext(), "Already Selected My Licenses.", Toast.LENGTH_SHORT)
                        .show();
            } else if (id == R.id.nav_logged_devices) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this,
                        LoggedDevicesActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (id == R.id.nav_profile) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this,
                        MyProfileActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (id == R.id.nav_settings) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this,
                        SettingsActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (id == R.id.nav_maps) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this, MapActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (id == R.id.nav_list) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this, ListActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (id == R.id.nav_replay) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this, ReplayActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (R.id.nav_share == id) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this, ShareActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();
            } else if (R.id.nav_images == id) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this, ImagesActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();

            } else if (R.id.nav_create_alerts == id) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent objIntent = new Intent(LicensesActivity.this,
                        CreateAlertsActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(objIntent);
                finish();

            } else if (id == R.id.nav_notifications) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(LicensesActivity.this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                finish();
            } else if (id == R.id.nav_sos) {
                // Shows the SOS popup over this activity without leaving it.
                new UtilityFunctions().showPopUpSOS(this);
            } else if (R.id.nav_sos_manage == id) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(LicensesActivity.this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                finish();
            } else if (R.id.nav_help == id) {
                // Shows the help popup over this activity without leaving it.
                new UtilityFunctions().showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                // An earlier task is cancelled before LogOut starts a new one, so the field holds
                // at most one task.
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                LogOut();
            }

            // Runs after every online branch, including those that have already called finish().
            navDrawer.closeDrawer(GravityCompat.START);

        } else {
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /**
     * Looks only at the active network. With no active network it returns false, and a network
     * that is still connecting counts as online.
     */
    protected boolean isOnline() {
        ConnectivityManager objConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo objNetInfo = objConnManager.getActiveNetworkInfo();

        return objNetInfo != null && objNetInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key release is consumed here. It closes an open drawer, otherwise it leads to
        // the dashboard, carrying the same "page" extra as the toolbar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (navDrawer.isDrawerOpen(GravityCompat.START)) {
                navDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            Intent intent = new Intent(LicensesActivity.this, DashboardActivity.class);
            if (getIntent().hasExtra("page"))
                intent.putExtra("page", getIntent().getStringExtra("page"));

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * Ends tracking on the device first, then logs out on the server in the background. The
     * services are stopped and the upload flag is cleared before the task starts, so tracking
     * stops even if the request later fails. If anything here throws, the catch repeats those
     * stops, logs the session out and finishes without calling the server.
     */
    private void LogOut() {
        try {
            // Each service is stopped only if isServiceRunning reports it running.
            // ForegroundService is stopped through stopService and BackgroundService through
            // stopProcess.
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }
            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }

            session.setUploadToServerFore(false);

            Settings.System.getString(super.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Runs on the shared thread pool rather than the default serial executor, so it is not
            // queued behind other AsyncTasks. The returned task is kept so that navigation can
            // cancel it.
            objLogOutTask = (LogOutTask) new LogOutTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }
            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }

            session.setUploadToServerFore(false);

            Toast.makeText(getBaseContext(), "Error In Server Logout!!!",
                    Toast.LENGTH_LONG).show();

            session.logoutUser();

            finish();
        }
    }


    /**
     * Calls the server logout on a worker thread. Whether the server reports success, reports
     * failure or throws, the task shows a toast on the UI thread, clears the session and finishes
     * the activity; only the toast text differs. It keeps its own UserSessionManager, separate
     * from the activity's session field.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both helpers are created when LogOut builds the task on the UI thread, before
         * doInBackground runs.
         */
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        UserSessionManager session = new UserSessionManager(getApplicationContext());

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The server's answer decides only the toast text. A false result still ends the
                // local session and closes the screen.
                if (objCOAPIFunction.LogOut() == true) {
                    // Toasts must be shown on the UI thread, so the worker thread posts them
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(getBaseContext(), "Logout Successfully.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                    session.logoutUser();
                    finish();
                } else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(getBaseContext(),
                                    "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                        }
                    });

                    session.logoutUser();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.d("FMT PROFILE", String.valueOf(e.getLocalizedMessage()));
                runOnUiThread(new Runnable() {

                    public void run() {
                        Toast.makeText(getBaseContext(), "Error In Server Logout!!!",
                                Toast.LENGTH_LONG).show();
                    }
                });

                session.logoutUser();

                finish();
            }

            // Drops the helper references once the work is done. An AsyncTask instance can run
            // only once, so they are never used again.
            session = null;
            objCOAPIFunction = null;

            return null;
        }
    }
}
