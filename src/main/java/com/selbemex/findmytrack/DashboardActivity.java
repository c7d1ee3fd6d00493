/*
 * Runs the app's dashboard: a screen of tiles split over two pages, plus a navigation drawer, that
 * sends the user on to the app's other screens. When the device is online, most tiles and drawer
 * items stop the four tagged network requests this screen may have in flight, then open another
 * activity and finish this one. On creation it reads the session and requests an
 * unread-notification count for the badge. When launched with a "login" extra, it also calls
 * checkLicences, whose callback writes licence state into the session and then reaches
 * StartServices, either directly or through showPopUp. StartServices starts or stops the
 * foreground and background services to match two session flags. The visible page travels as a
 * "page" string extra, both into this screen and out to the screens its tiles open.
 */
package com.selbemex.findmytrack;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Session store that supplies the user's id, token, name and settings, and receives what
     * applySettings and checkLicences write. It is created in onCreate before anything reads it.
     */
    UserSessionManager session;
    DrawerLayout navDrawer;
    TextView userNameDrawer;
    NavigationView navigationView;
    View notifyButton;
    /**
     * Exactly one of the two pages is visible at a time. The visible one decides the "page" extra
     * passed to the next screen and what the back key does in onKeyUp.
     */
    LinearLayout page1, page2;
    /**
     * The one toast currently on screen. Every handler cancels it and clears the field before
     * making a new one, so a new message replaces the old one instead of queuing behind it.
     */
    Toast objToast;
    /**
     * Badge that shows the unread count. It stays hidden unless the count request reports a
     * positive number.
     */
    TextView noticationsCount;
    /**
     * Dialog that onDestroy dismisses if it is still non-null and showing when the activity is
     * destroyed.
     */
    Dialog ServicePopup;
    /**
     * Set to true only by applySettings, when the launching intent has a "login" extra. The
     * licence callbacks read it to decide whether an unset refresh rate should go through
     * showPopUp before the services start.
     */
    boolean firstLoad = false;

    /**
     * Builds the screen in a fixed order: toolbar, then session, then networking, then settings,
     * then drawer, then pages. It then starts the notification-count request and attaches a click
     * listener to every tile. applySettings must come after the session and the networking library
     * exist, because it reads the session and may post the licence request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the default activity title so the toolbar shows only what its layout holds.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The application context is used, so the session object does not hold on to this activity
        // after it finishes.
        session = new UserSessionManager(getApplicationContext());
        // The networking library has to be initialised before any request below, including the
        // licence request that applySettings may post.
        AndroidNetworking.initialize(getApplicationContext());
        applySettings();
        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer. syncState sets the icon to
        // match whether the drawer is open now, and registering the toggle as a drawer listener
        // keeps the icon in step later.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, navDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        actionBarDrawerToggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(actionBarDrawerToggle);
        // Taps on drawer items are routed to onNavigationItemSelected on this activity.
        navigationView.setNavigationItemSelectedListener(this);
        userNameDrawer = navDrawer.findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        // Marks Home as the current item in the drawer, since this screen is Home.
        navigationView.setCheckedItem(R.id.nav_dash);
        // The SOS drawer item is shown only when the session's SOS flag is true, and hidden in
        // every other case.
        if(session.getKeySosCheck()){
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }else{
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }
        page1 = findViewById(R.id.page1);
        page2 = findViewById(R.id.page2);

        // Only a "page" extra whose value parses to 2 opens on the second page; a missing extra or
        // "1" opens on the first. The extra must be a numeric string: for example, a value of "x"
        // makes parseInt throw during onCreate.
        if (getIntent().hasExtra("page") && Integer.parseInt(getIntent().getStringExtra("page")) == 2) {
            page1.setVisibility(View.GONE);
            page2.setVisibility(View.VISIBLE);
        } else {
            page1.setVisibility(View.VISIBLE);
            page2.setVisibility(View.GONE);
        }

        notifyButton = findViewById(R.id.notifications);
        noticationsCount = findViewById(R.id.notificationCount);
        // The count badge starts hidden and shows the unread count once the server reports any.
        noticationsCount.setVisibility(View.GONE);
        // Posts the user id, registration id and token. The "notificationCount" tag is what the
        // navigation handlers use to cancel this request. With caching turned off, every creation
        // of the screen asks the server again.
        AndroidNetworking.post(FindMyTrack.getNotificationCount())
                .addBodyParameter("userId", session.getKeyId())
                .addBodyParameter("regId", session.getKeyRegId())
                .addBodyParameter("token", session.getKeyToken())
                .setTag("notificationCount")
                .doNotCacheResponse()
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The badge appears only when status is "1" and data is above zero.
                            // For example, data 3 shows "3", while 0 or a negative number leaves
                            // the badge hidden. A missing key throws a JSONException, which the
                            // catch below absorbs, and the badge also stays hidden.
                            if (response.getString("status").equalsIgnoreCase("1") && response.getInt("data") > 0) {
                                noticationsCount.setText(response.getString("data"));
                                noticationsCount.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed request is only logged, so the badge stays hidden for this
                        // visit.
                        Log.d("FMT LBS", "onError: " + anError);
                    }
                });
        // Opens the notifications screen, passing on the current page so the user can come back to
        // the same page.
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a result of 1 from isOnline counts as online. Any other value shows the
                // no-connectivity toast and stays on this screen.
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    Intent intent = new Intent(DashboardActivity.this, NotificationActivity.class);
                    // Records which page is visible so the next screen can send the user back to
                    // the same page.
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    // CLEAR_TOP together with NEW_TASK, followed by finish(), means this dashboard
                    // does not stay on the back stack under the screen it opens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // Cancels any toast still showing so that only the latest message is visible.
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Moves forward to the second page. It does nothing if that page is already showing.
        LinearLayout nextPageButton = findViewById(R.id.nextPageButton);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page2.getVisibility() == View.GONE) {
                    page2.setVisibility(View.VISIBLE);
                    page1.setVisibility(View.GONE);
                }
            }
        });

        // Moves back to the first page. It does nothing if that page is already showing.
        LinearLayout previousPageButton = findViewById(R.id.previousPageButton);
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page1.getVisibility() == View.GONE) {
                    page1.setVisibility(View.VISIBLE);
                    page2.setVisibility(View.GONE);
                }
            }
        });

        // Opens the map screen. Like the tiles that follow, it first stops any of the four tagged
        // requests still running, so none of them is left pending from a screen that is about to
        // finish.
        LinearLayout MapView = findViewById(R.id.MapView);
        MapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    // The isRequestRunning check means cancel is called only for tags that have a
                    // live request.
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    // The target screen gets the same "page" extra as the notifications button, so
                    // it knows which dashboard page to return to.
                    Intent intent = new Intent(DashboardActivity.this, MapActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the list screen. It follows the same steps as the map tile: online check, cancel
        // the tagged requests, pass the page, clear the stack, then finish.
        LinearLayout ListView = findViewById(R.id.ListView);
        ListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, ListActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Shows only a "Coming Soon" toast. There is no connectivity check and no navigation.
        LinearLayout DoctorView = findViewById(R.id.DoctorView);
        DoctorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(DashboardActivity.this, "Coming Soon!!!", Toast.LENGTH_SHORT);
                objToast.show();
            }
        });

        // Shows the same "Coming Soon" toast as the tile above, with no connectivity check and no
        // navigation.
        LinearLayout QRView = findViewById(R.id.QRView);
        QRView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(DashboardActivity.this, "Coming Soon!!!", Toast.LENGTH_SHORT);
                objToast.show();
            }
        });

        // Opens the replay screen using the same steps as the map tile.
        LinearLayout ReplayView = findViewById(R.id.ReplayView);
        ReplayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, ReplayActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the alert-creation screen using the same steps as the map tile.
        LinearLayout CreateAlertsView = findViewById(R.id.CreateAlertsView);
        CreateAlertsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, CreateAlertsActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the share screen using the same steps as the map tile.
        LinearLayout ShareView = findViewById(R.id.ShareView);
        ShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, ShareActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the images screen using the same steps as the map tile.
        LinearLayout ImagesView = findViewById(R.id.ImagesView);
        ImagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, ImagesActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the licences screen using the same steps as the map tile.
        LinearLayout licensesView = findViewById(R.id.licensesView);
        licensesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, LicensesActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the profile screen using the same steps as the map tile.
        LinearLayout ProfileView = findViewById(R.id.ProfileView);
        ProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, MyProfileActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the settings screen using the same steps as the map tile.
        LinearLayout SettingsView = findViewById(R.id.SettingsView);
        SettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Opens the logged-in devices screen using the same steps as the map tile.
        LinearLayout LoggedInDevicesView = findViewById(R.id.LoggedInDevicesView);
        LoggedInDevicesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.isOnline(DashboardActivity.this) == 1) {
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }
                    if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                        AndroidNetworking.cancel("serverIpPort");
                    }
                    if (AndroidNetworking.isRequestRunning("notificationCount")) {
                        AndroidNetworking.cancel("notificationCount");
                    }
                    if (AndroidNetworking.isRequestRunning("licenceList")) {
                        AndroidNetworking.cancel("licenceList");
                    }
                    Intent intent = new Intent(DashboardActivity.this, LoggedDevicesActivity.class);
                    if (page1.getVisibility() == View.VISIBLE) {
                        intent.putExtra("page", "1");
                    } else {
                        intent.putExtra("page", "2");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(DashboardActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
        });

        // Shows the info pop-up through a new UtilityFunctions instance. It works offline and
        // leaves this screen open.
        LinearLayout infoView = findViewById(R.id.infoView);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilityFunctions fn = new UtilityFunctions();
                fn.showPopUpInfo(DashboardActivity.this);
            }
        });
    }

    /**
     * Called once from onCreate. Any "login" extra, whatever its value, sets firstLoad and sends
     * the licence request. The request's callback arrives later, so the defaults written below are
     * already in the session by the time it reads them. Each default is written only when the
     * stored value is null, so values the user has already set are kept.
     */
    private void applySettings() {
        if (getIntent().hasExtra("login")) {
            firstLoad = true;
            checkLicences();
        }
        // Defaults are stored as strings: "100" for the history rate, "20" for the foreground
        // upload rate and "300" for the background upload rate.
        if (session.getHistoryRate() == null) {
            session.setHistoryRate("100");
        }
        if (session.getUploadToServerForeRate() == null) {
            session.setUploadToServerForeRate("20");
        }
        if (session.getUploadToServerBackRate() == null) {
            session.setUploadToServerBackRate("300");
        }
    }

    /**
     * First-time setup, reached from the licence callbacks when firstLoad is true and no refresh
     * rate is stored. It stores a refresh rate of "20", turns on both upload flags, and calls the
     * battery-optimisation helper. Only then does it call StartServices. The flags have to be set
     * first because StartServices reads them; with both true, it starts whichever service is not
     * running yet.
     */
    protected void showPopUp() {
        if (session.getRefreshrate() == null) {
            session.setRefreshrate("20");
        }
        session.setUploadToServerFore(true);
        session.setUploadToServerBack(true);
        UtilityFunctions.getbatteryOptimizations(this);
        StartServices();
    }

    /**
     * When the drawer is open, Back only closes it and the screen stays. Otherwise the default
     * back handling runs.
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
     * Every drawer item, Home and Help included, is gated by the online check. When offline, only
     * the toast is shown and the drawer stays open. The method always returns true, so the tapped
     * item is treated as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (UtilityFunctions.isOnline(this) == 1) {
            int id = item.getItemId();
            // Home is the current screen, so this item only shows a toast.
            if (id == R.id.nav_dash) {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(this, "Already Selected Home.", Toast.LENGTH_SHORT);
                objToast.show();
            } else if (id == R.id.nav_logged_devices) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_licenses) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_profile) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_settings) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_maps) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_list) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_replay) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_share == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, ImagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_notifications) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_sos) {
                UtilityFunctions fn = new UtilityFunctions();
                fn.showPopUpSOS(this);
            }else if (R.id.nav_sos_manage == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                Intent intent = new Intent(this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions fn = new UtilityFunctions();
                fn.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                UtilityFunctions.LogOut(this, session);
            }
            // Runs after any handled item while online, even one that has just called finish().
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
     * When Back is released and the drawer is closed, page 2 returns to page 1 and the screen
     * stays open; page 1 cancels the tagged requests and finishes. Returning true without calling
     * super for this case keeps Activity.onKeyUp from also running the default back handling. With
     * the drawer open, super is called, which reaches onBackPressed and closes the drawer.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if (page1.getVisibility() == View.VISIBLE) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("serverIpPort")) {
                    AndroidNetworking.cancel("serverIpPort");
                }
                if (AndroidNetworking.isRequestRunning("notificationCount")) {
                    AndroidNetworking.cancel("notificationCount");
                }
                if (AndroidNetworking.isRequestRunning("licenceList")) {
                    AndroidNetworking.cancel("licenceList");
                }
                finish();
            } else {
                page1.setVisibility(View.VISIBLE);
                page2.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Fetches the user's licences and mirrors the result into the session, then starts the
     * services. Success, a parse failure and a network error all end in the same service start; a
     * rejected token signs the user out and starts none.
     */
    public void checkLicences() {
        // Sends the registration id, user id, the stored mobile number as deviceId, and the token.
        // The "licenceList" tag lets the navigation handlers cancel this request.
        AndroidNetworking.post(FindMyTrack.getLicenceList())
                .addBodyParameter("regId", session.getKeyRegId())
                .addBodyParameter("userId", session.getKeyId())
                .addBodyParameter("deviceId", session.getKeyMobile())
                .addBodyParameter("token", session.getKeyToken())
                .setTag("licenceList")
                .doNotCacheResponse()
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A null response is treated as having no licence and no demo use.
                            if (response != null) {
                                // On status "1", the licence fields are cleared first. From there,
                                // only an unexpired paid or demo entry found below turns the
                                // licence on again.
                                if (response.getString("status").equalsIgnoreCase("1")) {
                                    session.setLicence(false);
                                    session.setKeyLicenceType(null);
                                    session.setKeyLicenceEnd(null);
                                    // getString throws when "data" is missing, and getJSONObject
                                    // throws when data is not an object. Either exception jumps to
                                    // the catch, leaving the licence cleared and demo use
                                    // unchanged.
                                    if (response.getString("data") != null) {
                                        JSONObject data = response.getJSONObject("data");
                                        // Paid entries take precedence over demo: if both keys are
                                        // present, only "paid" is examined. Demo use is set to
                                        // true whenever the "paid" key exists, even if every entry
                                        // in it has expired.
                                        if (data.has("paid")) {
                                            session.setDemoUse(true);
                                            // Keeps the first entry with expired equal to 0 and
                                            // stops there. For example, with two entries where the
                                            // first has expired 1 and the second has expired 0,
                                            // the second entry's type and end date are stored.
                                            // optInt returns 0 for a missing or non-numeric
                                            // "expired", so such an entry counts as active.
                                            for (int i = 0; i < data.optJSONArray("paid").length(); i++) {
                                                JSONObject licence = data.optJSONArray("paid").getJSONObject(i);
                                                if (licence.optInt("expired") == 0) {
                                                    session.setLicence(true);
                                                    session.setKeyLicenceType(licence.optString("licenceType"));
                                                    session.setKeyLicenceEnd(licence.optString("endDate"));
                                                    break;
                                                }
                                            }
                                        } else if (data.has("demo")) {
                                            session.setDemoUse(true);
                                            if (data.optJSONObject("demo").optInt("expired") == 0) {
                                                session.setLicence(true);
                                                session.setKeyLicenceType(data.optJSONObject("demo").optString("licenceType"));
                                                session.setKeyLicenceEnd(data.optJSONObject("demo").optString("endDate"));
                                            } else {
                                                session.setLicence(false);
                                                session.setKeyLicenceType(null);
                                                session.setKeyLicenceEnd(null);
                                            }
                                        } else {
                                            session.setDemoUse(false);
                                            session.setLicence(false);
                                            session.setKeyLicenceType(null);
                                            session.setKeyLicenceEnd(null);
                                        }
                                    } else {
                                        session.setDemoUse(false);
                                        session.setLicence(false);
                                        session.setKeyLicenceType(null);
                                        session.setKeyLicenceEnd(null);
                                    }
                                } else if (response.getString("status").equalsIgnoreCase("0")) {
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(DashboardActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                    objToast.show();
                                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext()))
                                        stopService(new Intent(getBaseContext(), ForegroundService.class));
                                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext()))
                                        UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                                    session.logoutUser();
                                    finish();
                                    return;
                                } else {
                                    session.setDemoUse(false);
                                    session.setLicence(false);
                                    session.setKeyLicenceType(null);
                                    session.setKeyLicenceEnd(null);
                                }
                            } else {
                                session.setDemoUse(false);
                                session.setLicence(false);
                                session.setKeyLicenceType(null);
                                session.setKeyLicenceEnd(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after the try block, so it is reached even when parsing failed, but
                        // not after a rejected token has signed the user out. A null refresh rate
                        // on a login launch triggers the first-time setup; every other case only
                        // reconciles the services.
                        if (firstLoad) {
                            if (session.getRefreshrate() == null) {
                                showPopUp();
                            } else {
                                StartServices();
                            }
                        } else {
                            StartServices();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d("FMT LBS", "onError: " + anError);
                        if (firstLoad) {
                            if (session.getRefreshrate() == null) {
                                showPopUp();
                            } else {
                                StartServices();
                            }
                        } else {
                            StartServices();
                        }
                    }
                });
    }

    /**
     * Asks the server for an IP address and port and stores them in the session. The request
     * carries no body parameters and is tagged "serverIpPort", so the navigation handlers can
     * cancel it. Nothing else happens on the screen either way.
     */
    public void getServerDetails() {
        AndroidNetworking.post(FindMyTrack.getServerDetails())
                .setTag("serverIpPort")
                .doNotCacheResponse()
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObjectR) {
                        JSONObject jsonObject;
                        if (jsonObjectR != null) {
                            jsonObject = jsonObjectR;
                            try {
                                // getString throws on a missing key and the catch absorbs it, so a
                                // missing "ipAddress" also means the port is never read.
                                if (jsonObject.getString("ipAddress") != null) {
                                    session.setServerIp(jsonObject.getString("ipAddress"));
                                }
                                if (jsonObject.getString("portNo") != null) {
                                    // The port arrives as text and is parsed to an int. A
                                    // non-numeric value throws after the IP has already been
                                    // stored, so the session then holds a new IP with the old
                                    // port.
                                    session.setServerPort(Integer.parseInt(jsonObject.getString("portNo")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Errors are ignored, and any server details already in the session stay as
                    // they were.
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Makes each service match its session flag. A service whose flag is true is started only if
     * it is not already running, and one whose flag is false is stopped only if it is running.
     * Calling this again with unchanged flags therefore does nothing. An exception in the
     * foreground step skips the background step, because both sit in one try.
     */
    public void StartServices() {
        try {
            if (session.getUploadToServerFore()) {
                if (!UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                    startService(new Intent(getBaseContext(), ForegroundService.class));
                }
            } else {
                if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                    stopService(new Intent(getBaseContext(), ForegroundService.class));
                }
            }
            if (session.getUploadToServerBack()) {
                if (!UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                    startService(new Intent(getBaseContext(), BackgroundService.class));
                }
            } else {
                if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                    // The background service is stopped through UtilityFunctions.stopProcess
                    // rather than stopService, matching the way the token-expiry branch of
                    // checkLicences stops it.
                    UtilityFunctions.stopProcess(BackgroundService.class,getBaseContext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleans up before super.onDestroy: shuts down the networking library, deletes the app cache
     * (any failure there is only printed), and dismisses the service dialog if it is still
     * showing.
     */
    @Override
    protected void onDestroy() {
        // A static call on the networking library that is made every time this activity is
        // destroyed, including each time it finishes to open another screen.
        AndroidNetworking.shutDown();
        try {
            FindMyTrack.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ServicePopup != null && ServicePopup.isShowing()) {
            ServicePopup.dismiss();
        }
        super.onDestroy();
    }
}
