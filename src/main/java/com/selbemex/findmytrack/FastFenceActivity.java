/*
 * Shows a map and a list of quick geofences for one of the user's devices, and lets the user
 * create, locate and remove them. Once the map is ready, GetItemSpinner downloads the user's
 * devices into ArrVehicle, and those fill the device spinner. Picking a device places its marker,
 * sets selectedDeviceId and starts GetFenceList, which merges the server's fences into ArrFences
 * for FenceArrayAdapter to show. Create and remove actions run AddFastFenceTask or
 * RemoveFastFenceTask, then clear and reload the list. Each background task sits in a field that
 * is non-null only while it runs, so that field acts as a single-run guard. A server status of "0"
 * stops the tracking services, logs the user out and closes the screen.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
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
 * Activity that acts both as the drawer's item listener and as the map's ready callback, so
 * onMapReady is where the first server request starts.
 */
public class FastFenceActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback{
    /**
     * Swapped with mProgressView by showProgress, so it is hidden while an add, remove or
     * fence-list task is running.
     */
    View btnRefresh;
    ListView fencesListView;
    NavigationView navigationView;
    DrawerLayout navDrawer;
    TextView userNameDrawer;
    /**
     * Looked up in onCreate; its getMapAsync call leads to onMapReady, which assigns mMap.
     */
    private MapFragment mapFragment;
    /**
     * Null until onMapReady runs. LocateDevice and CreateCircle dereference it, so they must only
     * run after the map is ready.
     */
    GoogleMap mMap;
    /**
     * The remove-confirmation dialog built by showPopUp; its buttons null it after dismissing it.
     */
    private Dialog popup;
    /**
     * Created on each showMapProgress(true) and nulled on showMapProgress(false), so the two calls
     * must come in pairs.
     */
    Dialog mProgressDialog;
    View mProgressView;
    /**
     * The one fence circle on the map. CreateCircle replaces it, and refresh, device change,
     * create and remove all take it off.
     */
    Circle circle;
    LinearLayout selectDeviceIdLayout;
    UserSessionManager session;
    private View btnBack;
    Spinner selectDeviceId;
    /**
     * Devices parsed by GetItemSpinner. The same list instance is returned to onPostExecute and
     * wrapped by CustomDeviceAdapter, so a spinner position is also an index into this list, as
     * LocateDevice assumes.
     */
    private ArrayList<Vehicle> ArrVehicle =new ArrayList<Vehicle>();
    /**
     * Fences for the selected device. GetFenceList returns this same instance and
     * FenceArrayAdapter wraps it, so clearing it here also empties the shown list.
     */
    private ArrayList<Fences> ArrFences =new ArrayList<>();
    /**
     * Non-null only while a device-list load runs; LoadVehicleList refuses to start a second one.
     */
    GetItemSpinner objGetItemSpinner;
    /**
     * Non-null only while a fence-list load runs; LoadFenceList refuses to start a second one.
     */
    GetFenceList objGetFenceList;
    /**
     * deviceId is the optional preselection from the launching intent, or "" for none;
     * selectedDeviceId is the device currently picked in the spinner, set by LocateDevice.
     */
    String deviceId,selectedDeviceId;
    /**
     * Non-null while a create request runs; AddFastFence returns early while it is set.
     */
    AddFastFenceTask objAddFastFenceTask;
    Button createFastFenceButton;
    /**
     * The selected device's map marker; LocateDevice removes the old one before adding the next.
     */
    Marker marker = null;
    LogOutTask objLogOutTask;
    CircleOptions circleoptions;
    /**
     * Set by GetFenceList according to the fence count; when true, FenceArrayAdapter opens each
     * row's action section as the row is built.
     */
    boolean expandAll = false;
    /**
     * Stays null until vehicles load; the create button treats null or zero items as "no vehicle
     * registered".
     */
    CustomDeviceAdapter adapterSpinner=null;
    /**
     * Created once on the first non-empty fence result; later loads only notify it, because it
     * already wraps ArrFences.
     */
    ArrayAdapter<Fences> adapterFences=null;
    LinearLayout noFenceTextLayout;
    /**
     * Non-null while a remove request runs; RemoveFence returns early while it is set.
     */
    RemoveFastFenceTask objRemoveFastFenceTask;
    boolean expanded = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the toolbar, drawer and list views and wires their listeners; the only server
        // request starts later, from onMapReady.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_fence_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        session = new UserSessionManager(getApplicationContext());
        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle listens to the drawer, but its indicator is disabled below, so the toolbar
        // shows no drawer icon for it.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The user-name text view is found inside the drawer layout, which includes the navigation
        // header.
        userNameDrawer =findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        // Marks the create-alerts entry as the current one in the drawer menu.
        navigationView.setCheckedItem(R.id.nav_create_alerts);

        // The SOS menu entry is shown only when the session's SOS flag is set.
        if (session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        // The toolbar back button cancels every running task, so none delivers results to a
        // finished screen, and then chooses where to go.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each task field is nulled right after cancel(true), so nothing here treats a
                // cancelled task as still running.
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                // The return target comes from the "last" extra: "map" in any case opens
                // MapActivity, any other value opens ListActivity, and no extra opens
                // CreateAlertsActivity.
                if (getIntent().hasExtra("last")){
                    if (getIntent().getStringExtra("last").equalsIgnoreCase("map")) {
                        Intent mapIntent = new Intent(FastFenceActivity.this, MapActivity.class);
                        // CLEAR_TOP together with NEW_TASK, followed by finish(), reuses an
                        // existing instance of the target if one is in the back stack, and this
                        // screen is not kept.
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mapIntent);
                        finish();
                    }else{
                        Intent liIntent = new Intent(FastFenceActivity.this, ListActivity.class);
                        liIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        liIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(liIntent);
                        finish();
                    }
                }else{
                    Intent rpIntent = new Intent(FastFenceActivity.this, CreateAlertsActivity.class);
                    rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(rpIntent);
                    finish();
                }
            }
        });

        // An absent extra becomes "", which GetItemSpinner's onPostExecute treats as "select the
        // first device".
        if (getIntent().hasExtra("deviceId")){
            deviceId = getIntent().getStringExtra("deviceId");
        } else {
            deviceId = "";
        }
        selectDeviceIdLayout = findViewById(R.id.selectDeviceIdLayout);
        createFastFenceButton = findViewById(R.id.createFastFenceButton);
        fencesListView = findViewById(R.id.fencesListView);
        // The list and the "no fences" message both start hidden, and GetFenceList's onPostExecute
        // shows one of them after the first load.
        fencesListView.setVisibility(View.GONE);
        noFenceTextLayout = findViewById(R.id.noFenceTextLayout);
        noFenceTextLayout.setVisibility(View.GONE);
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);
        // Refresh takes the circle off the map and asks for the list again. The request is dropped
        // if a load is already running, and ArrFences is not cleared here, so the reply is merged
        // into the current entries by id.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (circle != null) {
                    circle.remove();
                    circle = null;
                }
                Toast.makeText(getBaseContext(),"Refreshing The Fences List.",Toast.LENGTH_SHORT).show();
                LoadFenceList();
            }
        });

        selectDeviceId =findViewById(R.id.selectDeviceId);
        // Tapping anywhere on the surrounding layout opens the spinner's dropdown through
        // performClick.
        selectDeviceIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDeviceId.performClick();
            }
        });
        // Runs for user picks and for the setSelection calls made after the device list loads.
        selectDeviceId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // LocateDevice must run first, because it sets selectedDeviceId, which the new
                // GetFenceList reads when it runs.
                LocateDevice(position);
                if (circle != null) {
                    circle.remove();
                    circle = null;
                }
                // The running load for the previous device is cancelled and its field nulled, so
                // LoadFenceList below is not dropped by its guard.
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                // Clearing ArrFences before the load keeps the previous device's fences out of the
                // merge. adapterFences wraps the same list, and its clear() also notifies the
                // ListView.
                ArrFences.clear();
                if (adapterFences != null){
                    adapterFences.clear();
                }
                LoadFenceList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getBaseContext(),"No Device Selected!!!",Toast.LENGTH_SHORT).show();
            }
        });

        // Creates a fence for the selected device. It needs network and at least one loaded
        // device; the button is disabled until the task's onPostExecute or onCancelled enables it
        // again.
        createFastFenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    if (adapterSpinner != null) {
                        if (adapterSpinner.getCount() != 0) {
                            // Disabling before AddFastFence stops repeated taps from queuing
                            // requests; AddFastFence also returns early while a task is set.
                            createFastFenceButton.setEnabled(false);
                            AddFastFence();
                            if (circle != null) {
                                circle.remove();
                                circle = null;
                            }
                        } else {
                            Toast.makeText(getBaseContext(),"You Dont Have Any Vehicle Registered!!!",Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(),"You Dont Have Any Vehicle Registered!!!",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getBaseContext(),"No Connectivity!!!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Loading the map asynchronously makes onMapReady the start of the device load, so mMap
        // exists before any spinner selection reaches LocateDevice.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fastFenceMap);
        mapFragment.getMapAsync(this);
    }

    /**
     * Starts the device-list load unless one is already running; tasks run on the shared
     * thread-pool executor, so different task types can overlap.
     */
    private void LoadVehicleList() {
        if (objGetItemSpinner != null) {
            return;
        }
        objGetItemSpinner = new GetItemSpinner();
        objGetItemSpinner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        if(isOnline()) {
            // Only works with a connection. Offline taps show a toast, and the drawer stays open
            // and nothing changes.
            int id = item.getItemId();
            if (id == R.id.nav_dash) {
                // Every branch that leaves the screen first cancels and nulls all five task
                // fields, like the back button, and then starts its target with CLEAR_TOP and
                // NEW_TASK and finishes.
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The dashboard entry opens DashboardActivity.
                Intent mpIntent = new Intent(this,DashboardActivity.class);
                mpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mpIntent);
                finish();

            } else if (id == R.id.nav_licenses) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The licenses entry opens LicensesActivity.
                Intent myIntent = new Intent(this, LicensesActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                finish();

            } else if (id == R.id.nav_logged_devices) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The logged-devices entry opens LoggedDevicesActivity.
                Intent myIntent = new Intent(this, LoggedDevicesActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                finish();

            } else if (id == R.id.nav_profile) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The profile entry opens MyProfileActivity.
                Intent myIntent = new Intent(this, MyProfileActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                finish();
            } else if (id == R.id.nav_settings) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The settings entry opens SettingsActivity.
                Intent myIntent = new Intent(this, SettingsActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                finish();
            }else if (id == R.id.nav_maps) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The map entry opens MapActivity whatever the "last" extra says.
                Intent myIntent = new Intent(this, MapActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                finish();

            } else if (id == R.id.nav_list) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The list entry opens ListActivity.
                Intent liIntent = new Intent(this, ListActivity.class);
                liIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                liIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(liIntent);
                finish();

            } else if (id == R.id.nav_replay) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The replay entry opens ReplayActivity.
                Intent rpIntent = new Intent(this, ReplayActivity.class);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rpIntent);
                finish();
            } else if (R.id.nav_share == id) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The share entry opens ShareActivity.
                Intent rpIntent = new Intent(this, ShareActivity.class);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rpIntent);
                finish();
            } else if (R.id.nav_images == id) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The images entry opens ImagesActivity.
                Intent rpIntent = new Intent(this, ImagesActivity.class);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rpIntent);
                finish();

            } else if (R.id.nav_create_alerts == id) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The create-alerts entry opens CreateAlertsActivity, the same screen the back
                // button opens when there is no "last" extra.
                Intent rpIntent = new Intent(this, CreateAlertsActivity.class);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rpIntent);
                finish();

            }else if (id == R.id.nav_notifications) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The notifications entry opens NotificationActivity.
                Intent rpIntent = new Intent(this, NotificationActivity.class);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rpIntent);
                finish();

            } else if (id == R.id.nav_sos) {
                // The SOS entry shows a popup from UtilityFunctions and leaves the tasks and this
                // screen as they are.
                UtilityFunctions objUtility = new UtilityFunctions();
                objUtility.showPopUpSOS(this);

            } else if (R.id.nav_sos_manage == id) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // The SOS-management entry opens SOSManageActivity.
                Intent rpIntent = new Intent(this, SOSManageActivity.class);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rpIntent);
                finish();


            }  else if (R.id.nav_help == id) {
                // The help entry shows an info popup from UtilityFunctions, so this screen and its
                // tasks keep running.
                UtilityFunctions objUtility = new UtilityFunctions();
                objUtility.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                if (objAddFastFenceTask != null) {
                    objAddFastFenceTask.cancel(true);
                    objAddFastFenceTask = null;
                }
                if (objRemoveFastFenceTask != null) {
                    objRemoveFastFenceTask.cancel(true);
                    objRemoveFastFenceTask = null;
                }
                if (objGetFenceList != null) {
                    objGetFenceList.cancel(true);
                    objGetFenceList = null;
                }
                if (objGetItemSpinner != null) {
                    objGetItemSpinner.cancel(true);
                    objGetItemSpinner = null;
                }
                if (objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                // Tasks are cancelled before LogOut starts its own LogOutTask, so the
                // objLogOutTask field is free to hold the new one.
                LogOut();
            }
            // Reached for every handled id, and also for ids that match no branch, which only
            // close the drawer.
            navDrawer.closeDrawer(GravityCompat.START);
        }else {
            Toast.makeText(getBaseContext(),"No Connectivity!!!",Toast.LENGTH_SHORT).show();
        }
        // Returning true tells NavigationView the item was handled, even when the offline path did
        // nothing.
        return true;
    }

    /**
     * Reports a connection when the active network is "connected or connecting", so a request can
     * still fail; the tasks then fall back to their error paths.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    /**
     * The back key is handled here on release: an open drawer is closed first; otherwise tasks are
     * cancelled and the target screen follows the same "last" rule as the toolbar back button. It
     * returns true so the key goes no further.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (navDrawer.isDrawerOpen(GravityCompat.START)) {
                navDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
            if (objAddFastFenceTask != null) {
                objAddFastFenceTask.cancel(true);
                objAddFastFenceTask = null;
            }
            if (objRemoveFastFenceTask != null) {
                objRemoveFastFenceTask.cancel(true);
                objRemoveFastFenceTask = null;
            }
            if (objGetFenceList != null) {
                objGetFenceList.cancel(true);
                objGetFenceList = null;
            }
            if (objGetItemSpinner != null) {
                objGetItemSpinner.cancel(true);
                objGetItemSpinner = null;
            }
            if (objLogOutTask != null){
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if (getIntent().hasExtra("last")){
                if (getIntent().getStringExtra("last").equalsIgnoreCase("map")) {
                    Intent mapIntent = new Intent(FastFenceActivity.this, MapActivity.class);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mapIntent);
                    finish();
                }else{
                    Intent liIntent = new Intent(FastFenceActivity.this, ListActivity.class);
                    liIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    liIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(liIntent);
                    finish();
                }
            }else{
                Intent rpIntent = new Intent(FastFenceActivity.this, CreateAlertsActivity.class);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rpIntent);
                finish();
            }

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @SuppressWarnings("ResourceAsColor")
    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map for LocateDevice and CreateCircle, then sets up gestures and layers
        // before any marker is added.
        mMap = map;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(false);
        mMap.setBuildingsEnabled(true);
        // The traffic layer follows the user's setting stored in the session.
        mMap.setTrafficEnabled(session.getKeyShowTraffic());

        // With a connection the camera starts at a fixed point at zoom 4 and the device list is
        // requested. Offline, no request is made here, so the spinner stays empty and the create
        // button reports that no vehicle is registered.
        if(isOnline()) {
            LatLng sydney = new LatLng(23.7912733, 77.8211403);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 4));

            LoadVehicleList();
        }else{
            Toast.makeText(getBaseContext(),"No Connectiity!!!",Toast.LENGTH_SHORT).show();
        }
        // Returning null from getInfoWindow keeps the default bubble frame, and getInfoContents
        // supplies only its inside.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // Builds a vertical box with a bold, centered black title and a grey snippet;
                // LocateDevice puts a newline in the snippet, so it shows as two lines.
                LinearLayout info = new LinearLayout(getBaseContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getBaseContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getBaseContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setGravity(Gravity.CENTER);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });
    }

    /**
     * Deletes one fence by its id on a worker thread, then reloads the list. The result string is
     * the server status, or "error" for a null reply or a thrown exception.
     */
    private class RemoveFastFenceTask extends AsyncTask<Void, Void, String> {
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;
        Fences fenceRemove;
        RemoveFastFenceTask( Fences fenceRemove) {
            this.fenceRemove = fenceRemove;
            // The session and API helper are made on the UI thread at construction and nulled when
            // the task ends.
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the refresh button and shows the inline spinner until onPostExecute or
            // onCancelled.
            showProgress(true);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // A null reply skips both branches and falls through to "error".
                JSONObject json = objCOAPIFunction.removeFenceFor(fenceRemove.getId());
                if (null != json) {
                    // Any status other than "0" goes back as is; only "1" counts as success in
                    // onPostExecute, so a status such as "2" gets the error toast.
                    if(!json.getString("status").equalsIgnoreCase("0")){
                        return json.getString("status");
                    } else {
                        // Status "0" is handled as an expired session: a toast on the UI thread,
                        // then services stopped, uploads turned off, session cleared and the
                        // activity finished, with "error" still returned.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        //stop foreground service
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                        }
                        //stop background service
                        if (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "error";
        }

        @Override
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            // Nulling the field lets RemoveFence start another removal.
            objRemoveFastFenceTask = null;
            session = null;
            objCOAPIFunction = null;
            showProgress(false);
            // On success the list is emptied first, so the reload rebuilds it from the server and
            // the deleted fence cannot survive the merge by id.
            if (status.equalsIgnoreCase("1")){
                Toast.makeText(getBaseContext(), "Fast Fence Removed.", Toast.LENGTH_SHORT).show();
                ArrFences.clear();
                if (adapterFences != null) {
                    adapterFences.notifyDataSetChanged();
                }
                try {
                    // Waits 500 ms on the calling thread before the reload request starts.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reloads for the current selectedDeviceId; it is dropped if a fence load is
                // already running.
                LoadFenceList();

            } else {
                Toast.makeText(getBaseContext(), "Error Occured In Removing Fence. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask's onCancelled(result) calls this no-argument form through super, so these
            // steps can run twice for one cancel and must be repeatable.
            super.onCancelled();
            objRemoveFastFenceTask = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(String status) {
            super.onCancelled(status);
            objRemoveFastFenceTask = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }
    }
    /**
     * Finds a loaded device by id, ignoring case, by a linear scan. It returns null for an empty
     * list or no match, so GetItemSpinner adds a new entry instead of updating one.
     */
    public Vehicle getCreatedVehicle(String deviceId) {
        if (ArrVehicle != null && !ArrVehicle.isEmpty()){
            for (Vehicle oC: ArrVehicle) {
                if (oC.getdeviceId().equalsIgnoreCase(deviceId)){
                    return oC;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * A modal, non-cancelable, transparent dialog that blocks the screen during the device-list
     * load. A hide call needs a dialog from an earlier show, because mProgressDialog is dismissed
     * without a null check.
     */
    private void showMapProgress(boolean show) {
        if (show) {
            mProgressDialog = new Dialog(this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View rootView = LayoutInflater.from(this).inflate(R.layout.progress_bar, null);
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(rootView);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Swaps the refresh button and the inline progress view; show=true hides the button and shows
     * progress.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On API 13 and later both views fade over the platform's short animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in onAnimationEnd, so the final state
            // holds even if the alpha animation is cut short.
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
            // Older platforms switch visibility at once, with no animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Stops the foreground and background services, turns off server uploads, and then asks the
     * server to log out through LogOutTask.
     */
    private void LogOut() {
        //stop foreground service
        try {
            if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }
            //stop background service
            if (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
            }
            session.setUploadToServerFore(false);
            objLogOutTask = new LogOutTask();
            objLogOutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
            if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }
            if (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
            }
            session.setUploadToServerFore(false);
            Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
            session.logoutUser();
            finish();
        }


    }
    /**
     * Calls the server logout on a worker thread. Success and failure both clear the local session
     * and finish the activity; only the toast text differs.
     */
    private class LogOutTask extends AsyncTask<Void, Void,Void> {
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;

        LogOutTask() {
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Toasts are posted to the UI thread because doInBackground runs off it.
                if (objCOAPIFunction.LogOut()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Logout Successfully.", Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception text is logged under the "FMT PROFILE" tag.
                Log.d("FMT PROFILE", String.valueOf(e.getLocalizedMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                    }
                });
                session.logoutUser();
                finish();
            }
            objCOAPIFunction = null;
            session = null;
            return null;
        }

    }
    /**
     * Downloads every device with its last position and merges it into ArrVehicle. The result is
     * that same list, which then backs the spinner.
     */
    private class GetItemSpinner extends AsyncTask<Void, Void, ArrayList<Vehicle>> {
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;
        JSONObject json;
        JSONObject mainData;

        GetItemSpinner() {
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the blocking dialog; onPostExecute and the cancel paths hide it.
            showMapProgress(true);
        }

        @Override
        protected ArrayList<Vehicle> doInBackground(Void... params) {

            try {
                // Only status "1" with a non-empty "data" string yields mainData; any other
                // status, a null reply or empty data leaves mainData null and parsing is skipped.
                json = objCOAPIFunction.getcurrentLocationAll(false);
                if (json != null){
                    if (json.getString("status").equalsIgnoreCase("1")){
                        if (json.getString("data").length() > 0){
                            mainData = json.getJSONObject("data");
                        } else {
                            mainData = null;
                        }
                    } else if (json.getString("status").equalsIgnoreCase("0")) {
                        // Status "0" runs the logout steps on the UI thread; mainData is not
                        // assigned in this branch.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                                //stop foreground service
                                if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                                    stopService(new Intent(getBaseContext(), ForegroundService.class));
                                }
                                //stop background service
                                if (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) {
                                    UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                                }
                                session.logoutUser();
                                finish();
                            }
                        });

                    } else {
                        mainData = null;
                    }
                } else {
                    mainData = null;
                }

                // Devices sit under "group" and "noGroup", each an array of objects with a
                // "devices" array, and both are walked the same way.
                if (mainData != null) {
                    if (!mainData.isNull("group")){
                        JSONArray jArrGroup = null;
                        // The try blocks are nested so a bad group, devices array or single device
                        // is skipped alone, and the rest of the response still loads.
                        try {
                            jArrGroup = mainData.getJSONArray("group");
                            for (int groupSize=0; groupSize < jArrGroup.length(); groupSize++) {
                                JSONObject jsonGroup = jArrGroup.getJSONObject(groupSize);
                                try {
                                    if (!jsonGroup.isNull("devices")) {
                                        JSONArray jArrVehicle = null;
                                        try {
                                            jArrVehicle = jsonGroup.getJSONArray("devices");
                                            for (int vehSize = 0; vehSize < jArrVehicle.length(); vehSize++) {
                                                JSONObject jsonVehicle = jArrVehicle.getJSONObject(vehSize);
                                                if (jsonVehicle != null) {
                                                    try {
                                                        // A device is kept only if it has more than one key,
                                                        // has latitude and longitude, and has userMode "1"
                                                        // and licenceStatus "1". For example, licenceStatus
                                                        // "0" skips it. A missing key makes getString throw,
                                                        // and that device is skipped.
                                                        if (jsonVehicle.length() > 1){
                                                            if (jsonVehicle.getString("latitude") != null && jsonVehicle.getString("longitude") != null
                                                                    && jsonVehicle.getString("userMode").equalsIgnoreCase("1")
                                                                    && jsonVehicle.getString("licenceStatus").equalsIgnoreCase("1")){
                                                                JSONObject jsonpacketDate = null;
                                                                String packetDate=null,timeAgo=null;
                                                                // packetDate is a string holding JSON, parsed again
                                                                // to read "date" and "stringago".
                                                                if (jsonVehicle.getString("packetDate") != null) {
                                                                    jsonpacketDate = new JSONObject(jsonVehicle.getString("packetDate"));
                                                                    packetDate = jsonpacketDate.getString("date");
                                                                    timeAgo = jsonpacketDate.getString("stringago");
                                                                }
                                                                String accStatus = jsonVehicle.getString("accStatus");
                                                                // Known ids are updated in place, so reloads do not
                                                                // duplicate devices and spinner positions stay
                                                                // stable.
                                                                Vehicle vehicle = getCreatedVehicle(jsonVehicle.getString("deviceId"));
                                                                if (vehicle == null ) {
                                                                    ArrVehicle.add(new Vehicle(jsonVehicle.getString("deviceId"), jsonVehicle.getString("deviceName"), jsonVehicle.getString("vehicleType"), jsonVehicle.getString("userMode"), jsonVehicle.getString("latitude"), jsonVehicle.getString("longitude"), jsonVehicle.getString("direction"), jsonVehicle.getString("speed"), "", accStatus, timeAgo, packetDate, jsonVehicle.getString("howLong"), jsonVehicle.getString("batteryStatus"), jsonVehicle.getString("gsmStrength"), jsonVehicle.getDouble("distance"), jsonVehicle.getString("licenceStatus"), jsonVehicle.getString("startDate"), jsonVehicle.getString("expiryDate")));
                                                                } else {
                                                                    vehicle.setlatitude(jsonVehicle.getString("latitude"));
                                                                    vehicle.setlongitude(jsonVehicle.getString("longitude"));
                                                                    vehicle.setAccStats(accStatus);
                                                                    vehicle.setdirection(jsonVehicle.getString("direction"));
                                                                    vehicle.setspeed(jsonVehicle.getString("speed"));
                                                                    vehicle.setAccStats(accStatus);
                                                                    vehicle.setHowLong(jsonVehicle.getString("howLong"));
                                                                    vehicle.setBattery(jsonVehicle.getString("batteryStatus"));
                                                                    vehicle.setGsmStrength(jsonVehicle.getString("gsmStrength"));
                                                                    vehicle.settimeAgo(timeAgo);
                                                                    vehicle.setLicenceStatus(jsonVehicle.getString("licenceStatus"));
                                                                    vehicle.setDistance(jsonVehicle.getDouble("distance"));
                                                                    vehicle.setpacketDate(packetDate);
                                                                    vehicle.setExpiryDate(jsonVehicle.getString("expiryDate"));
                                                                    vehicle.setStartDate(jsonVehicle.getString("startDate"));
                                                                }
                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The same filter and add-or-update logic as the group branch, applied to the
                    // devices outside any group.
                    if (!mainData.isNull("noGroup")) {

                        JSONArray jArrNoGroup = null;
                        try {
                            jArrNoGroup = mainData.getJSONArray("noGroup");
                            for (int groupSize=0; groupSize < jArrNoGroup.length(); groupSize++) {
                                JSONObject jsonNoGroup = jArrNoGroup.getJSONObject(groupSize);
                                try {
                                    if (!jsonNoGroup.isNull("devices")) {
                                        JSONArray jArrVehicle = null;
                                        try {
                                            jArrVehicle = jsonNoGroup.getJSONArray("devices");
                                            for (int vehSize = 0; vehSize < jArrVehicle.length(); vehSize++) {
                                                JSONObject jsonVehicle = jArrVehicle.getJSONObject(vehSize);
                                                if (jsonVehicle != null) {
                                                    try {
                                                        if (jsonVehicle.length() > 1){
                                                            if (jsonVehicle.getString("latitude") != null && jsonVehicle.getString("longitude") != null
                                                                    && jsonVehicle.getString("userMode").equalsIgnoreCase("1")
                                                                    && jsonVehicle.getString("licenceStatus").equalsIgnoreCase("1")){
                                                                JSONObject jsonpacketDate = null;
                                                                String packetDate=null,timeAgo=null;
                                                                if (jsonVehicle.getString("packetDate") != null) {
                                                                    jsonpacketDate = new JSONObject(jsonVehicle.getString("packetDate"));
                                                                    packetDate = jsonpacketDate.getString("date");
                                                                    timeAgo = jsonpacketDate.getString("stringago");
                                                                }
                                                                String accStatus = jsonVehicle.getString("accStatus");
                                                                Vehicle vehicle = getCreatedVehicle(jsonVehicle.getString("deviceId"));
                                                                if (vehicle == null ) {
                                                                    ArrVehicle.add(new Vehicle(jsonVehicle.getString("deviceId"), jsonVehicle.getString("deviceName"), jsonVehicle.getString("vehicleType"), jsonVehicle.getString("userMode"), jsonVehicle.getString("latitude"), jsonVehicle.getString("longitude"), jsonVehicle.getString("direction"), jsonVehicle.getString("speed"), "", accStatus, timeAgo, packetDate, jsonVehicle.getString("howLong"), jsonVehicle.getString("batteryStatus"), jsonVehicle.getString("gsmStrength"), jsonVehicle.getDouble("distance"), jsonVehicle.getString("licenceStatus"), jsonVehicle.getString("startDate"), jsonVehicle.getString("expiryDate")));
                                                                } else {
                                                                    vehicle.setlatitude(jsonVehicle.getString("latitude"));
                                                                    vehicle.setlongitude(jsonVehicle.getString("longitude"));
                                                                    vehicle.setAccStats(accStatus);
                                                                    vehicle.setdirection(jsonVehicle.getString("direction"));
                                                                    vehicle.setspeed(jsonVehicle.getString("speed"));
                                                                    vehicle.setAccStats(accStatus);
                                                                    vehicle.setHowLong(jsonVehicle.getString("howLong"));
                                                                    vehicle.setBattery(jsonVehicle.getString("batteryStatus"));
                                                                    vehicle.setGsmStrength(jsonVehicle.getString("gsmStrength"));
                                                                    vehicle.settimeAgo(timeAgo);
                                                                    vehicle.setLicenceStatus(jsonVehicle.getString("licenceStatus"));
                                                                    vehicle.setDistance(jsonVehicle.getDouble("distance"));
                                                                    vehicle.setpacketDate(packetDate);
                                                                    vehicle.setExpiryDate(jsonVehicle.getString("expiryDate"));
                                                                    vehicle.setStartDate(jsonVehicle.getString("startDate"));
                                                                }
                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns ArrVehicle even when the request failed, so earlier entries remain and an
            // empty list means nothing has loaded yet.
            return ArrVehicle;
        }

        @Override
        protected void onPostExecute(ArrayList<Vehicle> result) {
            super.onPostExecute(result);
            // Nulling the field lets LoadVehicleList run again.
            objGetItemSpinner = null;
            session = null;
            objCOAPIFunction = null;

            // Hides the dialog shown in onPreExecute before the spinner is filled.
            showMapProgress(false);
            if (!result.isEmpty()){
                try {

                    // The adapter wraps result, which is ArrVehicle itself, so createItemView's
                    // index into ArrVehicle matches the adapter's positions.
                    adapterSpinner = new CustomDeviceAdapter(getBaseContext(), R.layout.spinner_device,result);
                    selectDeviceId.setAdapter(adapterSpinner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Preselects the device passed in the intent by comparing ids without case. For
                // example, deviceId "ab12" matching the third item's "AB12" selects position 2.
                // With no match, no selection is set.
                if ( deviceId != null && !deviceId.equalsIgnoreCase("") ) {
                    for (int i = 0; i < adapterSpinner.getCount(); i++) {
                        if (adapterSpinner.getItem(i).getdeviceId().equalsIgnoreCase(deviceId)) {
                            selectDeviceId.setSelection(i);
                            break;
                        }
                    }
                } else {
                    // With no preselection, the first device is chosen, and the selection listener
                    // loads its marker and fences.
                    selectDeviceId.setSelection(0);
                }
            } else {
                Toast.makeText(getBaseContext(),"You Dont Have Any Vehicle Registered!!!",Toast.LENGTH_SHORT).show();

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Nulls the field and hides the blocking dialog when the load is cancelled.
            objGetItemSpinner = null;
            showMapProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(ArrayList<Vehicle> result) {
            super.onCancelled(result);
            objGetItemSpinner = null;
            showMapProgress(false);
            session = null;
            objCOAPIFunction = null;
        }
    }
    /**
     * Spinner adapter that shows each device's name. It builds the same row for the closed spinner
     * and the dropdown, and only the dropdown gets alternating backgrounds.
     */
    public class CustomDeviceAdapter extends ArrayAdapter<Vehicle> {
        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomDeviceAdapter(@NonNull Context context, @LayoutRes int resource,
                                   @NonNull List argArr) {
            // The text-view id 0 passes no field id, and rows are built by createItemView rather
            // than by ArrayAdapter's default binding.
            super(context, resource, 0, argArr);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView,
                                    @NonNull ViewGroup parent) {
            View view = createItemView(position, convertView, parent);
            // Dropdown rows alternate colours: even positions use colorListV2 and odd ones
            // colorListV.
            if(position %2 == 0){
                view.setBackgroundResource(R.color.colorListV2);
            }else{
                view.setBackgroundResource(R.color.colorListV);
            }

            return view;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(int position, View convertView, ViewGroup parent){
            // Reads from ArrVehicle rather than getItem, which gives the same entry only because
            // the adapter wraps that list.
            final Vehicle assignItem = ArrVehicle.get(position);
            // A new view is inflated for every call, and convertView is not reused.
            View view = mInflater.inflate(mResource, parent, false);

            TextView deviceText = view.findViewById(R.id.deviceText);
            deviceText.setText(assignItem.getdeviceName());
            return view;
        }
    }
    /**
     * Creates a fence for the device id given at construction, on a worker thread. The result is
     * the server status, or "error" for a null reply or an exception.
     */
    private class AddFastFenceTask extends AsyncTask<Void, Void, String> {
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;
        String device;
        AddFastFenceTask(String deviceId) {
            // The id is captured when the task is built, so a later spinner change does not change
            // which device gets the fence.
            this.device = deviceId;
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                JSONObject json = objCOAPIFunction.createFastFenceFor(device);
                if (null != json) {
                    // As in removal, any status other than "0" is returned for onPostExecute, and
                    // only "1" counts as success.
                    if(!json.getString("status").equalsIgnoreCase("0")){
                        return json.getString("status");
                    } else {
                        // Status "0" takes the expired-session path: toast, services stopped,
                        // uploads off, session cleared, activity finished.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        //stop foreground service
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                        }
                        //stop background service
                        if (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "error";
        }

        @Override
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            // Nulling the field lets AddFastFence start again.
            objAddFastFenceTask = null;
            session = null;
            objCOAPIFunction = null;
            showProgress(false);
            // On success the list is emptied and notified, then reloaded after a 500 ms pause, so
            // the new fence appears from fresh server data.
            if (status.equalsIgnoreCase("1")){
                Toast.makeText(getBaseContext(), "Fast Fence Created.", Toast.LENGTH_SHORT).show();
                ArrFences.clear();
                if (adapterFences != null) {
                    adapterFences.notifyDataSetChanged();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LoadFenceList();

            } else {
                Toast.makeText(getBaseContext(), "Error Occured In Creation. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
            }
            // The button is enabled again for both success and failure; the cancel paths do the
            // same.
            createFastFenceButton.setEnabled(true);
        }

        @Override
        protected void onCancelled() {
            // As with the other tasks, onCancelled(result) reaches this form through super, so
            // these steps may run twice and are repeatable.
            super.onCancelled();
            objAddFastFenceTask = null;
            showProgress(false);
            createFastFenceButton.setEnabled(true);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(String status) {
            super.onCancelled(status);
            objAddFastFenceTask = null;
            showProgress(false);
            createFastFenceButton.setEnabled(true);
            session = null;
            objCOAPIFunction = null;
        }
    }
    /**
     * Draws one circle of the given radius in metres at the fence centre, replacing any earlier
     * one, then zooms the camera to 15 on it. It needs mMap to be set.
     */
    public void CreateCircle(LatLng latll,double radius){
        if (circle != null){
            circle.remove();
            circle =null;
        }
        // The circle is drawn above zIndex 0 with a 2-pixel stroke in the list colour and a fixed
        // ARGB fill.
        circleoptions =new CircleOptions().center(latll).zIndex(1).radius(radius).strokeColor(getResources().getColor(R.color.colorListV)).fillColor(0x30FF0000).strokeWidth(2);
        circle = mMap.addCircle(circleoptions);
        // Reopens the device marker's info window so its details show beside the fence.
        if (marker != null) {
            marker.showInfoWindow();
        }

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(),15));
    }
    /**
     * List adapter for fences. Each row shows the device, name and creation time, and tapping it
     * reveals Locate and Remove buttons.
     */
    class FenceArrayAdapter extends ArrayAdapter<Fences> {
        private Context context;
        /**
         * Shadows the activity's ArrFences. GetFenceList passes that same list in, so both names
         * refer to one object.
         */
        private List<Fences> ArrFences;

        public FenceArrayAdapter(Context context, int resource, ArrayList<Fences> items) {
            super(context, resource, items);
            this.context = context;
            this.ArrFences=items;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final Fences fences = ArrFences.get(pos);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row is inflated anew, and the action section starts hidden.
            View view = inflater.inflate(R.layout.fencelist_item, null);
            final LinearLayout actionSection = view.findViewById(R.id.actionSection);
            actionSection.setVisibility(View.GONE);

            TextView deviceNameText = view.findViewById(R.id.deviceNameText);
            TextView fenceNameText = view.findViewById(R.id.fenceNameText);
            TextView createdText = view.findViewById(R.id.createdText);
            Button locateButton = view.findViewById(R.id.locateButton);
            Button removeButton = view.findViewById(R.id.removeButton);
            // Odd rows get the dark background and dark button style, even rows the light ones.
            if ( pos % 2 != 0) {
                view.setBackgroundResource(R.color.colorListV);
                locateButton.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                removeButton.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
            }else{
                view.setBackgroundResource(R.color.colorListV2);
                locateButton.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                removeButton.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
            }
            deviceNameText.setText("DEVICE:" + fences.getDeviceName() + "(" + fences.getDeviceId() + ")");
            fenceNameText.setText("FENCE NAME:" + fences.getFenceName());
            // The created value is turned into a 12-hour date-time text by UtilityFunctions.
            createdText.setText("CREATED:" + UtilityFunctions.getDateTime12hr(String.valueOf(fences.getCreated())));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping a row toggles its action section between shown and hidden.
                    if (actionSection.getVisibility() == View.GONE) {
                        actionSection.setVisibility(View.VISIBLE);
                    } else {
                        actionSection.setVisibility(View.GONE);
                    }
                }
            });

            locateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Latitude, longitude and radius are stored as strings and parsed to doubles
                    // for CreateCircle.
                    CreateCircle(new LatLng(Double.parseDouble(fences.getLatitude()), Double.parseDouble(fences.getLongitude())), Double.parseDouble(fences.getRadius()));
                }
            });

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal first asks for confirmation through showPopUp.
                    showPopUp(fences);
                }
            });

            // performClick runs the row's toggle once, so with one or two fences every row opens
            // with its buttons visible.
            if (expandAll) {
                view.performClick();
            }

            return view;
        }

    }
    /**
     * Builds a non-cancelable confirmation dialog for removing one fence. It is shown only with a
     * connection, and any exception while building it is printed and ignored.
     */
    protected void showPopUp(final Fences fence) {
        try {
            popup = new Dialog(FastFenceActivity.this, R.style.Theme_Dialog);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View rootView = LayoutInflater.from(FastFenceActivity.this).inflate(R.layout.dialog_confirm, null);
            popup.setCancelable(false);
            popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setContentView(rootView);
            Button editText1 = rootView.findViewById(R.id.dialog_ok);
            Button editText2 = rootView.findViewById(R.id.dialog_cancel);

            editText1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Confirming needs a connection. It then removes the circle, starts the
                    // removal and closes the dialog; offline, the dialog stays open with a toast.
                    if (isOnline()) {
                        if (circle != null) {
                            circle.remove();
                            circle = null;
                        }
                        RemoveFence(fence);
                        popup.dismiss();
                        popup = null;
                    } else {
                        Toast.makeText(getApplicationContext(),"No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            editText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isOnline()) {
                        popup.dismiss();
                        popup = null;
                    } else {
                        Toast.makeText(getApplicationContext(),"No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            if (isOnline()) {
                popup.show();
            } else {
                Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a removal unless one is already running, in which case the request is dropped.
     */
    private void RemoveFence(Fences fence) {
        if (objRemoveFastFenceTask != null) {
            return;
        }
        objRemoveFastFenceTask = new RemoveFastFenceTask(fence);
        objRemoveFastFenceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Fetches the selected device's fences on a worker thread and merges them into ArrFences on
     * the main thread, then switches between the list and the "no fences" message.
     */
    private class GetFenceList extends AsyncTask<Void, Void, ArrayList<Fences>> {
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;
        JSONObject jsonFence;
        JSONArray jArrFences;

        GetFenceList() {
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the refresh button while loading, so a refresh tap cannot happen mid-load.
            showProgress(true);
        }
        @Override
        protected ArrayList<Fences> doInBackground(Void... voids) {
            // Resetting the array means a failed or cancelled request leaves nothing to merge.
            jArrFences = null;
            try {
                // selectedDeviceId is read when the task runs. A request made while one is already
                // running is dropped by LoadFenceList; a new selection cancels the running load
                // first.
                jsonFence = objCOAPIFunction.getFastFences(selectedDeviceId);
                if (jsonFence != null){
                    // Any status other than "0" is read as success here, and a missing or
                    // malformed "data" array leaves jArrFences null.
                    if (!jsonFence.getString("status").equalsIgnoreCase("0")){
                        try {
                            jArrFences = jsonFence.getJSONArray("data");
                        } catch (Exception e) {
                            e.printStackTrace();
                            jArrFences = null;
                        }
                    } else {
                        // Status "0" runs the expired-session steps from the worker thread and
                        // still returns the list unchanged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        //stop foreground service
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                        }
                        //stop background service
                        if (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }
                } else {
                    jArrFences = null;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns ArrFences itself, unchanged at this point; onPostExecute adds the new
            // entries into this same object.
            return ArrFences;
        }
        @Override
        protected void onPostExecute(ArrayList<Fences> result) {
            super.onPostExecute(result);
            // Nulling the field lets LoadFenceList start the next load.
            objGetFenceList = null;
            objCOAPIFunction = null;
            session = null;
            showProgress(false);
            // The fences are merged here, on the main thread, because the list backs the adapter.
            if (jArrFences != null && jArrFences.length() != 0) {
                try {
                    for(int i=0; i < jArrFences.length(); i++) {
                        jsonFence = jArrFences.getJSONObject(i);
                        // An entry is used only if it has more than one key and has latitude and
                        // longitude. A missing key throws, and that entry is skipped.
                        if (jsonFence !=null && jsonFence.length() > 1){
                            try {
                                if (jsonFence.getString("latitude") != null && jsonFence.getString("longitude") != null){
                                    // Fences are matched by their "id" array: a match is updated
                                    // in place, otherwise a new entry is appended.
                                    Fences fence =getFence(jsonFence.getJSONArray("id"));
                                    if (fence == null) {
                                        ArrFences.add(new Fences(jsonFence.getJSONArray("id"),jsonFence.getString("deviceId"), jsonFence.getString("deviceName"),jsonFence.getString("fenceName"), jsonFence.getString("radius"), jsonFence.getString("latitude"), jsonFence.getString("longitude"),jsonFence.getString("created")));
                                    }else{
                                        fence.setDeviceId(jsonFence.getString("deviceId"));
                                        fence.setDeviceName(jsonFence.getString("deviceName"));
                                        fence.setFenceName(jsonFence.getString("fenceName"));
                                        fence.setRadius(jsonFence.getString("radius"));
                                        fence.setLatitude(jsonFence.getString("latitude"));
                                        fence.setLongitude(jsonFence.getString("longitude"));
                                        fence.setCreated(jsonFence.getString("created"));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // result is ArrFences, so this check sees the entries merged above.
                if (!result.isEmpty()) {
                    // expandAll follows the number of fences. It is true for a list of 1 or
                    // 2 and false for 3 or more; the empty case never gets here.
                    if (result.size() <= 2){
                        if (!result.isEmpty()){
                            expandAll = true;
                        }else {
                            expandAll = false;
                        }
                    } else {
                        expandAll = false;
                    }
                    noFenceTextLayout.setVisibility(View.GONE);
                    fencesListView.setVisibility(View.VISIBLE);
                    // The adapter is created once on the first non-empty result and only notified
                    // afterward.
                    if (adapterFences == null) {
                        adapterFences = new FenceArrayAdapter(getBaseContext(), 0, result);
                        fencesListView.setAdapter(adapterFences);
                    } else {
                        adapterFences.notifyDataSetChanged();
                    }
                } else {
                    // An empty list shows the "no fences" message.
                    noFenceTextLayout.setVisibility(View.VISIBLE);
                    fencesListView.setVisibility(View.GONE);
                }
            }catch (final Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The identity check keeps a newer load's reference. A device change nulls the field
            // and may start a new task before this cancelled one reports back.
            if (objGetFenceList == this) {
                objGetFenceList = null;
            }
            showProgress(false);
            objCOAPIFunction = null;
            session = null;
        }

        @Override
        protected void onCancelled(ArrayList<Fences> result) {
            super.onCancelled(result);
            if (objGetFenceList == this) {
                objGetFenceList = null;
            }
            showProgress(false);
            objCOAPIFunction = null;
            session = null;
        }
    }
    /**
     * Starts a create request for the current selectedDeviceId unless one is already running.
     */
    private void AddFastFence(){
        if (objAddFastFenceTask != null) {
            return;
        }
        objAddFastFenceTask = new AddFastFenceTask(selectedDeviceId);
        objAddFastFenceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Finds a loaded fence whose id array equals the given one, by a linear scan; it returns null
     * for an empty list or no match.
     */
    public Fences getFence(JSONArray fence) {
        if (ArrFences != null && !ArrFences.isEmpty()) {
            for (Fences fences : ArrFences) {
                if (fences.getId().equals(fence)){
                    return fences;
                }
            }
            return null;
        }else{
            return null;
        }
    }

    /**
     * The single entry point for fence loads, used by refresh, device selection and successful
     * create or remove.
     */
    private void LoadFenceList(){
        if (objGetFenceList != null) {
            return;
        }
        objGetFenceList = new GetFenceList();
        objGetFenceList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void LocateDevice(int i){
        // The selected id is set before the coordinate check, so fence loads work even for a
        // device without a position.
        selectedDeviceId = ArrVehicle.get(i).getdeviceId();
        if (marker != null){
            marker.remove();
            marker = null;
        }
        // Android's JSON getString turns a JSON null into the text "null", so that text means no
        // position, and no marker is drawn.
        if (!"null".equals(ArrVehicle.get(i).getlatitude()) && !"null".equals(ArrVehicle.get(i).getlongitude())) {
            Double lat = Double.parseDouble(ArrVehicle.get(i).getlatitude());
            Double lng = Double.parseDouble(ArrVehicle.get(i).getlongitude());
            String deviceName = ArrVehicle.get(i).getdeviceName();
            String device_speed = ArrVehicle.get(i).getspeed();
            String device_time = ArrVehicle.get(i).gettimeAgo();

            String engine_status = "";
            if (ArrVehicle.get(i).getAccStats().equalsIgnoreCase("1")) {
                engine_status = "Engine On";
            } else {
                engine_status = "Engine Off";
            }
            // A vehicleType that does not parse becomes 8, which no branch below matches, so it
            // gets the default icon.
            int vehicle_type = 0;
            try {
                vehicle_type = Integer.parseInt(ArrVehicle.get(i).getvehicleType());
            } catch (Exception e) {
                vehicle_type = 8;
            }

            LatLng latLng1 = new LatLng(lat, lng);
            String lastMoved = ArrVehicle.get(i).getHowLong();
            // With accStatus "1" the snippet is time, speed and "Engine On" joined by " | ", then
            // a newline and "HALT " plus howLong; the other branch leaves out speed.
            if (ArrVehicle.get(i).getAccStats().equalsIgnoreCase("1")) {
                // Types 1 to 7 each pick their own icon, and any other value, such as 8 from a
                // failed parse, uses ic_sample. For example, "3" gives ic_marker_person.
                if (vehicle_type == 1) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_positive)));
                } else if (vehicle_type == 2) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_quarantine)));
                } else if (vehicle_type == 3) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_person)));
                } else if (vehicle_type == 4) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown)));
                } else if (vehicle_type == 5) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_doctor)));
                } else if (vehicle_type == 6) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_email)));
                } else if (vehicle_type == 7) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_phone)));
                } else {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + device_speed + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sample)));
                }
                // The camera centres on the device at zoom 14.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng1, 14));


            } else {
                // Same icon choice as above, with a snippet that omits speed because accStatus is
                // not "1".
                if (vehicle_type == 1) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_positive)));
                } else if (vehicle_type == 2) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_quarantine)));
                } else if (vehicle_type == 3) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_person)));
                } else if (vehicle_type == 4) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown)));
                } else if (vehicle_type == 5) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_doctor)));
                } else if (vehicle_type == 6) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_email)));
                } else if (vehicle_type == 7) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_phone)));
                } else {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng1).title("Name : " + deviceName).snippet(device_time + " | " + engine_status + "\n" + "HALT " + lastMoved).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sample)));
                }
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng1, 14));
            }
        }
    }
}
