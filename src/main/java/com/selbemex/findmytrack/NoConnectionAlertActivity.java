/*
 * Shows the user's devices, each with a "no connection" alert that can be switched on with a
 * minute threshold or switched off, and sends each change to the server. LoadAlertList fetches the
 * device list in the background and merges it into ArrList, which alertArrayAdapter binds to the
 * list view. Toggling a row's switch starts ChangeStatusConnection, and its result usually
 * triggers another LoadList so the rows match the server again. The three task fields
 * taskLoadAlertList, objChangeStatus and objLogOutTask are shared state; the back button, the back
 * key and the drawer items that open another screen cancel all three before starting the next
 * activity and finishing this one. A status of 0 from the server, in either the list or the change
 * task, stops the location services, logs the session out locally and finishes.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

@SuppressWarnings("ConstantConditions")
public class NoConnectionAlertActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Checked by onBackPressed and onKeyUp: when the drawer is open, back closes it instead of
     * leaving the screen.
     */
    DrawerLayout navDrawer;
    /**
     * The running change task, or null; set by the row switch listener and cleared in that task's
     * onPostExecute and in both onCancelled overrides.
     */
    public ChangeStatusConnection objChangeStatus;
    TextView userNameDrawer;
    /**
     * showProgress swaps btnRefresh and mProgressView so that only one of them is visible at a
     * time.
     */
    View btnRefresh;
    View mProgressView;
    ListView deviceListView;
    /**
     * After each load exactly one of these is visible: listConnectionAlerts when ArrList has rows,
     * noConnectionDeviceLayout when it is empty.
     */
    LinearLayout noConnectionDeviceLayout, listConnectionAlerts;
    /**
     * The rows on screen. The adapter is built on this same list object, so LoadAlertList clears
     * and refills it in place rather than replacing it, and notifyDataSetChanged then redraws from
     * the new contents.
     */
    ArrayList<HaltNoConnectionDevice> ArrList = new ArrayList<>();
    /**
     * Stays null until the first load that returns at least one row, and is created only once
     * after that.
     */
    ArrayAdapter<HaltNoConnectionDevice> adapter = null;
    UserSessionManager session;
    NavigationView navigationView;
    /**
     * Non-null while a list load is running; LoadList uses it as a guard so that only one load
     * runs at a time.
     */
    LoadAlertList taskLoadAlertList = null;
    LogOutTask objLogOutTask;
    private View btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the toolbar, drawer and list views, wires the back and refresh buttons, and
        // starts the first load only when a network is available.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_alert_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, navDrawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // syncState runs first, then the drawer icon is hidden, so the toolbar shows no menu
        // button; the toggle still gets drawer events through addDrawerListener below.
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The name label is found through the drawer layout and filled from the session.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        // Marks the create-alerts item as the current one in the drawer.
        navigationView.setCheckedItem(R.id.nav_create_alerts);
        // The SOS item is shown only when the session's SOS flag is set.
        if(session.getKeySosCheck()){
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }
        else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }
        noConnectionDeviceLayout = findViewById(R.id.noConnectionDeviceLayout);
        listConnectionAlerts = findViewById(R.id.listConnectionAlerts);
        deviceListView = findViewById(R.id.deviceListView);
        btnBack = findViewById(R.id.backButton);
        // Cancelling first means a task that is still running reports through onCancelled instead
        // of onPostExecute, so it won't rebind the list or start another load after this screen
        // has finished.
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
                Intent intent = new Intent(NoConnectionAlertActivity.this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);
        // The toast shows on every tap, but LoadList ignores the tap while an earlier load is
        // still running.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "Refreshing The No Connection Alert List.", Toast.LENGTH_SHORT).show();
                LoadList();
            }
        });

        // When offline, no load starts and both layouts keep the visibility they were inflated
        // with; the refresh button can retry later.
        if( isOnline() )
        {
            LoadList();
        }
        else
        {
            Toast.makeText(getBaseContext(),"No Connectivity!!!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a load unless one is already running. Two quick taps on refresh start one task: the
     * first sets taskLoadAlertList and the second returns here. The field is cleared again in
     * onPostExecute or onCancelled. THREAD_POOL_EXECUTOR lets this task run at the same time as a
     * change task instead of waiting behind it on the default serial executor.
     */
    private void LoadList(){
        if(taskLoadAlertList!=null){
            return;
        }
        taskLoadAlertList=(LoadAlertList) new LoadAlertList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns the first device in the list whose id equals deviceId, by a linear scan with
     * String.equals, so case matters. It returns null for a null or empty list and when nothing
     * matches. For example, with rows for "A1" and "B2", asking for "B2" gives the second row and
     * asking for "b2" gives null.
     */
    public HaltNoConnectionDevice getDevice(List<HaltNoConnectionDevice> devices, String deviceId) {
        if(devices!=null && !devices.isEmpty())
        {
            for (HaltNoConnectionDevice device : devices) {
                if (device.getdeviceId().equals(deviceId))
                    return device;
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Closes an open drawer; otherwise the default back handling runs.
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
     * Only acts when a network is available; offline, it shows a toast and leaves the drawer as it
     * is. Each item that opens another screen first cancels the three tasks, then starts the
     * target with CLEAR_TOP and NEW_TASK and finishes this activity. The SOS and help items only
     * show a popup and leave this screen and its tasks running, and logout cancels the tasks
     * before calling LogOut.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if(isOnline())
        {
            // Handle navigation view item clicks here.
            int id = item.getItemId();
            if (id == R.id.nav_dash) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_logged_devices) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_licenses) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_profile) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_settings) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_maps) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_list) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_replay) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_share == id) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, ImagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_create_alerts == id) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_notifications) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_sos) {
                // Shows the SOS popup on top of this activity; nothing is cancelled and the screen
                // stays open.
                UtilityFunctions objUtil = new UtilityFunctions();
                objUtil.showPopUpSOS(NoConnectionAlertActivity.this);
            }
            else if (R.id.nav_sos_manage == id) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                Intent intent=new Intent(this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_help == id) {
                // Shows the info popup; like SOS, it keeps this screen and its tasks.
                UtilityFunctions objUtil = new UtilityFunctions();
                objUtil.showPopUpInfo(NoConnectionAlertActivity.this);
            }
            else if (R.id.nav_logout == id) {
                if(objLogOutTask!=null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objChangeStatus!=null){
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }
                if(taskLoadAlertList!=null){
                    taskLoadAlertList.cancel(true);
                    taskLoadAlertList = null;
                }
                // The tasks are cancelled before LogOut so that none of them touches this activity
                // while the logout task finishes it.
                LogOut();
            }
            // Runs for every item id while online, including ids matched by no branch above.
            navDrawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            Toast.makeText(getBaseContext(),"No Connectivity!!!",Toast.LENGTH_SHORT).show();
        }
        // Returns true even when offline, so the tapped item is always treated as handled.
        return true;
    }

    /**
     * True when an active network exists and is connected or still connecting; a null active
     * network gives false. It is called before the first load, on each drawer tap, in the row
     * switch listener and inside ChangeStatusConnection's background work.
     */
    @SuppressWarnings("deprecation")
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * When the drawer is closed, the back key cancels the tasks and returns to
     * CreateAlertsActivity; returning true consumes the key. With the drawer open, the event goes
     * on to the default handling, and onBackPressed then closes the drawer.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if (objLogOutTask!=null){
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if(objChangeStatus!=null){
                objChangeStatus.cancel(true);
                objChangeStatus = null;
            }
            if(taskLoadAlertList!=null){
                taskLoadAlertList.cancel(true);
                taskLoadAlertList = null;
            }
            Intent intent=new Intent(this, CreateAlertsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stops the foreground service and the background process when they are running, turns off the
     * upload flag, then starts LogOutTask for the server call. If any of these steps throws, the
     * catch repeats the same stops, shows an error, logs the session out locally and finishes, so
     * the user is logged out locally even when the server call never started.
     */
    private void LogOut(){
        try
        {
            if((UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())))
            {
                Intent objForegroundService = new Intent(getBaseContext(), ForegroundService.class);
                stopService(objForegroundService);
            }
            if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext()))
            {
                UtilityFunctions.stopProcess( BackgroundService.class,getBaseContext() );
            }
            session.setUploadToServerFore(false);
            objLogOutTask = (LogOutTask) new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if((UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())))
            {
                Intent objForegroundService = new Intent(getBaseContext(), ForegroundService.class);
                stopService(objForegroundService);
            }
            if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext()))
            {
                UtilityFunctions.stopProcess( BackgroundService.class,getBaseContext() );
            }
            session.setUploadToServerFore(false);
            Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
            session.logoutUser();
            finish();
        }
    }

    /**
     * show=true hides the refresh button and shows the spinner; show=false does the reverse. On
     * API 13 and above both views fade over the platform's short animation time. Visibility is set
     * before each fade and set again in onAnimationEnd, so each view ends in the right state once
     * its animation is over.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            btnRefresh.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Below API 13 the views change visibility at once, without a fade.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Calls the server logout off the UI thread. Its API helper and session are created when the
     * task object is built, on the UI thread inside LogOut. Whatever the outcome, whether true,
     * false or an exception, it shows a toast on the UI thread, logs the session out locally and
     * finishes the activity; only the toast text differs.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Void> {
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        UserSessionManager session=new UserSessionManager(getApplicationContext());

        @Override
        protected Void doInBackground(Void... nullO) {
            try
            {
                // A true result gives the success toast; false gives the error toast. Both
                // branches log out locally.
                if(objCOAPIFunction.LogOut())
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(),"Logout Successfully.",Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d("FMT PROFILE", String.valueOf(e.getLocalizedMessage()));
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
                    }
                });
                session.logoutUser();
                finish();
            }
            // The helper references are dropped once the work is done.
            session=null;
            objCOAPIFunction=null;
            return null;
        }
    }

    /**
     * Sends one alert change for one device. id is the deviceId and time is the threshold in
     * minutes as typed. value tells whether the switch was turned on (true) or off (false). Both
     * directions call createNoConnection with the device and time; value only decides which
     * success message is shown.
     */
    private class ChangeStatusConnection extends AsyncTask<Void, Void, Integer> {
        CommonAPIFunctions objCOAPIFunction;
        UserSessionManager session;
        int rowId;
        String id,time;
        boolean value;
        JSONObject json;
        /**
         * The API helper and session are built here, on the UI thread, when the switch listener
         * creates the task.
         */
        ChangeStatusConnection(int rowId, String id, String time, boolean value) {
            this.rowId=rowId;
            this.id = id;
            this.time = time;
            this.value = value;
            objCOAPIFunction = new CommonAPIFunctions( getApplicationContext() );
            session=new UserSessionManager( getApplicationContext() );
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Shows the spinner for the whole server call.
            showProgress(true);
        }

        @Override
        protected Integer doInBackground(Void... nullO) {
            try
            {
                if( isOnline() )
                {
                    json = objCOAPIFunction.createNoConnection(id, time);
                    if(json!=null)
                    {
                        return json.getInt("status");
                    }
                    else
                    {
                        return -1;
                    }
                }
                else
                {
                    return -2;
                }
            }
            catch (Exception r)
            {
                r.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            // Clearing the field first lets the next toggle store its own task.
            objChangeStatus = null;
            showProgress(false);
            // 0 means the token has expired: the services are stopped, the upload flag is turned
            // off, the session is logged out and the activity finishes.
            if(result==0)
            {
                Toast.makeText(getBaseContext(),"Token Is Expired!!!",Toast.LENGTH_SHORT).show();
                if((UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())))
                {
                    Intent objForegroundService = new Intent(getBaseContext(), ForegroundService.class);
                    stopService(objForegroundService);
                }
                if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext()))
                {
                    UtilityFunctions.stopProcess( BackgroundService.class,getBaseContext() );
                }
                session.setUploadToServerFore(false);
                session.logoutUser();
                finish();
            }
            else if( result==-1 )
            {
                Toast.makeText(getBaseContext(),"Error Occured. Please Try Again Later!!!",Toast.LENGTH_SHORT).show();
                LoadList();
            }
            else if( result==-2 )
            {
                Toast.makeText(getBaseContext(),"No Connectivity!!!",Toast.LENGTH_SHORT).show();
                LoadList();
            }
            else if( result == 1)
            {
                if(value)
                {
                    Toast.makeText(getBaseContext(),"Alert Created Successfully.",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(getBaseContext(),"Alert Removed Successfully.",Toast.LENGTH_SHORT).show();
                }
                LoadList();
            }
            session=null;
            objCOAPIFunction=null;
        }
        /**
         * AsyncTask's default onCancelled(Result) calls onCancelled(), so when the task is
         * cancelled both overrides run. Repeating the reset is harmless because each one only
         * nulls fields and hides the spinner.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            objChangeStatus = null;
            showProgress(false);
            session=null;
            objCOAPIFunction=null;
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            objChangeStatus = null;
            session=null;
            objCOAPIFunction=null;
            showProgress(false);
        }
    }

    /**
     * Builds one row per device: name, id, the stored time or an input for a new time, and a
     * switch that creates or removes the alert.
     */
    class alertArrayAdapter extends ArrayAdapter<HaltNoConnectionDevice> {

        private Context context;
        private List<HaltNoConnectionDevice> ArrList;
        /**
         * Overwritten with the position passed to each getView call.
         */
        int pos;
        public alertArrayAdapter(Context context, int textViewResourceId,ArrayList<HaltNoConnectionDevice> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.ArrList = objects;
        }

        /**
         * A new row is inflated on every call and convertView is ignored, so no visibility, error
         * or listener left over from another device can carry into this row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            pos=position;
            final HaltNoConnectionDevice vehicle = ArrList.get(position);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.hault_connection_alert_list_value, null);
            final TextView deviceName = convertView.findViewById(R.id.deviceNameTextView);
            final TextView deviceId = convertView.findViewById(R.id.deviceIdTextView);
            final TextView ValueText = convertView.findViewById(R.id.ValueText);
            ValueText.setVisibility(View.GONE);
            final EditText ValueEdit = convertView.findViewById(R.id.ValueEdit);
            ValueEdit.setVisibility(View.GONE);
            ValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            final SwitchCompat statusButton = convertView.findViewById(R.id.statusButton);
            statusButton.setVisibility(View.GONE);
            // Rows alternate colors by position: 0, 2, 4 use colorListV and 1, 3, 5 use
            // colorListV2.
            if(position%2==0)
            {
                convertView.setBackgroundResource(R.color.colorListV);
            }
            else
            {
                convertView.setBackgroundResource(R.color.colorListV2);
            }
            deviceName.setText(String.valueOf(vehicle.getdeviceName()));
            deviceId.setText(String.valueOf(vehicle.getdeviceId()));
            // A device with an active alert shows its saved time as read-only text; a device
            // without one shows the numeric input, so a threshold can be typed before switching
            // on.
            if(vehicle.getStatus())
            {
                ValueText.setText(vehicle.getTime());
                ValueText.setVisibility(View.VISIBLE);
            }
            else
            {
                ValueEdit.setVisibility(View.VISIBLE);
            }
            // The switch gets its state before the listener is attached, so binding the row
            // doesn't fire a server call.
            statusButton.setChecked(vehicle.getStatus());
            statusButton.setVisibility(View.VISIBLE);
            statusButton.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isOnline())
                    {
                        // Block repeated toggles for two seconds
                        statusButton.setEnabled(false);
                        statusButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                statusButton.setEnabled(true);
                            }
                        }, 2000);
                        // Switching on needs a typed time. An empty field puts the switch back and
                        // shows an error on the input.
                        if(isChecked)
                        {
                            ValueEdit.setError(null);
                            String time = ValueEdit.getText().toString();
                            if(TextUtils.isEmpty(time))
                            {
                                statusButton.setChecked(false);
                                ValueEdit.setError("Enter Valid Time!!!");
                                ValueEdit.requestFocus();
                            }
                            else
                            {
                                // The time is parsed as a number and must be above 10. For
                                // example, "10" is rejected with the error and "15" is sent as the
                                // string "15".
                                if(Double.parseDouble(time)<=10)
                                {
                                    statusButton.setChecked(false);
                                    ValueEdit.setError("Enter Time Greater Than 10 Min!!!");
                                    ValueEdit.requestFocus();
                                }
                                else
                                {
                                    objChangeStatus = (ChangeStatusConnection) new ChangeStatusConnection(pos,vehicle.getdeviceId(),time,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                        else
                        {
                            // Switching off sends the time stored for the device instead of
                            // anything typed.
                            objChangeStatus=(ChangeStatusConnection) new ChangeStatusConnection(pos,vehicle.getdeviceId(),vehicle.getTime(),false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else
                    {
                        Toast.makeText(getContext(),"No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Loads the device list from the server and merges it into a copy of the rows on screen, then
     * puts the result on screen. Its API helper, session and copy are built when LoadList creates
     * the task on the UI thread.
     */
    private class LoadAlertList extends AsyncTask<Void, Void, ArrayList<HaltNoConnectionDevice> > {
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        UserSessionManager session=new UserSessionManager(getApplicationContext());
        JSONObject json=null;
        JSONArray jsonArray = null;
        /**
         * The copy is taken once, when the task is created, so the background thread never changes
         * the list the adapter is showing.
         */
        ArrayList<HaltNoConnectionDevice> rows = new ArrayList<>(ArrList);

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected ArrayList<HaltNoConnectionDevice> doInBackground(Void... nullO) {
            try
            {
                // A null response leaves jsonArray null, and the unchanged copy is returned.
                json = objCOAPIFunction.getNoConnectionList();
                if( json!=null ) {
                    // The status is read as a string, so a numeric 0 in the JSON also matches "0".
                    // That case is treated as an expired token: services stop, the session logs
                    // out and the activity finishes; with jsonArray still null the loop is skipped
                    // and onPostExecute still runs.
                    if( json.getString("status").equalsIgnoreCase("0") )
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(),"Token Is Expired!!!",Toast.LENGTH_SHORT).show();
                            }
                        });
                        if((UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())))
                        {
                            Intent objForegroundService = new Intent(getBaseContext(), ForegroundService.class);
                            stopService(objForegroundService);
                        }
                        if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext()))
                        {
                            UtilityFunctions.stopProcess( BackgroundService.class,getBaseContext() );
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }
                    else
                    {
                        // Any other status reads the rows from "data"; a missing "data" key throws
                        // and lands in the outer catch, which returns the copy unchanged.
                        jsonArray = json.getJSONArray("data");
                    }
                }
                else
                {
                    jsonArray = null;
                }
                if( jsonArray != null )
                {
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        json = jsonArray.getJSONObject(i);
                        if(null != json)
                        {
                            // Entries with at most one key are skipped.
                            if(json.length() > 1)
                            {
                                try
                                {
                                    if(json.getString("deviceId")!=null && !json.getString("deviceId").equalsIgnoreCase(""))
                                    {
                                        // Rows are merged by deviceId into a copy of ArrList. A
                                        // device already there is updated in place and a new one
                                        // is appended. onPostExecute moves the copy into ArrList,
                                        // so repeated refreshes never duplicate rows.
                                        HaltNoConnectionDevice devcItem=getDevice( rows, json.getString("deviceId") );
                                        if( devcItem==null )
                                        {
                                            // An alertValue that is empty or the text "null" means
                                            // no alert: the row gets no time and is switched off.
                                            // Any other value means an active alert with that
                                            // value as its time. For example,
                                            // {"deviceId":"A1","vehicleName":"Van","alertValue":"30"}
                                            // adds A1 as on with time "30".
                                            if(json.getString("alertValue")!=null && !json.getString("alertValue").equalsIgnoreCase("") && !json.getString("alertValue").equalsIgnoreCase("null"))
                                            {
                                                rows.add( new HaltNoConnectionDevice( json.getString("deviceId"), json.getString("vehicleName"), json.getString("alertValue"), true));
                                            }
                                            else
                                            {
                                                rows.add( new HaltNoConnectionDevice( json.getString("deviceId"), json.getString("vehicleName"), null, false));
                                            }
                                        }
                                        else
                                        {
                                            // An existing row takes its status and time from this
                                            // entry. If A1 later comes back with alertValue
                                            // "null", it is switched off and its time is cleared.
                                            // Devices missing from the response keep the state
                                            // from the earlier load.
                                            if(json.getString("alertValue")!=null && !json.getString("alertValue").equalsIgnoreCase("") && !json.getString("alertValue").equalsIgnoreCase("null"))
                                            {
                                                devcItem.setStatus(true);
                                                devcItem.setTime(json.getString("alertValue"));
                                            }
                                            else
                                            {
                                                devcItem.setStatus(false);
                                                devcItem.setTime(null);
                                            }
                                        }
                                    }
                                }catch (Exception mmm)
                                {
                                    // A bad entry, for example one without "vehicleName", throws a
                                    // JSONException here, so only that entry is skipped and the
                                    // rest of the loop goes on.
                                    mmm.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Returns the merged copy. The outer catch also returns it, holding whatever
                // entries were merged before the failure.
                return rows;
            }
            catch (Exception r)
            {
                r.printStackTrace();
                return rows;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<HaltNoConnectionDevice>  result) {
            super.onPostExecute(result);
            taskLoadAlertList = null;
            // The contents of ArrList are replaced in place, because the adapter holds this same
            // list object.
            ArrList.clear();
            ArrList.addAll(result);
            if(!ArrList.isEmpty())
            {
                try
                {
                    // The adapter is created on the first load that returns rows; later loads only
                    // tell it that the data changed.
                    if(adapter==null)
                    {
                        adapter = new alertArrayAdapter(getBaseContext(), 0, ArrList);
                        deviceListView.setAdapter(adapter);
                    }
                    else
                    {
                        adapter.notifyDataSetChanged();
                    }
                    listConnectionAlerts.setVisibility(View.VISIBLE);
                    noConnectionDeviceLayout.setVisibility(View.GONE);
                }catch (Exception m){m.printStackTrace();}
            }
            else
            {
                // An empty result shows the empty-state layout. The adapter and list view are left
                // unchanged, so a later load with rows still finds them.
                listConnectionAlerts.setVisibility(View.GONE);
                noConnectionDeviceLayout.setVisibility(View.VISIBLE);
            }
            // The spinner is hidden on every completed load, empty or not.
            showProgress(false);
            objCOAPIFunction=null;
            session=null;
        }
        /**
         * Runs when the task is cancelled before it finishes; it clears the guard so that a later
         * LoadList can start a new load.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            taskLoadAlertList = null;
            showProgress(false);
            objCOAPIFunction=null;
            session=null;
        }

        /**
         * AsyncTask's default for this override calls onCancelled(), so both cancel overrides run
         * and each resets the same fields.
         */
        @Override
        protected void onCancelled(ArrayList<HaltNoConnectionDevice>  result) {
            super.onCancelled(result);
            taskLoadAlertList = null;
            showProgress(false);
            objCOAPIFunction=null;
            session=null;
        }
    }

}
