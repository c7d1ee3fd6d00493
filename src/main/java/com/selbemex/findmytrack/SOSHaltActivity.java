/*
 * Displays the user's devices with their halt SOS setting and lets the user turn that setting on
 * or off for each row. On creation, and on each refresh, a LoadSOSList task fetches the server's
 * list and merges it into ArrList; SOSArrayAdapter then renders each entry with a switch and a
 * time field. Flipping a switch starts a ChangeStatusHalt task that sends the device id and time
 * to the server, then reloads the list so the rows match what the server now holds. Both tasks
 * hide the refresh button behind a progress bar while they run. They clear their own activity
 * field when they finish, so the next request can start. A status of 0 from either request stops
 * the tracking services and logs the user out.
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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

import androidnetworking.AndroidNetworking;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.selbemex.findmytrack.util.UtilityFunctions.isOnline;
import static com.selbemex.findmytrack.util.UtilityFunctions.isServiceRunning;
import static com.selbemex.findmytrack.util.UtilityFunctions.stopProcess;

/**
 * Implements the drawer's item listener itself, so onNavigationItemSelected below handles every
 * drawer tap on this screen.
 */
public class SOSHaltActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Backing list shared with the adapter. Only LoadSOSList.onPostExecute replaces its contents,
     * clearing it and refilling it from the task's merged copy.
     */
    ArrayList<HaltNoConnectionDevice> ArrList = new ArrayList<>();
    /**
     * Created lazily on the first non-empty load. It keeps a reference to ArrList, so later loads
     * only need notifyDataSetChanged.
     */
    ArrayAdapter<HaltNoConnectionDevice> adapter = null;
    /**
     * Non-null while a list load is in flight. LoadList uses it as a guard, and the task resets it
     * to null when it completes or is cancelled.
     */
    LoadSOSList taskLoadSOSList = null;

    View btnRefresh;
    LinearLayout listHaltSOS;
    LinearLayout noHaltDeviceLayout;
    ListView deviceListView;
    View mProgressView;
    /**
     * Holds only the most recently started status change. Starting another overwrites the
     * reference, and a navigation away cancels only that one.
     */
    public ChangeStatusHalt objChangeStatus;

    /*Navigation Values*/
    private View btnBack;
    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;

    /**
     * Supplies the name shown in the drawer header, the flag that controls whether the SOS menu
     * item is visible, and the session object passed to the logout helper.
     */
    UserSessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_halt_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Paired with AndroidNetworking.shutDown in onDestroy. The "logOut" tagged request
        // cancelled on every exit path runs through this library.
        AndroidNetworking.initialize(getApplicationContext());
        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);

        // The toggle is attached as a drawer listener below. Its indicator is then disabled, so no
        // hamburger icon appears in the toolbar even though the drawer can still be opened.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar,R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);

        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        // The header TextView is looked up inside the drawer layout, which contains the navigation
        // view and its header.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());

        // Marks the SOS management entry as current, because this screen is reached from that
        // section.
        navigationView.setCheckedItem(R.id.nav_sos_manage);

        // The quick SOS entry is shown only when the session's SOS flag is true; otherwise it is
        // hidden for this visit.
        if(session.getKeySosCheck())
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);

        btnBack = findViewById(R.id.backButton);
        // The toolbar back button leaves through the same cleanup used by the drawer items and the
        // hardware back key: cancel both tasks and any "logOut" request, then return to
        // SOSManageActivity.
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // cancel(true) may interrupt a request that is running. Clearing the field also
                // stops onPostExecute logic from being tied to a screen that is about to finish.
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                // CLEAR_TOP removes activities above an existing SOSManageActivity instead of
                // stacking a new copy on top of this one. finish() then removes this screen as
                // well.
                Intent intent = new Intent(SOSHaltActivity.this,SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);

        // A refresh tap while a load is already running only shows the toast. LoadList returns
        // early, so only one request is in flight.
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Toast.makeText(getBaseContext(),"Refreshing The Halt SOS List.",Toast.LENGTH_SHORT).show();
                LoadList();
            }
        });

        /* Main View*/

        noHaltDeviceLayout = findViewById(R.id.noHaltDeviceLayout);
        listHaltSOS = findViewById(R.id.listHaltSOS);
        deviceListView = findViewById(R.id.deviceListView);

        // isOnline reports connectivity as an int, and 1 means connected. When offline, the list
        // is not fetched and both layouts keep their XML visibility until the user refreshes.
        if(isOnline(SOSHaltActivity.this)==1)
            LoadList();
        else
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts at most one list load at a time. The thread-pool executor lets the load run alongside
     * a ChangeStatusHalt task instead of queuing behind it.
     */
    private void LoadList()
    {
        if (taskLoadSOSList != null)
            return;

        // The new task is stored before it runs, so a second call during the request hits the null
        // check above and does nothing.
        taskLoadSOSList = (LoadSOSList) new LoadSOSList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a new API helper on each call, so each task gets its own instance and drops it when
     * the task ends.
     */
    protected CommonAPIFunctions apiFunctions()
    {
        return new CommonAPIFunctions(getApplicationContext());
    }

    /**
     * Linear search by device id that returns the first match. It returns null for a null or empty
     * list, or when no entry has that id. For example, with rows [A, B] and id "B", it returns the
     * B entry after two comparisons.
     */
    public HaltNoConnectionDevice getDevice(List<HaltNoConnectionDevice> devices, String DeviceId)
    {
        if ((devices != null) && (!devices.isEmpty()))
        {
            for (HaltNoConnectionDevice d : devices)
            {
                // The stored id is the receiver of equals, so a null DeviceId argument just fails
                // to match.
                if (d.getdeviceId().equals(DeviceId))
                    return d;
            }
            return null;
        }
        else
            return null;
    }

    /**
     * Fetches the halt SOS list on a background thread and merges it into a copy of ArrList. Only
     * onPostExecute, which runs on the UI thread, publishes that copy to the shared list.
     */
    private class LoadSOSList extends AsyncTask<Void, Void, ArrayList<HaltNoConnectionDevice>>
    {
        JSONObject json = null;
        JSONArray jsonArray = null;
        /**
         * These fields are initialised when the task is constructed in LoadList, on the UI thread,
         * before any background work starts.
         */
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = apiFunctions();
        /**
         * A copy of the list reference taken at start. The element objects are the same ones
         * ArrList holds, so updates to an existing device change the object the adapter already
         * shows. Devices missing from the reply are never removed, because the merge only adds or
         * updates entries.
         */
        ArrayList<HaltNoConnectionDevice> rows = new ArrayList<>(ArrList);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Hides the refresh button and shows the spinner until onPostExecute or onCancelled
            // calls showProgress(false).
            showProgress(true);
        }

        @Override
        protected ArrayList<HaltNoConnectionDevice> doInBackground(Void... voids)
        {
            try
            {
                // A null reply leaves jsonArray null, so nothing is merged and the current rows
                // are published unchanged.
                json = objCOAPIFunction.getHaltSosList();

                if (json != null)
                {
                    // A status string of "0" is treated as an expired token. jsonArray stays null
                    // on this path, so the loop below is skipped.
                    if (json.getString("status").equalsIgnoreCase("0"))
                    {
                        // Toasts must be shown from the UI thread, so this background step posts
                        // one there.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Both tracking services are stopped before the session is cleared, so
                        // neither keeps running under the logged-out user.
                        if (isServiceRunning(ForegroundService.class, getBaseContext()))
                            stopService(new Intent(getBaseContext(), ForegroundService.class));

                        if (isServiceRunning(BackgroundService.class, getBaseContext()))
                            stopProcess(BackgroundService.class, getBaseContext());

                        // Turns off the foreground upload flag before logout, as the session state
                        // requires.
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }
                    else
                        jsonArray = json.getJSONArray("data");
                }
                else
                    jsonArray = null;

                // Each element must be an object with more than one key and a non-empty deviceId.
                // Anything else is skipped, and the rest of the array is still processed.
                if (jsonArray != null)
                {
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        json = jsonArray.getJSONObject(i);

                        // The length check requires at least two keys, so an element with only a
                        // deviceId is ignored.
                        if (json!=null && json.length() > 1)
                        {
                            try
                            {
                                // JSONObject.getString throws when a key is missing. The inner try
                                // catches that, so one malformed entry is dropped without losing
                                // the others.
                                if(json.getString("deviceId")!=null && !json.getString("deviceId").equalsIgnoreCase(""))
                                {
                                    // Searches the working copy, not ArrList, so an id that
                                    // appears twice in one reply updates the entry that the first
                                    // occurrence added.
                                    HaltNoConnectionDevice d = getDevice(rows, json.getString("deviceId"));
                                    if (d == null)
                                    {
                                        // A usable sosValue must be non-empty and must not be the
                                        // text "null", which getString returns for a JSON null.
                                        // For example,
                                        // {"deviceId":"7","vehicleName":"Van","sosValue":"30"}
                                        // adds an active entry with time "30", while a sosValue of
                                        // null adds an inactive entry with no time.
                                        if(json.getString("sosValue")!=null && !json.getString("sosValue").equalsIgnoreCase("") && !json.getString("sosValue").equalsIgnoreCase("null"))
                                            rows.add(new HaltNoConnectionDevice(json.getString("deviceId"), json.getString("vehicleName"), json.getString("sosValue"), true));
                                        else
                                            rows.add(new HaltNoConnectionDevice(json.getString("deviceId"), json.getString("vehicleName"), null, false));
                                    } else
                                    {
                                        // For a device already listed, the same rule updates it in
                                        // place: a usable value sets it active with that time, and
                                        // anything else sets it inactive and clears the time.
                                        if(json.getString("sosValue")!=null && !json.getString("sosValue").equalsIgnoreCase("") && !json.getString("sosValue").equalsIgnoreCase("null"))
                                        {
                                            d.setStatus(true);
                                            d.setTime(json.getString("sosValue"));
                                        }
                                        else
                                        {
                                            d.setStatus(false);
                                            d.setTime(null);
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                // The return value is not used. onPostExecute publishes the rows field instead of
                // its parameter.
                return ArrList;

            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return ArrList;
        }

        @Override
        protected void onPostExecute(ArrayList<HaltNoConnectionDevice> arrayM)
        {
            // Clearing the running-task field first lets a refresh or a status-change reload start
            // a new load straight away.
            super.onPostExecute(arrayM);
            taskLoadSOSList = null;
            // ArrList is cleared and refilled in place, not replaced, because the adapter holds
            // this same list object.
            ArrList.clear();
            ArrList.addAll(rows);

            if (!ArrList.isEmpty())
            {
                try
                {
                    // The first non-empty load creates the adapter and attaches it. Later loads
                    // only notify, which redraws each row from the updated entries.
                    if (adapter == null)
                    {
                        adapter = new SOSArrayAdapter(getBaseContext(), 0, ArrList);
                        deviceListView.setAdapter(adapter);
                    }
                    else
                        adapter.notifyDataSetChanged();

                    listHaltSOS.setVisibility(View.VISIBLE);
                    noHaltDeviceLayout.setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // With no devices at all, the empty-state layout replaces the list.
                listHaltSOS.setVisibility(View.GONE);
                noHaltDeviceLayout.setVisibility(View.VISIBLE);
            }

            // Releases the per-task helpers, since this task object is not reused after
            // completion.
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Cancellation clears the same state as completion, so a later LoadList call is not
            // blocked by a stale task reference.
            taskLoadSOSList = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(ArrayList<HaltNoConnectionDevice> arrayM)
        {
            // Some platform versions call this variant instead of the no-argument one, so both
            // perform the same reset.
            super.onCancelled(arrayM);
            taskLoadSOSList = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }
    }

    /**
     * The back action first closes an open drawer; only when the drawer is closed does the default
     * back handling run.
     */
    @Override
    public void onBackPressed()
    {
        if(navDrawer.isDrawerOpen(GravityCompat.START))
            navDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Offline taps do nothing except show a toast. The drawer stays open and the method still
        // returns true.
        if(isOnline(SOSHaltActivity.this)==1)
        {
            // Handle navigation view item clicks here.
            int id = item.getItemId();
            // Each destination branch below uses the same exit: cancel both tasks and any "logOut"
            // request, start the target with CLEAR_TOP and NEW_TASK, and finish this screen.
            if (id == R.id.nav_dash)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_logged_devices)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_licenses)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_profile)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_settings)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_maps)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_list)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_replay)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_share == id)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_images == id)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, ImagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_create_alerts == id)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_notifications)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_sos)
            {
                // The quick SOS entry opens a popup over this screen, so the running tasks are not
                // cancelled and the activity is not finished.
                UtilityFunctions objMain = new UtilityFunctions();
                objMain.showPopUpSOS(SOSHaltActivity.this);
            }
            else if (R.id.nav_sos_manage == id)
            {
                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                Intent intent = new Intent(SOSHaltActivity.this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_help == id)
            {
                // The help entry also stays on this screen and only shows an information popup.
                UtilityFunctions objMain = new UtilityFunctions();
                objMain.showPopUpInfo(SOSHaltActivity.this);
            }
            else if (R.id.nav_logout == id)
            {
                // Logout cancels the pending "logOut" request before the helper starts a new one,
                // so two logout calls do not overlap.
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                // Navigation away from this screen and clearing the session are left to the shared
                // helper, which receives this activity and the session.
                UtilityFunctions.LogOut(SOSHaltActivity.this, session);
            }

            // Runs for every online tap, including the popup entries. For destinations that finish
            // the activity, it closes the drawer on a screen that is already going away.
            navDrawer.closeDrawer(GravityCompat.START);
        }
        else
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();

        // Returning true marks the tapped item as selected, even when the device is offline.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:

                // A back key release closes an open drawer; otherwise it leaves through the same
                // cleanup path as the back button and goes to SOSManageActivity.
                if (navDrawer.isDrawerOpen(GravityCompat.START))
                {
                    navDrawer.closeDrawer(GravityCompat.START);
                    return true;
                }
                if (AndroidNetworking.isRequestRunning("logOut"))
                    AndroidNetworking.cancel("logOut");

                if (objChangeStatus != null)
                {
                    objChangeStatus.cancel(true);
                    objChangeStatus = null;
                }

                if (taskLoadSOSList != null)
                {
                    taskLoadSOSList.cancel(true);
                    taskLoadSOSList = null;
                }

                Intent intent = new Intent(SOSHaltActivity.this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Swaps the refresh button and the progress bar. Both tasks call this with true when they
     * start and with false when they end.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // Animated branch. Visibility is set both before and after the fade, so each view ends in
        // the right state even if an animation is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Hides the button at once, so it cannot be tapped while the fade runs.
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);

            // Each call sets a new listener, which replaces the one from an earlier call. A quick
            // show followed by a hide therefore ends on the hide state.
            btnRefresh.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The progress bar mirrors the button: visible and opaque when show is true, gone and
            // transparent otherwise.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else
        {
            // Older platforms have no view animator, so the two views just switch visibility.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds one row per device with its name, id and SOS switch. Active devices show their saved
     * time as text, and inactive ones show a numeric field where the user enters a time.
     */
    class SOSArrayAdapter extends ArrayAdapter<HaltNoConnectionDevice>
    {
        private Context context;
        private List<HaltNoConnectionDevice> ArrList;
        /**
         * Overwritten on each getView call, so it holds the position of the row rendered most
         * recently.
         */
        int pos;

        public SOSArrayAdapter(Context context, int resource, ArrayList<HaltNoConnectionDevice> ArraList)
        {
            super(context, resource, ArraList);
            this.context = context;
            this.ArrList = ArraList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Records the position in the shared field that the switch listener passes to
            // ChangeStatusHalt.
            pos=position;

            // Reads from the list passed to the constructor, which is the activity's ArrList.
            final HaltNoConnectionDevice d = ArrList.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row and does not reuse convertView, so the row starts
            // with its XML defaults before the lines below set it up.
            View rowView = inflater.inflate(R.layout.hault_connection_alert_list_value, null);

            TextView deviceName = rowView.findViewById(R.id.deviceNameTextView);
            TextView deviceId = rowView.findViewById(R.id.deviceIdTextView);
            final TextView ValueText = rowView.findViewById(R.id.ValueText);
            ValueText.setVisibility(View.GONE);

            final EditText ValueEdit = rowView.findViewById(R.id.ValueEdit);
            ValueEdit.setVisibility(View.GONE);
            ValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

            final SwitchCompat statusButton = rowView.findViewById(R.id.statusButton);
            statusButton.setVisibility(View.GONE);

            // Alternates the two background colours by position: even rows such as 0 and 2 get
            // colorListV, and odd rows get colorListV2.
            if (position%2 == 0)
                rowView.setBackgroundResource(R.color.colorListV);
            else
                rowView.setBackgroundResource(R.color.colorListV2);

            deviceName.setText(String.valueOf(d.getdeviceName()));
            deviceId.setText(String.valueOf(d.getdeviceId()));

            // An active device shows its stored time as read-only text. An inactive one shows the
            // empty numeric field where a new time is entered.
            if(d.getStatus() == true)
            {
                ValueText.setText(d.getTime());
                ValueText.setVisibility(View.VISIBLE);
            }
            else
            {
                ValueEdit.setVisibility(View.VISIBLE);
            }

            // The switch is checked before its listener is attached, so setting the initial state
            // does not send a request.
            statusButton.setChecked(d.getStatus());
            statusButton.setVisibility(View.VISIBLE);

            // On each flip while online, this sends a request or rejects the entered time. Every
            // path that sends a request ends in a reload of the list.
            statusButton.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isOnline(SOSHaltActivity.this)==1)
                    {
                        // Disables the switch for 2000 ms so it cannot be flipped again while the
                        // request is going out.
                        statusButton.setEnabled(false);
                        statusButton.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                statusButton.setEnabled(true);
                            }
                        }, 2000);

                        // Turning the switch on requires a time in the field.
                        if(isChecked)
                        {
                            ValueEdit.setError(null);
                            // The field accepts digits only, so any non-empty text parses as a
                            // number.
                            String s = ValueEdit.getText().toString();

                            // Check for a valid time.
                            if (TextUtils.isEmpty(s))
                            {
                                // An empty field flips the switch back off and puts an error on
                                // the field.
                                statusButton.setChecked(false);
                                ValueEdit.setError("Enter Valid Time!!!");
                                ValueEdit.requestFocus();
                            }
                            else if (Double.parseDouble(s)<= 5)
                            {
                                // Times of 5 or less are rejected the same way. For example, "5"
                                // is refused and "6" is sent.
                                statusButton.setChecked(false);
                                ValueEdit.setError("Enter Time Greater Than 5 Min!!!");
                                ValueEdit.requestFocus();
                            }
                            else
                            {
                                // Sends the device id and the entered minutes with value true. The
                                // value flag only chooses the success message shown when the
                                // request completes.
                                objChangeStatus = (ChangeStatusHalt) new ChangeStatusHalt(pos, d.getdeviceId(), s, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        else
                        {
                            // Turning the switch off sends the device's stored time with value
                            // false. For an inactive device that time is null.
                            objChangeStatus = (ChangeStatusHalt) new ChangeStatusHalt(pos, d.getdeviceId(), d.getTime(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else
                        Toast.makeText(getContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                }
            });

            return rowView;
        }
    }

    /**
     * Stops the networking library started in onCreate once this screen is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AndroidNetworking.shutDown();
    }

    /**
     * Sends one SOS change for a single device. It turns the outcome into a status code: the
     * server's status, -1 for no reply or an error, or -2 when offline.
     */
    private class ChangeStatusHalt extends AsyncTask<Void, Void, Integer>
    {
        CommonAPIFunctions objCOAPIFunction;
        UserSessionManager session;
        JSONObject json;
        int rowId;
        String id;
        String time;
        boolean value;

        /**
         * The session and API helper are created here on the UI thread. onPostExecute and the
         * cancel callbacks release them.
         */
        ChangeStatusHalt(int rowId, String id, String time, boolean value)
        {
            this.rowId = rowId;
            this.id = id;
            this.time = time;
            this.value = value;
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = apiFunctions();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            try
            {
                // Connectivity is checked again on the worker thread, because it may have dropped
                // since the switch was flipped.
                if(isOnline(SOSHaltActivity.this)==1)
                {
                    // Only the device id and time are sent. The same call is made for both turning
                    // the setting on and turning it off.
                    json = objCOAPIFunction.createHaltSos(id, time);

                    if (json != null)
                        return json.getInt("status");
                    else
                        return -1;
                }
                else
                {
                    // -2 marks the offline case, and onPostExecute shows the connectivity message
                    // for it.
                    return -2;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // Reached only after an exception, including a reply that has no integer "status". The
            // -1 result then triggers the generic error path.
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer status)
        {
            // Clears the shared reference first, so a cancel on a later navigation does not target
            // this finished task.
            objChangeStatus=null;
            showProgress(false);

            // Status 0 is an expired token: the tracking services are stopped, the session is
            // cleared, and the screen closes.
            if(status==0)
            {
                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                if (isServiceRunning(ForegroundService.class, getBaseContext()))
                    stopService(new Intent(getBaseContext(), ForegroundService.class));

                if (isServiceRunning(BackgroundService.class, getBaseContext()))
                    stopProcess(BackgroundService.class, getBaseContext());

                session.logoutUser();
                finish();
            }
            else if(status==-1)
            {
                // On failure, the list is reloaded so each switch returns to the state the server
                // holds.
                LoadList();
                Toast.makeText(getBaseContext(), "Error Occured. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
            }
            else if(status==-2)
            {
                LoadList();
                Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
            }
            else if(status==1)
            {
                // Any status not matched by these branches only hides the progress bar, without a
                // reload or a message.
                LoadList();

                // The value given to the constructor decides which success message appears.
                if(value)
                    Toast.makeText(getBaseContext(), "SOS Created Successfully.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getBaseContext(), "SOS Removed Successfully.", Toast.LENGTH_SHORT).show();
            }

            // Drops the helpers, since the task object is not reused.
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled()
        {
            // On cancellation, only the activity state is reset. No reload or message follows.
            objChangeStatus=null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(Integer status)
        {
            // Same reset as the no-argument variant, which covers platform versions that call this
            // one instead.
            super.onCancelled(status);
            objChangeStatus=null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }
    }
}
