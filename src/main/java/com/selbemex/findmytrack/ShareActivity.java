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

public class ShareActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    View btnBack;
    View shareLink;
    View shareUser;
    View shareRoute;
    View sharedList;
    TextView userNameDrawer;
    UserSessionManager session;
    Toast objToast;
    DrawerLayout navDrawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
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
        navigationView.setCheckedItem(R.id.nav_share);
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

        shareLink = findViewById(R.id.shareLink);
        shareLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(ShareLinkActivity.class);
            }
        });
        shareUser = findViewById(R.id.shareUser);
        shareUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(ShareUserActivity.class);
            }
        });
        shareRoute = findViewById(R.id.shareRoute);
        shareRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(ShareRouteActivity.class);
            }
        });
        sharedList = findViewById(R.id.sharedList);
        sharedList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(SharedListActivity.class);
            }
        });
    }

    // The share screens hand these extras back when they return here: ShareLink and ShareUser preselect
    // "deviceName", and "last" / "page" tell goBack where the hub was opened from.
    private void openShareScreen(Class<?> screen) {
        if (UtilityFunctions.isOnline(ShareActivity.this) == 1) {
            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }
            Intent intent = new Intent(ShareActivity.this, screen);
            intent.putExtras(getIntent());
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
        Intent intent;
        if (getIntent().hasExtra("last") && getIntent().getStringExtra("last").equalsIgnoreCase("map")) {
            intent = new Intent(ShareActivity.this, MapActivity.class);
        } else if (getIntent().hasExtra("last") && getIntent().getStringExtra("last").equalsIgnoreCase("list")) {
            intent = new Intent(ShareActivity.this, ListActivity.class);
        } else {
            intent = new Intent(ShareActivity.this, DashboardActivity.class);
            if (getIntent().hasExtra("page")) {
                intent.putExtra("page", getIntent().getStringExtra("page"));
            }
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
        Intent intent = new Intent(ShareActivity.this, screen);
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
        objToast = Toast.makeText(ShareActivity.this, text, Toast.LENGTH_SHORT);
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
                showToast("Already Selected Share.");
            } else if (id == R.id.nav_images) {
                openScreen(ImagesActivity.class);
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
                UtilityFunctions.LogOut(ShareActivity.this, session);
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
