/*
 * Shows each tracked device with a pair of engine alert switches loaded from the server, and lets
 * the user change them. LoadList posts the session credentials to the engine alert list endpoint
 * and hands the returned JSON data array to ArrangeData. ArrangeData runs ArrangeDataTask, which
 * merges the array by deviceId into a copy of ArrList off the UI thread and then swaps the result
 * into ArrList, the list that alertArrayAdapter shows. Flipping a switch calls changeStatus, which
 * posts the new value and then reloads the list so the switches match the server. A status of "0"
 * from either request stops the tracking services, logs the session out and closes the screen, and
 * every way of leaving cancels the tagged requests and any pending parse task first.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own drawer listener, so onNavigationItemSelected receives every drawer tap made on
 * this screen.
 */
public class EngineAlertActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Stays null until the first non-empty parse result, which creates it and binds it to
     * deviceListView; later results only notify it.
     */
    ArrayAdapter<EnginePowerAlertListDevice> adapter = null;
    ListView deviceListView;
    /**
     * Holds the one toast this screen shows at a time; each new message cancels the previous one
     * first, so quick messages replace each other instead of queueing.
     */
    Toast objToast;
    LinearLayout noEngineDeviceLayout, listEngineAlerts;
    View btnRefresh;
    /**
     * Non-null from the moment ArrangeData starts a task until that task finishes or is cancelled;
     * while it is set, ArrangeData starts no other task.
     */
    ArrangeDataTask objArrangeDataTask = null;
    /**
     * The list the adapter is bound to. Only onPostExecute changes it, by clearing and refilling
     * it in place, so the adapter sees new rows without being rebound.
     */
    ArrayList<EnginePowerAlertListDevice> ArrList = new ArrayList<EnginePowerAlertListDevice>();
    View mProgressView;
    private View btnBack;
    TextView userNameDrawer;
    NavigationView navigationView;
    DrawerLayout navDrawer;
    UserSessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engine_alert_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The session supplies the user id, registration id and token for every request, and the
        // name shown in the drawer, so it must exist before LoadList runs below.
        session = new UserSessionManager(getApplicationContext());
        // Networking is initialized here because this screen's onDestroy shuts it down, and the
        // LoadList call at the end of onCreate posts at once.
        AndroidNetworking.initialize(getApplicationContext());
        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle is registered as a drawer listener, but its indicator is disabled below, so
        // the toolbar shows no drawer icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The name view is looked up through the drawer layout, whose hierarchy includes the
        // navigation view and its header.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        navigationView.setCheckedItem(R.id.nav_create_alerts);
        // The SOS drawer item is shown only when the session's SOS check returns true and hidden
        // otherwise.
        if (session.getKeySosCheck())
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before leaving, each request this screen may have started is cancelled by its
                // tag, and any pending parse task is cancelled, so none of them keeps working for
                // a screen that is finishing.
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                // cancel(true) allows the running doInBackground to be interrupted; the field is
                // cleared here as well so nothing refers to the old task.
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing CreateAlertsActivity in the task is
                // brought forward and the activities above it are closed; finish() then removes
                // this screen.
                Intent i = new Intent(EngineAlertActivity.this, CreateAlertsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        });
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any toast still showing is cancelled so the refresh message appears at once.
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(EngineAlertActivity.this, "Refreshing The Engine Alert List.", Toast.LENGTH_SHORT);
                objToast.show();
                // The refresh button is hidden by showProgress while a load or parse is running,
                // so this tap only happens when neither is in progress.
                LoadList();
            }
        });
        noEngineDeviceLayout = findViewById(R.id.noEngineDeviceLayout);
        listEngineAlerts = findViewById(R.id.listEngineAlerts);
        deviceListView = findViewById(R.id.deviceListView);
        // The first load runs once all views used by showProgress and ArrangeDataTask have been
        // found above.
        LoadList();
    }

    /**
     * Fetches the alert list and passes the data array, or null on any failure, to ArrangeData.
     * With no connectivity it only shows a toast, sends nothing and leaves the current list as it
     * is.
     */
    private void LoadList() {
        // Only a result of exactly 1 from isOnline counts as connected; any other value takes the
        // offline branch.
        if (UtilityFunctions.isOnline(EngineAlertActivity.this) == 1) {
            // The spinner shows until a response arrives; ArrangeDataTask then shows it again
            // while it parses.
            showProgress(true);
            // The engineAlertList tag is the name the leave paths use to cancel this request.
            AndroidNetworking.post(FindMyTrack.getEngineAlertList())
                    .addBodyParameter("user_id", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .doNotCacheResponse()
                    .setTag("engineAlertList")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showProgress(false);
                            // Stays null when the response is null, when status is "0", or when
                            // reading status or data throws, for example if the data key is
                            // missing.
                            JSONArray jsonArray = null;
                            if (response != null) {
                                try {
                                    // A status of "0" is handled as an expired token: the user is
                                    // told, both tracking services are stopped if running, the
                                    // session is logged out and the screen finishes.
                                    if (response.getString("status").equalsIgnoreCase("0")) {
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(EngineAlertActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        // The foreground service is stopped with stopService,
                                        // while the background one is stopped through
                                        // UtilityFunctions.stopProcess.
                                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                                        }
                                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext()))
                                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                        session.logoutUser();
                                        finish();
                                    } else {
                                        jsonArray = response.getJSONArray("data");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs for every response, including the failure cases. With a null
                            // array the task merges nothing, so it republishes the current ArrList
                            // unchanged and the screen keeps what it already showed.
                            ArrangeData(jsonArray);
                        }

                        @Override
                        public void onError(ANError anError) {
                            // On a network error the spinner is hidden, the current list is
                            // republished through ArrangeData(null), and an error toast is shown.
                            Log.d("engineAlertList", "onResponse: " + anError);
                            showProgress(false);
                            ArrangeData(null);
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(EngineAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });
        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Starts a parse task only when none is pending; an array passed in while a task is still
     * running is not merged. The task runs on the thread pool executor, so it does not wait behind
     * other AsyncTasks on the default serial executor.
     */
    private void ArrangeData(JSONArray jsonArray) {
        if ((objArrangeDataTask != null) ? false : true)
            objArrangeDataTask = (ArrangeDataTask) new ArrangeDataTask(jsonArray).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the entry whose deviceId equals the given id, ignoring case. Returns null when the
     * list is empty or nothing matches. The parse task searches its own copy of ArrList.
     */
    public EnginePowerAlertListDevice getDevice(List<EnginePowerAlertListDevice> devices, String deviceId) {
        // Returning null for a null or empty list tells the parse task to add a new entry for that
        // id.
        if (devices == null || devices.isEmpty()) {
            return null;
        } else {
            for (EnginePowerAlertListDevice object : devices) {
                if (object.getdeviceId().equalsIgnoreCase(deviceId))
                    return object;
            }
            return null;
        }
    }

    /**
     * Posts one device's new alert value ("ON" or "OFF") with the session credentials. Every
     * outcome other than status "0" ends with LoadList, so the switches are rebuilt from the
     * server's state whether the change succeeded or not. With no connectivity it only shows a
     * toast and does not reload.
     */
    private void changeStatus(final String deviceId, final String alertValue) {
        if (UtilityFunctions.isOnline(EngineAlertActivity.this) == 1) {
            showProgress(true);
            AndroidNetworking.post(FindMyTrack.getChangeEngineAlert())
                    .addBodyParameter("user_id", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("deviceId", deviceId)
                    .addBodyParameter("alertValue", alertValue)
                    .doNotCacheResponse()
                    .setTag("changeEngineAlert")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showProgress(false);
                            try {
                                if (response != null) {
                                    // A status of "0" takes the same expired-token path as in
                                    // LoadList: services stopped, session logged out, screen
                                    // finished, and no reload.
                                    if (response.getString("status").equalsIgnoreCase("0")) {
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(EngineAlertActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                                        }
                                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext()))
                                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                        session.logoutUser();
                                        finish();
                                    } else if (response.getString("status").equalsIgnoreCase("1")) {
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(EngineAlertActivity.this, "Changed Status Successfully.", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        LoadList();
                                    } else {
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(EngineAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        LoadList();
                                    }
                                } else {
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(EngineAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                    LoadList();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (objToast != null) {
                                    objToast.cancel();
                                    objToast = null;
                                }
                                objToast = Toast.makeText(EngineAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                objToast.show();
                                LoadList();
                            }

                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d("engineAlertList", "onResponse: " + anError);
                            showProgress(false);
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(EngineAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                            LoadList();
                        }
                    });
        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * When the drawer is open, onKeyUp passes the back key on to the framework, and this override
     * closes the drawer instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START))
            navDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * Checks connectivity first: offline, it shows a toast and leaves the drawer open. Online,
     * each screen destination cancels the three tagged requests and the parse task, starts its
     * activity with CLEAR_TOP and NEW_TASK, and finishes this one. It returns true in both cases,
     * which shows the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (UtilityFunctions.isOnline(EngineAlertActivity.this) == 1) {
            int id = menuItem.getItemId();
            // Every branch that leaves for another screen repeats the cancel, start and finish
            // sequence used by the back button.
            if (id == R.id.nav_dash) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, LoggedDevicesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_licenses) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, LicensesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_profile) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, MyProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_settings) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_maps) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, MapActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_list) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, ListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_replay) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, ReplayActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_share == id) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, ShareActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_images == id) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, ImagesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, CreateAlertsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_notifications) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, NotificationActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (id == R.id.nav_sos) {
                UtilityFunctions objUtilityFunction = new UtilityFunctions();
                objUtilityFunction.showPopUpSOS(EngineAlertActivity.this);
            } else if (R.id.nav_sos_manage == id) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                Intent i = new Intent(EngineAlertActivity.this, SOSManageActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions objUtilityFunction = new UtilityFunctions();
                objUtilityFunction.showPopUpInfo(EngineAlertActivity.this);
            } else if (R.id.nav_logout == id) {
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");
                if (AndroidNetworking.isRequestRunning("engineAlertList"))
                    AndroidNetworking.cancel("engineAlertList");
                if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                    AndroidNetworking.cancel("changeEngineAlert");
                if (objArrangeDataTask != null) {
                    objArrangeDataTask.cancel(true);
                    objArrangeDataTask = null;
                }
                UtilityFunctions.LogOut(EngineAlertActivity.this, session);
            }
            // Closes the drawer after any online choice, including the two popup items.
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
        return true;
    }

    /**
     * Releasing back leaves this screen for CreateAlertsActivity the same way as the back button,
     * after stopping pending requests and the parse task. Other keys, and back while the drawer is
     * open, fall through.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if (AndroidNetworking.isRequestRunning("logOut"))
                AndroidNetworking.cancel("logOut");
            if (AndroidNetworking.isRequestRunning("engineAlertList"))
                AndroidNetworking.cancel("engineAlertList");
            if (AndroidNetworking.isRequestRunning("changeEngineAlert"))
                AndroidNetworking.cancel("changeEngineAlert");
            if (objArrangeDataTask != null) {
                objArrangeDataTask.cancel(true);
                objArrangeDataTask = null;
            }
            Intent i = new Intent(EngineAlertActivity.this, CreateAlertsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hides the refresh button while the spinner shows and restores it afterwards. On API 13 and
     * above both views fade over the platform's short animation time; below that, only their
     * visibility is switched.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set before the fade starts and set again when it ends, so each view
            // finishes GONE or VISIBLE as show asks, even though the fade itself only changes
            // alpha.
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            btnRefresh.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Shuts down the networking library when this screen is destroyed; the next instance of
        // this screen initializes it again in onCreate.
        AndroidNetworking.shutDown();
        super.onDestroy();
    }

    // ArrangeData TASK..........................................................................
    private class ArrangeDataTask extends AsyncTask<Void, Void, ArrayList<EnginePowerAlertListDevice>> {
        /**
         * Reused for each array element in turn; it holds the last element read.
         */
        JSONObject json = null;
        CommonAPIFunctions objCOAPIFunction;
        UserSessionManager session;
        JSONArray jsonArray = null;
        /**
         * The copy is made when the task is constructed, that is, when ArrangeData is called.
         * Because of this, doInBackground never reads ArrList while the UI thread may be changing
         * it.
         */
        ArrayList<EnginePowerAlertListDevice> list = new ArrayList<EnginePowerAlertListDevice>(ArrList);

        ArrangeDataTask(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before parsing starts, so the spinner is showing again after
            // LoadList hid it.
            showProgress(true);
        }

        @Override
        protected ArrayList<EnginePowerAlertListDevice> doInBackground(Void... voids) {
            // ArrList is only read here. Each response is merged into a copy of it by deviceId, so
            // entries for devices absent from a later response stay in the list. A deviceId
            // repeated within one response updates the first entry instead of adding a second row.
            try {
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json = jsonArray.getJSONObject(i);
                        // Elements with fewer than two keys are skipped, so an element such as
                        // {"deviceId":"A"} adds and updates nothing.
                        if (json != null && json.length() > 1) {
                            try {
                                // An empty deviceId skips the element, because entries are matched
                                // and displayed by this id.
                                if (json.getString("deviceId") != null && !(json.getString("deviceId").equalsIgnoreCase(""))) {
                                    EnginePowerAlertListDevice objEnginePowerAlertList = getDevice(list, json.getString("deviceId"));
                                    if (objEnginePowerAlertList == null) {
                                        // alertValue "on" in any case gives statusOn "ON" and
                                        // statusOff "OFF"; any other non-empty value, for example
                                        // "off", gives statusOn "OFF" and statusOff "ON"; an empty
                                        // value or the text "null" gives "OFF" for both.
                                        if (json.getString("alertValue") != null && !(json.getString("alertValue").equalsIgnoreCase("")) && !(json.getString("alertValue").equalsIgnoreCase("null"))) {
                                            if (json.getString("alertValue").equalsIgnoreCase("on"))
                                                list.add(new EnginePowerAlertListDevice(json.getString("deviceId"), json.getString("vehicleName"), json.getString("accApplicable"), "ON", "OFF"));
                                            else
                                                list.add(new EnginePowerAlertListDevice(json.getString("deviceId"), json.getString("vehicleName"), json.getString("accApplicable"), "OFF", "ON"));
                                        } else
                                            list.add(new EnginePowerAlertListDevice(json.getString("deviceId"), json.getString("vehicleName"), json.getString("accApplicable"), "OFF", "OFF"));
                                    } else {
                                        // An existing entry keeps the vehicle name it was created
                                        // with; only accApplicable and the two status values are
                                        // refreshed from this element.
                                        objEnginePowerAlertList.setCheckApplicable(json.getString("accApplicable"));
                                        if (json.getString("alertValue") != null && !(json.getString("alertValue").equalsIgnoreCase("")) && !(json.getString("alertValue").equalsIgnoreCase("null"))) {
                                            if (json.getString("alertValue").equalsIgnoreCase("on")) {
                                                objEnginePowerAlertList.setStatusOn("ON");
                                                objEnginePowerAlertList.setStatusOff("OFF");
                                            } else {
                                                objEnginePowerAlertList.setStatusOff("ON");
                                                objEnginePowerAlertList.setStatusOn("OFF");
                                            }
                                        } else {
                                            objEnginePowerAlertList.setStatusOff("OFF");
                                            objEnginePowerAlertList.setStatusOn("OFF");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The result is the filled copy. onPostExecute moves it into ArrList on the UI
                // thread, so the list the adapter shows only changes there.
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return list;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<EnginePowerAlertListDevice> arrayList) {
            super.onPostExecute(arrayList);
            objCOAPIFunction = null;
            session = null;
            // Clearing the field before anything else lets the next ArrangeData call start a new
            // task.
            objArrangeDataTask = null;
            // ArrList is refilled in place rather than replaced, because the adapter holds this
            // same list object and would otherwise keep showing the old rows.
            ArrList.clear();
            ArrList.addAll(arrayList);
            // An empty result hides the list and shows the no-device layout instead.
            if (!(ArrList.isEmpty())) {
                try {
                    if (adapter == null) {
                        // The adapter is created only once, on the first non-empty result, and is
                        // given ArrList itself, so each later result only needs
                        // notifyDataSetChanged.
                        adapter = new alertArrayAdapter(getBaseContext(), 0, ArrList);
                        deviceListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    listEngineAlerts.setVisibility(View.VISIBLE);
                    noEngineDeviceLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                listEngineAlerts.setVisibility(View.GONE);
                noEngineDeviceLayout.setVisibility(View.VISIBLE);
            }
            // The spinner is hidden on every result, including an empty one.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // Clears the task field so a later ArrangeData call can start again, and hides the
            // spinner so the refresh button comes back.
            super.onCancelled();
            objArrangeDataTask = null;
            showProgress(false);
        }

        @Override
        protected void onCancelled(ArrayList<EnginePowerAlertListDevice> arrayList) {
            // AsyncTask's onCancelled(result) calls the no-argument onCancelled, so on
            // cancellation both overrides run; clearing the field and hiding the spinner a second
            // time leaves the same state.
            super.onCancelled(arrayList);
            showProgress(false);
            objArrangeDataTask = null;
        }
    }
////////////////////////// ADAPTER
    class alertArrayAdapter extends ArrayAdapter<EnginePowerAlertListDevice> {
        private Context context;
        /**
         * Set from the constructor argument, which onPostExecute passes as the activity's ArrList,
         * so both names refer to one list object.
         */
        private List<EnginePowerAlertListDevice> ArrList;
        public alertArrayAdapter(Context _context, int resource, ArrayList<EnginePowerAlertListDevice> _ArrList) {
            super(_context, resource, _ArrList);
            context = _context;
            ArrList = _ArrList;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Builds one row from the entry at position: the device name and id, plus either the
            // two switches or the not-applicable labels.
            final EnginePowerAlertListDevice vehicle = ArrList.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.power_engine_alert_list, null);
            TextView deviceNameText = rowView.findViewById(R.id.deviceNameTextView);
            TextView deviceIdText = rowView.findViewById(R.id.deviceIdTextView);
            TextView notApplicableOffText = rowView.findViewById(R.id.notApplicableOff);
            TextView notApplicableOnText = rowView.findViewById(R.id.notApplicableOn);
            final SwitchCompat engineOffButton = rowView.findViewById(R.id.statusOffButton);
            final SwitchCompat engineOnButton = rowView.findViewById(R.id.statusOnButton);
            // Rows alternate background colors by position: position 0 gets colorListV, 1 gets
            // colorListV2, 2 gets colorListV again, and so on.
            if (position % 2 == 0)
                rowView.setBackgroundResource(R.color.colorListV);
            else
                rowView.setBackgroundResource(R.color.colorListV2);
            deviceNameText.setText(String.valueOf(vehicle.getdeviceName()));
            deviceIdText.setText(String.valueOf(vehicle.getdeviceId()));
            // The switches appear only when checkApplicable is "1". Any other value, including a
            // null one, which String.valueOf turns into "null", shows the not-applicable labels
            // instead.
            if (String.valueOf(vehicle.getCheckApplicable()).equalsIgnoreCase("1")) {
                notApplicableOnText.setVisibility(View.GONE);
                notApplicableOffText.setVisibility(View.GONE);
                engineOffButton.setVisibility(View.VISIBLE);
                engineOnButton.setVisibility(View.VISIBLE);
                // Each switch is checked when its status is "on" in any case. Traced through the
                // parser, alertValue "on" checks only the on switch, "off" checks only the off
                // switch, and an empty value leaves both unchecked.
                if (String.valueOf(vehicle.getStatusOn()).equalsIgnoreCase("on"))
                    engineOnButton.setChecked(true);
                else
                    engineOnButton.setChecked(false);
                if (String.valueOf(vehicle.getStatusOff()).equalsIgnoreCase("on"))
                    engineOffButton.setChecked(true);
                else
                    engineOffButton.setChecked(false);
            } else {
                notApplicableOnText.setVisibility(View.VISIBLE);
                notApplicableOffText.setVisibility(View.VISIBLE);
                engineOffButton.setVisibility(View.GONE);
                engineOnButton.setVisibility(View.GONE);
            }
            // The listeners are attached after the checked state has been set, so filling the row
            // does not send a request; only a later change, in either direction, does.
            engineOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The switch is disabled for 2000 ms after a flip, so the user cannot flip it
                    // again and send another request within that time.
                    if (UtilityFunctions.isOnline(EngineAlertActivity.this) == 1) {
                        engineOffButton.setEnabled(false);
                        engineOffButton.postDelayed(new Runnable() {
                            public void run() {
                                engineOffButton.setEnabled(true);
                            }
                        }, 2000);
                        // The off switch always posts "OFF" whatever its new checked state is; the
                        // reload that follows the response redraws both switches from the server.
                        changeStatus(vehicle.getdeviceId(), "OFF");
                    } else {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(EngineAlertActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });
            engineOnButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (UtilityFunctions.isOnline(EngineAlertActivity.this) == 1) {
                        engineOnButton.setEnabled(false);
                        engineOnButton.postDelayed(new Runnable() {
                            public void run() {
                                engineOnButton.setEnabled(true);
                            }
                        }, 2000);
                        // The on switch always posts "ON" whatever its new checked state is; as
                        // with the off switch, the reload that follows redraws both switches.
                        changeStatus(vehicle.getdeviceId(), "ON");
                    } else {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(EngineAlertActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });
            return rowView;
        }
    }
}
