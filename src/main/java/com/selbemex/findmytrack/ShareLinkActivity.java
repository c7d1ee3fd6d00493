/*
 * Shows the user's share links and lets them create, copy, send and delete them, with a vehicle
 * spinner and a duration spinner feeding link creation. On start GetDeviceIdList fills ArrVehicle
 * from the server and sets a spinner selection, whose listener runs ShareListTask to merge the
 * server's links into ArrShare. The create button runs GenerateLinkTask and a row's delete button
 * runs RemoveShareListTask, and both end by requesting a list reload. Each task sits in a field
 * that is non-null while it runs, so a second start is ignored, and the screen exits cancel these
 * tasks first.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own drawer listener, so onNavigationItemSelected handles every drawer entry.
 */
public class ShareLinkActivity extends  AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Vehicles offered in the device spinner, in spinner order: adapterDeviceId is built on this
     * same list, so a spinner position indexes it directly, as functionGenerateLink does.
     * GetDeviceIdList appends unseen device ids and updates known ones in place; nothing in this
     * class removes an entry.
     */
    ArrayList<Vehicle> ArrVehicle = new ArrayList<Vehicle>();

    /**
     * Activity-level session; the messages sent from list rows read the user's name from it, while
     * each task creates its own session object.
     */
    UserSessionManager session;

    DrawerLayout navDrawer;
    NavigationView navigationView;
    /**
     * Started only by LogOut and cancelled by every navigation path; this task never clears the
     * field itself.
     */
    LogOutTask objLogOutTask;
    TextView userNameDrawer;


    Button createShareButton;
    Spinner setDeviceId,setDuration;
    LinearLayout setDeviceIdLayout,setDurationLayout,noSharedText;
    CustomDeviceAdapter adapterDeviceId = null;
    ListView shareListView;
    /**
     * Share links shown in shareListView; adapterShareList wraps this same list. ShareListTask
     * adds or updates entries by id on the main thread, and RemoveShareListTask is the only code
     * that removes one.
     */
    ArrayList<ShareLinkItem> ArrShare = new ArrayList<ShareLinkItem>();
    ArrayAdapter<String> adapterDuration = null;
    ArrayAdapter<ShareLinkItem> adapterShareList = null;
    View mProgressView,btnRefresh;
    /**
     * arrayDuration holds the raw resource entries, spinnerDurationArray the labels shown in the
     * duration spinner, index for index.
     */
    String[] arrayDuration,spinnerDurationArray;
    /**
     * Maps a duration spinner position to the value sent to the server when a link is generated.
     */
    HashMap<Integer,String> spinnerDurationMap;

    /**
     * Assigned anew on each copy click.
     */
    ClipboardManager clipboard;
    ClipData clip;


    /**
     * Delete-confirmation dialog; set by showPopUp and nulled when one of its buttons closes it.
     */
    private Dialog popup;

    private View btnBack;

    /**
     * These four fields are non-null only while their task is pending: each starter method returns
     * early when its field is set, and the task clears it in onPostExecute or onCancelled.
     * Navigation and back handling cancel and null all of them, plus objLogOutTask, before
     * leaving.
     */
    GetDeviceIdList objGetDeviceIdList;
    ShareListTask objShareListTask;
    GenerateLinkTask objGenerateLink;
    RemoveShareListTask objRemoveShareLinkTask;
    /**
     * Blocking progress dialog for GetDeviceIdList and GenerateLinkTask; showProgressDialog(false)
     * dismisses whatever this holds, so it must have been set by a prior showProgressDialog(true).
     */
    Dialog mProgressDialog;
    /**
     * Set by ShareListTask before rows are drawn; while true each row opens its action section as
     * it is built.
     */
    public boolean expandAll = false;

    /**
     * Device name from the launching intent; after the vehicle load the spinner moves to the first
     * vehicle with this name, ignoring case. Empty means the first vehicle is selected.
     */
    String deviceName;

    /**
     * Binds views and listeners, parses the duration resource and starts the vehicle load; the
     * share list is not requested here but later, when that load sets a spinner selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_link_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        session = new UserSessionManager(getApplicationContext());


        navDrawer = findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is synced and registered as drawer listener, but its drawer indicator is
        // switched off, so the toolbar shows no drawer icon from it.
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);

        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // Set Headers data
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        navigationView.setCheckedItem(R.id.nav_share);
        //check permission for SOS Panel
        if(session.getKeySosCheck()){
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }else{
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }


        btnBack = findViewById(R.id.backButton);
        // Back arrow: cancels all five tasks, then returns to ShareActivity carrying every extra
        // this activity was started with. The hardware back key in onKeyUp does the same.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, ShareActivity.class).putExtras(getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                // With CLEAR_TOP, an existing ShareActivity in the task is brought forward and the
                // activities above it are cleared; this activity then finishes in any case.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        // A present extra can still hold null; onPostExecute of the vehicle load checks for null
        // as well as empty.
        if(getIntent().hasExtra("deviceName")){
            deviceName = getIntent().getStringExtra("deviceName");
        }else{
            deviceName = "";
        }

        // The list starts visible and the empty-state layout hidden; the vehicle and share-list
        // loads flip these two when there is nothing to show.
        shareListView = findViewById(R.id.ShareListView);
        shareListView.setVisibility(View.VISIBLE);
        noSharedText = findViewById(R.id.noShareTextLayout);
        noSharedText.setVisibility(View.GONE);
        // Load the vehicle list
        LoadVehicleList();
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);
        // Once vehicles exist, refresh reloads the share list; with none yet, because the first
        // load failed or found nothing, it retries the vehicle load instead. A load of the same
        // kind already pending turns either call into a no-op.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ArrVehicle.isEmpty()){
                    Toast.makeText(getBaseContext(),"Refreshing Share List.",Toast.LENGTH_SHORT).show();
                    LoadShareList();
                }else{
                    Toast.makeText(getBaseContext(),"Refreshing...",Toast.LENGTH_SHORT).show();
                    LoadVehicleList();
                }
            }
        });
        createShareButton = findViewById(R.id.createShareButton);
        // Device Id Share Link Data
        setDeviceIdLayout = findViewById(R.id.selectDeviceIdLayout);
        setDurationLayout = findViewById(R.id.selectDurationLayout);
        setDeviceId = findViewById(R.id.selectDeviceIdSpinner);
        setDuration = findViewById(R.id.selectDurationSpinner);

        // Every entry must contain "(" and a later ")": otherwise indexOf returns -1 and substring
        // throws, ending onCreate.
        arrayDuration = getResources().getStringArray(R.array.duration_array);
        spinnerDurationArray = new String[arrayDuration.length];
        spinnerDurationMap = new HashMap<Integer, String>();
        // Each entry is "value(label)": the value goes to the map, the label to the spinner
        for(int i=0;i<arrayDuration.length;i++){
            // For a hypothetical entry "30(Half Hour)" at index 2: indexOf("(") is 2, so the map
            // gets 2 → "30", and the label is the text from position 3 up to the ")" at 12, "Half
            // Hour". Only the first ")" counts.
            spinnerDurationMap.put(i, arrayDuration[i].substring(0, arrayDuration[i].indexOf("(")));
            spinnerDurationArray[i] = arrayDuration[i].substring(arrayDuration[i].indexOf("(")+1, arrayDuration[i].indexOf(")"));
        }

        // The spinner shows labels only; spinnerDurationMap turns the selected position back into
        // the value.
        adapterDuration = new CustomDurationAdapter(getBaseContext(), R.layout.spinner_device, spinnerDurationArray);
        setDuration.setAdapter(adapterDuration);


        // Tapping anywhere on the surrounding layout opens the spinner's dropdown; the duration
        // layout below does the same for its spinner.
        setDeviceIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeviceId.performClick();
            }
        });
        // Each device selection, including the one GetDeviceIdList makes after loading, asks for a
        // share-list reload. ShareListTask does not read the selection, so it only decides when
        // the reload happens.
        setDeviceId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                LoadShareList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        setDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDuration.performClick();
            }
        });
        // Checks run in order: connectivity, then that an adapter exists (it is created only after
        // a non-empty vehicle load), then that it holds at least one vehicle. The button is
        // disabled before the task starts and re-enabled when GenerateLinkTask ends or is
        // cancelled, so repeated taps cannot send more requests meanwhile.
        createShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isOnline()){
                    if(adapterDeviceId != null){
                        if(!(adapterDeviceId.getCount() == 0)){
                            createShareButton.setEnabled(false);
                            functionGenerateLink();
                        }else{
                            Toast.makeText(getBaseContext(), "You Dont Have Any Vehicle Registered!!!", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getBaseContext(), "You Dont Have Any Vehicle Registered!!!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    ////Call Device Data List//////////
    private void LoadVehicleList(){
        // One vehicle load at a time: the field stays set until the task finishes or is cancelled,
        // so a call in that window does nothing.
        if(objGetDeviceIdList != null){
            return;
        }
        objGetDeviceIdList = new GetDeviceIdList();
        objGetDeviceIdList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    ///Call Generate New Link to Server/////
    private void functionGenerateLink(){
        if(objGenerateLink != null){
            return;
        }
        // The vehicle comes from ArrVehicle at the device spinner's position, which lines up
        // because the spinner adapter wraps ArrVehicle itself; the duration is the value part of
        // the selected resource entry. Callers must make sure the spinner holds a vehicle, as the
        // create button does.
        objGenerateLink = new GenerateLinkTask(ArrVehicle.get(setDeviceId.getSelectedItemPosition()).getdeviceId(),spinnerDurationMap.get(setDuration.getSelectedItemPosition()));
        objGenerateLink.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    ///Load Main Share Link Data//////////
    private void LoadShareList(){
        // A reload asked for while one is pending is dropped, not queued, so the list then shows
        // whatever that earlier load returns.
        if(objShareListTask != null){
            return;
        }
        objShareListTask = new ShareListTask();
        objShareListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /////check list availability almost similar as function of IsContaining////
    public Vehicle getCreatedVehicle(String deviceId){
        // Linear search by device id ignoring case; returns the first match, or null for an empty
        // list or no match. GetDeviceIdList uses it to update a known vehicle in place instead of
        // adding a duplicate.
        if(ArrVehicle != null && !ArrVehicle.isEmpty()) {
            for (Vehicle mVehicle : ArrVehicle) {
                if (mVehicle.getdeviceId().equalsIgnoreCase(deviceId)) {
                    return mVehicle;
                }
            }
            return null;
        }else {
            return null;
        }
    }
    /////check list availability almost similar as function of IsContaining////
    public ShareLinkItem getCreatedShare(String linkId){
        // Same search over ArrShare by link id: ShareListTask merges by it, and
        // RemoveShareListTask falls back to it when the row position no longer holds the link.
        if(ArrShare != null && !ArrShare.isEmpty()) {
            for (ShareLinkItem mVehicle : ArrShare) {
                if (mVehicle.getId().equalsIgnoreCase(linkId)) {
                    return mVehicle;
                }
            }
            return null;
        }else {
            return null;
        }
    }
    ////pop window for confirm delete/////////
    protected void showPopUp(final String itemId,final int position) {
        try {
            // Builds a non-cancelable confirm dialog, so only its two buttons close it. Both
            // buttons act only while online: OK starts the delete for itemId and closes the
            // dialog, Cancel just closes it; offline, either one shows a toast and leaves the
            // dialog open. The dialog is shown only when online at the time of the tap.
            popup = new Dialog(this, R.style.Theme_Dialog);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
            popup.setCancelable(false);
            popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setContentView(view);
            Button okButton = view.findViewById(R.id.dialog_ok);
            Button cancelButton = view.findViewById(R.id.dialog_cancel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        RemoveSharedLink(itemId,position);
                        popup.dismiss();
                        popup = null;
                    }else{
                        Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        popup.dismiss();
                        popup = null;
                    }else{
                        Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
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
    ///Remove Link when confirm pop out is accepted//////
    private void RemoveSharedLink(String Id,int position){
        // A second delete while one is pending is ignored, even for another link, although the
        // dialog that asked for it still closes.
        if(objRemoveShareLinkTask != null){
            return;
        }
        objRemoveShareLinkTask = new RemoveShareListTask(Id,position);
        objRemoveShareLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /////progress Dialog///////
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgressDialog(final boolean show) {
        // Calls must pair: true creates and shows a new non-cancelable dialog in mProgressDialog,
        // false dismisses that dialog and clears the field.
        if(show){
            mProgressDialog = new Dialog(ShareLinkActivity.this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.progress_bar, null);
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(view);
            mProgressDialog.show();
        }else{
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    //////Network check function////
    protected boolean isOnline(){
        // A network that is still connecting counts as online; no active network at all gives
        // false.
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
    /////progress List update///////
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgressList(final boolean show) {

        // On API 13 and later the refresh button and progress view fade with the system's short
        // animation time; older versions just swap visibility. Visibility is set at once so the
        // appearing view is drawn while its alpha animates, and set again when each fade ends so
        // the final state matches show.
        if(Build.VERSION.SDK_INT >= 13) {
            int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // While the progress view shows, the refresh button is gone, so it cannot start
                // loads during a list load or a delete.
                btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                btnRefresh.animate().setDuration(mShortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(mShortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Offline, only a toast appears and the drawer stays open. Each entry that opens another
        // screen first cancels and clears all five task fields, then starts that activity with
        // CLEAR_TOP and NEW_TASK and finishes this one. Every path returns true, so the drawer
        // marks the tapped item as selected.
        if(isOnline()) {
            // Handle navigation view item clicks here.
            int id = item.getItemId();

            if (id == R.id.nav_dash) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_licenses) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }else if(id == R.id.nav_profile){
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_settings) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_maps) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_list) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_replay) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_share == id) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                // Unlike the back arrow and back key, this reopens ShareActivity without copying
                // this activity's extras.
                Intent intent = new Intent(ShareLinkActivity.this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, ImagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_notifications) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_sos) {
                // Only shows the SOS popup from the utility class; tasks keep running and this
                // screen stays.
                new UtilityFunctions().showPopUpSOS(ShareLinkActivity.this);
            } else if (R.id.nav_sos_manage == id) {
                if(objLogOutTask != null){
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                Intent intent = new Intent(ShareLinkActivity.this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_help == id) {
                // Only shows the info popup; tasks keep running and this screen stays.
                new UtilityFunctions().showPopUpInfo(ShareLinkActivity.this);
            } else if (R.id.nav_logout == id) {
                // Cancels every task, including an earlier logout, before LogOut starts a fresh
                // one.
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }
                if(objRemoveShareLinkTask != null){
                    objRemoveShareLinkTask.cancel(true);
                    objRemoveShareLinkTask = null;
                }
                if(objGenerateLink != null){
                    objGenerateLink.cancel(true);
                    objGenerateLink = null;
                }
                if(objShareListTask != null){
                    objShareListTask.cancel(true);
                    objShareListTask = null;
                }
                if(objGetDeviceIdList != null){
                    objGetDeviceIdList.cancel(true);
                    objGetDeviceIdList = null;
                }
                LogOut();
            }
            // Reached only on the online path; the offline toast leaves the drawer open.
            navDrawer.closeDrawer(GravityCompat.START);

        }else{
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
    ///logout function////
    private void LogOut(){
        // Stops the foreground and background services when running and turns off the session's
        // foreground upload flag before the server call, so tracking stops whether or not the
        // server logout succeeds. If any step throws, the catch repeats the service stop, clears
        // local login state and finishes without waiting for the server.
        try {
            if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                stopService(intent);
            }
            if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())){
                UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
            }
            session.setUploadToServerFore(false);
            objLogOutTask = new LogOutTask();
            objLogOutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){
            e.printStackTrace();
            if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                stopService(intent);
            }
            if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())){
                UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
            }
            session.setUploadToServerFore(false);
            Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
            session.logoutUser();
            finish();
        }
    }
    /////Back Button///////
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts on key release: cancels all five tasks and returns to ShareActivity with this
        // activity's extras, like the toolbar back arrow, and returns true so default back
        // handling does not also run. Other keys go to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(objLogOutTask != null){
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }
            if(objRemoveShareLinkTask != null){
                objRemoveShareLinkTask.cancel(true);
                objRemoveShareLinkTask = null;
            }
            if(objGenerateLink != null){
                objGenerateLink.cancel(true);
                objGenerateLink = null;
            }
            if(objShareListTask != null){
                objShareListTask.cancel(true);
                objShareListTask = null;
            }
            if(objGetDeviceIdList != null){
                objGetDeviceIdList.cancel(true);
                objGetDeviceIdList = null;
            }
            Intent intent = new Intent(ShareLinkActivity.this, ShareActivity.class).putExtras(getIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the Activity Stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    ///////////////// Get the List Of Id ///////////////////
    private class GetDeviceIdList extends AsyncTask<Void, Void, ArrayList<Vehicle>> {

        /**
         * Loads every vehicle from the location endpoint, keeps only those with user mode "1" and
         * licence status "1", and merges them into ArrVehicle by device id, behind the blocking
         * progress dialog.
         */
        JSONObject json = null;
        JSONObject mainData = null;
        /**
         * Task-owned session and API helper, nulled when the task ends so it stops holding them.
         */
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }
        @Override
        protected ArrayList<Vehicle> doInBackground(Void... params) {

            try {
                // The status field picks the path: "1" with non-empty data parses it, "0" means
                // the token expired and the user is logged out, and any other status or no
                // response leaves mainData null so ArrVehicle comes back unchanged.
                json = objCOAPIFunction.getcurrentLocationAll(false);
                if(json != null) {
                    if(json.getString("status").equalsIgnoreCase("1")){
                        // Uses the string form of data, so an empty string counts as no data.
                        if(json.getString("data").length() > 0) {
                            mainData =  json.getJSONObject("data");
                        }else{
                            mainData = null;
                        }
                    }else if(json.getString("status").equalsIgnoreCase("0")) {
                        // Logout side effects run on the main thread; this method carries on with
                        // mainData still null, so onPostExecute still runs for the finishing
                        // activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(),"Token Is Expired!!!",Toast.LENGTH_SHORT).show();
                                if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                                    Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                                    stopService(intent);
                                }
                                if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())){
                                    UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                                }
                                session.logoutUser();
                                finish();
                            }});
                    }else{
                        mainData = null;
                    }
                }else{
                    mainData = null;
                }

                if(mainData != null){
                    // The "group" and "noGroup" arrays are handled the same way: each element
                    // holds a "devices" array, and groupName stays empty in both, so no Vehicle
                    // built here carries a group name.
                    if(!mainData.isNull("group")){
                        try {
                            JSONArray jsonArray = mainData.getJSONArray("group");
                            for (int iVar = 0; iVar < jsonArray.length(); iVar++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(iVar);
                                try {
                                    String groupName = "";
                                    String Id = null,vehicleName = null,vehicleType = null,accStats = null,userMode = null,licenceStatus = null;
                                    String lat = null,lng = null,Direction = null,Speed = null,batteryStatus = null,gsmStatus = null;
                                    String packetDate = null,timeAgo = null,howlong = null,startDate = null,expiryDate = null;
                                    double distance = 0;

                                    if(!jsonObject.isNull("devices")){
                                        JSONArray jsonArrayObj = jsonObject.getJSONArray("devices");

                                        for (int i = 0; i < jsonArrayObj.length(); i++) {
                                            JSONObject jsonObjectValue = jsonArrayObj.getJSONObject(i);

                                            // Devices with fewer than two keys are skipped; an
                                            // entry holding only a deviceId, for example, is
                                            // ignored.
                                            if(jsonObjectValue != null && jsonObjectValue.length() != 0 && jsonObjectValue.length() > 1){
                                                try {
                                                    // org.json getString throws for a missing key
                                                    // instead of returning null, so these null checks
                                                    // never fail; a device missing latitude, longitude,
                                                    // userMode, licenceStatus or any field read below
                                                    // lands in the catch and is skipped alone, while the
                                                    // rest of the array goes on.
                                                    if(jsonObjectValue.getString("latitude") != null &&
                                                            jsonObjectValue.getString("longitude") != null && jsonObjectValue.getString("userMode").equalsIgnoreCase("1") &&
                                                            jsonObjectValue.getString("licenceStatus").equalsIgnoreCase("1")){
                                                        Id = jsonObjectValue.getString("deviceId");
                                                        userMode = jsonObjectValue.getString("userMode");
                                                        lat = jsonObjectValue.getString("latitude");
                                                        lng =jsonObjectValue.getString("longitude");
                                                        Direction = jsonObjectValue.getString("direction");
                                                        Speed = jsonObjectValue.getString("speed");
                                                        if(jsonObjectValue.getString("packetDate") != null){
                                                            // packetDate arrives as a JSON string that is itself
                                                            // parsed as an object holding "date" and
                                                            // "stringago".
                                                            JSONObject jsonObjectPacketDate = new JSONObject(jsonObjectValue.getString("packetDate"));
                                                            packetDate = jsonObjectPacketDate.getString("date");
                                                            timeAgo = jsonObjectPacketDate.getString("stringago");
                                                        }
                                                        accStats = jsonObjectValue.getString("accStatus");
                                                        howlong = jsonObjectValue.getString("howLong");
                                                        batteryStatus = jsonObjectValue.getString("batteryStatus");
                                                        gsmStatus = jsonObjectValue.getString("gsmStrength");
                                                        distance = jsonObjectValue.getDouble("distance");
                                                        licenceStatus = jsonObjectValue.getString("licenceStatus");
                                                        startDate = jsonObjectValue.getString("startDate");
                                                        expiryDate = jsonObjectValue.getString("expiryDate");
                                                        // Matched by device id ignoring case: an unseen id
                                                        // is appended with its name and type, while a known
                                                        // id has its position, status and date fields
                                                        // updated in place, keeping the name and type it was
                                                        // first loaded with.
                                                        Vehicle createdVehicle = getCreatedVehicle(jsonObjectValue.getString("deviceId"));
                                                        if(createdVehicle == null){
                                                            vehicleName = jsonObjectValue.getString("deviceName");
                                                            vehicleType = jsonObjectValue.getString("vehicleType");
                                                            ArrVehicle.add(new Vehicle(Id,vehicleName,vehicleType,userMode,lat,lng,Direction,Speed,groupName,
                                                                    accStats,timeAgo,packetDate,howlong,batteryStatus,gsmStatus,distance,licenceStatus,startDate,expiryDate));
                                                        }else{
                                                            createdVehicle.setlatitude(lat);
                                                            createdVehicle.setlongitude(lng);
                                                            createdVehicle.setAccStats(accStats);
                                                            createdVehicle.setdirection(Direction);
                                                            createdVehicle.setspeed(Speed);
                                                            createdVehicle.setAccStats(accStats);
                                                            createdVehicle.setHowLong(howlong);
                                                            createdVehicle.setBattery(batteryStatus);
                                                            createdVehicle.setGsmStrength(gsmStatus);
                                                            createdVehicle.settimeAgo(timeAgo);
                                                            createdVehicle.setLicenceStatus(licenceStatus);
                                                            createdVehicle.setDistance(distance);
                                                            createdVehicle.setpacketDate(packetDate);
                                                            createdVehicle.setExpiryDate(expiryDate);
                                                            createdVehicle.setStartDate(startDate);
                                                        }
                                                    }
                                                }catch (Exception ex){
                                                    ex.printStackTrace();
                                                }
                                            }

                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    // Same filter and merge as for grouped devices. A device present in both
                    // arrays is added once by the "group" pass, then updated by this one.
                    if(!mainData.isNull("noGroup")){
                        try {
                            JSONArray jsonArray = mainData.getJSONArray("noGroup");
                            for (int iVar = 0; iVar < jsonArray.length(); iVar++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(iVar);
                                try {
                                    String groupName = "";
                                    String Id = null,vehicleName = null, vehicleType = null,accStats = null,userMode = null,licenceStatus = null;
                                    String lat = null,lng = null,Direction = null,Speed = null,batteryStatus = null,gsmStatus = null;
                                    String packetDate = null,timeAgo = null,howlong = null,startDate = null,expiryDate = null;
                                    double distance = 0;
                                    if(!jsonObject.isNull("devices")){
                                        JSONArray jsonArrayObj = jsonObject.getJSONArray("devices");
                                        for (int i = 0; i < jsonArrayObj.length(); i++) {
                                            JSONObject jsonObjectValue = jsonArrayObj.getJSONObject(i);
                                            if(jsonObjectValue != null && jsonObjectValue.length() != 0 && jsonObjectValue.length() > 1){
                                                try {
                                                    if(jsonObjectValue.getString("latitude") != null &&
                                                            jsonObjectValue.getString("longitude") != null && jsonObjectValue.getString("userMode").equalsIgnoreCase("1")
                                                            && jsonObjectValue.getString("licenceStatus").equalsIgnoreCase("1")){
                                                        Id = jsonObjectValue.getString("deviceId");
                                                        userMode = jsonObjectValue.getString("userMode");
                                                        lat = jsonObjectValue.getString("latitude");
                                                        lng =jsonObjectValue.getString("longitude");
                                                        Direction = jsonObjectValue.getString("direction");
                                                        Speed = jsonObjectValue.getString("speed");
                                                        if(jsonObjectValue.getString("packetDate") != null){
                                                            JSONObject jsonObjectPacketDate = new JSONObject(jsonObjectValue.getString("packetDate"));
                                                            packetDate = jsonObjectPacketDate.getString("date");
                                                            timeAgo = jsonObjectPacketDate.getString("stringago");
                                                        }
                                                        accStats = jsonObjectValue.getString("accStatus");
                                                        howlong = jsonObjectValue.getString("howLong");
                                                        batteryStatus = jsonObjectValue.getString("batteryStatus");
                                                        gsmStatus = jsonObjectValue.getString("gsmStrength");
                                                        distance = jsonObjectValue.getDouble("distance");
                                                        licenceStatus = jsonObjectValue.getString("licenceStatus");
                                                        startDate = jsonObjectValue.getString("startDate");
                                                        expiryDate = jsonObjectValue.getString("expiryDate");
                                                        Vehicle createdVehicle = getCreatedVehicle(jsonObjectValue.getString("deviceId"));
                                                        if(createdVehicle == null){
                                                            vehicleName = jsonObjectValue.getString("deviceName");
                                                            vehicleType = jsonObjectValue.getString("vehicleType");
                                                            ArrVehicle.add(new Vehicle(Id,vehicleName,vehicleType,userMode,lat,lng,Direction,Speed,groupName,
                                                                    accStats,timeAgo,packetDate,howlong,batteryStatus,gsmStatus,distance,licenceStatus,startDate,expiryDate));
                                                        }else{
                                                            createdVehicle.setlatitude(lat);
                                                            createdVehicle.setlongitude(lng);
                                                            createdVehicle.setAccStats(accStats);
                                                            createdVehicle.setdirection(Direction);
                                                            createdVehicle.setspeed(Speed);
                                                            createdVehicle.setAccStats(accStats);
                                                            createdVehicle.setHowLong(howlong);
                                                            createdVehicle.setBattery(batteryStatus);
                                                            createdVehicle.setGsmStrength(gsmStatus);
                                                            createdVehicle.settimeAgo(timeAgo);
                                                            createdVehicle.setLicenceStatus(licenceStatus);
                                                            createdVehicle.setDistance(distance);
                                                            createdVehicle.setpacketDate(packetDate);
                                                            createdVehicle.setExpiryDate(expiryDate);
                                                            createdVehicle.setStartDate(startDate);
                                                        }
                                                    }
                                                }catch (Exception ex){
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Returns the shared ArrVehicle itself, so onPostExecute receives the adapter's
            // backing list.
            return ArrVehicle;
        }

        @Override
        protected void onPostExecute(ArrayList<Vehicle> list) {
            super.onPostExecute(list);
            // The guard is cleared first so a later refresh can start a new load.
            objGetDeviceIdList = null;
            showProgressDialog(false);
            if(!list.isEmpty()){
                shareListView.setVisibility(View.VISIBLE);
                noSharedText.setVisibility(View.GONE);
                // The adapter is created once on ArrVehicle; later loads change that same list, so
                // a notify is enough.
                if(adapterDeviceId == null) {
                    adapterDeviceId = new CustomDeviceAdapter(ShareLinkActivity.this.getBaseContext(), R.layout.spinner_device, list);
                    setDeviceId.setAdapter(adapterDeviceId);
                }else{
                    adapterDeviceId.notifyDataSetChanged();
                }
                // Picks the first vehicle whose name equals the launch extra ignoring case; with
                // no match the selection stays where it is. A resulting selection change reaches
                // the spinner listener, which requests the share-list load.
                if(deviceName != null && !deviceName.equalsIgnoreCase("")) {
                    for (int i = 0; i < adapterDeviceId.getCount(); i++) {
                        if (adapterDeviceId.getItem(i).getdeviceName().equalsIgnoreCase(deviceName)) {
                            setDeviceId.setSelection(i);
                            break;
                        }
                    }
                }else{
                    setDeviceId.setSelection(0);
                }
            }else{
                // With no vehicles the list is hidden, the empty layout shown, and no share-list
                // load is started on this path.
                shareListView.setVisibility(View.GONE);
                noSharedText.setVisibility(View.VISIBLE);
                Toast.makeText(getBaseContext(), "You Dont Have Any Vehicle Registered!!!", Toast.LENGTH_SHORT).show();
            }
            // Helpers are released after use; the task is not run again.
            session = null;
            objCOAPIFunction = null;
        }
        @Override
        protected void onCancelled() {
            // Both onCancelled variants undo onPreExecute's dialog and clear the guard, because
            // onPostExecute does not run for a cancelled task.
            super.onCancelled();
            objGetDeviceIdList = null;
            showProgressDialog(false);
            session = null;
            objCOAPIFunction = null;
        }
        @Override
        protected void onCancelled(ArrayList<Vehicle> list) {
            super.onCancelled(list);
            objGetDeviceIdList = null;
            showProgressDialog(false);
            session = null;
            objCOAPIFunction = null;
        }
    }
    ////////////////class Custom Share Link Main List ///////////////////
    class ShareArrayAdapter extends ArrayAdapter<ShareLinkItem> {
        /**
         * List adapter for share links; ArrShareList is the same ArrShare the tasks update, so
         * notifyDataSetChanged redraws both merges and removals.
         */
        private Context context;
        private List<ShareLinkItem> ArrShareList;
        public ShareArrayAdapter(Context context, int textViewResourceId,ArrayList<ShareLinkItem> ArrShareList) {
            super(context, textViewResourceId, ArrShareList);
            this.context = context;
            this.ArrShareList = ArrShareList;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ShareLinkItem item = ArrShareList.get(position);
            LayoutInflater shareLinkFrag = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so row state such as
            // an opened section is lost whenever the row is rebuilt, for instance after a refresh.
            View convertViewMine = shareLinkFrag.inflate(R.layout.share_link_list_item, null);
            final LinearLayout actionSection = convertViewMine.findViewById(R.id.actionSection);
            // All optional sections start hidden; the expiry check and the clicks below decide
            // which appear.
            actionSection.setVisibility(View.GONE);
            final LinearLayout shareSection = convertViewMine.findViewById(R.id.shareMenu);
            shareSection.setVisibility(View.GONE);
            final LinearLayout expirySection = convertViewMine.findViewById(R.id.expiryLayout);
            expirySection.setVisibility(View.GONE);
            final TextView expiredText = convertViewMine.findViewById(R.id.expiredText);
            expiredText.setVisibility(View.GONE);
            TextView deviceName = convertViewMine.findViewById(R.id.deviceNameText);
            TextView remaining = convertViewMine.findViewById(R.id.timeLeftText);
            TextView expiryTime = convertViewMine.findViewById(R.id.expiryText);
            Button copyClipBoard = convertViewMine.findViewById(R.id.copyButton);
            Button deleteShareLink = convertViewMine.findViewById(R.id.deleteButton);
            Button shareButton = convertViewMine.findViewById(R.id.shareButton);
            ImageView whatsShare = convertViewMine.findViewById(R.id.whatsApp);
            ImageView facebookShare = convertViewMine.findViewById(R.id.facebook);
            ImageView twitterShare = convertViewMine.findViewById(R.id.twitter);
            ImageView smsShare = convertViewMine.findViewById(R.id.sms);

            // Rows alternate by position: odd rows get colorListV with dark button effects, even
            // rows colorListV2 with light ones, so the first row (position 0) is light.
            if (position % 2 != 0) {
                convertViewMine.setBackgroundResource(R.color.colorListV);
                copyClipBoard.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                deleteShareLink.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                shareButton.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));


            } else {
                convertViewMine.setBackgroundResource(R.color.colorListV2);
                copyClipBoard.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                deleteShareLink.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                shareButton.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
            }
            deviceName.setText("DEVICE NAME:"+item.getDeviceName());
            // checkExpiry returns either "expired" (matched ignoring case) or the remaining-time
            // text. An expired link hides its expiry line, copy and share buttons and shows the
            // expired label; delete stays available in both cases, and the remaining-time line is
            // filled either way.
            String expiredTime = UtilityFunctions.checkExpiry(item.getExpiry());
            if(expiredTime.equalsIgnoreCase("expired") && expiredTime != null){
                expirySection.setVisibility(View.GONE);
                expiredText.setVisibility(View.VISIBLE);
                copyClipBoard.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
            }else{
                expirySection.setVisibility(View.VISIBLE);
                expiredText.setVisibility(View.GONE);
                copyClipBoard.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }
            remaining.setText("TIME LEFT:"+expiredTime+" Remaining");
            // The expiry value is passed through String.valueOf and formatted by the utility as a
            // 12-hour date and time.
            expiryTime.setText("EXPIRY:"+UtilityFunctions.getDateTime12hr(String.valueOf(item.getExpiry())));
            copyClipBoard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Puts the row's link as plain text labelled "link" into the primary clip,
                    // replacing what was there.
                    clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    clip = ClipData.newPlainText("link",item.getLink());
                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "Copied Link Of Device :"+item.getDeviceName(), Toast.LENGTH_SHORT).show();
                }
            });
            deleteShareLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the link id and the position this row was bound at;
                    // RemoveShareListTask re-checks that the position still holds this id before
                    // removing by it.
                    showPopUp(item.getId(),position);
                }
            });
            // Share toggles the row of send targets; the row click further down separately toggles
            // the action section holding these buttons.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(shareSection.getVisibility() == View.GONE){
                        shareSection.setVisibility(View.VISIBLE);
                    }else{
                        shareSection.setVisibility(View.GONE);
                    }
                }
            });
            whatsShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Aimed at one app package: getPackageInfo throws NameNotFoundException when
                    // that package is not installed, which ends in the toast instead of the
                    // chooser. The message is a prefix, the session user's name and the link on a
                    // new line.
                    PackageManager pm = getPackageManager();
                    try {

                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.setType("text/plain");
                        String text = "FMT LBS : "+session.getKeyName()+" Has Shared Location With You.\n"+item.getLink();
                        //Check if package exists or not. If not then code
                        //in catch block will be called
                        waIntent.setPackage(pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA).packageName);
                        waIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(Intent.createChooser(waIntent, "Whatsapp"));


                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getContext(), "WhatsApp Not Installed!!!", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
            twitterShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as the first send target, with another package and chooser
                    // title.
                    PackageManager pm = getPackageManager();
                    try {
                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.setType("text/plain");
                        String text = "FMT LBS : "+session.getKeyName()+" Has Shared Location With You.\n"+item.getLink();
                        //Check if package exists or not. If not then code
                        //in catch block will be called
                        waIntent.setPackage(pm.getPackageInfo("advanced.twitter.android", PackageManager.GET_META_DATA).packageName);
                        waIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(Intent.createChooser(waIntent, "Twitter"));
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getContext(), "Twitter Not Installed!!!", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
            facebookShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern again, with another package and chooser title.
                    PackageManager pm = getPackageManager();
                    try {
                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.setType("text/plain");
                        String text = "FMT LBS : "+session.getKeyName()+" Has Shared Location With You.\n"+item.getLink();
                        //Check if package exists or not. If not then code
                        //in catch block will be called
                        waIntent.setPackage(pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA).packageName);
                        waIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(Intent.createChooser(waIntent, "Facebook"));
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getContext(), "Facebook Not Installed!!!", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
            smsShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No package check here: an ACTION_VIEW on the bare "sms:" URI with the
                    // sms_body extra hands the same message to whichever app handles it.
                    Intent smsHandle = new Intent(Intent.ACTION_VIEW);
                    smsHandle.setData(Uri.parse("sms:"));
                    smsHandle.putExtra("sms_body", "FMT LBS : "+session.getKeyName()+" Has Shared Location With You.\n"+item.getLink());
                    startActivity(smsHandle);
                }
            });
            // Tapping the row opens or closes its action section.
            convertViewMine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionSection.getVisibility() == View.GONE){
                        actionSection.setVisibility(View.VISIBLE);
                    }else{
                        actionSection.setVisibility(View.GONE);
                    }
                }
            });
            // While expandAll is set, the click is simulated so the row is built with its action
            // section open.
            if(expandAll){
                convertViewMine.performClick();
            }
            return convertViewMine;
        }

    }///close custom adapter list//////////
    ///////////////// Get the Main Share Link Data ///////////////////
    private class ShareListTask extends AsyncTask<Void, Void, ArrayList<ShareLinkItem>> {

        /**
         * Loads all share links, parses them off the main thread into fetchedShares and merges
         * them into ArrShare in onPostExecute, so the adapter's list changes only on the main
         * thread. Progress shows in the list's own progress view, not the dialog.
         */
        JSONObject jsonShareData = null;
        JSONArray jsonShareList = null;
        /**
         * Each element is {id, deviceName, link, expiry date, stringago}; a share with id "7"
         * becomes ["7", its name, its link, expiryTime.date, expiryTime.stringago].
         */
        ArrayList<String[]> fetchedShares = new ArrayList<String[]>();
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressList(true);
        }
        @Override
        protected ArrayList<ShareLinkItem> doInBackground(Void... params) {
            try {
                jsonShareData =  objCOAPIFunction.getShareLinkList();
                if(jsonShareData != null) {
                    // Status "0" shows a toast on the main thread, then stops services, clears the
                    // upload flag, logs out and finishes from this background thread;
                    // jsonShareList stays null, so nothing is parsed.
                    if(jsonShareData.getString("status").equalsIgnoreCase("0")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(),"Token Is Expired!!!",Toast.LENGTH_SHORT).show();
                            }});
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                            Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                            stopService(intent);
                        }
                        if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())){
                            UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }else{
                        try{
                            // A missing or non-array "data" lands in this catch and leaves
                            // jsonShareList null, giving an empty fetch.
                            jsonShareList = jsonShareData.getJSONArray("data");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                if(jsonShareList != null) {
                    for (int i = 0; i < jsonShareList.length(); i++) {
                        // jsonShareData is reused to hold each element.
                        jsonShareData = jsonShareList.getJSONObject(i);
                        // Elements with fewer than two keys are skipped.
                        if(jsonShareData != null && jsonShareData.length() != 0 && jsonShareData.length() > 1){
                            try {
                                if(jsonShareData.getString("id") != null &&
                                        jsonShareData.getString("deviceName") != null){
                                    String expTime = null,expDate = null;
                                    // getString never yields null here, so a missing expiryTime,
                                    // or one that is not an object, or any other missing field
                                    // throws into the catch and drops just that share.
                                    if (jsonShareData.getString("expiryTime") != null) {
                                        JSONObject jsonObjectPacketDate = jsonShareData.getJSONObject("expiryTime");
                                        expTime = jsonObjectPacketDate.getString("date");
                                        expDate = jsonObjectPacketDate.getString("stringago");
                                    }
                                    fetchedShares.add(new String[]{jsonShareData.getString("id"),jsonShareData.getString("deviceName"),
                                            jsonShareData.getString("link"),expTime,expDate});

                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Returns ArrShare, not fetchedShares: the merge happens in onPostExecute, so a
            // cancelled load leaves the list untouched.
            return ArrShare;
        }
        @Override
        protected void onPostExecute(ArrayList<ShareLinkItem> list) {
            super.onPostExecute(list);
            objShareListTask = null;
            showProgressList(false);
            try {
                // Merged by id: unknown ids are appended in server order and known ones updated in
                // place. Links absent from this response stay in ArrShare.
                for (String[] share : fetchedShares) {
                    ShareLinkItem createdShare = getCreatedShare(share[0]);
                    if (createdShare == null){
                        ArrShare.add(new ShareLinkItem(share[0],share[1],share[2],share[3],share[4]));
                    }else{
                        createdShare.setDeviceName(share[1]);
                        createdShare.setLink(share[2]);
                        createdShare.setTimeAgo(share[4]);
                        createdShare.setExpiry(share[3]);
                    }
                }
                // list is ArrShare after the merge. One or two links open every row's action
                // section; three or more start collapsed.
                if (!list.isEmpty()) {
                    shareListView.setVisibility(View.VISIBLE);
                    expandAll = list.size() <= 2 && !list.isEmpty();
                    noSharedText.setVisibility(View.GONE);
                    // The adapter is created once over ArrShare; later loads only notify it.
                    if(adapterShareList == null){
                        adapterShareList = new ShareArrayAdapter(getBaseContext(),0,list);
                        shareListView.setAdapter(adapterShareList);
                    }else{
                        adapterShareList.notifyDataSetChanged();
                    }

                }else{
                    shareListView.setVisibility(View.GONE);
                    noSharedText.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            session = null;
            objCOAPIFunction = null;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            objShareListTask = null;
            showProgressList(false);
            session = null;
            objCOAPIFunction = null;
        }
        @Override
        protected void onCancelled(ArrayList<ShareLinkItem> list) {
            super.onCancelled(list);
            objShareListTask = null;
            showProgressList(false);
            session = null;
            objCOAPIFunction = null;
        }
    }
    /////////////// Creating New Link And Reloading The Main List //////////////////////
    private class GenerateLinkTask extends  AsyncTask<Void, Void, String>{
        /**
         * Sends the chosen device id and duration value to the generate endpoint and reduces the
         * answer to a string code: "0" token expired, "1" created, the data text for any other
         * status, and "-1" for no response or an exception.
         */
        String device = null,time = null;
        JSONObject json = null;
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;
        private GenerateLinkTask(String vehicleId,String duration){
            this.device = vehicleId;
            this.time = duration;
            // Session and API helper are made in the constructor, on the thread that creates the
            // task.
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks the screen until the result arrives; onPostExecute and both onCancelled
            // variants dismiss it.
            showProgressDialog(true);
        }
        @Override
        protected String doInBackground(Void... params) {
            try {
                json = objCOAPIFunction.generateShareLink(this.device,this.time);
                if (json != null) {
                    if (json.getString("status").equalsIgnoreCase("0")) {
                        return "0";
                    }else if(json.getString("status").equalsIgnoreCase("1")){
                        return "1";
                    }else {
                        // Any other status returns the data text, which onPostExecute treats like
                        // "-1": error toast and reload.
                        return json.getString("data");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return "-1";
        }

        @Override
        protected void onPostExecute(String callBack) {
            super.onPostExecute(callBack);
            objGenerateLink = null;

            showProgressDialog(false);
            // The click handler disabled the button; it is re-enabled here whatever the result.
            createShareButton.setEnabled(true);
            if (callBack.equalsIgnoreCase("0")) {
                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                if (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) {
                    Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                    stopService(intent);
                }
                if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())){
                    UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                }
                session.setUploadToServerFore(false);
                session.logoutUser();
                finish();
            } else if (callBack.equalsIgnoreCase("1")) {
                Toast.makeText(getBaseContext(), "Link Generated.", Toast.LENGTH_SHORT).show();
                // On success the duration resets to the first entry, the main thread pauses 800
                // ms, and a reload is requested so the new link appears; that request is dropped
                // if a share-list load is still pending.
                setDuration.setSelection(0);
                try {
                    Thread.sleep(800);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                LoadShareList();
            } else {
                LoadShareList();
                Toast.makeText(getBaseContext(),"Error Occured. Please Try Again Later!!!",Toast.LENGTH_SHORT).show();
            }
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            objGenerateLink = null;
            createShareButton.setEnabled(true);
            showProgressDialog(false);
            session = null;
            objCOAPIFunction = null;
        }
        @Override
        protected void onCancelled(String callBack) {
            super.onCancelled(callBack);
            objGenerateLink = null;
            createShareButton.setEnabled(true);
            showProgressDialog(false);
            session = null;
            objCOAPIFunction = null;
        }
    }
    //////////////class to delete shared link////////////////
    private class RemoveShareListTask extends AsyncTask<Void, Void, String> {
        /**
         * Deletes one link by id on the server; position is the row index seen when delete was
         * tapped and serves only as a hint for removal from ArrShare.
         */
        String linkId = null;
        int position = -1;
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;

        RemoveShareListTask(String linkMine, int posMine) {
            linkId = linkMine;
            position = posMine;
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the list progress view, which also hides the refresh button until the delete
            // ends.
            showProgressList(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject json = null;
            try {
                // Returns the status string for any status but "0", and "-1" for no response or an
                // exception. After a "0" the logout runs here and control falls through to "-1",
                // so onPostExecute also shows the error toast and requests a reload.
                json = objCOAPIFunction.deleteShareLink(linkId);
                if (json != null) {
                    if (json.getString("status").equalsIgnoreCase("0")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                            Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                            stopService(intent);
                        }
                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();

                    }else{
                        return json.getString("status");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "-1";
        }

        @Override
        protected void onPostExecute(String tempDat) { // passing the response parameter
            super.onPostExecute(tempDat);
            showProgressList(false);
            objRemoveShareLinkTask = null;
            // Only status "1" counts as deleted.
            if(tempDat.equalsIgnoreCase("1")){
                // The entry is removed at the row position captured when the delete was tapped if
                // it still holds this link, otherwise by its id, and the adapter is told.
                if(position < ArrShare.size() && ArrShare.get(position).getId().equalsIgnoreCase(linkId)){
                    // For example, a delete tapped at row 3 after a refresh shrank ArrShare to 3
                    // entries fails the size check and is removed by id instead.
                    ArrShare.remove(position);
                }else{
                    // ArrShare never holds null, so when no entry has this id, remove(null)
                    // changes nothing.
                    ArrShare.remove(getCreatedShare(linkId));
                }
                // adapterShareList exists here because the row that started the delete came from
                // it; the reload after it brings the list in line with the server.
                adapterShareList.notifyDataSetChanged();
                LoadShareList();
                Toast.makeText(getBaseContext(), "Share Link Deleted.", Toast.LENGTH_SHORT).show();
            }else{
                LoadShareList();
                Toast.makeText(getBaseContext(),"Error Occured In Removing Link. Please Try Again Later!!!",Toast.LENGTH_SHORT).show();
            }
            // Helpers are released once the result is handled.
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgressList(false);
            objRemoveShareLinkTask = null;
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(String tempDat) { // passing the response parameter
            super.onCancelled(tempDat);
            // Both onCancelled variants restore the refresh button and clear the guard, because
            // onPostExecute does not run for a cancelled task.
            showProgressList(false);
            objRemoveShareLinkTask = null;
            session = null;
            objCOAPIFunction = null;
        }
    }
    ///////////////// LOG OUT FROM SERVER FUNCTION //////////////////
    private class LogOutTask extends AsyncTask<Void, Void, Void> {

        /**
         * Calls the server logout; whether it succeeds, fails or throws, local login state is
         * cleared and the activity finishes, and only the toast text differs.
         */
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(objCOAPIFunction.LogOut()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(),"Logout Successfully.",Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("FMT PROFILE",String.valueOf(e.getLocalizedMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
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
    ///////////////// CUSTOM SPINNNER ADAPTER //////////////////
    public class CustomDeviceAdapter extends ArrayAdapter<Vehicle> {

        /**
         * Spinner adapter over the vehicle list; both the closed view and dropdown rows show the
         * vehicle name in the deviceText view of the given layout.
         */
        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomDeviceAdapter(@NonNull Context context, @LayoutRes int resource,@NonNull  List devices) {
            // Passes 0 as the text view id, since every row is built by createItemView rather than
            // by ArrayAdapter's default view.
            super(context, resource, 0, devices);
            mInflater = LayoutInflater.from(context);
            this.mResource = resource;
        }
        @Override
        public View getDropDownView(int position,@Nullable View convertView,@NonNull ViewGroup parent) {

            View view;
            final View itemView = createItemView(position, convertView, parent);
            // Dropdown rows alternate: even positions get colorListV2, odd colorListV, the same
            // parity as the share list rows.
            if (position % 2 == 0) {
                view = itemView;
                view.setBackgroundResource(R.color.colorListV2);
            } else {
                view = itemView;
                view.setBackgroundResource(R.color.colorListV);
            }
            return view;
        }
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView,@NonNull  ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(int position, View convertView, ViewGroup parent) {
            // Reads ArrVehicle directly rather than the adapter's own list; they agree because the
            // adapter was constructed on ArrVehicle. A new view is inflated on every call,
            // ignoring convertView.
            final Vehicle device = ArrVehicle.get(position);
            final View view = mInflater.inflate(mResource, parent, false);

            final TextView tvName = view.findViewById(R.id.deviceText);

            tvName.setText(device.getdeviceName());
            return view;
        }
    }
    /**
     * Same layout and striping as the device adapter but shows the duration labels; the chosen
     * position is mapped to its value through spinnerDurationMap.
     */
    public class CustomDurationAdapter extends ArrayAdapter<String> {

        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomDurationAdapter(@NonNull Context context, @LayoutRes int resource,@NonNull  String[] time) {
            super(context, resource, 0, time);
            mInflater = LayoutInflater.from(context);
            this.mResource = resource;
        }

        @Override
        public View getDropDownView(int position,@Nullable View convertView,@NonNull ViewGroup parent) {

            View view;
            final View itemView = createItemView(position, convertView, parent);
            if (position % 2 == 0) {
                view = itemView;
                view.setBackgroundResource(R.color.colorListV2);
            } else {
                view = itemView;
                view.setBackgroundResource(R.color.colorListV);
            }
            return view;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView,@NonNull  ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(int position, View convertView, ViewGroup parent) {
            // Reads spinnerDurationArray directly, the same array handed to the constructor, so
            // positions match the labels.
            final String time = spinnerDurationArray[position];
            final View view = mInflater.inflate(mResource, parent, false);

            final TextView tvName = view.findViewById(R.id.deviceText);

            tvName.setText(time);
            return view;
        }
    }

}
