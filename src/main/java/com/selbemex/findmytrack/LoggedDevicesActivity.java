/*
 * Lists the devices logged into the current account and lets the user view one device's last
 * position on a map or remove it from the account. DeviceListTask fetches the list from the server
 * through CommonAPIFunctions on a worker thread and copies the result into ArrDevices, the list
 * that CustomArrayAdapter draws rows from. A row's buttons open a map dialog, which drives its
 * MapView lifecycle by hand, or a confirm dialog that starts RemoveTask. The task fields double as
 * "running" guards: LoadDevices and deleteLinkedDevice start nothing while theirs is set, and each
 * task clears its field when it ends. The drawer, the back button and the back key lead to other
 * screens, cancelling pending logout and removal tasks first; logout stops the location services
 * before the server call.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the NavigationView's item listener in onCreate, so onNavigationItemSelected
 * receives every drawer menu click.
 */
public class LoggedDevicesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;
    /**
     * The activity's own session handle, read in onCreate for the drawer name and SOS item and
     * used by LogOut; each inner task builds a separate UserSessionManager of its own.
     */
    UserSessionManager session;
    /**
     * Set by LogOut when the server logout starts; the navigation paths cancel it and reset it to
     * null before leaving the screen.
     */
    LogOutTask objLogOutTask;
    /**
     * Non-null while a removal request is in flight; deleteLinkedDevice starts nothing while it is
     * set, and onPostExecute and both onCancelled overloads reset it.
     */
    private RemoveTask objRemoveTask;
    View btnBack,btnRefresh;
    /**
     * Guard for LoadDevices: while non-null a load is running and refresh taps start no second
     * one; DeviceListTask resets it when it completes or is cancelled.
     */
    private DeviceListTask mDeviceTask;
    /**
     * The adapter is built on this same list, so it is the one source of rows. Each successful
     * load replaces its contents with the server entries, so a device missing from a later
     * response loses its row.
     */
    private ArrayList<LoggedInDevices> ArrDevices = new ArrayList<LoggedInDevices>();
    /**
     * Stays null until the first load returns at least one device; from then on the same adapter
     * is only notified of changes.
     */
    CustomArrayAdapter adapter=null;
    ListView devicesListView;
    View noDevicesLayout, DeviceListLayout, mProgressView;
    boolean expanded = true;
    /**
     * True when the last non-empty load held 1 to 4 devices; getView then opens each row's action
     * section as soon as the row is built.
     */
    boolean expandAll = false;
    private Dialog popupLocation;
    /**
     * The single device marker on the dialog map; LocateDevice removes the previous one before
     * adding, so at most one exists.
     */
    private Marker marker;
    /**
     * mMapView and mMap are set only while the location dialog is open; its dismiss handler
     * destroys the view and nulls both fields.
     */
    private MapView mMapView;
    GoogleMap mMap;
    /**
     * Held in a field so the confirm and cancel listeners can dismiss the dialog they belong to.
     */
    private Dialog popupDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logged_devices_activity);
        //Set Custom Tool Bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar serves as the action bar but shows no title text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Get device Dimension
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        //Set Session Variable
        session = new UserSessionManager(getApplicationContext());
        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle is synced and then has its indicator turned off, so the toolbar shows no
        // drawer icon while the drawer still reports open and close events to it.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        //  drawer listener
        navDrawer.addDrawerListener(toggle);
        //  navigation listener
        navigationView.setNavigationItemSelectedListener(this);
        //Update Name
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        // The drawer header shows the name stored in the session.
        userNameDrawer.setText(session.getKeyName());
        navigationView.setCheckedItem(R.id.nav_logged_devices);
        // The SOS drawer entry is shown only when the session's SOS flag is set.
        if (session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        // Cancels any pending logout or removal, then goes to DashboardActivity, passing on the
        // "page" extra when this screen was started with one. CLEAR_TOP reuses an existing
        // Dashboard instance and drops the screens above it; finish closes this one.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if (objRemoveTask != null) {
                    objRemoveTask.cancel(true);
                    objRemoveTask = null;
                }
                    Intent goToDashboard = new Intent(LoggedDevicesActivity.this, DashboardActivity.class);
                    if (getIntent().hasExtra("page")) {
                        goToDashboard.putExtra("page", getIntent().getStringExtra("page"));
                    }
                    goToDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goToDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToDashboard);
                    finish();

            }
        });
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);
        // The toast shows on every tap, but LoadDevices starts nothing while a load is already
        // running, so a tap during loading only shows the message.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "Refreshing The Devices List.", Toast.LENGTH_SHORT).show();
                LoadDevices();
            }
        });
        devicesListView = findViewById(R.id.ListDevices);
        DeviceListLayout = findViewById(R.id.DeviceListLayout);
        // Both the list and the empty-state layout stay hidden until the first load finishes;
        // onPostExecute then makes one of them visible.
        DeviceListLayout.setVisibility(View.GONE);
        noDevicesLayout = findViewById(R.id.noDeviceList);
        noDevicesLayout.setVisibility(View.GONE);
        //Load the linked devices
        LoadDevices();
    }

    @Override
    public void onBackPressed(){
        // Closes an open drawer first; otherwise back gets the default handling of the superclass.
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        //Checking for internet
        Intent goToNextActivity;
        // The connectivity check comes before the item is examined, so offline every entry,
        // including help, SOS and logout, does nothing but show the toast, and the drawer stays
        // open because the method returns before closeDrawer.
        if(!isOnline()){
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
            return true;
        }
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each branch that opens another screen follows the same steps: cancel and clear the
        // pending logout and removal tasks, start the target with CLEAR_TOP and NEW_TASK, then
        // finish this activity.
        if (id == R.id.nav_dash) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, DashboardActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();

        } else if (id == R.id.nav_logged_devices) {
            // This screen is the selected entry, so only a toast is shown and nothing is
            // restarted.
            Toast.makeText(getBaseContext(), "Already Selected Linked Devices.", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_licenses) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, LicensesActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        } else if (id == R.id.nav_profile) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, MyProfileActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        } else if (id == R.id.nav_settings) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, SettingsActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();

        } else if (id == R.id.nav_maps) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, MapActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        } else if (id == R.id.nav_list) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, ListActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        } else if (id == R.id.nav_replay) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, ReplayActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        } else if(R.id.nav_share == id) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, ShareActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        }else if(R.id.nav_images == id) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, ImagesActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        }else if(R.id.nav_create_alerts== id){
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, CreateAlertsActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        }else if (id == R.id.nav_notifications) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, NotificationActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        }else if(id == R.id.nav_sos) {
                // The SOS popup opens over this screen; no task is cancelled and the activity
                // stays open.
                new UtilityFunctions().showPopUpSOS(LoggedDevicesActivity.this);
        }else if(R.id.nav_sos_manage==id){
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            goToNextActivity = new Intent(LoggedDevicesActivity.this, SOSManageActivity.class);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToNextActivity);
            finish();
        }else if(R.id.nav_help == id){
            // Like SOS, the help popup opens over this screen without cancelling tasks or
            // finishing.
            new UtilityFunctions().showPopUpInfo(LoggedDevicesActivity.this);
        } else if (id == R.id.nav_logout) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            // Tasks are cleared first so that LogOut stores a fresh LogOutTask in objLogOutTask.
            LogOut();
        }
        // Reached for every online selection, including branches that have already called finish.
        navDrawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one.
        return true;
    }

    //Checking Whether Net is Connected Or Not
    protected boolean isOnline() {
        // Returns true when an active network exists and is connected or still connecting; with no
        // active network getActiveNetworkInfo returns null and the result is false. A connecting
        // network counts as online, so a request can still fail after this passes.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Back is handled on key-up. It closes an open drawer, otherwise it leads to DashboardActivity,
     * the same as the on-screen back button. All other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is consumed here; other keys return through super.onKeyUp.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (navDrawer.isDrawerOpen(GravityCompat.START)) {
                navDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (objRemoveTask != null) {
                objRemoveTask.cancel(true);
                objRemoveTask = null;
            }
            // Same navigation as the on-screen back button's listener, "page" extra and flags
            // included; change the two together.
            Intent goToDashboard = new Intent(LoggedDevicesActivity.this, DashboardActivity.class);
            if (getIntent().hasExtra("page")) {
                goToDashboard.putExtra("page", getIntent().getStringExtra("page"));
            }
            goToDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToDashboard);
            finish();
            handled = true;
        } else {
            // All keys other than back get the superclass's key handling.
            return super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    //Logout
    private void LogOut() {
        // Services are stopped and the upload flag cleared before the server call, so location
        // uploading ends even when the server logout fails.
        try{
            // ForegroundService is stopped with stopService, while BackgroundService is stopped
            // through UtilityFunctions.stopProcess.
            if(UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                Intent objForeIntent = new Intent(getBaseContext(), ForegroundService.class);
                stopService(objForeIntent);
            }
            if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }
            session.setUploadToServerFore(false);

            String android_id = Settings.System.getString(super.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Runs on the thread pool executor, so the logout can run alongside other tasks
            // instead of queuing behind them on the default serial executor.
            objLogOutTask = (LogOutTask) new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e) {
            // Whatever threw before the task started, the same service shutdown is repeated, the
            // session is logged out locally and the screen closes, so the user ends up logged out
            // on either path.
            e.printStackTrace();
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                Intent objForeIntent = new Intent(getBaseContext(), ForegroundService.class);
                stopService(objForeIntent);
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

    //Start DeviceListTask unless one is already running
    private void LoadDevices() {
        // mDeviceTask is cleared in onPostExecute and both onCancelled overloads, so a new load
        // can start only after the previous one has ended.
        if (mDeviceTask != null) {
            return;
        }
        // The thread pool executor lets the load run in parallel with a removal or logout task.
        mDeviceTask = (DeviceListTask) new DeviceListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //show Progress only for Processing difficult Task
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Each fade lasts the platform's short animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set at once and again when the fade ends. With show true, the refresh
            // button is hidden and faded to alpha 0 while the spinner is shown and faded to 1;
            // show false reverses both, so refresh cannot be tapped while a task runs.
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            btnRefresh.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            // The spinner always takes the opposite state to the refresh button.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without the animation APIs the same end states are applied with no fade.
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fetches the linked devices into a new list. ArrDevices is replaced with it and shown or
     * hidden in onPostExecute on the UI thread.
     */
    private class DeviceListTask extends AsyncTask<Void, Void, ArrayList<LoggedInDevices>> {
        /**
         * Holds the whole response first, then is reused for each array element while parsing.
         */
        JSONObject json = null;
        /**
         * Set only when the response status is "1"; for any other status it stays null and no list
         * is built.
         */
        JSONArray jsonArray = null;
        CommonAPIFunctions objCOAPIFunction;
        UserSessionManager session;

        /**
         * Created on the UI thread by LoadDevices, so the context-based helpers are built before
         * the worker thread starts.
         */
        DeviceListTask() {
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
            session = new UserSessionManager(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show Loading
            showProgress(true);
        }

        @Override
        protected ArrayList<LoggedInDevices> doInBackground(Void... voids) {
            ArrayList<LoggedInDevices> fresh = null;
            try{
                // The status field decides the path: "1" reads the "data" array, "0" is treated as
                // an expired token, and any other value leaves the array null.
                json = objCOAPIFunction.getLoginDevices();// Load Devices from Server!!!
                if(json != null) {
                    // getString turns a numeric status into text, so both 1 and "1" match; the
                    // match ignores case.
                    if(json.getString("status").equalsIgnoreCase("1")) {
                        jsonArray = json.getJSONArray("data");
                    }else if(json.getString("status").equalsIgnoreCase("0")){
                        // doInBackground runs on a worker thread, so the toast has to be posted to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Follows the same steps as LogOut, stopping both services and clearing
                        // the upload flag, then logs the session out and closes the screen with no
                        // server logout call; the array stays null, so the task returns null.
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                            Intent objForeIntent = new Intent(getBaseContext(), ForegroundService.class);
                            stopService(objForeIntent);
                        }
                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        //Expired token: log the user out
                        session.logoutUser();
                        finish();

                    }else{
                        jsonArray = null;
                    }
                }
                //Working With The JsonArray Return Device Object Array
                if(jsonArray != null) {
                    ArrayList<LoggedInDevices> parsed = new ArrayList<LoggedInDevices>();
                    // Entries are parsed in array order, so rows keep the server's order.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json = jsonArray.getJSONObject(i);
                        // Entries with fewer than two keys are skipped without being parsed.
                        if(json != null && json.length()>1){
                            // The inner try handles one entry at a time: a missing key or an
                            // unexpected type drops only that device and the loop goes on.
                            try{
                                //get Id
                                if(json.getString("id") != null && !json.getString("id").equalsIgnoreCase("")) {
                                    //Get lastlogin
                                    String lastlogin = null;
                                    // lastLogin must be a nested object, and its "date" field
                                    // becomes the last-login text. Any non-empty value that is not
                                    // an object, such as a JSON null read back as the text "null",
                                    // makes getJSONObject throw and drops the entry.
                                    if(json.getString("lastLogin") != null && !json.getString("lastLogin").equalsIgnoreCase("")) {
                                        JSONObject objJLastlogin = json.getJSONObject("lastLogin");
                                        if (objJLastlogin != null) {
                                            lastlogin = objJLastlogin.getString("date");
                                        }
                                    }
                                    //PACKET DATE
                                    String packetDate = null;
                                    // packetDate is read in the same way; when it yields no date,
                                    // getView hides the battery line.
                                    if(json.getString("packetDate") != null && !json.getString("packetDate").equalsIgnoreCase("")) {
                                        JSONObject objJPacketDate = json.getJSONObject("packetDate");
                                        if (objJPacketDate != null) {
                                            packetDate = objJPacketDate.getString("date");
                                        }
                                    }
                                    //Longitude
                                    String longitude = null;
                                    // A JSON null comes back from getString as the text "null",
                                    // which is stored as a Java null; a missing coordinate later
                                    // hides the row's Show button.
                                    if(!json.getString("longitude").equalsIgnoreCase("null") && json.getString("longitude") != null) {
                                        longitude = json.getString("longitude");
                                    }
                                    //LATITUDE
                                    String latitude = null;
                                    if(!json.getString("latitude").equalsIgnoreCase("null") && json.getString("latitude") != null) {
                                        latitude =json.getString("latitude");
                                    }
                                    // The constructor takes id, mobileOs, mobileDetail, last
                                    // login, status, latitude, longitude, batteryStatus and packet
                                    // date in that order; mobileOs, status and batteryStatus must
                                    // be present or the entry is dropped.
                                    parsed.add(new LoggedInDevices(json.getString("id"), json.getString("mobileOs"), json.getString("mobileDetail"), lastlogin, json.getString("status"), latitude, longitude, json.getString("batteryStatus"), packetDate));
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // Set only after the loop ends, so a "data" array with no usable entries gives
                    // an empty list rather than null, and the screen shows the no-devices layout.
                    fresh = parsed;
                }
            }catch(Exception e){
                // An exception before fresh is set leaves it null, so the list on screen stays as
                // it was.
                e.printStackTrace();
            }
            // Null is returned after a null response, an unknown status or an exception. The
            // screen then shows whatever the list held before, including previously loaded
            // devices.
            return fresh;
        }

        @Override
        protected void onPostExecute(final ArrayList<LoggedInDevices> objArrayList) {
            super.onPostExecute(objArrayList);
            // Cleared before the UI work, so refresh can start a new load even if the updates
            // below throw.
            mDeviceTask = null;

            try {
                if (objArrayList != null) {
                    // The list is refilled in place rather than replaced, because the adapter
                    // holds a reference to this same ArrDevices object.
                    ArrDevices.clear();
                    ArrDevices.addAll(objArrayList);
                }
                // An empty result shows the no-devices layout instead of the list. The adapter is
                // only notified.
                if (!ArrDevices.isEmpty()) {
                    DeviceListLayout.setVisibility(View.VISIBLE);
                    noDevicesLayout.setVisibility(View.GONE);
                    // With 3 devices expandAll is true and every row opens at once; with 5 it is
                    // false. The empty case cannot occur inside this branch, so the result is
                    // simply size of 4 or fewer.
                    expandAll = (ArrDevices.size() > 4) ? false : (!ArrDevices.isEmpty()) ? true : false;
                    // The adapter is bound on the first non-empty load; later loads only notify
                    // it, because it already reads from ArrDevices.
                    if (adapter == null) {
                        adapter = new CustomArrayAdapter(getBaseContext(), 0, ArrDevices);
                        devicesListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {

                    DeviceListLayout.setVisibility(View.GONE);
                    noDevicesLayout.setVisibility(View.VISIBLE);
                    // With no adapter there are no rows on screen, so nothing needs notifying.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // task is done. Hide it
            showProgress(false);

            // Drops the helper references once the task has finished with them.
            objCOAPIFunction = null;
            session = null;

        }

        @Override
        protected void onCancelled() {
            // Runs the same cleanup as onPostExecute, clearing the guard and hiding the spinner,
            // but leaves the list untouched.
            super.onCancelled();
            mDeviceTask = null;
            showProgress(false);

            objCOAPIFunction = null;
            session = null;

        }
        @Override
        protected void onCancelled(ArrayList<LoggedInDevices> objArrayList) {
            // AsyncTask's onCancelled(Result) calls onCancelled() by default, so both overloads
            // may run for a single cancel; every step in them gives the same result when repeated.
            super.onCancelled(objArrayList);
            mDeviceTask = null;
            showProgress(false);

            objCOAPIFunction = null;
            session = null;

        }
    }

    /**
     * Draws rows from the list passed to its constructor, which is ArrDevices, so changes made to
     * that list show after notifyDataSetChanged.
     */
    class CustomArrayAdapter extends ArrayAdapter<LoggedInDevices> {
        private List<LoggedInDevices> ArrVehicle;
        private Context context;

        /**
         * getView is overridden in full, so the base class never inflates anything from the
         * resource id 0 passed here.
         */
        public CustomArrayAdapter(Context context, int textViewResourceId, ArrayList<LoggedInDevices> ArrVehicle) {
            super(context, textViewResourceId, ArrVehicle);
            this.context = context;
            this.ArrVehicle = ArrVehicle;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row and ignores convertView, so a row rebuilt after
            // scrolling loses its open or closed state and starts again from the default, or opens
            // when expandAll is set.
            final LoggedInDevices vehicle = ArrVehicle.get(position);
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = vi.inflate(R.layout.logged_in_device_item, null);
            TextView devicename = view.findViewById(R.id.mobileDetail);
            TextView lastlogin = view.findViewById(R.id.lastLoginView);
            TextView txtBatteryStat = view.findViewById(R.id.batteryStats);
            Button btnShow = view.findViewById(R.id.btnShow);
            Button btnDelete = view.findViewById(R.id.btnDelete);
            final LinearLayout actionSection = view.findViewById(R.id.actionSection);
            // Rows start with their action buttons hidden; a tap on the row shows them.
            actionSection.setVisibility(View.GONE);
            // background for every alternate listview element
            if (position % 2 != 0) {
                view.setBackgroundResource(R.color.colorListV);
                btnShow.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                btnDelete.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
            } else {
                view.setBackgroundResource(R.color.colorListV2);
                btnShow.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                btnDelete.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
            }
            devicename.setText("Device:" + vehicle.getMobileDetail());
            // The battery line appears only when a packet date was parsed. The value passes
            // through Integer.parseInt, so a stored "087" is shown as 87.
            if(vehicle.getPacketDate() == null){
                txtBatteryStat.setVisibility(View.GONE);
            }else{
                txtBatteryStat.setText("BATTERY:" + Integer.parseInt(vehicle.getBatteryStatus()) + "(Updated On " + UtilityFunctions.getDateTime12hr(vehicle.getPacketDate()) + ")");
            }
            lastlogin.setText("LAST LOGIN ON " + UtilityFunctions.getDateTime12hr(vehicle.getLastLogin()));
            // Show stays hidden unless both coordinates are non-null and non-empty; parsing has
            // already turned "null" coordinates into nulls.
            if(vehicle.getLatitude() == null || vehicle.getLongitude() == null || vehicle.getLatitude().equalsIgnoreCase("") || vehicle.getLongitude().equalsIgnoreCase("")) {
                btnShow.setVisibility(View.GONE);
            }else{
                btnShow.setVisibility(View.VISIBLE);
            }

            //Show  Button
            btnShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        showPopUpLocation(vehicle);
                    } else {
                        Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            //Delete LoggedInDevice
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        showPopUpRemove(vehicle,position);
                    } else {
                        Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Set the OnClickListener fot this row in the ListView
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionSection.getVisibility() == View.GONE) {
                        actionSection.setVisibility(View.VISIBLE);
                    } else {
                        actionSection.setVisibility(View.GONE);
                    }
                }
            });
            if (expandAll) {
                // performClick runs the listener set just above, turning the hidden action section
                // to visible; it has to come after setOnClickListener or nothing would change.
                view.performClick(); //Expand rows when the list is short
            }
            return view;
        }
    }

    //Removing Device task
    private class RemoveTask extends AsyncTask<Void, Void, Boolean> {

        CommonAPIFunctions objCOAPIFunction;
        UserSessionManager session;
        String id;
        int position;

        private RemoveTask(String id,int position) {
            this.id = id;
            this.position = position;
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Despite its name, this holds the result of the removal request.
            boolean successLogOut = false;

            try{
                JSONObject json = objCOAPIFunction.deleteLoginDevices(id);
                // A null response leaves the result false, and so does any exception in the catch.
                if(json != null) {
                    if (json.getString("status").equalsIgnoreCase("1")) {
                        successLogOut = true;
                    } else {
                        successLogOut = false;
                    }
                }
            }catch(Exception e){
                successLogOut = false;
            }
            return successLogOut;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Cleared first so another removal can start once this one has ended.
            objRemoveTask = null;
            showProgress(false);

            objCOAPIFunction = null;
            session = null;

            // On success the row is removed locally and the layouts are switched. For example,
            // removing position 0 from a one-device list leaves it empty, so the no-devices layout
            // takes over.
            if (success) {
                //Remove the deleted device From  ArrayList
                ArrDevices.remove(position);
                // The adapter exists here because the delete button was part of a row it built.
                adapter.notifyDataSetChanged();
                if(ArrDevices.isEmpty()){
                    DeviceListLayout.setVisibility(View.GONE);
                    noDevicesLayout.setVisibility(View.VISIBLE);
                }else{
                    DeviceListLayout.setVisibility(View.VISIBLE);
                    noDevicesLayout.setVisibility(View.GONE);
                }
                Toast.makeText(getBaseContext(),"Deleted Successfully.",Toast.LENGTH_SHORT).show();


           } else {
                Toast.makeText(getBaseContext(),"Error In Deletion. Please Try Again Later!!!",Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onCancelled() {
            // Does the same cleanup as onPostExecute but keeps the row; see DeviceListTask for why
            // both overloads may run.
            super.onCancelled();
            objRemoveTask = null;
            showProgress(false);

            objCOAPIFunction = null;
            session = null;

        }
        @Override
        protected void onCancelled(Boolean success) {
            super.onCancelled(success);
            objRemoveTask = null;
            showProgress(false);

            objCOAPIFunction = null;
            session = null;

        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Confirm acts only while
     * online; offline it shows a toast and the dialog stays open. Cancel always closes it.
     */
    protected void showPopUpRemove(final LoggedInDevices objLogg, final int position){
        try{
            // Built fresh on each call and replaces any earlier dialog kept in the field.
            popupDelete = new Dialog(this, R.style.Theme_Dialog);
            //Initiate DIALOG box
            popupDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater =(LayoutInflater)LayoutInflater.from(LoggedDevicesActivity.this);
            View view_popup = layoutInflater.inflate(R.layout.dialog_confirm, null);
            popupDelete.setCancelable(false);
            // A transparent window background lets the shape of the inflated layout show through.
            popupDelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupDelete.setContentView(view_popup);
            //Button Confirm
            Button btn_confirm = view_popup.findViewById(R.id.dialog_ok);
            //Button Cancel
            Button btn_cancel = view_popup.findViewById(R.id.dialog_cancel);
            //Onclick Confirm
            btn_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The removal starts before the dialog closes. If another removal is already
                    // running, deleteLinkedDevice ignores this one, but the dialog still closes.
                    if (isOnline()) {
                        //Delete Device
                        deleteLinkedDevice(objLogg.getId(),position);
                        //Dismiss the popup window after selection
                        popupDelete.dismiss();
                        popupDelete = null;
                    } else {
                        Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            //OnClick Cancel
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel shows the offline toast when relevant but closes the dialog in either
                    // case.
                    if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                    popupDelete.dismiss();
                    popupDelete = null;
                }
            });
            // Call POPUP
            if(isOnline()) {
                popupDelete.show();
            }else{
                Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            // Any failure while building the dialog is logged and no dialog appears.
            e.printStackTrace();
        }
    }


    /**
     * Only one removal runs at a time; a request made while one is in flight is dropped with no
     * message.
     */
    public void deleteLinkedDevice(String deviceId,int position) {
        if (objRemoveTask != null) {
            return;
        }
        // Runs on the thread pool executor like the other tasks on this screen.
        objRemoveTask = (RemoveTask) new RemoveTask(deviceId,position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void showPopUpLocation(final LoggedInDevices objNotification){
        //Checking for internet
        if(isOnline()) {
            try {
                popupLocation = new Dialog(LoggedDevicesActivity.this, R.style.Theme_Dialog);
                //Initiate DIALOG box
                popupLocation.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupLocation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog cannot be cancelled, so the dismiss image is its only exit, and the
                // map teardown happens there.
                popupLocation.setCancelable(false);
                //loading the dialog_map layout
                LayoutInflater layoutInflater = (LayoutInflater) LayoutInflater.from(LoggedDevicesActivity.this);
                View view_popup = layoutInflater.inflate(R.layout.dialog_map, null);
                //Dismiss Button
                ImageView btnDismiss = view_popup.findViewById(R.id.cancelImage);
                btnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isOnline()) {
                            Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                        }
                        // stop showing any map
                        mMapView.onDestroy();
                        marker = null;
                        mMap = null;
                        mMapView = null;
                        popupLocation.dismiss();
                        popupLocation = null;
                    }
                });
                // The MapView comes from the dialog layout; when the lookup returns null the else
                // branch shows a toast and no dialog.
                mMapView = view_popup.findViewById(R.id.DialogMap);
                popupLocation.setContentView(view_popup);
                //Show Map
                // Gets to GoogleMap from the MapView and does initialization stuff
                MapsInitializer.initialize(this);
                if (mMapView != null) {
                    // Outside a fragment the MapView's lifecycle is forwarded by hand: onCreate
                    // with the dialog's saved state, then onResume so it starts drawing, then the
                    // dialog is shown.
                    mMapView.onCreate(popupLocation.onSaveInstanceState());
                    mMapView.onResume();
                    popupLocation.show();
                    // The callback runs on the main thread once the map is ready, and sets the
                    // gestures, the map type and the layers before the camera moves.
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap mGoogleMap) {
                            mMap = mGoogleMap;
                            mMap.getUiSettings().setMapToolbarEnabled(false);
                            mMap.getUiSettings().setZoomGesturesEnabled(true);
                            mMap.getUiSettings().setRotateGesturesEnabled(true);
                            mMap.getUiSettings().setCompassEnabled(true);
                            mMap.getUiSettings().setScrollGesturesEnabled(true);
                            mMap.getUiSettings().setMyLocationButtonEnabled(false);
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            mMap.setMyLocationEnabled(false);
                            mMap.setBuildingsEnabled(false);
                            mMap.setTrafficEnabled(false);
                            // If LocateDevice places no marker, the camera stays on this zoom-5
                            // view.
                            if (isOnline()) {
                                // Start from a default overview, then move to the device
                                LatLng sydney = new LatLng(23.7912733, 77.8211403);
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 5));
                                LocateDevice(objNotification);
                            } else {
                                Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getBaseContext(), "MapView is null", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getBaseContext(),"No Connectivity!!!",Toast.LENGTH_SHORT).show();
        }
    }

    public void LocateDevice(LoggedInDevices obj1) {
        // The id and both coordinates are parsed from strings; the Show button is visible only
        // when both coordinates were present.
        int vehicleID = Integer.parseInt(obj1.getId());
        String vehicleName = obj1.getMobileDetail();
        Double latitude = Double.parseDouble(obj1.getLatitude());
        Double longitude = Double.parseDouble(obj1.getLongitude());
        String battery = obj1.getBatteryStatus();
        // The packet date is formatted for the marker snippet.
        String packetDate = UtilityFunctions.getDateTime12hr(obj1.getPacketDate());
        // The previous marker is removed first, so the map never shows more than one device.
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        // -1 is checked as a "no value" mark: an id of -1 or a coordinate of exactly -1.0 places
        // no marker, and the camera stays where it was.
        if (vehicleID != -1 && latitude != -1.0 && longitude != -1.0) {
            LatLng objLatLng = new LatLng(latitude, longitude);
            // The marker title is the device detail and the snippet reads "<date> | Battery
            // :<value>" with the stored battery string.
            marker = mMap.addMarker(new MarkerOptions().position(objLatLng).title(vehicleName).snippet(packetDate + " | Battery :" + battery).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_phone)));
            // For zooming automatically to the location of the marker
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(objLatLng, 14));
            // The info window opens straight away, with no tap needed.
            marker.showInfoWindow();
        }
    }

    //Logout Task
    private class LogOutTask extends AsyncTask<Void, Void, Void> {

        CommonAPIFunctions objCOAPIFunction;
        UserSessionManager session;

        LogOutTask() {
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
            session = new UserSessionManager(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean successLogOut = false;
            try {
                // returns true or false
                successLogOut = objCOAPIFunction.LogOut();
                if (successLogOut) {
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
                            Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Logs the exception message under the "FMT PROFILE" tag.
                Log.d("FMT PROFILE", String.valueOf(e.getLocalizedMessage()));
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
                    }
                });
                session.logoutUser();
                finish();
            }
            // Drops the helper references once the logout attempt has finished.
            objCOAPIFunction = null;
            session = null;
            return null;
        }
    }
}
