/*
 * Shows the routes available to the signed-in account, lets the user pick a route and an optional
 * pick point, and shares that route with a person identified by name plus a mobile number, an
 * email, or both. LoadRoutes fetches the routes into ArrRoute; selecting one in routeSpinner
 * rebuilds the pick-point spinner through changePickDrop and fetches who the route is already
 * shared with through LoadSharedList and ArrangeSharedData. ShareRouteTo and ChangeStatusRoute
 * post changes and then reload that shared list. Every request sends the session's user id, reg id
 * and token, and a status of "0" in a reply ends the session. Leaving by back, the back button or
 * the drawer cancels the five tagged requests first.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
 * Activity behind the route sharing screen; it also handles clicks in the navigation drawer, so
 * drawer selections arrive in onNavigationItemSelected.
 */
public class ShareRouteActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Routes from the last route list reply; routeSpinner's adapter and its createItemView both
     * read rows from this list by position.
     */
    ArrayList<Route> ArrRoute = new ArrayList<>();
    /**
     * Pick points of the selected route. changePickDrop assigns a new list here each time, and
     * CustomPickAdapter.createItemView reads this field rather than its own copy, so the adapter
     * must be rebuilt after the field is replaced.
     */
    ArrayList<RoutePickPoint> ArrPickPoint = new ArrayList<>();
    /**
     * People the selected route is shared with; CustomSharedDataAdapter is built over this list,
     * so clearing that adapter also empties it.
     */
    ArrayList<SharedRouteData> ArrSharedData = new ArrayList<>();
    /**
     * Stay null until the first non-empty reply creates them; later replies only notify them of
     * changes, except adapterPick, which changePickDrop rebuilds for each route.
     */
    CustomRouteAdapter adapterRoute;
    CustomPickAdapter adapterPick;
    CustomSharedDataAdapter adapterSharedData;
    /**
     * Supplies the user id, reg id and token sent with each request, plus the drawer's user name
     * and SOS flag.
     */
    UserSessionManager session;
    View btnBack, btnRefresh;
    /**
     * Blocking dialog shown only while the route list loads; the smaller requests use
     * mProgressView through showProgress instead.
     */
    Dialog mProgressDialog;
    View mProgressView;
    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;
    /**
     * Holds the last toast. Every message path cancels it before making a new one, so rapid
     * messages replace each other instead of queueing.
     */
    Toast objToast;
    Spinner pickSpinner, routeSpinner;
    LinearLayout selectPickLayout, selectRouteLayout, noShareTextLayout;
    EditText nameEditText, mobileEditText, emailEditText;
    Button createShareButton;
    TextView noShareText;
    ListView ShareListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the views and listeners and then starts the first LoadRoutes. The spinner listener
        // and the buttons depend on fields assigned here, so the call to LoadRoutes stays last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_route_activity);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Hides the toolbar title that setSupportActionBar would otherwise show.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Sets up the networking library before any request below; onDestroy shuts it down again.
        AndroidNetworking.initialize(getApplicationContext());
        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);

        // The toggle is registered as a drawer listener, but with the indicator disabled the
        // toolbar shows no drawer icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        //For navigation drawer item click
        navigationView = findViewById(R.id.nav_view);

        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The user name view is found inside the drawer layout and shows the name stored in the
        // session.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());

        navigationView.setCheckedItem(R.id.nav_share);

        // The SOS menu entry is visible only when the session's SOS flag is set.
        if(session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancels each tagged request that is still running, so a late reply cannot touch
                // this screen after it finishes.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
                }

                // Returns to ShareActivity and passes on the extras this screen was started with;
                // CLEAR_TOP and NEW_TASK reuse that screen, and finish removes this one.
                Intent intent = new Intent(ShareRouteActivity.this, ShareActivity.class).putExtras(getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);

        selectPickLayout = findViewById(R.id.selectPickLayout);
        selectRouteLayout = findViewById(R.id.selectRouteLayout);
        pickSpinner = findViewById(R.id.pickSpinner);
        routeSpinner = findViewById(R.id.routeSpinner);
        nameEditText = findViewById(R.id.nameEditText);
        mobileEditText = findViewById(R.id.mobileEditText);
        emailEditText = findViewById(R.id.emailEditText);

        noShareText = findViewById(R.id.noShareText);
        noShareTextLayout = findViewById(R.id.noShareTextLayout);
        ShareListView = findViewById(R.id.ShareListView);

        createShareButton = findViewById(R.id.createShareButton);

        // Tapping anywhere on the route row opens the spinner, not just the spinner itself.
        selectRouteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routeSpinner.performClick();
            }
        });

        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new route selection first rebuilds the pick-point spinner from that route's
                // stored pick point JSON.
                changePickDrop(adapterRoute.getItem(routeSpinner.getSelectedItemPosition()));

                // Clearing the adapter empties ArrSharedData as well, so people shared on the
                // previous route are not kept or merged into the new route's list.
                if(adapterSharedData != null)
                    adapterSharedData.clear();

                // The item is taken from the spinner's current position rather than from the
                // position argument; both normally match.
                LoadSharedList(adapterRoute.getItem(routeSpinner.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same as the route row: a tap on the whole pick row opens the pick spinner.
        selectPickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickSpinner.performClick();
            }
        });

        // Validation and sending both happen in ShareRouteTo.
        createShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareRouteTo();
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh starts from empty lists so routes, pick points and shared entries
                // removed on the server do not linger; ArrangeData and ArrangeSharedData only add
                // or update entries.
                ArrRoute.clear();
                ArrPickPoint.clear();
                ArrSharedData.clear();

                // The adapters are cleared only if they exist, since each is created on the first
                // non-empty reply.
                if(adapterPick != null)
                    adapterPick.clear();
                if(adapterRoute != null)
                    adapterRoute.clear();
                if(adapterSharedData != null)
                    adapterSharedData.clear();

                // Clears errors and typed text so a refresh also resets the share form.
                nameEditText.setError(null);
                emailEditText.setError(null);
                mobileEditText.setError(null);

                nameEditText.setText(null);
                emailEditText.setText(null);
                mobileEditText.setText(null);

                // Replaces any toast still showing with the refresh notice.
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }

                objToast = Toast.makeText(ShareRouteActivity.this, "Refreshing...", Toast.LENGTH_SHORT);
                objToast.show();
                LoadRoutes();
            }
        });

        // First load of the route list; the rest of the screen fills in after it arrives.
        LoadRoutes();
    }

    /**
     * Fetches the people a route is shared with and passes the reply to ArrangeSharedData. route1
     * is captured by the listener so the reply can be matched against the route selected when it
     * arrives.
     */
    private void LoadSharedList(final Route route1) {
        // The request is sent only when isOnline returns 1; any other value shows a connectivity
        // toast and leaves the list as it is.
        if (UtilityFunctions.isOnline(this) == 1) {
            showProgress(true);

            // The body carries the session credentials plus routeId. The "sharedList" tag is what
            // the back and drawer handlers use to cancel it.
            AndroidNetworking.post(FindMyTrack.getSharedRouteToList())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("routeId", route1.getId())
                    .doNotCacheResponse()
                    .setTag("sharedList")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The small progress bar is hidden before the selected-route check, so
                            // it goes away even when the reply is ignored.
                            showProgress(false);
                            // A reply for a route that is no longer selected is ignored.
                            if (route1 == routeSpinner.getSelectedItem()) {
                                ArrangeSharedData(response);
                            }
                        }
                        @Override
                        public void onError(ANError error) {
                            // On a failed request ArrangeSharedData(null) still runs, so the list
                            // or its empty message shows whatever ArrSharedData already holds.
                            Log.d("sharedList", "onResponse: " + error);
                            showProgress(false);
                            ArrangeSharedData(null);

                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }

                            objToast = Toast.makeText(ShareRouteActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });
        } else {
            // Offline: no request and no progress bar, only the toast.
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }

            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Merges a shared-list reply into ArrSharedData and then shows either the list or the "not
     * allocated" message. A null response skips parsing and only refreshes the display.
     */
    private void ArrangeSharedData(JSONObject response) {
        try {
            // Remains null unless status is "1" and data is non-null and non-empty; in every other
            // case nothing is added.
            JSONArray obArr = null;

            if (response != null) {

                // Status "1" carries data. Status "0" means the token was rejected. Any other
                // status adds nothing and only redraws.
                if (response.getString("status").equalsIgnoreCase("1")) {
                    if (!response.isNull("data")) {
                        if (response.getString("data").length() > 0) {
                            obArr = response.getJSONArray("data");
                        }
                    }
                } else if (response.getString("status").equalsIgnoreCase("0")) {
                    // Token rejected: shows a toast, stops the foreground service and the
                    // background process if running, logs the session out and closes this screen.
                    // The same sequence appears in every reply handler here.
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }

                    objToast = Toast.makeText(this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                    objToast.show();

                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                        stopService(new Intent(getBaseContext(), ForegroundService.class));
                    }

                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                        UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                    }

                    session.logoutUser();
                    finish();
                }

                // Entries with at most one key are skipped. A failure while reading one entry is
                // caught inside the loop, so the remaining entries are still read.
                if (obArr != null) {
                    for (int i = 0; i < obArr.length(); i++) {
                        JSONObject obj = obArr.getJSONObject(i);
                        if (obj != null && obj.length() > 1) {
                            try {
                                // Both id and prntGard must be present. mobileNo, email and status
                                // are read with getString, so an entry missing any of them throws
                                // and is skipped.
                                if (!obj.isNull("id") && !obj.isNull("prntGard")) {
                                    // Ids are compared case-insensitively; a repeated id updates
                                    // the existing row in place rather than adding a second row.
                                    SharedRouteData sharedRouteData = getSharedRouteData(obj.getString("id"));

                                    if(sharedRouteData == null) {
                                        ArrSharedData.add(new SharedRouteData(obj.getString("id"), obj.getString("prntGard"), obj.getString("mobileNo"), obj.getString("email"), obj.getString("status")));
                                    } else {
                                        sharedRouteData.setName(obj.getString("prntGard"));
                                        sharedRouteData.setMobile(obj.getString("mobileNo"));
                                        sharedRouteData.setEmail(obj.getString("email"));
                                        sharedRouteData.setStatus(obj.getString("status"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // With at least one entry, the list replaces the message. The adapter is created once
            // over ArrSharedData and afterwards only notified of changes.
            try {
                if (!ArrSharedData.isEmpty()) {
                    ShareListView.setVisibility(View.VISIBLE);
                    noShareTextLayout.setVisibility(View.GONE);

                    if (adapterSharedData == null) {
                        // Resource 0 is passed because CustomSharedDataAdapter.getView inflates
                        // its own row layout.
                        adapterSharedData = new CustomSharedDataAdapter(getBaseContext(), 0, ArrSharedData);
                        ShareListView.setAdapter(adapterSharedData);
                    } else {
                        adapterSharedData.notifyDataSetChanged();
                    }
                } else {
                    // No entries, for example after a reply with an empty data array, shows the
                    // "not allocated" message instead of the list.
                    ShareListView.setVisibility(View.GONE);
                    noShareText.setText("Route Is not Allocated To any User");
                    noShareTextLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ShareListView.setVisibility(View.GONE);
                noShareText.setText("Route Is not Allocated To any User");
                noShareTextLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any parse failure outside the per-entry loop, such as a missing status key, falls
            // back to the same empty message.
            e.printStackTrace();
            ShareListView.setVisibility(View.GONE);
            noShareText.setText("Route Is not Allocated To any User");
            noShareTextLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the form, then posts a share of the selected route, with the chosen pick point if
     * any, to the person entered. Success clears the form and reloads the shared list.
     */
    private void ShareRouteTo() {
        if (UtilityFunctions.isOnline(this) == 1) {

            // Checks run in order and only the first failure is shown. Example: a name, an empty
            // mobile and an invalid email passes the first three checks and stops at the email.
            // Entering only a valid mobile is enough for the contact checks.
            if (TextUtils.isEmpty(nameEditText.getText())) {
                nameEditText.setError("Enter Name");
                nameEditText.requestFocus();
            } else if(TextUtils.isEmpty(mobileEditText.getText()) && TextUtils.isEmpty(emailEditText.getText())) {
                // The error is placed on the mobile field even when both mobile and email are
                // empty.
                mobileEditText.setError("Enter Either Mobile Number/Email Or Both.");
                mobileEditText.requestFocus();
            } else if(!TextUtils.isEmpty(mobileEditText.getText()) && !UtilityFunctions.isMobileValid(mobileEditText.getText().toString())) {
                mobileEditText.setError("Enter Valid Mobile Number.");
                mobileEditText.requestFocus();
            } else if(!TextUtils.isEmpty(emailEditText.getText()) && !UtilityFunctions.isEmailValid(emailEditText.getText().toString())) {
                emailEditText.setError("Enter Valid Email.");
                emailEditText.requestFocus();
            } else if (adapterRoute == null || adapterRoute.isEmpty()) {
                // No routes loaded means there is nothing to share, and the name field is used to
                // show that error.
                nameEditText.setError("No Route Selected.");
                nameEditText.requestFocus();
            } else {
                // A route with no pick points sends an empty routeWayPoint rather than leaving the
                // parameter out.
                String pickPoint = "";
                if(adapterPick != null && !adapterPick.isEmpty()) {
                    RoutePickPoint routePickPoint = adapterPick.getItem(pickSpinner.getSelectedItemPosition());
                    pickPoint = routePickPoint.getId();
                }

                // The progress bar also hides the refresh button until the reply arrives.
                showProgress(true);

                // The blank mobileNo or email is sent as an empty string; routeId comes from the
                // spinner's current position.
                AndroidNetworking.post(FindMyTrack.getShareRouteTo())
                        .addBodyParameter("userId", session.getKeyId())
                        .addBodyParameter("regId", session.getKeyRegId())
                        .addBodyParameter("token", session.getKeyToken())
                        .addBodyParameter("parent", nameEditText.getText().toString())
                        .addBodyParameter("mobileNo", mobileEditText.getText().toString())
                        .addBodyParameter("email", emailEditText.getText().toString())
                        .addBodyParameter("routeId", adapterRoute.getItem(routeSpinner.getSelectedItemPosition()).getId())
                        .addBodyParameter("routeWayPoint", pickPoint)
                        .doNotCacheResponse()
                        .setTag("shareRouteTo")
                        .setPriority(Priority.IMMEDIATE)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                showProgress(false);
                                // A null response hides the progress bar and changes nothing else.
                                if (response != null) {
                                    try {
                                        // Reply statuses: "1" shared, "0" token rejected, "-2" the
                                        // same details already exist, anything else a generic
                                        // error.
                                        if (response.getString("status").equalsIgnoreCase("1")) {

                                            if (objToast != null) {
                                                objToast.cancel();
                                                objToast = null;
                                            }

                                            objToast = Toast.makeText(ShareRouteActivity.this, "Route Shared Successfully.", Toast.LENGTH_SHORT);
                                            objToast.show();

                                            // On success the form is reset and the route's shared
                                            // list is fetched again, so the new person appears
                                            // from the server's data.
                                            nameEditText.setError(null);
                                            emailEditText.setError(null);
                                            mobileEditText.setError(null);

                                            nameEditText.setText(null);
                                            emailEditText.setText(null);
                                            mobileEditText.setText(null);

                                            LoadSharedList(adapterRoute.getItem(routeSpinner.getSelectedItemPosition()));
                                        } else if (response.getString("status").equalsIgnoreCase("0")) {
                                            if (objToast != null) {
                                                objToast.cancel();
                                                objToast = null;
                                            }

                                            objToast = Toast.makeText(ShareRouteActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                            objToast.show();

                                            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                                stopService(new Intent(getBaseContext(), ForegroundService.class));
                                            }

                                            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                            }

                                            session.logoutUser();
                                            finish();
                                        } else if (response.getString("status").equalsIgnoreCase("-2")) {
                                            // A duplicate share is reported on the name field, and
                                            // the typed values are kept so they can be changed.
                                            nameEditText.setError("Details Already Exist");
                                            nameEditText.requestFocus();
                                        } else {
                                            if (objToast != null) {
                                                objToast.cancel();
                                                objToast = null;
                                            }

                                            objToast = Toast.makeText(ShareRouteActivity.this, "Error Occurred. Please Try Again Later.", Toast.LENGTH_SHORT);
                                            objToast.show();
                                        }
                                    } catch (Exception e) {
                                        // A reply without a readable status is treated as a
                                        // generic error.
                                        e.printStackTrace();

                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }

                                        objToast = Toast.makeText(ShareRouteActivity.this, "Error Occurred. Please Try Again Later.", Toast.LENGTH_SHORT);
                                        objToast.show();
                                    }
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                // A transport failure leaves the form filled in so the user can
                                // retry.
                                Log.d("shareRouteTo", "onResponse: " + error);
                                showProgress(false);

                                if (objToast != null) {
                                    objToast.cancel();
                                    objToast = null;
                                }

                                objToast = Toast.makeText(ShareRouteActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                objToast.show();
                            }
                        });
            }
        } else {
            // Offline: nothing is validated or sent.
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }

            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Rebuilds the pick point spinner from the route's pick point JSON text. Both the list field
     * and the adapter are replaced, and the pick row is shown only when at least one valid stop
     * was parsed.
     */
    private void changePickDrop(Route route) {
        // A fresh list is created and the old adapter dropped, so stops from the previous route
        // cannot remain.
        ArrPickPoint = new ArrayList<>();
        adapterPick = null;
        JSONArray pickDropArray = null;

        try {
            // Null or empty pick point text skips parsing. Text that is not a JSON array is
            // caught, and pickDropArray stays null.
            if(route.getPickPoints() != null && route.getPickPoints().length() > 0) {
                pickDropArray = new JSONArray(route.getPickPoints());
            }
        } catch (Exception e) {
            e.printStackTrace();
            pickDropArray = null;
        }

        if(pickDropArray != null) {
            try {
                for (int i = 0; i < pickDropArray.length(); i++) {
                    JSONObject obj = pickDropArray.getJSONObject(i);
                    // Objects with at most one key are skipped. The inner try lets one bad stop be
                    // dropped while the rest of the array is still read.
                    if(obj != null && obj.length() > 1) {
                        try {
                            // A stop needs an id and a non-empty stopName; a missing stopName
                            // makes getString throw, so that stop is skipped.
                            if (!obj.isNull("id") && obj.getString("stopName").length() > 0) {
                                // Times stay null when absent, so a stop with no pick or drop time
                                // is still added.
                                String pickTime = null, dropTime = null;

                                try {
                                    if(!obj.isNull("pickTime")) {
                                        JSONObject pick = obj.getJSONObject("pickTime");
                                        // Each time object's "date" field is formatted by
                                        // getDateTime12hr and everything after the first space is
                                        // kept. If the formatted text were "DAY 07:30 AM", the
                                        // kept part would be "07:30 AM".
                                        String pickUp = UtilityFunctions.getDateTime12hr(pick.getString("date")).split(" ",2)[1];
                                        pickTime = pickUp;
                                    }

                                    if(!obj.isNull("dropTime")) {
                                        JSONObject drop = obj.getJSONObject("dropTime");
                                        String dropUp = UtilityFunctions.getDateTime12hr(drop.getString("date")).split(" ",2)[1];
                                        dropTime = dropUp;
                                    }
                                } catch (Exception ex) {
                                    // If either time fails to parse, both are cleared, and the
                                    // stop is still added without times.
                                    ex.printStackTrace();
                                    pickTime = null;
                                    dropTime = null;
                                }

                                // route_id is read with getString, so a stop that lacks it throws
                                // here and is dropped by the surrounding catch.
                                ArrPickPoint.add(new RoutePickPoint(obj.getString("id"), obj.getString("route_id"), obj.getString("stopName"), pickTime, dropTime));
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
            // The adapter is created only after ArrPickPoint holds its final contents, because
            // createItemView reads that field.
            if(!ArrPickPoint.isEmpty()) {
                selectPickLayout.setVisibility(View.VISIBLE);

                adapterPick = new CustomPickAdapter(getBaseContext(), R.layout.spinner_device, ArrPickPoint);
                pickSpinner.setAdapter(adapterPick);

                // Starts on the first stop, so ShareRouteTo always has a selected position while
                // the adapter is not empty.
                pickSpinner.setSelection(0);
            } else {
                // With no stops the pick row is hidden and ShareRouteTo sends an empty pick point.
                selectPickLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            selectPickLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches all routes for the session and passes the reply to ArrangeData; the blocking dialog
     * covers the screen while it loads.
     */
    private void LoadRoutes() {
        if (UtilityFunctions.isOnline(this) == 1) {
            // The dialog is not cancelable, so only the reply or an error callback dismisses it.
            showDialogProgress(true);

            // The body holds only the session credentials; the tag "routeList" lets navigation
            // cancel it.
            AndroidNetworking.post(FindMyTrack.getRouteList())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .doNotCacheResponse()
                    .setTag("routeList")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showDialogProgress(false);
                            ArrangeData(response);
                        }
                        @Override
                        public void onError(ANError error) {
                            // On error ArrangeData(null) still redraws from the routes already
                            // held, which after a refresh is an empty list and the "NO ROUTE
                            // FOUND" message.
                            Log.d("engineAlertList", "onResponse: " + error);
                            showDialogProgress(false);
                            ArrangeData(null);

                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }

                            objToast = Toast.makeText(ShareRouteActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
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
     * Merges a route list reply into ArrRoute, binds routeSpinner and selects the first route, or
     * shows "NO ROUTE FOUND" when no routes are held. A null response only redraws.
     */
    private void ArrangeData(JSONObject response) {
        try {
            // Set only for status "1" with non-empty data, as in ArrangeSharedData.
            JSONArray obArr = null;

            if (response != null) {

                // Status "0" runs the token-expired sequence: services stopped, session logged
                // out, screen finished.
                if (response.getString("status").equalsIgnoreCase("1")) {
                    if (!response.isNull("data")) {
                        if (response.getString("data").length() > 0) {
                            obArr = response.getJSONArray("data");
                        }
                    }
                } else if (response.getString("status").equalsIgnoreCase("0")) {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }

                    objToast = Toast.makeText(this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                    objToast.show();

                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                        stopService(new Intent(getBaseContext(), ForegroundService.class));
                    }

                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                        UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                    }

                    session.logoutUser();
                    finish();
                }

                // Objects with at most one key are skipped, and one entry that fails to read does
                // not stop the loop.
                if (obArr != null) {
                    for (int i = 0; i < obArr.length(); i++) {
                        JSONObject obj = obArr.getJSONObject(i);
                        if (obj != null && obj.length() > 1) {
                            try {
                                // id and routeNo are required. routeName and driverName are read
                                // with getString, so a route missing either throws and is dropped.
                                if (!obj.isNull("id") && !obj.isNull("routeNo")) {
                                    // A case-insensitive id match updates the held Route instead
                                    // of adding a duplicate; this keeps the same Route objects
                                    // across reloads.
                                    Route createdRoute = getCreatedRoute(obj.getString("id"));

                                    // routePickDrop is optional; without it the route stores null
                                    // pick points and changePickDrop hides the pick row.
                                    if(createdRoute == null) {
                                        if(obj.has("routePickDrop")) {
                                            ArrRoute.add(new Route(obj.getString("id"), obj.getString("routeNo"), obj.getString("routeName"), obj.getString("driverName"), obj.getString("routePickDrop")));
                                        } else {
                                            ArrRoute.add(new Route(obj.getString("id"), obj.getString("routeNo"), obj.getString("routeName"), obj.getString("driverName"), null));
                                        }
                                    } else {
                                        // On update, pick points are replaced only when the key is
                                        // present, so a reply without it keeps the older pick
                                        // point text.
                                        if(obj.has("routePickDrop")) {
                                            createdRoute.setPickPoints(obj.getString("routePickDrop"));
                                        }
                                        createdRoute.setRouteName(obj.getString("routeName"));
                                        createdRoute.setDriverName(obj.getString("driverName"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            try {
                // This shows ShareListView although it holds shared entries, not routes;
                // ArrangeSharedData then sets the list's final visibility for the selected route.
                if (!ArrRoute.isEmpty()) {
                    ShareListView.setVisibility(View.VISIBLE);
                    noShareTextLayout.setVisibility(View.GONE);

                    // The route adapter is built once over ArrRoute, since its createItemView
                    // reads ArrRoute directly; later replies only notify it.
                    if (adapterRoute == null) {
                        adapterRoute = new CustomRouteAdapter(getBaseContext(), R.layout.spinner_device, ArrRoute);
                        routeSpinner.setAdapter(adapterRoute);
                    } else {
                        adapterRoute.notifyDataSetChanged();
                    }

                    // Selecting the first route lets the routeSpinner listener load that route's
                    // pick points and shared list.
                    routeSpinner.setSelection(0);
                } else {
                    // No routes: the shared list is hidden and the message reads "NO ROUTE FOUND".
                    ShareListView.setVisibility(View.GONE);
                    noShareText.setText("NO ROUTE FOUND");
                    noShareTextLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ShareListView.setVisibility(View.GONE);
                noShareText.setText("NO ROUTE FOUND");
                noShareTextLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ShareListView.setVisibility(View.GONE);
            noShareText.setText("NO ROUTE FOUND");
            noShareTextLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or dismisses the full-screen progress dialog. Each show builds a new dialog with no
     * title, a transparent background and the progress layout; dismiss clears the field so a later
     * hide does nothing.
     */
    private void showDialogProgress(boolean show) {
        if (show) {
            mProgressDialog = new Dialog(this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout is inflated with a null parent because the dialog becomes its parent in
            // setContentView.
            LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.progress_bar, null, false);
            mProgressDialog.setCancelable(false);
            // The transparent background leaves only the progress layout visible over the screen.
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(view);
            mProgressDialog.show();
        } else if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Sends a new status for one shared entry. id is the entry's id and status is the target
     * value, "0" or "1", chosen by the row's button; success reloads the selected route's shared
     * list.
     */
    private void ChangeStatusRoute(String id, String status) {
        if (UtilityFunctions.isOnline(this) == 1) {
            // Uses the small progress bar, leaving the list visible while the change is sent.
            showProgress(true);

            AndroidNetworking.post(FindMyTrack.getShareRouteChangeStatus())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("id", id)
                    .addBodyParameter("status", status)
                    .doNotCacheResponse()
                    .setTag("changeStatusRoute")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showProgress(false);
                            if (response != null) {
                                try {
                                    // Status "1" means the change was saved; the list is fetched
                                    // again rather than edited locally, so the button shows the
                                    // server's value.
                                    if (response.getString("status").equalsIgnoreCase("1")) {

                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }

                                        objToast = Toast.makeText(ShareRouteActivity.this, "Status Changed Successfully.", Toast.LENGTH_SHORT);
                                        objToast.show();

                                        LoadSharedList(adapterRoute.getItem(routeSpinner.getSelectedItemPosition()));
                                    } else if (response.getString("status").equalsIgnoreCase("0")) {
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }

                                        objToast = Toast.makeText(ShareRouteActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                        objToast.show();

                                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                                        }

                                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                        }

                                        session.logoutUser();
                                        finish();
                                    } else {
                                        // Any status other than "1" or "0" is shown as a generic
                                        // error, and the list is not reloaded.
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }

                                        objToast = Toast.makeText(ShareRouteActivity.this, "Error Occurred. Please Try Again Later.", Toast.LENGTH_SHORT);
                                        objToast.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }

                                    objToast = Toast.makeText(ShareRouteActivity.this, "Error Occurred. Please Try Again Later.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                }
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // A transport failure leaves the row's status unchanged.
                            Log.d("changeStatusRoute", "onResponse: " + error);
                            showProgress(false);

                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }

                            objToast = Toast.makeText(ShareRouteActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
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
     * Returns the held route whose id matches case-insensitively, or null if the list is empty or
     * has no match; ArrangeData uses this to decide between updating and adding.
     */
    public Route getCreatedRoute(String id) {
        if (ArrRoute != null && !ArrRoute.isEmpty()) {
            for (Route routeObj : ArrRoute) {
                if (routeObj.getId().equalsIgnoreCase(id)) {
                    return routeObj;
                }
            }
        }

        return null;
    }

    /**
     * Returns the held shared entry with a case-insensitive id match, or null; used by
     * ArrangeSharedData to merge duplicates.
     */
    public SharedRouteData getSharedRouteData(String id) {
        if (ArrSharedData != null && !ArrSharedData.isEmpty()) {
            for (SharedRouteData sharedData : ArrSharedData) {
                if (sharedData.getId().equalsIgnoreCase(id)) {
                    return sharedData;
                }
            }
        }

        return null;
    }

    /**
     * Swaps the refresh button for the small progress bar while a request runs, fading both when
     * the platform supports view animations.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On API levels from HONEYCOMB_MR2 up, visibility is set at once and again when the fade
        // ends, so each view finishes in the right state even if the fade is interrupted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // The refresh button is hidden while busy, so a reload cannot be started during a
            // request.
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
            // Older platforms switch visibility without any animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Back first closes an open drawer; otherwise the default handling runs.
     */
    @Override
    public void onBackPressed() {
        // onKeyUp handles the back key when the drawer is closed; this method covers the case
        // where it is open.
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            //calls behavior of super class
            super.onBackPressed();
        }
    }

    /**
     * Spinner adapter for routes. Each row inflates a fresh view from the given layout and shows
     * the route name, or the route number when the name is empty.
     */
    public class CustomRouteAdapter extends ArrayAdapter<Route> {

        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomRouteAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Route> objects) {
            super(context, resource, 0, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
        }

        @Override
        public View getDropDownView(int pos, @Nullable View view, @NonNull ViewGroup parent) {
            // Drop-down rows alternate backgrounds: even positions use colorListV2 and odd ones
            // colorListV, so row 0 is colorListV2 and row 1 colorListV.
            final View item = createItemView(pos, view, parent);

            if(pos % 2 == 0) {
                item.setBackgroundResource(R.color.colorListV2);
            } else {
                item.setBackgroundResource(R.color.colorListV);
            }

            return item;
        }

        @NonNull
        @Override
        public View getView(int pos, @Nullable View view, @NonNull ViewGroup parent) {
            return createItemView(pos, view, parent);
        }

        /**
         * The convert view is not reused; each call inflates a new row. Rows come from the outer
         * ArrRoute by position, so the adapter stays correct only while it is bound to that same
         * list.
         */
        private View createItemView(int pos, View view, ViewGroup parent) {
            final Route item = ArrRoute.get(pos);
            View itemView = mInflater.inflate(mResource, parent, false);

            TextView textView = itemView.findViewById(R.id.deviceText);

            // An empty route name falls back to routeNo. A null name would throw here, since
            // length() is called on it.
            if(item.getRouteName().length() > 0) {
                textView.setText(item.getRouteName());
            } else {
                textView.setText(item.getRouteNo());
            }
            return itemView;
        }
    }

    /**
     * Spinner adapter for the selected route's pick points; rows alternate colours in the
     * drop-down and show only the stop name.
     */
    public class CustomPickAdapter extends ArrayAdapter<RoutePickPoint> {

        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomPickAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<RoutePickPoint> objects) {
            super(context, resource, 0, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
        }

        @Override
        public View getDropDownView(int pos, @Nullable View view, @NonNull ViewGroup parent) {
            final View item = createItemView(pos, view, parent);

            if(pos % 2 == 0) {
                item.setBackgroundResource(R.color.colorListV2);
            } else {
                item.setBackgroundResource(R.color.colorListV);
            }

            return item;
        }

        @NonNull
        @Override
        public View getView(int pos, @Nullable View view, @NonNull ViewGroup parent) {
            return createItemView(pos, view, parent);
        }

        private View createItemView(int pos, View view, ViewGroup parent) {
            // Reads the outer ArrPickPoint, which changePickDrop replaces before it builds a new
            // adapter, so position and list always come from the same route.
            final RoutePickPoint item = ArrPickPoint.get(pos);
            View itemView = mInflater.inflate(mResource, parent, false);

            TextView textView = itemView.findViewById(R.id.deviceText);
            textView.setText(item.getStopName());

            return itemView;
        }
    }

    /**
     * List adapter for people a route is shared with. Each row shows name, mobile, email and a
     * status button that sends the opposite status to the server.
     */
    public class CustomSharedDataAdapter extends ArrayAdapter<SharedRouteData> {
        private Context context;
        /**
         * The list passed in, here ArrSharedData, is the list ArrangeSharedData fills, so
         * notifyDataSetChanged shows the merged entries.
         */
        private List<SharedRouteData> ArrShare;

        public CustomSharedDataAdapter(Context context, int resourceId, ArrayList<SharedRouteData> objects) {
            super(context, resourceId, objects);
            this.context = context;
            ArrShare = objects;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A fresh row is inflated for every position and the convert view is not reused.
            final SharedRouteData sharedData = ArrShare.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.shared_route_data, null);

            TextView nameText = view.findViewById(R.id.name);
            TextView mobileText = view.findViewById(R.id.mobile);
            TextView emailText = view.findViewById(R.id.email);
            Button statusBtn = view.findViewById(R.id.btnStatus);

            // Odd rows use colorListV and even rows colorListV2, matching the spinner drop-downs.
            if (position % 2 != 0) {
                view.setBackgroundResource(R.color.colorListV);
            } else {
                view.setBackgroundResource(R.color.colorListV2);
            }

            // Only status "1" (case-insensitive) counts as enabled with a green button; every
            // other value, including an empty one, shows DISABLED in red.
            if(sharedData.getStatus().equalsIgnoreCase("1")) {
                statusBtn.setText("ENABLED");
                statusBtn.setBackgroundResource(R.drawable.my_layout_back_green);
            } else {
                statusBtn.setText("DISABLED");
                statusBtn.setBackgroundResource(R.drawable.my_layout_back_red);
            }

            // A mobile or email that is empty hides its line, so an entry shared by email only
            // shows no mobile line.
            if(sharedData.getMobile().length() > 0) {
                mobileText.setVisibility(View.VISIBLE);
            } else {
                mobileText.setVisibility(View.GONE);
            }

            if(sharedData.getEmail().length() > 0) {
                emailText.setVisibility(View.VISIBLE);
            } else {
                emailText.setVisibility(View.GONE);
            }

            nameText.setText("NAME: " + sharedData.getName());
            mobileText.setText("MOBILE: " + sharedData.getMobile());
            emailText.setText("EMAIL: " + sharedData.getEmail());

            // The click sends the opposite status, "1" becomes "0" and anything else becomes "1".
            // The row then changes only after ChangeStatusRoute reloads the list.
            statusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sharedData.getStatus().equalsIgnoreCase("1")) {
                        ChangeStatusRoute(sharedData.getId(), "0");
                    } else {
                        ChangeStatusRoute(sharedData.getId(), "1");
                    }
                }
            });

            return view;
        }
    }

    /**
     * Handles drawer item clicks. Each item that opens another screen cancels the five tagged
     * requests and starts that screen with CLEAR_TOP and NEW_TASK, then finishes this one. SOS and
     * help show popups without leaving.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // While isOnline does not return 1, no item acts, a connectivity toast appears and the
        // drawer stays open.
        if (UtilityFunctions.isOnline(this) == 1) {
            int id = item.getItemId();

            // Requests are cancelled before the new screen starts, so replies for this screen
            // arrive after it has finished.
            if (id == R.id.nav_dash) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
                }

                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
                }

                // Choosing the share item reopens ShareActivity without the extras that the back
                // handlers pass on.
                Intent intent = new Intent(this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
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
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
                }

                Intent intent = new Intent(this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_sos) {
                // SOS and help open popups over this screen; no requests are cancelled and the
                // screen stays open.
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(ShareRouteActivity.this);
            } else if (R.id.nav_sos_manage == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
                }

                Intent intent = new Intent(this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(ShareRouteActivity.this);
            } else if (R.id.nav_logout == id) {
                // Logout cancels this screen's requests first and then hands the session to
                // UtilityFunctions.LogOut.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("sharedList")) {
                    AndroidNetworking.cancel("sharedList");
                }
                if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                    AndroidNetworking.cancel("changeStatusRoute");
                }
                if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                    AndroidNetworking.cancel("shareRouteTo");
                }
                if (AndroidNetworking.isRequestRunning("routeList")) {
                    AndroidNetworking.cancel("routeList");
                }

                UtilityFunctions.LogOut(ShareRouteActivity.this, session);
            }

            // The drawer closes after any handled item while online.
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }

            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }

        // Returns true in every case, so the tapped item is shown as selected even when offline.
        return true;
    }

    /**
     * A back key release with the drawer closed does what the on-screen back button does: cancel
     * the tagged requests and return to ShareActivity with this screen's extras.
     */
    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        // With the drawer open the key goes to the default handling, which lets onBackPressed
        // close the drawer.
        if (key == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }
            if (AndroidNetworking.isRequestRunning("sharedList")) {
                AndroidNetworking.cancel("sharedList");
            }
            if (AndroidNetworking.isRequestRunning("changeStatusRoute")) {
                AndroidNetworking.cancel("changeStatusRoute");
            }
            if (AndroidNetworking.isRequestRunning("shareRouteTo")) {
                AndroidNetworking.cancel("shareRouteTo");
            }
            if (AndroidNetworking.isRequestRunning("routeList")) {
                AndroidNetworking.cancel("routeList");
            }

            Intent intent = new Intent(this, ShareActivity.class).putExtras(getIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            // Returning true marks the key as consumed, so the default back handling does not also
            // run for this release.
            return true;
        } else {
            return super.onKeyUp(key, event);
        }
    }

    /**
     * On teardown the networking library is shut down and the app cache deleted. A failure while
     * deleting is only logged, so super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so any requests still queued stop together with the screen.
        AndroidNetworking.shutDown();
        try {
            FindMyTrack.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
