package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;

import com.selbemex.findmytrack.util.UtilityFunctions;

public class ImagesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    View btnBack;
    View captureImages;
    View viewImages;
    TextView userNameDrawer;
    UserSessionManager session;
    Toast objToast;
    DrawerLayout navDrawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        AndroidNetworking.initialize(getApplicationContext());
        session = new UserSessionManager(getApplicationContext());
        navDrawer = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, navDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        actionBarDrawerToggle.syncState();
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(actionBarDrawerToggle);
        navigationView.setNavigationItemSelectedListener(this);
        userNameDrawer = (TextView) findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        navigationView.setCheckedItem(R.id.nav_images);
        if (session.getKeySosCheck())
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);

        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
            }
        });

        captureImages = findViewById(R.id.captureImages);
        captureImages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openImageScreen(CaptureImageActivity.class);
            }
        });
        viewImages = findViewById(R.id.viewImages);
        viewImages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openImageScreen(ViewImagesActivity.class);
            }
        });
    }

    // CaptureImageActivity and ViewImagesActivity hand "page" back here on their back button.
    private void openImageScreen(Class<?> screen) {
        if (UtilityFunctions.isOnline(ImagesActivity.this) == 1) {
            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }
            Intent intent = new Intent(ImagesActivity.this, screen);
            if (getIntent().hasExtra("page")) {
                intent.putExtra("page", getIntent().getStringExtra("page"));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            showToast("No Connectivity!!!");
        }
    }

    private void goBack() {
        if (AndroidNetworking.isRequestRunning("logOut")) {
            AndroidNetworking.cancel("logOut");
        }
        Intent intent = new Intent(ImagesActivity.this, DashboardActivity.class);
        if (getIntent().hasExtra("page")) {
            intent.putExtra("page", getIntent().getStringExtra("page"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void openScreen(Class<?> screen) {
        if (AndroidNetworking.isRequestRunning("logOut")) {
            AndroidNetworking.cancel("logOut");
        }
        Intent intent = new Intent(ImagesActivity.this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showToast(String text) {
        if (objToast != null) {
            objToast.cancel();
            objToast = null;
        }
        objToast = Toast.makeText(ImagesActivity.this, text, Toast.LENGTH_SHORT);
        objToast.show();
    }

    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START))
            navDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (UtilityFunctions.isOnline(this) == 1) {
            int id = item.getItemId();
            if (id == R.id.nav_dash) {
                openScreen(DashboardActivity.class);
            } else if (id == R.id.nav_logged_devices) {
                openScreen(LoggedDevicesActivity.class);
            } else if (id == R.id.nav_licenses) {
                openScreen(LicensesActivity.class);
            } else if (id == R.id.nav_profile) {
                openScreen(MyProfileActivity.class);
            } else if (id == R.id.nav_settings) {
                openScreen(SettingsActivity.class);
            } else if (id == R.id.nav_maps) {
                openScreen(MapActivity.class);
            } else if (id == R.id.nav_list) {
                openScreen(ListActivity.class);
            } else if (id == R.id.nav_replay) {
                openScreen(ReplayActivity.class);
            } else if (id == R.id.nav_share) {
                openScreen(ShareActivity.class);
            } else if (id == R.id.nav_images) {
                showToast("Already Selected Images.");
            } else if (id == R.id.nav_create_alerts) {
                openScreen(CreateAlertsActivity.class);
            } else if (id == R.id.nav_notifications) {
                openScreen(NotificationActivity.class);
            } else if (id == R.id.nav_sos) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(this);
            } else if (id == R.id.nav_sos_manage) {
                openScreen(SOSManageActivity.class);
            } else if (id == R.id.nav_help) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(this);
            } else if (id == R.id.nav_logout) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                UtilityFunctions.LogOut(ImagesActivity.this, session);
            }
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            showToast("No Connectivity!!!");
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        AndroidNetworking.shutDown();
        try {
            FindMyTrack.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
