/*
 * Shows each device's over-speed alert and lets the user switch it on or off, inside a navigation
 * drawer shared with the app's other screens. onCreate wires the views and, when online, starts
 * LoadAlertList, which merges the server's device list into a copy of ArrList in the background
 * and swaps it in on the UI thread. alertArrayAdapter then renders one row per device. Flipping a
 * row's switch starts ChangeStatusSpeed, which sends the alert value to the server and reloads the
 * list afterwards on most outcomes. The three task fields hold the latest task of each kind;
 * leaving the screen cancels them, and a server status of 0 from either request stops the location
 * services and logs the user out.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the drawer's item listener, so every menu tap in the drawer arrives in
 * onNavigationItemSelected.
 */
public class SpeedAlertActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Session for this screen: onCreate reads the drawer header name and the SOS flag from it, and
     * LogOut clears its upload flag. Each task builds its own instance.
     */
    UserSessionManager session;
    TextView userNameDrawer;
    private View btnBack;
    DrawerLayout navDrawer;
    NavigationView navigationView;

    /**
     * Backing list handed to the adapter. LoadAlertList copies it when the task is built and later
     * refills it in place with clear and addAll, so the adapter keeps pointing at the same list
     * object and notifyDataSetChanged is enough to redraw.
     */
    ArrayList<OverSpeedDevice> ArrList = new ArrayList<OverSpeedDevice>();

    ListView deviceListView;
    View mProgressView;
    /**
     * Stays null until the first load that yields at least one device; after that it is reused for
     * every refresh.
     */
    ArrayAdapter<OverSpeedDevice> adapter = null;
    View btnRefresh;
    LinearLayout listSpeedAlerts, noSpeedDeviceLayout;
    /**
     * Latest status-change task started from a row switch, cleared by that task when it finishes
     * or is cancelled.
     */
    public ChangeStatusSpeed objChangeStatus;
    LogOutTask objLogOutTask;
    /**
     * Non-null only while a list load is running; LoadList reads it to refuse a second concurrent
     * load.
     */
    LoadAlertList taskLoadAlertList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speed_alert_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden, so the toolbar only carries the drawer toggle and this screen's own
        // buttons.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // User Session Manager
        session = new UserSessionManager(getApplicationContext());
        navDrawer = findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        // The hamburger indicator is turned off after syncing, so the drawer opens only by swipe
        // while the toggle still tracks its state as a listener.
        toggle.setDrawerIndicatorEnabled(false);

        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        // The header name view is looked up through the whole drawer layout rather than through
        // the NavigationView header.
        View header = findViewById(R.id.nav_drawer_layout);
        userNameDrawer = header.findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        navigationView.setCheckedItem(R.id.nav_create_alerts);
        // The SOS item exists in the menu for every user and is only shown when the session's SOS
        // flag is set.
        if (session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        // Back arrow: cancels any running task so no callback touches this finishing screen, then
        // returns to the alerts menu, CLEAR_TOP dropping whatever sits above it in the stack.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent i = new Intent(SpeedAlertActivity.this, CreateAlertsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                SpeedAlertActivity.this.finish();
            }
        });

        mProgressView = findViewById(R.id.progressBar);

        btnRefresh = findViewById(R.id.btnRefresh);
        // The toast appears on every tap, but LoadList starts nothing if a load is already
        // running.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "Refreshing The Speed Alert List.", Toast.LENGTH_SHORT).show();
                LoadList();
            }
        });

        noSpeedDeviceLayout = findViewById(R.id.noSpeedDeviceLayout);
        listSpeedAlerts = findViewById(R.id.listSpeedAlerts);
        deviceListView = findViewById(R.id.deviceListView);
        // With no network at start the list stays empty and only the refresh button can load it
        // later.
        if (isOnline()) {
            LoadList();
        } else {
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Guard against overlapping loads: two concurrent tasks would each copy and then overwrite
     * ArrList. The field is reset in onPostExecute and both onCancelled callbacks, so a later call
     * can start again.
     */
    private void LoadList() {
        if (taskLoadAlertList != null) {
            return;
        }
        // THREAD_POOL_EXECUTOR lets this run beside ChangeStatusSpeed instead of queueing behind
        // it on the serial default executor.
        taskLoadAlertList = (LoadAlertList) new LoadAlertList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Linear search by exact device id; returns null for a null or empty list or when no entry
     * matches. LoadAlertList uses it to decide between updating an existing row and appending a
     * new one.
     */
    public OverSpeedDevice getDevice(List<OverSpeedDevice> devices, String deviceId) {
        if (devices != null && !devices.isEmpty()) {
            for (OverSpeedDevice obj : devices) {
                if (obj.getdeviceId().equals(deviceId))
                    return obj;
            }
        }
        return null;
    }

    /**
     * Closes an open drawer first; only with the drawer closed does Back fall through to the
     * normal handling.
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
     * Every screen-changing branch follows the same steps: cancel all three tasks, start the
     * target with CLEAR_TOP and NEW_TASK, and finish this activity so it is not left under the
     * target. Offline, no branch runs, the drawer stays open and only a toast appears. The method
     * returns true in every case, so the tapped item is always shown as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (isOnline()) {
            // Handle navigation view item clicks here.
            int id = item.getItemId();

            if (id == R.id.nav_dash) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_logged_devices) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, LoggedDevicesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_licenses) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, LicensesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();

            } else if (id == R.id.nav_profile) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, MyProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_settings) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_maps) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, MapActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_list) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, ListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_replay) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, ReplayActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_share == id) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, ShareActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_images == id) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }

                Intent i = new Intent(this, ImagesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i;
                i = new Intent(this, CreateAlertsActivity.class);

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_notifications) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, NotificationActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_sos) {
                // SOS and help open a popup over this screen, so the tasks are left running and
                // the activity is not finished.
                UtilityFunctions objUtilityFunctions = new UtilityFunctions();
                objUtilityFunctions.showPopUpSOS(this);
            } else if (R.id.nav_sos_manage == id) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent i = new Intent(this, SOSManageActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions objUtilityFunctions = new UtilityFunctions();
                objUtilityFunctions.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objChangeStatus != null) {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if (taskLoadAlertList != null) {
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                // Tasks are cancelled before logout so no list or status callback runs after the
                // session is cleared.
                LogOut();
            }

            // Also reached for an id matched by none of the branches, which then only closes the
            // drawer.
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * False when there is no active network at all; a network still connecting counts as online.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Handles Back on key release when the drawer is closed by going to the alerts menu like the
     * back arrow. With the drawer open it falls through to super.onKeyUp, which for the back key
     * leads to onBackPressed and so closes the drawer.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objChangeStatus != null) {
                objChangeStatus.cancel(true);
                objChangeStatus = null;
            }
            if (taskLoadAlertList != null) {
                taskLoadAlertList.cancel(true);
                taskLoadAlertList = null;
            }
            Intent i = new Intent(this, CreateAlertsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stops location work locally before contacting the server, so tracking has ended even if the
     * logout request never completes.
     */
    private void LogOut() {
        try {
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }

            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }
            session.setUploadToServerFore(false);
            // The server call and the local session clear both happen inside LogOutTask.
            objLogOutTask = (LogOutTask) new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }

            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }
            session.setUploadToServerFore(false);
            Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
            session.logoutUser();
            finish();
        }
    }

    /**
     * Logs the user out on the server, then clears the local session.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Session and API helper are built on the UI thread when the task is created, from the
         * application context, and dropped once the background work ends.
         */
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());

        LogOutTask() {}

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The local session is cleared and the screen finished whatever the server
                // answers; only the toast text depends on the result.
                if (objCOAPIFunction.LogOut()) {
                    // Toasts must be shown on the UI thread, so each message is posted from the
                    // background thread through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "Logout Successfully.", Toast.LENGTH_LONG).show();
                        }
                    });

                    session.logoutUser();

                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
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
                        Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();

                    }
                });
                session.logoutUser();
                finish();
            }
            session = null;
            objCOAPIFunction = null;
            return null;
        }
    }

    /**
     * Sends one device's alert value to the server and maps the outcome to an integer for
     * onPostExecute: the server's status field, -1 for a null reply or any exception, -2 when
     * offline. For example a reply whose status is 1 gives a success toast and a reload.
     */
    private class ChangeStatusSpeed extends AsyncTask<Void, Void, Integer> {
        JSONObject json = null;
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        /**
         * rowId and value come from the row; value only chooses between the created and removed
         * messages.
         */
        int rowId;
        /**
         * speed is the value sent, already in the stored unit: the converted entry when enabling,
         * the device's current stored speed when disabling.
         */
        String id, speed;
        boolean value;

        ChangeStatusSpeed(int rowId, String id, String speed, boolean value) {
            this.rowId = rowId;
            this.id = id;
            this.speed = speed;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The refresh button is hidden while the request runs, so a manual reload cannot start
            // alongside it from that button.
            showProgress(true);
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            try {
                // Connectivity is checked again here because it may have dropped between the tap
                // and the background run.
                if (isOnline()) {

                    // Enabling and disabling both go through the same API call; only the speed
                    // argument and the message differ.
                    json = objCOAPIFunction.createOverSpeedAlert(id, speed);

                    if (json != null)
                        return json.getInt("status");
                    else
                        return -1;
                } else {
                    return -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // The field is cleared first so the activity no longer holds this finished task.
            objChangeStatus = null;
            showProgress(false);
            // A status of 0 means the token has expired: services are stopped, the session is
            // cleared and the screen closes, with no reload. Any status other than 0, -1, -2 or 1
            // only hides the progress bar.
            if (status == 0) {
                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                    stopService(new Intent(getBaseContext(), ForegroundService.class));
                }

                if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                    UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                }
                session.setUploadToServerFore(false);
                session.logoutUser();
                finish();
            } else if (status == -1) {
                Toast.makeText(getBaseContext(), "Error Occured. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
                // The list is reloaded after an error as well, so the switch goes back to the
                // state the server actually holds.
                LoadList();
            } else if (status == -2) {
                Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                LoadList();
            } else if (status == 1) {
                if (value)
                    Toast.makeText(getBaseContext(), "Alert Created Successfully.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getBaseContext(), "Alert Removed Successfully.", Toast.LENGTH_SHORT).show();
                LoadList();
            }

            // Helpers are dropped once the result is handled; nothing reads them after this point.
            objCOAPIFunction = null;
            session = null;
        }

        /**
         * Both cancel callbacks do the same cleanup, so whichever one the framework calls, the
         * field is cleared and the refresh button returns.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            objChangeStatus = null;
            showProgress(false);
            objCOAPIFunction = null;
            session = null;
        }

        @Override
        protected void onCancelled(Integer aInteger) {
            super.onCancelled(aInteger);
            objChangeStatus = null;
            showProgress(false);
            objCOAPIFunction = null;
            session = null;
        }
    }

    /**
     * Renders one row per device. The switch shows the device's alert state, and toggling it sends
     * the change through ChangeStatusSpeed.
     */
    class alertArrayAdapter extends ArrayAdapter<OverSpeedDevice> {
        /**
         * Set on every getView call, so it holds the position of the row drawn most recently, not
         * necessarily the row being tapped.
         */
        int pos;
        private List<OverSpeedDevice> ArrList;
        private Context context;

        public alertArrayAdapter(Context context, int id, ArrayList<OverSpeedDevice> ArrList) {
            super(context, id, ArrList);
            this.context = context;
            this.ArrList = ArrList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            pos = position;

            final OverSpeedDevice child = ArrList.get(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so no view state carries over from a recycled
            // row.
            row = inflater.inflate(R.layout.speed_alert_list_value, null);

            final TextView deviceNameText = row.findViewById(R.id.deviceNameTextView);

            final TextView deviceIdText = row.findViewById(R.id.deviceIdTextView);

            final TextView speedValueText = row.findViewById(R.id.speedValueText);
            // Every optional widget starts hidden; the branches below reveal only the ones that
            // fit this device.
            speedValueText.setVisibility(View.GONE);

            final EditText speedValueEdit = row.findViewById(R.id.speedValueEdit);
            speedValueEdit.setVisibility(View.GONE);
            // Number input keeps the field to digits, so parseDouble below only has to guard
            // against an empty string.
            speedValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

            final SwitchCompat statusButton = row.findViewById(R.id.statusButton);
            statusButton.setVisibility(View.GONE);

            final TextView noStatusText = row.findViewById(R.id.noStatus);
            final TextView noSpeedText = row.findViewById(R.id.noSpeedText);

            noStatusText.setVisibility(View.GONE);
            noSpeedText.setVisibility(View.GONE);

            // Alternates the background by position: even rows use colorListV, odd rows
            // colorListV2.
            if (position % 2 == 0) {
                row.setBackgroundResource(R.color.colorListV);
            } else {
                row.setBackgroundResource(R.color.colorListV2);
            }

            deviceNameText.setText(child.getdeviceName() + "");
            deviceIdText.setText(child.getdeviceId() + "");

            // Only devices the server marks with "1" get a speed value and a switch; any other
            // value shows the two placeholder texts, and the switch stays hidden.
            if (child.getCheckApplicable().equalsIgnoreCase("1")) {
                // With an active alert the converted value is read-only text; without one an empty
                // input takes the new value.
                if (child.getStatus()) {
                    // The stored value is in knots; it is shown in the unit the user typed in.
                    speedValueText.setText((Math.round(Double.parseDouble(child.getspeed()) / 0.868976 * 100) / 100d) + "");
                    speedValueText.setVisibility(View.VISIBLE);
                } else {
                    speedValueEdit.setVisibility(View.VISIBLE);
                }

                // The stored state is applied before the listener is attached, so setting it here
                // sends no request.
                statusButton.setChecked(child.getStatus());
                statusButton.setVisibility(View.VISIBLE);

            } else {
                noSpeedText.setVisibility(View.VISIBLE);
                noStatusText.setVisibility(View.VISIBLE);
            }

            // Reacts only to user toggles made after the row is drawn; the request is built from
            // this row's child captured in the closure.
            statusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isOnline()) {
                        // The switch is disabled for 2000 ms after each flip so repeated taps
                        // cannot fire a burst of requests.
                        statusButton.setEnabled(false);
                        statusButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                statusButton.setEnabled(true);
                            }
                        }, 2000);

                        if (isChecked) {
                            speedValueEdit.setError(null);

                            String speedD = speedValueEdit.getText().toString();
                            // An empty entry or a value of zero or less is rejected: the switch is
                            // turned back off, and the field gets an error and focus.
                            if (TextUtils.isEmpty(speedD) || Double.parseDouble(speedD) <= 0) {
                                statusButton.setChecked(false);
                                speedValueEdit.setError("Enter Valid Speed!!!");
                                speedValueEdit.requestFocus();
                            } else {
                                // Converts the entry to the stored unit with two decimals, the
                                // reverse of the display conversion. Example: 60 times 0.868976 is
                                // 52.13856, times 100 is 5213.856, rounded to 5214, and 5214 /
                                // 100d gives 52.14.
                                speedD = ((Math.round(Double.parseDouble(speedD) * 0.868976 * 100)) / 100d) + "";

                                objChangeStatus = (ChangeStatusSpeed) new ChangeStatusSpeed(pos, child.getdeviceId(), speedD, true).executeOnExecutor
                                        (AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            // Turning the switch off sends the device's current stored speed
                            // together with value false.
                            objChangeStatus = (ChangeStatusSpeed) new ChangeStatusSpeed(pos, child.getdeviceId(), child.getspeed(), false).executeOnExecutor
                                    (AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Offline, no request is sent and the switch keeps the position the user
                        // gave it until the next reload.
                        Toast.makeText(alertArrayAdapter.this.getContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return (row);
        }

    }

    /**
     * Fetches every device's over-speed setting and merges it into rows, a copy of ArrList made
     * when the task is built. Devices already present are updated in place, new ones are appended,
     * and devices missing from the reply keep their previous entry. The merged copy replaces
     * ArrList only in onPostExecute, on the UI thread.
     */
    private class LoadAlertList extends AsyncTask<Void, Void, ArrayList<OverSpeedDevice>> {
        JSONObject json = null;
        JSONArray jsonArray = null;
        /**
         * The copy is built in the constructor, on the UI thread, so the background thread never
         * touches ArrList itself.
         */
        ArrayList<OverSpeedDevice> rows = new ArrayList<OverSpeedDevice>(ArrList);

        UserSessionManager session = new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());

        LoadAlertList() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected ArrayList<OverSpeedDevice> doInBackground(Void... voids) {

            try {
                json = objCOAPIFunction.getAllOverSpeedAlertDevice();

                if (json != null) {
                    // Status "0" means the token has expired: services stop and the session is
                    // cleared here. jsonArray stays null, so no rows are added.
                    if (json.getString("status").equalsIgnoreCase("0")) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                        }

                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();

                    } else {
                        jsonArray = json.getJSONArray("data");
                    }
                } else {
                    jsonArray = null;
                }

                // A null reply or an expired token leaves jsonArray null, and the merge is
                // skipped.
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        json = jsonArray.getJSONObject(i);

                        // Entries that are null or carry at most one key are skipped as
                        // incomplete.
                        if (json == null || json.length() <= 1) {
                            continue;

                        }

                        // Each entry has its own try, so a missing key (getString throws
                        // JSONException) drops only that device and the loop continues with the
                        // rest.
                        try {
                            // Entries without a device id are ignored, because that id is the key
                            // for matching existing rows.
                            if (json.getString("deviceId") != null && !json.getString("deviceId").equalsIgnoreCase("")) {
                                OverSpeedDevice obj = getDevice(rows, json.getString("deviceId"));
                                if (obj == null) {
                                    // A JSON null comes back from getString as the text null, so
                                    // that text counts as no alert, just like an empty value. For
                                    // example alertValue "52.14" gives status true with speed
                                    // 52.14, while null gives status false with no speed.
                                    if (json.getString("alertValue") != null &&
                                            !json.getString("alertValue").equalsIgnoreCase("") &&
                                            !json.getString("alertValue").equalsIgnoreCase("null")) {
                                        rows.add(new OverSpeedDevice(json.getString("deviceId"), json.getString("vehicleName"),
                                                json.getString("speedApplicable"), json.getString("alertValue"), true));
                                    } else {

                                        rows.add(new OverSpeedDevice(json.getString("deviceId"), json.getString("vehicleName"),
                                                json.getString("speedApplicable"), null, false));
                                    }
                                } else {
                                    // Existing rows are updated in place, so a device keeps its
                                    // position in the list across refreshes.
                                    obj.setCheckApplicable(json.getString("speedApplicable"));
                                    if (json.getString("alertValue") != null &&
                                            !json.getString("alertValue").equalsIgnoreCase("") &&
                                            !json.getString("alertValue").equalsIgnoreCase("null")) {
                                        obj.setStatus(true);
                                        obj.setspeed(json.getString("alertValue"));

                                    } else {
                                        obj.setStatus(false);
                                        obj.setspeed(null);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The returned value is not used; onPostExecute takes its data from rows.
                return ArrList;
            } catch (Exception e) {
                e.printStackTrace();
                return ArrList;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<OverSpeedDevice> status) {
            super.onPostExecute(status);
            // Clearing the field first lets the next LoadList call start a new load.
            taskLoadAlertList = null;
            // Refills the shared list in place rather than replacing it, so the adapter built on
            // it stays valid.
            ArrList.clear();
            ArrList.addAll(rows);
            // An empty result hides the list and shows the no-device layout instead; the adapter
            // is left as it was.
            if (!ArrList.isEmpty()) {
                try {
                    if (adapter == null) {
                        // The adapter is built only on the first non-empty result; later loads
                        // only notify it of the refilled list.
                        adapter = new alertArrayAdapter(getBaseContext(), 0, ArrList);
                        deviceListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    listSpeedAlerts.setVisibility(View.VISIBLE);
                    noSpeedDeviceLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                listSpeedAlerts.setVisibility(View.GONE);
                noSpeedDeviceLayout.setVisibility(View.VISIBLE);
            }
            // Runs in every outcome, empty or not, so the refresh button always comes back.
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        /**
         * Cancelled loads discard rows, so ArrList keeps whatever it held before the load started.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            taskLoadAlertList = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(ArrayList<OverSpeedDevice> aVoid) {
            super.onCancelled(aVoid);
            taskLoadAlertList = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }
    }

    /**
     * Shows the progress bar in place of the refresh button, or the other way round.
     */
    private void showProgress(final boolean show) {
        // Visibility is set both before the fade and again when it ends, so each view settles in
        // the right state even if another fade replaces this listener midway. The button and the
        // progress bar always show opposite states.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        btnRefresh.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
