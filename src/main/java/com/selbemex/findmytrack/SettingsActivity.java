/*
 * Shows and edits per-user settings held by a UserSessionManager. The screen has five seek bars
 * (live refresh, history rate, map zoom and the two upload-service intervals), four switches (map
 * traffic, my location, and the foreground and background upload services) and a navigation drawer
 * to other screens. onCreate attaches the seek-bar listeners first and then calls the bind
 * methods, which read each stored value, write its label and move its bar. Each bind method shares
 * a First flag with its listener so the listener can swallow the progress callback that this move
 * causes. The back button, the back key and most drawer entries cancel any running request tagged
 * "logOut", start the target screen with CLEAR_TOP and NEW_TASK, and finish this one.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

public class SettingsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Source and sink of every setting on this screen. It is built from the application context in
     * onCreate, before any view is filled from it.
     */
    UserSessionManager session;

    /**
     * Each First flag pairs a bind method with its seek-bar listener. While the flag is true, the
     * next onProgressChanged is taken to be the one caused by the bind method's setProgress, and
     * it only clears the flag. This keeps the label built from the stored value rather than one
     * rebuilt from progress: a stored 25 seconds would otherwise show as 20. For history, it also
     * stops that callback from writing the rate back.
     */
    boolean FirstloadFlagLive;
    boolean FirstloadFlagHistory;
    boolean FirstFlagForeService;
    boolean FirstFlagBackService;
    boolean FirstFlagZoom;

    /**
     * The upload switches also gate their service-rate bars: while a switch is on, its bar's label
     * is frozen and its value is not saved.
     */
    SwitchCompat trafficButton, myLocationButton, uploadDetailsToServerToggleFore, uploadDetailsToServerToggleBack;

    TextView userNameDrawer, textViewLive, textViewHistory, textViewFore, textViewBack, textViewZoom;
    DrawerLayout navDrawer;
    NavigationView navigationView;
    private View btnBack;
    /**
     * Bar positions are indexes, not rates. Each bind method and its listener convert between
     * progress and the stored value using their own step and offset.
     */
    AppCompatSeekBar seekBarForeService, seekBarBackService, seekBarLive, seekBarHistory, seekBarZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Networking is set up here and shut down in onDestroy. The isRequestRunning and cancel
        // calls on the "logOut" tag below run between these two points.
        AndroidNetworking.initialize(getApplicationContext());

        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle is synced and registered as a drawer listener, but its indicator is switched
        // off, so it puts no drawer button on the toolbar.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        // The user-name label sits inside the drawer layout and is looked up through it, then
        // filled from the session.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);

        userNameDrawer.setText(session.getKeyName());

        navigationView.setCheckedItem(R.id.nav_settings);

        // The SOS entry is visible only when the session's SOS check is true, so the nav_sos
        // branch below is only reachable then.
        if(session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        this.btnBack = findViewById(R.id.backButton);
        // Back button: any running request tagged "logOut" is cancelled first. The dashboard is
        // then opened, passing on the "page" extra only if this screen received one, and this
        // activity finishes. CLEAR_TOP brings an existing dashboard in the task forward and
        // removes the screens above it.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, DashboardActivity.class);
                if (getIntent().hasExtra("page")) {
                    access.putExtra("page", getIntent().getStringExtra("page"));
                }
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();
            }
        });

        // All five flags start true before any bar can move. The bind calls at the end of onCreate
        // may clear them again.
        FirstloadFlagLive = true;
        FirstloadFlagHistory = true;
        FirstFlagForeService = true;
        FirstFlagBackService = true;
        FirstFlagZoom = true;

        TextView textVVersion = findViewById(R.id.textVVersion);

        // The version label comes from the package's versionName. If the lookup throws, the trace
        // is printed and the label keeps whatever text the layout gave it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textVVersion.setText("VERSION: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textViewLive = findViewById(R.id.textViewLive);
        textViewHistory = findViewById(R.id.textViewHistory);
        textViewFore = findViewById(R.id.textViewFore);
        textViewBack = findViewById(R.id.textViewBack);
        textViewZoom = findViewById(R.id.textViewZoom);

        seekBarForeService = findViewById(R.id.seekBarForeService);
        seekBarBackService = findViewById(R.id.seekBarBackService);
        seekBarLive = findViewById(R.id.seekBarLive);
        seekBarHistory = findViewById(R.id.seekBarHistory);
        seekBarZoom = findViewById(R.id.seekBarZoom);

        trafficButton = findViewById(R.id.trafficButton);
        myLocationButton = findViewById(R.id.myLocationButton);
        uploadDetailsToServerToggleFore = findViewById(R.id.serviceStartForeButton);
        uploadDetailsToServerToggleBack = findViewById(R.id.serviceStartBackButton);

        // Listeners are attached before the bind calls at the end of onCreate, so the bind
        // methods' setProgress calls reach them; the First flags handle exactly that callback.
        seekBarLive.setOnSeekBarChangeListener(new RefreshListener());

        seekBarHistory.setOnSeekBarChangeListener(new HistoryListener());

        seekBarZoom.setOnSeekBarChangeListener(new ZoomListener());

        // Switches get their stored states before their change listeners are attached below, so
        // these setChecked calls start no service and show no toast.
        trafficButton.setChecked(session.getKeyShowTraffic());
        myLocationButton.setChecked(session.getMyPositionToogle());
        uploadDetailsToServerToggleFore.setChecked(session.getUploadToServerFore());

        seekBarForeService.setOnSeekBarChangeListener(new ServiceUpdateForeListener());

        uploadDetailsToServerToggleBack.setChecked(session.getUploadToServerBack());

        seekBarBackService.setOnSeekBarChangeListener(new ServiceUpdateBackListener());

        // Traffic switch: it is disabled for 1000 ms after each change to absorb rapid repeats.
        // The choice is stored only when online. setChecked with the same isChecked changes
        // nothing, so it does not call this listener again. Offline, the session keeps its old
        // value and only a toast is shown.
        trafficButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                trafficButton.setEnabled(false);
                trafficButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trafficButton.setEnabled(true);
                    }
                }, 1000);
                // isOnline is compared with 1; any other result is handled as offline.
                if (UtilityFunctions.isOnline(SettingsActivity.this) == 1) {
                    if (isChecked) {
                        session.setKeyShowTraffic(true);
                        Toast.makeText(getBaseContext(), "Traffic On Map Enabled...", Toast.LENGTH_SHORT).show();
                    } else {
                        session.setKeyShowTraffic(false);
                        Toast.makeText(getBaseContext(), "Traffic On Map Disabled...", Toast.LENGTH_SHORT).show();
                    }
                    trafficButton.setChecked(isChecked);
                } else {
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Same pattern as the traffic switch, with the choice stored through setMyPostionToggle.
        myLocationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                myLocationButton.setEnabled(false);
                myLocationButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myLocationButton.setEnabled(true);
                    }
                }, 1000);
                if (UtilityFunctions.isOnline(SettingsActivity.this) == 1) {
                    if (isChecked) {
                        session.setMyPostionToggle(true);
                        Toast.makeText(getBaseContext(), "My Location On Map Enabled...", Toast.LENGTH_SHORT).show();
                    } else {
                        session.setMyPostionToggle(false);
                        Toast.makeText(getBaseContext(), "My Location On Map Disabled...", Toast.LENGTH_SHORT).show();
                    }
                    myLocationButton.setChecked(isChecked);
                } else {
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Background upload switch. Turning it on calls getbatteryOptimizations, starts
        // BackgroundService only when isServiceRunning reports it stopped, then stores true.
        // Turning it off stops the service through stopProcess if it is running, then stores
        // false. Any exception stores the opposite of the request and shows an error toast.
        uploadDetailsToServerToggleBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                uploadDetailsToServerToggleBack.setEnabled(false);
                uploadDetailsToServerToggleBack.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadDetailsToServerToggleBack.setEnabled(true);
                    }
                }, 1000);

                if (UtilityFunctions.isOnline(SettingsActivity.this) == 1) {
                    if (isChecked) {
                        try {
                            // If getbatteryOptimizations or startService throws, the catch records
                            // the background upload as off, even though the user asked for on.
                            UtilityFunctions.getbatteryOptimizations(SettingsActivity.this);
                            if (!UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                Intent serviceIntent = new Intent(getBaseContext(), BackgroundService.class);
                                startService(serviceIntent);
                            }
                            session.setUploadToServerBack(true);
                            Toast.makeText(getBaseContext(), "Uploading Location Details To Server In Background Enabled...", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            session.setUploadToServerBack(false);
                            Toast.makeText(getBaseContext(), "Error Occured. Please Try Again Later.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                            }
                            Toast.makeText(getBaseContext(), "Uploading Location Details To Server In Background Disabled...", Toast.LENGTH_SHORT).show();
                            session.setUploadToServerBack(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            session.setUploadToServerBack(true);
                            Toast.makeText(getBaseContext(), "Error Occured. Please Try Again Later.", Toast.LENGTH_SHORT).show();
                        }

                    }
                    // The switch is set to what the session now holds. After an exception this
                    // differs from isChecked, so the switch flips back and this listener runs
                    // again for the restored state. That second run repeats the online check and
                    // the matching start or stop steps.
                    uploadDetailsToServerToggleBack.setChecked(session.getUploadToServerBack());
                } else {
                    // Offline, nothing is started or stopped and the switch is reset to the stored
                    // state. If that state differs, this listener is called once more, finds
                    // itself offline again and sets the same state, which ends the chain.
                    buttonView.setChecked(session.getUploadToServerBack());
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Foreground upload switch: same flow as the background one, except that stopping uses
        // stopService with an Intent for ForegroundService instead of stopProcess.
        uploadDetailsToServerToggleFore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                uploadDetailsToServerToggleFore.setEnabled(false);

                uploadDetailsToServerToggleFore.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadDetailsToServerToggleFore.setEnabled(true);
                    }
                }, 1000);

                if (UtilityFunctions.isOnline(SettingsActivity.this) == 1) {
                    if (isChecked) {
                        try {
                            UtilityFunctions.getbatteryOptimizations(SettingsActivity.this);
                            if (!UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                Intent serviceIntent = new Intent(getBaseContext(), ForegroundService.class);
                                startService(serviceIntent);
                            }
                            session.setUploadToServerFore(true);
                            Toast.makeText(getBaseContext(), "Uploading Location Details To Server In Foreground Enabled...", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            session.setUploadToServerFore(false);
                            Toast.makeText(getBaseContext(), "Error Occured. Please Try Again Later.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                Intent foregroundServiceIntent = new Intent(getBaseContext(), ForegroundService.class);
                                stopService(foregroundServiceIntent);
                            }
                            Toast.makeText(getBaseContext(), "Uploading Location Details To Server In Foreground Disabled...", Toast.LENGTH_SHORT).show();
                            session.setUploadToServerFore(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            session.setUploadToServerFore(true);
                            Toast.makeText(getBaseContext(), "Error Occured. Please Try Again Later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Re-syncs the switch with the session. After an exception this re-enters the
                    // listener with the restored state, just as the background switch does.
                    uploadDetailsToServerToggleFore.setChecked(session.getUploadToServerFore());
                } else {
                    buttonView.setChecked(session.getUploadToServerFore());
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Bind calls come last so that every view field and listener they touch is already
        // assigned. Each one may clear its First flag.
        bindRefreshRate();

        bindForeServiceUpdateRate();

        bindBackServiceUpdateRate();

        bindHistoryRate();

        bindZoomLevel();

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed is the default back
        // behaviour used.
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        // Drawer selections act only when online. Offline, only a toast is shown and the drawer
        // stays open. true is returned in both cases, so NavigationView shows the tapped item as
        // selected.
        if (UtilityFunctions.isOnline(SettingsActivity.this) == 1) {
            int menuItemId = menuItem.getItemId();

            if (menuItemId == R.id.nav_dash) {

                // Every screen change here cancels a running "logOut" request before leaving, as
                // the back button does. Unlike the back button, no "page" extra is passed on.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, DashboardActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_logged_devices) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, LoggedDevicesActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_licenses) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, LicensesActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_profile) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, MyProfileActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_settings) {

                // Settings is this screen, so nothing is started; the drawer is still closed
                // further down.
                Toast.makeText(getBaseContext(), "Already Selected Settings.", Toast.LENGTH_SHORT).show();

            } else if (menuItemId == R.id.nav_maps) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, MapActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_list) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, ListActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_replay) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, ReplayActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (R.id.nav_share == menuItemId) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, ShareActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (R.id.nav_images == menuItemId) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, ImagesActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (R.id.nav_create_alerts == menuItemId) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, CreateAlertsActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_notifications) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, NotificationActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (menuItemId == R.id.nav_sos) {

                // SOS and help show pop-ups over this screen and do not finish it.
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(SettingsActivity.this);

            } else if (R.id.nav_sos_manage == menuItemId) {

                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                Intent access = new Intent(SettingsActivity.this, SOSManageActivity.class);
                access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(access);
                finish();

            } else if (R.id.nav_help == menuItemId) {

                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(SettingsActivity.this);

            } else if (R.id.nav_logout == menuItemId) {

                // Logout cancels any running "logOut" request, then hands the activity and the
                // session to UtilityFunctions.LogOut. This screen does not finish itself here.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                UtilityFunctions.LogOut(SettingsActivity.this, session);
            }
            // Runs after every online selection, including the branches that have already called
            // finish.
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
        return true;

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed here. An open drawer is closed; otherwise the same dashboard
        // return as the back button runs, including the "page" extra. Returning true means
        // super.onKeyUp is never reached for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (navDrawer.isDrawerOpen(GravityCompat.START)) {
                navDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }
            Intent access = new Intent(SettingsActivity.this, DashboardActivity.class);
            if (getIntent().hasExtra("page")) {
                access.putExtra("page", getIntent().getStringExtra("page"));
            }
            access.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            access.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(access);
            finish();
            return true;
        }

        // Keys other than back keep the default handling.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The foreground rate is stored in seconds on a 20-second step, with progress = rate / 20 - 1.
     * For example, "60" gives 60 / 20 - 1 = 2, and the listener maps 2 back to (2 + 1) * 20 = 60.
     * Integer division drops any remainder: "70" shows "70 Seconds" but puts the bar at 2. With
     * nothing stored, "20" is saved at progress 0. A non-numeric value makes parseInt throw; the
     * catch prints it and leaves the label and bar as they were.
     */
    public void bindForeServiceUpdateRate() {
        try {
            if (session.getUploadToServerForeRate() != null) {
                int refreshRate = (Integer.parseInt(session.getUploadToServerForeRate()));
                textViewFore.setText(Integer.toString(refreshRate) + " Seconds");
                int value = (refreshRate / 20) - 1;
                seekBarForeService.setProgress(value);
                // For a bar still at 0, setProgress(0) raises no change callback. The flag is
                // therefore cleared here, so the user's first move is not swallowed.
                if(value == 0) {
                    FirstFlagForeService = false;
                }
            } else {
                session.setUploadToServerForeRate("20");
                seekBarForeService.setProgress(0);
                textViewFore.setText("20 Seconds");
                FirstFlagForeService = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps progress p to (p + 1) * 20 seconds. While the foreground switch is on, the label is
     * left alone and nothing is saved; touching the bar only shows a toast asking the user to turn
     * the service off first.
     */
    private class ServiceUpdateForeListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Last rate computed by this listener. onStopTrackingTouch recomputes it from the bar
         * before saving, so an earlier value is never written.
         */
        int refreshRate;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!uploadDetailsToServerToggleFore.isChecked()) {
                if (!FirstFlagForeService) {
                    refreshRate = progress + 1;
                    refreshRate = refreshRate * 20;
                    textViewFore.setText(Integer.toString(refreshRate) + " Seconds");
                } else {
                    FirstFlagForeService = false;
                }
            } else {
                // With the switch on, a pending first-callback skip is still used up here, so it
                // cannot swallow a later move.
                FirstFlagForeService = false;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (uploadDetailsToServerToggleFore.isChecked()) {
                Toast.makeText(getBaseContext(), "Please First Disable Upload GPS Deatils Service.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!uploadDetailsToServerToggleFore.isChecked()) {
                // This saves the value the bar stands at, so a tap that does not move it keeps it.
                refreshRate = (seekBar.getProgress() + 1) * 20;
                // Saved as a decimal string, the form bindForeServiceUpdateRate parses back.
                session.setUploadToServerForeRate("" + refreshRate);
                Toast.makeText(getBaseContext(), "Setting Saved!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The background rate is stored in seconds but shown in minutes on a 5-minute step. For
     * example, "600" gives 600 / 60 = 10 minutes and progress 10 / 5 - 1 = 1, and the listener
     * saves (1 + 1) * 5 * 60 = 600. Seconds that are not a multiple of 300 are cut down by both
     * integer divisions. With nothing stored, 300 seconds is saved at progress 0.
     */
    public void bindBackServiceUpdateRate() {
        try {
            if (session.getUploadToServerBackRate() != null) {
                int refreshRate = (Integer.parseInt(session.getUploadToServerBackRate()) / 60);
                textViewBack.setText(Integer.toString(refreshRate) + " Minutes");
                int value = (refreshRate / 5) - 1;
                seekBarBackService.setProgress(value);
                if(value == 0) {
                    FirstFlagBackService = false;
                }
            } else {
                session.setUploadToServerBackRate("300");
                seekBarBackService.setProgress(0);
                textViewBack.setText("5 Minute");
                FirstFlagBackService = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same gating as the foreground listener, on a 5-minute step, converted to seconds before
     * saving.
     */
    private class ServiceUpdateBackListener implements SeekBar.OnSeekBarChangeListener {

        int refreshRate;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!uploadDetailsToServerToggleBack.isChecked()) {
                if (!FirstFlagBackService) {
                    refreshRate = progress + 1;
                    refreshRate = refreshRate * 5;
                    textViewBack.setText(Integer.toString(refreshRate) + " Minutes");
                    // refreshRate ends here in seconds, but only the value onStopTrackingTouch
                    // computes is written to the session.
                    refreshRate = refreshRate * 60;
                } else {
                    FirstFlagBackService = false;
                }
            } else {
                FirstFlagBackService = false;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (uploadDetailsToServerToggleBack.isChecked()) {
                Toast.makeText(getBaseContext(), "Please First Disable Upload GPS Deatils Service.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!uploadDetailsToServerToggleBack.isChecked()) {
                // Progress to seconds: progress 0 saves 300, and progress 2 saves 3 * 5 * 60 =
                // 900.
                refreshRate = (seekBar.getProgress() + 1) * 5 * 60;
                session.setUploadToServerBackRate("" + refreshRate);
                Toast.makeText(getBaseContext(), "Setting Saved!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Zoom is stored as an int, and getDefaultZoom returning -1 takes the default branch. Progress
     * is zoom - 2, so 15 sits at progress 13 and the listener's progress + 2 maps it back. The
     * default branch saves 15 and moves the bar to 13; any callback from that move finds the flag
     * still set and clears it, and the line after clears it anyway.
     */
    public void bindZoomLevel() {
        try {
            if (session.getDefaultZoom() != -1) {
                int zoomValue = session.getDefaultZoom();
                textViewZoom.setText(String.valueOf(zoomValue));
                int value = zoomValue - 2;
                seekBarZoom.setProgress(value);
                if(value == 0) {
                    FirstFlagZoom = false;
                }
            } else {
                session.setKeyDefaultZoom(15);
                seekBarZoom.setProgress(13);
                textViewZoom.setText("15");
                FirstFlagZoom = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Zoom is not gated by any switch. It is saved when the drag ends, as the value the bar stands
     * at.
     */
    private class ZoomListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Last zoom level computed from the bar; it is recomputed from the bar's progress before
         * being saved.
         */
        int refreshRate;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // The first callback, caused by bindZoomLevel's setProgress, only clears the flag and
            // leaves the label it wrote.
            if (!FirstFlagZoom) {
                refreshRate = i + 2;
                textViewZoom.setText(refreshRate + "");
            } else {
                FirstFlagZoom = false;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            refreshRate = seekBar.getProgress() + 2;
            session.setKeyDefaultZoom(refreshRate);
            Toast.makeText(getBaseContext(), "Setting Saved! ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Live refresh is in seconds on a 10-second step, with progress = rate / 10 - 1. For example,
     * "20" gives progress 1, and the listener maps 1 back to (1 + 1) * 10 = 20. This bar is not
     * gated by any switch.
     */
    public void bindRefreshRate() {
        try {
            if (session.getRefreshrate() != null) {
                int refreshRate = (Integer.parseInt(session.getRefreshrate()));
                textViewLive.setText(Integer.toString(refreshRate) + " Seconds");
                int value = (refreshRate / 10) - 1 ;
                seekBarLive.setProgress(value);
                if(value == 0) {
                    FirstloadFlagLive = false;
                }
            } else {
                // The default of 20 seconds is saved and the bar set to 1, the progress that maps
                // back to 20.
                session.setRefreshrate("20");
                seekBarLive.setProgress(1);
                textViewLive.setText("20 Seconds");
                FirstloadFlagLive = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * History rate is in milliseconds on a 10 ms step, using the same formula. "100" gives
     * progress 9, and 9 maps back to (9 + 1) * 10 = 100, which is also the default saved when
     * nothing is stored.
     */
    public void bindHistoryRate() {
        try {
            if (session.getHistoryRate() != null) {
                int refreshRate = (Integer.parseInt(session.getHistoryRate()));
                textViewHistory.setText(Integer.toString(refreshRate) + " MilliSeconds");
                int value = (refreshRate / 10) - 1 ;
                seekBarHistory.setProgress(value);
                if(value == 0) {
                    FirstloadFlagHistory = false;
                }
            } else {
                session.setHistoryRate("100");
                seekBarHistory.setProgress(9);
                textViewHistory.setText("100 MilliSeconds");
                FirstloadFlagHistory = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only updates the label while dragging. The rate is written once, in onStopTrackingTouch,
     * from the bar's final progress.
     */
    private class RefreshListener implements SeekBar.OnSeekBarChangeListener {

        int refreshRate;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!FirstloadFlagLive) {
                refreshRate = progress + 1;
                refreshRate = refreshRate * 10;
                textViewLive.setText(Integer.toString(refreshRate) + " Seconds");
            } else {
                FirstloadFlagLive = false;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            refreshRate = (seekBar.getProgress() + 1) * 10;
            session.setRefreshrate(Integer.toString(refreshRate));
            Toast.makeText(getBaseContext(), "Setting Saved!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the other listeners, this one writes the history rate to the session on every
     * progress change after the skipped first callback, whatever fromUser says.
     * onStopTrackingTouch only shows the toast.
     */
    private class HistoryListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!FirstloadFlagHistory) {
                int refreshRate = progress + 1;
                refreshRate = refreshRate * 10;
                session.setHistoryRate(Integer.toString(refreshRate));
                textViewHistory.setText(Integer.toString(refreshRate) + " MilliSeconds");
            } else {
                FirstloadFlagHistory = false;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Toast.makeText(getBaseContext(), "Setting Saved!", Toast.LENGTH_SHORT).show();
        }
    }

    protected void onDestroy() {
        // Shuts down the networking started in onCreate before the activity is torn down.
        AndroidNetworking.shutDown();
        super.onDestroy();
    }
}
