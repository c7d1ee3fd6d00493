/*
 * Runs the screen for configuring SOS. A switch stores the SOS flag in the user session, shows or
 * hides the drawer's SOS item, and asks for SMS permission when SOS is switched on. Four rows open
 * SOS sub-screens, and the navigation drawer moves to other screens only while a network is
 * available. The back button and the back key return to the dashboard and forward the "page"
 * extra. Logout stops the tracking services, clears the upload flag, and runs `LogOutTask` on a
 * thread pool. That task always clears the local session and finishes this screen, whether or not
 * the server call succeeds.
 */
package com.selbemex.findmytrack;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

public class SOSManageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * The logout task currently running, or null. Only `LogOut` sets it. The back button, the back
     * key, logout and every drawer item that leaves the screen cancel it and set it to null before
     * continuing.
     */
    LogOutTask objLogOutTask;
    /**
     * Request code passed with the SEND_SMS permission request each time the SOS switch is turned
     * on.
     */
    private final int REQUEST_PERMISSION_SEND_SMS = 1;

    /**
     * Session created in `onCreate` from the application context. It supplies the drawer's user
     * name and holds the SOS flag that the switch reads and writes. `LogOutTask` creates its own
     * separate instance.
     */
    UserSessionManager session;

    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;
    SwitchCompat sosEnableButton;

    private View btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_manage_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // `getSupportActionBar()` is non-null here only because the toolbar was installed on the
        // line above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle syncs with the drawer first and then has its indicator turned off. It stays
        // registered as a drawer listener, but the toolbar shows no drawer icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(SOSManageActivity.this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        // The name view lives inside the drawer's header, so it is looked up through the drawer
        // layout. It shows the name stored in the session.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());

        // Highlights this screen's own entry in the drawer, so selecting it again only shows a
        // toast.
        navigationView.setCheckedItem(R.id.nav_sos_manage);

        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any pending logout is cancelled before leaving, so the task does not keep
                // running against a finished screen.
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, DashboardActivity.class);

                // The dashboard receives the same "page" value this screen was started with. When
                // the extra is absent, none is added.
                if (getIntent().hasExtra("page")) {
                    intent.putExtra("page", getIntent().getStringExtra("page"));
                }

                // With CLEAR_TOP, any activities stacked above an existing dashboard instance are
                // removed. `finish()` then drops this screen either way.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        // At startup the drawer's SOS item is shown only when SOS is enabled in the session.
        if (session.getKeySosCheck())
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);

        sosEnableButton = findViewById(R.id.sosEnableButton);
        // The stored state is applied before the listener is attached. This keeps the initial
        // `setChecked` from firing the listener, which would show a toast and request permission
        // on every launch.
        sosEnableButton.setChecked(session.getKeySosCheck());
        sosEnableButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The switch is disabled for 1000 ms after each change, then re-enabled by a
                // runnable posted on the view itself. This limits rapid repeated toggles.
                sosEnableButton.setEnabled(false);
                sosEnableButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sosEnableButton.setEnabled(true);
                    }
                }, 1000);

                // The flag is saved before the UI updates. Turning on shows "Enabled SOS",
                // requests SEND_SMS and shows a red, visible drawer item. Turning off shows
                // "Disabled SOS" and a gray item, which is then hidden.
                session.setKeySosCheck(isChecked);
                if (isChecked) {
                    Toast.makeText(getBaseContext(), "Enabled SOS", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(SOSManageActivity.this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_PERMISSION_SEND_SMS);
                    navigationView.getMenu().findItem(R.id.nav_sos).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.sos_button_red, null)).setVisible(true);
                } else {
                    Toast.makeText(getBaseContext(), "Disabled SOS", Toast.LENGTH_SHORT).show();
                    navigationView.getMenu().findItem(R.id.nav_sos).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.sos_button_gray, null)).setVisible(false);
                }
            }
        });

        // Each of the four SOS rows opens its sub-screen with CLEAR_TOP and NEW_TASK, then
        // finishes this screen. Unlike the drawer paths, these handlers do not cancel a pending
        // logout task and need no network.
        LinearLayout haltSOSLayout = findViewById(R.id.haltSOS);
        haltSOSLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent obj = new Intent(SOSManageActivity.this, SOSHaltActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();
            }
        });

        LinearLayout noNetworkSOSLayout = findViewById(R.id.noNetworkSOS);
        noNetworkSOSLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent obj = new Intent(SOSManageActivity.this, SOSNoNetworkActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();
            }
        });

        LinearLayout broadList = findViewById(R.id.broadList);
        broadList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent obj = new Intent(SOSManageActivity.this, SOSBroadcastListActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();
            }
        });

        final LinearLayout timeBasedLayout = findViewById(R.id.timeBasedSOS);
        timeBasedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent obj = new Intent(SOSManageActivity.this, SOSTimeBasedActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {

        // An open drawer absorbs the back press. Otherwise default back handling applies.
        if (navDrawer.isDrawerOpen(GravityCompat.START))
            navDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * Every selection is first gated on `isOnline()`; offline, only a toast is shown and the
     * drawer stays open. Items that leave the screen cancel any logout task, start their target
     * with CLEAR_TOP and NEW_TASK, and finish this screen. Returning true marks the item as
     * handled in all cases.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        if (isOnline()) {
            if (item.getItemId() == R.id.nav_dash) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                // Unlike the back button, this route to the dashboard does not forward the "page"
                // extra.
                Intent intent = new Intent(SOSManageActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (item.getItemId() == R.id.nav_logged_devices) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (item.getItemId() == R.id.nav_licenses) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent obj = new Intent(SOSManageActivity.this, LicensesActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();

            } else if (item.getItemId() == R.id.nav_profile) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent obj = new Intent(SOSManageActivity.this, MyProfileActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();

            } else if (item.getItemId() == R.id.nav_settings) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (item.getItemId() == R.id.nav_maps) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (item.getItemId() == R.id.nav_list) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (item.getItemId() == R.id.nav_replay) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (R.id.nav_share == item.getItemId()) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent obj = new Intent(SOSManageActivity.this, ShareActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();

            } else if (R.id.nav_images == item.getItemId()) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent obj = new Intent(SOSManageActivity.this, ImagesActivity.class);
                obj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                obj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(obj);
                finish();

            } else if (R.id.nav_create_alerts == item.getItemId()) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (item.getItemId() == R.id.nav_notifications) {

                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                Intent intent = new Intent(SOSManageActivity.this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (item.getItemId() == R.id.nav_sos) {

                // The SOS and help items only open pop-ups, so this screen stays in place.
                UtilityFunctions objUF = new UtilityFunctions();
                objUF.showPopUpSOS(SOSManageActivity.this);

            } else if (R.id.nav_sos_manage == item.getItemId()) {

                Toast.makeText(getBaseContext(), "Already Selected Configure SOS.", Toast.LENGTH_SHORT).show();

            } else if (R.id.nav_help == item.getItemId()) {

                UtilityFunctions objUF = new UtilityFunctions();
                objUF.showPopUpInfo(SOSManageActivity.this);

            } else if (R.id.nav_logout == item.getItemId()) {

                // An earlier logout task is cancelled before `LogOut` starts a new one, so at most
                // one is referenced at a time.
                if (objLogOutTask != null) {
                    objLogOutTask.cancel(true);
                    objLogOutTask = null;
                }

                LogOut();
            }

            // Reached for every item while online, including the pop-up items and any id not
            // listed above. Those unlisted ids only close the drawer.
            navDrawer.closeDrawer(GravityCompat.START);
        } else
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();

        return true;
    }

    protected boolean isOnline() {

        // `getActiveNetworkInfo()` returns null when no network is active, which yields false. A
        // network that is still connecting counts as online, so a Wi-Fi link that is still
        // associating passes this check.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        // An open drawer is closed first. Otherwise the back key is handled on release the same
        // way as the back button: cancel logout, return to the dashboard with the "page" extra,
        // and finish.
        if (key == KeyEvent.KEYCODE_BACK && navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
            return true;
        }
        if (key == KeyEvent.KEYCODE_BACK) {
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }

            Intent intent = new Intent(SOSManageActivity.this, DashboardActivity.class);
            if (getIntent().hasExtra("page"))
                intent.putExtra("page", getIntent().getStringExtra("page"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyUp(key, event);
    }

    /**
     * Stops the foreground service through `stopService` and the background one through
     * `UtilityFunctions.stopProcess`, each only if it is running. It then disables foreground
     * upload and starts the server logout.
     */
    private void LogOut() {
        try {
            // Check Services status
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {

                Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                stopService(intent);

            }
            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {

                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());

            }
            session.setUploadToServerFore(false);

            // `executeOnExecutor` returns the task itself, so the cast is what stores the running
            // task for later cancellation. The thread-pool executor runs it alongside other tasks
            // rather than on the serial default executor.
            objLogOutTask = (LogOutTask) new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // If anything above threw, the stop-and-reset steps are repeated, since the failure
            // may have come partway through them. The user is then logged out locally without the
            // server call, and the screen finishes.
            e.printStackTrace();

            // Check Services status
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {

                Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                stopService(intent);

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
     * Performs the server logout off the UI thread. Its session and API helper are built in the
     * constructor, which `LogOut` calls on the UI thread, using the application context so they do
     * not hold this activity.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Void> {

        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;

        LogOutTask() {
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... Params) {
            try {
                // Each of the three outcomes ends the same way: success, a false result, or an
                // exception. The local session is cleared and the screen is finished, and only the
                // toast text differs.
                if (objCOAPIFunction.LogOut()) {
                    // Toasts must be shown from the UI thread, so each message is posted through
                    // `runOnUiThread` from this background thread.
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
                // `String.valueOf` turns a null exception message into the text "null", so the log
                // call always receives a string.
                Log.d("FMT PROFILE", String.valueOf(e.getLocalizedMessage()));

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                    }
                });
                session.logoutUser();
                finish();
            }

            // The helpers are dropped once the call finishes. No result is produced and no
            // `onPostExecute` runs afterwards.
            session = null;
            objCOAPIFunction = null;

            return null;
        }
    }

}
