/*
 * Shows the signed-in user's profile page. onCreate sets up the drawer, the verification panels
 * and the buttons, then calls LoadProfile. LoadProfile either posts to the profile endpoint or
 * reuses the JSON cached in the session, and ArrangeData fills the labels and picture from a
 * response shaped as {status, data}. A status of "0" is treated as an expired token: the tracking
 * services stop, the session logs out and the screen closes. The verify buttons start a single
 * SendOTPTask whose success opens the OTP screen. Each path that leaves the page first cancels
 * that task and the requests tagged "logOut" and "myProfile".
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.squareup.picasso.Picasso;
import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.io.File;

import org.json.JSONObject;

/**
 * The activity is also the drawer's item listener, because onCreate registers it with
 * setNavigationItemSelectedListener(this).
 */
public class MyProfileActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    View btnBack, btnRefresh, mProgressView;
    TextView lblName, lblUName, lblEmail, lblPhone, lblCompany, lblAddress, lblCountry, lblJoining, userNameDrawer;
    ImageView profilePic;
    /**
     * Source of the user id, registration id, token, contact details and flags read here, and the
     * store for the cached profile JSON and OTP context written here.
     */
    UserSessionManager session;
    View verifyMobileLayout, verifyEmailLayout;
    Button verifyMobileButton, verifyEmailButton;
    /**
     * Holds the last toast shown by the profile request callbacks so it can be cancelled before a
     * new one is made, which keeps those messages from queuing up.
     */
    Toast objToast;
    /**
     * Starts false, so LoadProfile prefers the profile cached in the session. Only the refresh
     * button sets it to true, and nothing resets it, so after one refresh each later load in this
     * instance goes to the server and downloads the image again.
     */
    Boolean forceLoad = false;
    /**
     * The one pending OTP request, or null when there is none. sendOTPVerify refuses to start
     * another while it is set. onPostExecute clears it, and the cancel callbacks clear it only if
     * it still points at their own task.
     */
    SendOTPTask objSendTask;
    DrawerLayout navDrawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The layout supplies its own title views, so the toolbar title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // syncState is called first and the indicator is then disabled, so the hamburger icon is
        // not drawn while the toggle still receives the drawer events through the listener added
        // below.
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The user-name label is looked up inside the drawer layout, because it belongs to the
        // navigation header rather than the page body.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        // Marks the profile entry as the current screen, so choosing it again only shows a toast
        // in onNavigationItemSelected.
        navigationView.setCheckedItem(R.id.nav_profile);
        // The SOS entry is shown only when the session's SOS flag is set, and hidden otherwise,
        // because the menu may declare it either way.
        if(session.getKeySosCheck()){
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }else{
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        lblName = findViewById(R.id.txtName);
        lblUName = findViewById(R.id.txtUName);
        lblEmail = findViewById(R.id.txtEmailID);
        lblPhone = findViewById(R.id.txtPhone);
        lblCompany = findViewById(R.id.txtCompany);
        lblAddress = findViewById(R.id.txtAddress);
        lblCountry = findViewById(R.id.txtCountry);
        lblJoining = findViewById(R.id.txtJoindate);
        profilePic = findViewById(R.id.imgVMyprofile);
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);
        verifyMobileLayout = findViewById(R.id.verifyMobileLayout);
        verifyMobileButton = findViewById(R.id.verifyMobileButton);
        verifyEmailLayout = findViewById(R.id.verifyEmailLayout);
        verifyEmailButton = findViewById(R.id.verifyEmailButton);

        // Each verification panel is shown only while the session marks that contact as
        // unverified. For example, a verified mobile with an unverified email leaves only the
        // email panel on screen.
        if(!session.getKeyVerifiedMobile())
        {
            verifyMobileLayout.setVisibility(View.VISIBLE);
        }else{
            verifyMobileLayout.setVisibility(View.GONE);
        }

        if(!session.getKeyVerifiedEmail())
        {
            verifyEmailLayout.setVisibility(View.VISIBLE);
        }else{
            verifyEmailLayout.setVisibility(View.GONE);
        }

        verifyMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored mobile number there is nothing to send an OTP to. In that case
                // the toast points to the registration form or to the website, depending on the
                // session's register-details flag.
                if(session.getKeyMobile() != null){
                    // The old task is cancelled and set to null here, before sendOTPVerify runs.
                    // This lets the guard in sendOTPVerify pass, and it means the old task's
                    // onCancelled sees objSendTask != this and leaves the new task alone.
                    if(objSendTask != null){
                        objSendTask.cancel(true);
                        objSendTask = null;
                    }
                    if(AndroidNetworking.isRequestRunning("logOut"))
                    {
                        AndroidNetworking.cancel("logOut");
                    }

                    if(AndroidNetworking.isRequestRunning("myProfile"))
                    {
                        AndroidNetworking.cancel("myProfile");
                    }
                    // The button is disabled to block repeated taps. onPostExecute or the cancel
                    // callbacks turn it back on for the matching type.
                    verifyMobileButton.setEnabled(false);
                    sendOTPVerify("mobile");
                }else{
                    if (session.getKeyCheckRegisterDetails()) {
                        Toast.makeText(getBaseContext(), "Please Fill Your Details In Registration Form", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getBaseContext(), "Please Fill Your Details In Website", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        verifyEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the mobile button, but keyed on the stored email and sending the
                // "email" type.
                if(session.getKeyEmail() != null) {
                    if(objSendTask != null){
                        objSendTask.cancel(true);
                        objSendTask = null;
                    }
                    if(AndroidNetworking.isRequestRunning("logOut"))
                    {
                        AndroidNetworking.cancel("logOut");
                    }

                    if(AndroidNetworking.isRequestRunning("myProfile"))
                    {
                        AndroidNetworking.cancel("myProfile");
                    }
                    verifyEmailButton.setEnabled(false);
                    sendOTPVerify("email");
                }else{
                    if (session.getKeyCheckRegisterDetails()) {
                        Toast.makeText(getBaseContext(), "Please Fill Your Details In Registration Form", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getBaseContext(), "Please Fill Your Details In Website", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The toolbar back button leaves the same way the hardware back key does in onKeyUp.
        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }

                Intent MyIntent = new Intent(MyProfileActivity.this, DashboardActivity.class);
                // The incoming "page" extra is passed through unchanged, so the dashboard gets the
                // same value it originally sent here.
                if(getIntent().hasExtra("page")) {
                    MyIntent.putExtra("page", getIntent().getStringExtra("page"));
                }
                // With CLEAR_TOP, an existing dashboard instance in the task is reused and the
                // activities above it are closed instead of stacking a new copy. finish() then
                // removes this screen.
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "Refreshing Profile Content.", Toast.LENGTH_SHORT).show();
                // The flag is set before loading so LoadProfile skips the cache and ArrangeData
                // downloads the image again.
                forceLoad = true;
                LoadProfile();
            }
        });

        Button btnLogOut = findViewById(R.id.LogoutButton);
        btnLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isOnline must return 1 for the logout to run; any other value only shows the
                // no-connectivity toast and keeps the user signed in.
                if (UtilityFunctions.isOnline(MyProfileActivity.this) == 1) {
                    if (objSendTask != null) {
                        objSendTask.cancel(true);
                        objSendTask = null;
                    }
                    if (AndroidNetworking.isRequestRunning("logOut")) {
                        AndroidNetworking.cancel("logOut");
                    }

                    if (AndroidNetworking.isRequestRunning("myProfile")) {
                        AndroidNetworking.cancel("myProfile");
                    }
                    UtilityFunctions.LogOut(MyProfileActivity.this, session);
                }else{
                    Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The first load runs with forceLoad false, so a profile already cached in the session is
        // shown without a network call.
        LoadProfile();
    }

    /**
     * An open drawer is closed first; with the drawer closed, onKeyUp already sends the back key
     * to the dashboard.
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
     * When isOnline does not return 1, this method returns silently: no progress is shown and no
     * toast appears, so labels keep whatever they held. The forced and the cache-miss branches
     * send the same POST, tagged "myProfile" so the navigation handlers can cancel it. The
     * response is not cached by the networking library and the request is sent at immediate
     * priority.
     */
    private void LoadProfile()
    {
        if (UtilityFunctions.isOnline(MyProfileActivity.this) == 1) {
            showProgress(true);
            if (forceLoad) {
                AndroidNetworking.post(FindMyTrack.getProfileMain())
                        .addBodyParameter("userId", session.getKeyId())
                        .addBodyParameter("regId", session.getKeyRegId())
                        .addBodyParameter("token", session.getKeyToken())
                        .setTag("myProfile")
                        .doNotCacheResponse().setPriority(Priority.IMMEDIATE)
                        .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            if (response.getString("status").equalsIgnoreCase("1")) {
                                if (response.getString("data").length() > 0) {
                                    session.setProfileData(response.getString("data"));
                                }
                            } else if (response.getString("status").equalsIgnoreCase("0")) {
                                if (objToast != null) {
                                    objToast.cancel();
                                    objToast = null;
                                }
                                // An expired token stops the foreground and background tracking
                                // services if they are running, clears the session and closes this
                                // screen.
                                objToast = Toast.makeText(MyProfileActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                objToast.show();
                                if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                    Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                                    stopService(intent);
                                }
                                if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                    UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                }
                                session.logoutUser();
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrangeData(response);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d("myProfile", "onResponse: " + anError);
                        showProgress(false);
                        ArrangeData(null);
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(MyProfileActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                });
            } else {
                // The session holds the raw data object from the last successful response, or null
                // when none has been cached yet, in which case the profile is fetched as in the
                // forced path.
                String profileData = session.getProfileData();
                if (profileData == null) {
                    AndroidNetworking.post(FindMyTrack.getProfileMain())
                            .addBodyParameter("userId", session.getKeyId())
                            .addBodyParameter("regId", session.getKeyRegId())
                            .addBodyParameter("token", session.getKeyToken())
                            .setTag("myProfile")
                            .doNotCacheResponse().setPriority(Priority.IMMEDIATE)
                            .build().getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showProgress(false);
                            try {
                                if (response.getString("status").equalsIgnoreCase("1")) {
                                    if (response.getString("data").length() > 0) {
                                        session.setProfileData(response.getString("data"));
                                    }
                                } else if (response.getString("status").equalsIgnoreCase("0")) {
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(MyProfileActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                    objToast.show();
                                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                        Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                                        stopService(intent);
                                    }
                                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                        UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                    }
                                    session.logoutUser();
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ArrangeData(response);
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d("myProfile", "onResponse: " + anError);
                            showProgress(false);
                            ArrangeData(null);
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(MyProfileActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });
                } else {
                    showProgress(false);
                    // Wrap the cached profile like a successful server response
                    try {
                        JSONObject json = new JSONObject();
                        // The status is stored as the number 1, but getString in ArrangeData
                        // converts it to "1", so the equalsIgnoreCase check still matches. The
                        // data is nested as an object; ArrangeData reads it back with getString,
                        // which turns it into text, and then parses it again.
                        json.put("status", 1);
                        json.put("data", new JSONObject(profileData));
                        ArrangeData(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A cached string that is not valid JSON ends up here and shows the
                        // load-failure toast; the bad cache stays in the session until a forced
                        // refresh replaces it.
                        ArrangeData(null);
                    }
                }
            }
        }
    }

    /**
     * Statuses other than "0" and "1" fall through both branches and change nothing on screen. The
     * outer catch handles a missing status or unparseable data with a toast. The inner catch
     * covers both the image handling and the labels, so a profile without an "image" key throws
     * before any label is set and shows no toast.
     */
    @SuppressLint("SetTextI18n")
    private void ArrangeData(JSONObject response) {
        try {
            if(response != null){
                if(response.getString("status").equalsIgnoreCase("0")){
                    Toast.makeText(getBaseContext().getApplicationContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                    if(UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())){
                        Intent intent = new Intent(getBaseContext(), ForegroundService.class);
                        stopService(intent);
                    }
                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                        UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                    }
                    session.logoutUser();
                    finish();
                }else if(response.getString("status").equalsIgnoreCase("1")) {
                    // The data is read as a string and parsed again, which works whether the
                    // response holds it as text (from the server) or as an object (the cached
                    // wrapper built in LoadProfile).
                    JSONObject myProfileData = new JSONObject(response.getString("data"));
                    try {
                        if(forceLoad){
                            // A forced load always downloads the image again. The returned local
                            // path is stored as "profileImage" only when it is non-empty, and the
                            // updated JSON is written back to the session so later non-forced
                            // loads can use that file.
                            if (myProfileData.getString("image") != null && myProfileData.getString("image").length() > 0) {
                                String profileImageDir = UtilityFunctions.DownloadProfileImage(getApplicationContext(), myProfileData.getString("image"));
                                if(profileImageDir != null && profileImageDir.length() > 0){
                                    myProfileData.put("profileImage", profileImageDir);
                                }
                                session.setProfileData(myProfileData.toString());
                                // Spaces in the image URL are encoded before Picasso loads it; for
                                // example "photo one.jpg" becomes "photo%20one.jpg". A failed load
                                // shows the person icon.
                                String image = myProfileData.getString("image").replaceAll(" ", "%20");
                                Picasso picasso = Picasso.with(this);
                                picasso.setLoggingEnabled(true);
                                picasso.load(image).error(R.drawable.ic_person_icon).into(profilePic);
                            }
                        }else {
                            // A cached profile that already has "profileImage" is shown from that
                            // local file without any download.
                            if (myProfileData.has("profileImage")) {
                                if (myProfileData.getString("profileImage") != null && myProfileData.getString("profileImage").length() > 0) {
                                    File imgFiles = new File(myProfileData.getString("profileImage"));
                                    Picasso.with(this).load(imgFiles).error(R.drawable.ic_person_icon).into(profilePic);
                                }
                            } else {
                                // A profile without a local image path yet takes the same
                                // download, store and load steps as the forced path.
                                if (myProfileData.getString("image") != null && myProfileData.getString("image").length() > 0) {
                                    String profileImageDir = UtilityFunctions.DownloadProfileImage(getApplicationContext(), myProfileData.getString("image"));
                                    if(profileImageDir != null && profileImageDir.length() > 0){
                                        myProfileData.put("profileImage", profileImageDir);
                                    }
                                    session.setProfileData(myProfileData.toString());
                                    String image = myProfileData.getString("image").replaceAll(" ", "%20");
                                    Picasso picasso = Picasso.with(this);
                                    picasso.setLoggingEnabled(true);
                                    picasso.load(image).error(R.drawable.ic_person_icon).into(profilePic);
                                }
                            }
                        }

                        // Each label reads a required key. The first missing key throws and stops
                        // the rest: if "country" were absent, the name through the address are
                        // filled, while the country and join date keep their previous text.
                        lblName.setText(myProfileData.getString("firstName") + " "
                                + myProfileData.getString("lastName"));
                        lblUName.setText(myProfileData.getString("username") + " (UserId)");
                        lblEmail.setText(myProfileData.getString("email"));
                        lblPhone.setText(myProfileData.getString("phone"));
                        lblCompany.setText(myProfileData.getString("companyName"));
                        lblAddress.setText(myProfileData.getString("address"));
                        lblCountry.setText(myProfileData.getString("country"));
                        lblJoining.setText(myProfileData.getString("created"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                // A null response comes from a request error or an unreadable cache, and both get
                // the same message.
                Toast.makeText(this,
                        "Unable To Load Profile. Please Try Again Later.",
                        Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,
                    "Unable To Load Profile. Please Try Again Later.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Progress and refresh are always shown the opposite way: while loading, the spinner is
     * visible and the refresh button is gone. On API 13 and above, each view's alpha is animated
     * over the platform's short animation time. The visibility is applied before the animation
     * starts and again in onAnimationEnd, so the final state holds once the fade ends.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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
            // Older platforms get the same end state with no animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Offline, no item is handled and the drawer stays open with only a toast. The method
        // returns true in every case, which tells NavigationView to show the item as selected.
        if (UtilityFunctions.isOnline(this) == 1) {
            int id = item.getItemId();
            // Each branch that leaves this screen first cancels the OTP task and the tagged
            // requests, then opens its target with CLEAR_TOP and NEW_TASK and finishes. Unlike the
            // back paths, these branches do not forward the "page" extra.
            if (id == R.id.nav_dash) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }

                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }

                Intent MyIntent = new Intent(this, DashboardActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }

                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }

                Intent MyIntent = new Intent(this, LoggedDevicesActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_licenses) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }

                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }

                Intent MyIntent = new Intent(this, LicensesActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_profile) {
                Toast.makeText(getBaseContext(), "Already Selected Profile.", Toast.LENGTH_SHORT).show();
            } else if (id == R.id.nav_settings) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }

                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }

                Intent MyIntent = new Intent(this, SettingsActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_maps) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                Intent MyIntent = new Intent(this, MapActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_list) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                Intent MyIntent = new Intent(this, ListActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_replay) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                Intent MyIntent = new Intent(this, ReplayActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (R.id.nav_share == id) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                Intent MyIntent = new Intent(this, ShareActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (R.id.nav_images == id) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                Intent MyIntent = new Intent(this, ImagesActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                Intent MyIntent = new Intent(this, CreateAlertsActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_notifications) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                Intent MyIntent = new Intent(this, NotificationActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (id == R.id.nav_sos) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(this);
            } else if (R.id.nav_sos_manage == id) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }

                Intent MyIntent = new Intent(this, SOSManageActivity.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MyIntent);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                if (objSendTask != null) {
                    objSendTask.cancel(true);
                    objSendTask = null;
                }
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }

                if (AndroidNetworking.isRequestRunning("myProfile")) {
                    AndroidNetworking.cancel("myProfile");
                }
                UtilityFunctions.LogOut(this, session);
            }
            // Runs for every online selection, including the ones that only show a popup or a
            // toast.
            navDrawer.closeDrawer(GravityCompat.START);
        }else{
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * While the drawer is closed, the back key is handled on release: it cancels pending work and
     * returns to the dashboard with the "page" extra, like the toolbar back button. Returning true
     * consumes the event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if (objSendTask != null) {
                objSendTask.cancel(true);
                objSendTask = null;
            }
            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }

            if (AndroidNetworking.isRequestRunning("myProfile")) {
                AndroidNetworking.cancel("myProfile");
            }
            Intent MyIntent = new Intent(this, DashboardActivity.class);
            if(getIntent().hasExtra("page")) {
                MyIntent.putExtra("page", getIntent().getStringExtra("page"));
            }
            MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(MyIntent);
            finish();
            return true;
        }
        // Other keys, and back while the drawer is open, go to the superclass handler.
        return super.onKeyUp(keyCode, msg);
    }

    /**
     * Only one OTP request may be pending at a time; the click handlers null the previous task
     * before calling, so this guard stops only calls made while a task is still set. Any type
     * other than "email" (case-insensitive) is sent as mobile. The thread-pool executor lets the
     * task run in parallel instead of waiting on AsyncTask's default serial queue.
     */
    private void sendOTPVerify(String type) {
        if (objSendTask != null) {
            return;
        }
        if(type.equalsIgnoreCase("email")) {
            objSendTask = new SendOTPTask(session.getKeyEmail(), "email");
        }else {
            objSendTask = new SendOTPTask(session.getKeyMobile(), "mobile");
        }
        objSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends one OTP request for a contact on a worker thread. The UI callbacks then hide progress,
     * re-enable the button for this type and either open the OTP screen or show a toast.
     */
    private class SendOTPTask extends AsyncTask<Void, Void, JSONObject>
    {
        /**
         * loginDetail is the email address or mobile number taken from the session; type is
         * "email" or "mobile" and picks which button gets re-enabled.
         */
        String loginDetail, type;
        JSONObject json;
        CommonAPIFunctions objCOAPIFunction;

        SendOTPTask(String loginDetail, String type)
        {
            this.loginDetail = loginDetail;
            this.type = type;
            // The application context is passed in, so the API helper does not keep a reference to
            // this activity.
            objCOAPIFunction = new CommonAPIFunctions(MyProfileActivity.this
                    .getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            showProgress(false);
            objCOAPIFunction = null;
            objSendTask = null;
            // The button is re-enabled before the result is read, so even a failed or null result
            // leaves it usable again.
            if (type.equalsIgnoreCase("mobile")) {
                verifyMobileButton.setEnabled(true);
            } else {
                verifyEmailButton.setEnabled(true);
            }
            try {
                // On status "1" the session records the country, the contact, the type and the
                // "verify" purpose, and then OTPVerifyActivity opens in place of this screen. A
                // null result from doInBackground throws here and is only logged, so no toast
                // appears.
                if(response.getString("status").equalsIgnoreCase("1")){
                    session.setValueOTP(session.getKeyCountry(), loginDetail, type, "verify");
                    Intent MyIntent = new Intent(MyProfileActivity.this, OTPVerifyActivity.class);
                    MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(MyIntent);
                    finish();
                }else if(response.getString("status").equalsIgnoreCase("-5"))
                {
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getBaseContext(), "OTP Sending Failed!!! Please Try Again later.", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // When offline, a local {"status":"-5"} object is returned instead of a network
                // call, so onPostExecute shows the no-connectivity toast. An exception from
                // sendOTP returns null.
                if (UtilityFunctions.isOnline(MyProfileActivity.this) == 1) {
                    return objCOAPIFunction.sendOTP(type, loginDetail, "verify", session.getKeyCountry());
                } else {
                    json = new JSONObject();
                    json.put("status", "-5");
                    return json;
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Cancellation must undo what the click did: hide progress, clear the task if it is still
         * the pending one so a new one can start, and re-enable the button for this type.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgress(false);
            objCOAPIFunction = null;
            if (objSendTask == this) {
                objSendTask = null;
            }
            if (type.equalsIgnoreCase("mobile")) {
                verifyMobileButton.setEnabled(true);
            } else {
                verifyEmailButton.setEnabled(true);
            }
        }

        /**
         * AsyncTask's default onCancelled(Result) calls onCancelled(), so
         * super.onCancelled(response) already runs the steps above. The repeat below changes
         * nothing, because each step only sets the same state again.
         */
        @Override
        protected void onCancelled(JSONObject response) {
            super.onCancelled(response);
            showProgress(false);
            objCOAPIFunction = null;
            if (objSendTask == this) {
                objSendTask = null;
            }
            if (type.equalsIgnoreCase("mobile")) {
                verifyMobileButton.setEnabled(true);
            } else {
                verifyEmailButton.setEnabled(true);
            }
        }
    }

    /**
     * Each navigation path above calls finish(), so this shutdown of the networking library also
     * runs whenever the user leaves for another screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidNetworking.shutDown();
    }
}
