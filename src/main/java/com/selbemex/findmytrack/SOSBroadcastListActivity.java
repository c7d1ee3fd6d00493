/*
 * Lets a signed-in user manage who receives SOS alerts: mobile numbers and email addresses kept on
 * a server, plus on/off switches and message texts for each channel kept in UserSessionManager.
 * onCreate wires the drawer, switches and buttons, then calls LoadBroadCastList. Its reply goes
 * through ArrangeData, which appends records to ArrMobile and ArrEmailId, rebuilds the rows
 * through addLayout and writes ';'-joined lists back to the session. SaveBroadCastList and
 * RemoveBroadCastList post changes and, on success, clear both lists and reload, because
 * ArrangeData only appends. A status of "0" from any request logs the user out.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the SOS contact list. It is also the drawer's item listener, so
 * onNavigationItemSelected handles every drawer tap on this screen.
 */
public class SOSBroadcastListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;
    /**
     * Add-contact dialog currently shown. It is kept in a field so the save callback in
     * SaveBroadCastList can dismiss it once the server accepts the entry; the dialog's cancel icon
     * dismisses it and sets the field to null.
     */
    Dialog popupAdd = null;
    /**
     * Message-edit dialog from ShowPopUpEditMessage. Its cancel icon sets this back to null, while
     * a successful save only dismisses it.
     */
    Dialog popupMessage = null;
    /**
     * Delete-confirmation dialog from showPopUpRemove. Both of its buttons dismiss it and null
     * this field, but only while the device is online.
     */
    Dialog popupDelete = null;
    /**
     * Supplies the user id, registration id and token sent with each request. It also stores the
     * switch states, the message texts and the ';'-joined SMS and email lists.
     */
    UserSessionManager session;
    /**
     * Placeholder views shown instead of a list that has no rows. ArrangeData flips each list view
     * and its placeholder together, so only one of each pair is visible.
     */
    View noEmailView, noSmsView, noSocialView;
    private View btnRefresh, btnBack;
    /**
     * Containers that ArrangeData empties and refills with one inflated row per contact.
     * ArrangeData always hides the social container.
     */
    ViewGroup emailListView, smsListView, socialListView;
    Button addEmail, addEmailMessage, addMobile, addMobileMessage, addSocial, addSocialMessage;
    /**
     * Switches for each channel. Their listeners write the chosen state into the session and send
     * nothing to the server.
     */
    SwitchCompat emailButton, smsButton, socialButton;
    /**
     * Single toast slot. Every message on this screen cancels the previous toast and replaces it
     * here, so quick actions show only the latest message instead of queueing them.
     */
    Toast objToast;
    /**
     * Mobile contacts parsed from list replies. ArrangeData appends to it, so callers clear it
     * before a reload; getCreatedData and checkMobileExist read it.
     */
    ArrayList<SOSBroadCastListData> ArrMobile = new ArrayList<SOSBroadCastListData>();
    /**
     * Email contacts parsed from list replies. It is cleared together with ArrMobile before each
     * reload and read by checkEmailExist.
     */
    ArrayList<SOSBroadCastListData> ArrEmailId = new ArrayList<SOSBroadCastListData>();
    /**
     * Spinner shown in place of the refresh button while a request runs; showProgress swaps the
     * two.
     */
    private View mProgressView;

    /**
     * Builds the screen, restores the three switches from the session, wires every button and then
     * starts the first list load. All views that ArrangeData uses are looked up before
     * LoadBroadCastList is called at the end, so they are set before any reply can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_broadcast_activity);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // The toolbar title is turned off. getSupportActionBar returns the toolbar here because
        // setSupportActionBar ran on the line before.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The networking library is set up on each onCreate and shut down again in onDestroy, so
        // each visit to this screen starts it afresh.
        AndroidNetworking.initialize(getApplicationContext());
        session = new UserSessionManager(getApplicationContext());
        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle is synced and added as a drawer listener, but its indicator is turned off, so
        // it puts no drawer icon on the toolbar.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The name view is found through the drawer layout and shows the name kept in the session.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        navigationView.setCheckedItem(R.id.nav_sos_manage);
        // The SOS drawer entry is visible only when the session's SOS flag is set.
        if (session.getKeySosCheck())
        {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }
        else
        {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }
        btnBack = findViewById(R.id.backButton);
        // Back arrow: cancels this screen's tagged requests, returns to SOSManageActivity and
        // finishes. The hardware back key takes the same route in onKeyUp.
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each of the four tags is checked and cancelled, so these requests are stopped
                // before this screen finishes and the next one starts.
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, SOSManageActivity.class);
                // CLEAR_TOP removes activities above an existing SOSManageActivity in the task.
                // NEW_TASK is added as well, and finish removes this screen in any case.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh = findViewById(R.id.btnRefresh);
        // Refresh empties the lists and row containers only while online, then reloads.
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (objToast != null)
                {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(SOSBroadcastListActivity.this, "Refreshing The SOS Contacts List.", Toast.LENGTH_SHORT);
                objToast.show();
                // Clearing is needed because ArrangeData appends to both lists and checks only
                // mobile ids for repeats, so reloading over full lists would repeat the email
                // rows.
                if (UtilityFunctions.isOnline(SOSBroadcastListActivity.this) == 1)
                {
                    ArrEmailId.clear();
                    ArrMobile.clear();
                    emailListView.removeAllViews();
                    smsListView.removeAllViews();
                }
                // Runs even offline. LoadBroadCastList then only shows its no-connectivity toast,
                // which replaces the refreshing toast, and the current rows stay.
                LoadBroadCastList();
            }
        });
        noEmailView = findViewById(R.id.noEmailView);
        noSmsView = findViewById(R.id.noSMSView);
        noSocialView = findViewById(R.id.noSocialView);
        emailListView = findViewById(R.id.emailListView);
        smsListView = findViewById(R.id.smsListView);
        socialListView = findViewById(R.id.socialListView);
        emailButton = findViewById(R.id.emailButton);
        // The switch starts from the saved email flag. The listener is attached afterwards, so
        // this first setChecked does not run it.
        emailButton.setChecked(session.getKeySosEmailCheck());
        emailButton.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener()
                                                   {
                                                       @Override
                                                       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                       {
                                                           // The switch is disabled for 1000 ms after each
                                                           // change, which stops rapid toggling; the posted
                                                           // runnable enables it again.
                                                           emailButton.setEnabled(false);
                                                           emailButton.postDelayed(new Runnable()
                                                           {
                                                               public void run()
                                                               {
                                                                   emailButton.setEnabled(true);
                                                               }
                                                           }, 1000);
                                                           // Turning the switch off is always accepted and
                                                           // stored as false.
                                                           if (isChecked)
                                                           {
                                                               // Email SOS can be turned on only when a saved email
                                                               // list exists and is not empty. ArrangeData writes
                                                               // that list, so at least one email must have loaded
                                                               // from the server first.
                                                               if (session.getKeySosEmailList() != null && !session.getKeySosEmailList().isEmpty())
                                                               {
                                                                   session.setKeySosEmailCheck(isChecked);
                                                                   if (objToast != null)
                                                                   {
                                                                       objToast.cancel();
                                                                       objToast = null;
                                                                   }
                                                                   objToast = Toast.makeText(SOSBroadcastListActivity.this, "Enabled SOS Through Email.", Toast.LENGTH_SHORT);
                                                                   objToast.show();
                                                               }
                                                               else
                                                               {
                                                                   // Refused: the stored flag becomes false, and the
                                                                   // setChecked at the end of this listener pushes that
                                                                   // value back into the switch.
                                                                   session.setKeySosEmailCheck(!isChecked);
                                                                   if (objToast != null)
                                                                   {
                                                                       objToast.cancel();
                                                                       objToast = null;
                                                                   }
                                                                   objToast = Toast.makeText(SOSBroadcastListActivity.this, "First Add Emails To List.", Toast.LENGTH_SHORT);
                                                                   objToast.show();
                                                               }
                                                           }
                                                           else
                                                           {
                                                               if (objToast != null)
                                                               {
                                                                   objToast.cancel();
                                                                   objToast = null;
                                                               }
                                                               objToast = Toast.makeText(SOSBroadcastListActivity.this, "Disabled SOS Through Email", Toast.LENGTH_SHORT);
                                                               objToast.show();
                                                               session.setKeySosEmailCheck(false);
                                                           }
                                                           // Makes the switch match the stored flag. If they
                                                           // differ, setChecked moves the switch and runs this
                                                           // listener again with the stored value; for a
                                                           // refused enable, that second pass takes the
                                                           // disabled branch and stores false again.
                                                           emailButton.setChecked(session.getKeySosEmailCheck());
                                                       }
                                                   }
        );
        smsButton = findViewById(R.id.smsButton);
        // The SMS switch follows the same pattern as the email one, but tests the saved SMS string
        // by its length.
        smsButton.setChecked(session.getKeySosSmsCheck());
        smsButton.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener()
                                                 {
                                                     @Override
                                                     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                     {
                                                         smsButton.setEnabled(false);
                                                         smsButton.postDelayed(new Runnable()
                                                         {
                                                             public void run()
                                                             {
                                                                 smsButton.setEnabled(true);
                                                             }
                                                         }, 1000);
                                                         // The chosen state is stored at once, and the
                                                         // branches below then overwrite it. Example: with a
                                                         // saved list "+15550100" it stays true; with a null
                                                         // list it is set back to false.
                                                         session.setKeySosSmsCheck(isChecked);
                                                         if (isChecked)
                                                         {
                                                             // A saved SMS list counts only when it is not null
                                                             // and holds at least one character. ArrangeData sets
                                                             // it to null when a reply has no mobile records.
                                                             if (session.getKeySosSmsList() != null && session.getKeySosSmsList().length() > 0)
                                                             {
                                                                 session.setKeySosSmsCheck(isChecked);
                                                                 if (objToast != null)
                                                                 {
                                                                     objToast.cancel();
                                                                     objToast = null;
                                                                 }
                                                                 objToast = Toast.makeText(SOSBroadcastListActivity.this, "Enabled SOS Through SMS", Toast.LENGTH_SHORT);
                                                                 objToast.show();
                                                             }
                                                             else
                                                             {
                                                                 session.setKeySosSmsCheck(!isChecked);
                                                                 if (objToast != null)
                                                                 {
                                                                     objToast.cancel();
                                                                     objToast = null;
                                                                 }
                                                                 objToast = Toast.makeText(SOSBroadcastListActivity.this, "First Add Mobile Numbers To List.", Toast.LENGTH_SHORT);
                                                                 objToast.show();
                                                             }
                                                         }
                                                         else
                                                         {
                                                             if (objToast != null)
                                                             {
                                                                 objToast.cancel();
                                                                 objToast = null;
                                                             }
                                                             objToast = Toast.makeText(SOSBroadcastListActivity.this, "Disabled SOS Through SMS", Toast.LENGTH_SHORT);
                                                             objToast.show();
                                                             session.setKeySosSmsCheck(false);
                                                         }
                                                         // Syncs the switch with the stored SMS flag. The
                                                         // listener runs again only when the two differ.
                                                         smsButton.setChecked(session.getKeySosSmsCheck());
                                                     }
                                                 }
        );
        socialButton = findViewById(R.id.socialButton);
        // The social switch checks no saved list, so it can be turned on with no social contacts.
        // It also never forces the switch back to a stored value.
        socialButton.setChecked(session.getKeySosSocialCheck());
        socialButton.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener()
                                                    {
                                                        @Override
                                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                        {
                                                            socialButton.setEnabled(false);
                                                            socialButton.postDelayed(new Runnable()
                                                            {
                                                                public void run()
                                                                {
                                                                    socialButton.setEnabled(true);
                                                                }
                                                            }, 1000);
                                                            // The state is stored before the branch; the
                                                            // branches below only choose the toast.
                                                            session.setKeySosSocialCheck(isChecked);
                                                            if (isChecked)
                                                            {
                                                                if (objToast != null)
                                                                {
                                                                    objToast.cancel();
                                                                    objToast = null;
                                                                }
                                                                objToast = Toast.makeText(SOSBroadcastListActivity.this, "Enabled SOS Through Social Network", Toast.LENGTH_SHORT);
                                                                objToast.show();
                                                            }
                                                            else
                                                            {
                                                                if (objToast != null)
                                                                {
                                                                    objToast.cancel();
                                                                    objToast = null;
                                                                }
                                                                objToast = Toast.makeText(SOSBroadcastListActivity.this, "Disabled SOS Through Social Network", Toast.LENGTH_SHORT);
                                                                objToast.show();
                                                            }
                                                        }
                                                    }
        );
        addEmail = findViewById(R.id.addEmailButton);
        // The three add buttons open the same dialog. They pass "email", "mobile" or "social" to
        // choose which input section is shown.
        addEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowPopUpAddAccount("email");
            }
        });
        addEmailMessage = findViewById(R.id.emailMSG);
        // The three message buttons open the message editor for the matching channel.
        addEmailMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowPopUpEditMessage("email");
            }
        });
        addMobile = findViewById(R.id.addMobileButton);
        addMobile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowPopUpAddAccount("mobile");
            }
        });
        addMobileMessage = findViewById(R.id.mobileMSG);
        addMobileMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowPopUpEditMessage("mobile");
            }
        });
        addSocial = findViewById(R.id.addSocialButton);
        addSocial.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowPopUpAddAccount("social");
            }
        });
        addSocialMessage = findViewById(R.id.socialMSG);
        addSocialMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowPopUpEditMessage("social");
            }
        });
        // First load of the contact lists. The lists are still empty here, so nothing needs
        // clearing.
        LoadBroadCastList();
    }

    /**
     * Back first closes an open drawer. The default back handling runs only when the drawer is
     * closed.
     */
    @Override
    public void onBackPressed()
    {
        if (navDrawer.isDrawerOpen(GravityCompat.START))
        {
            navDrawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Handles a drawer tap only while online; offline it shows a toast, leaves the drawer open and
     * does nothing else. It returns true in every case, which marks the tapped item as selected.
     * Most entries cancel the four tagged requests, start their activity with CLEAR_TOP and
     * NEW_TASK and finish this screen. The SOS and help entries open popups and stay here, and
     * logout hands off to UtilityFunctions.LogOut.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // Only the value 1 from isOnline counts as online; any other value takes the
        // no-connectivity branch.
        int isOnline = UtilityFunctions.isOnline(this);
        if (isOnline == 1)
        {
            // Handle navigation view item clicks here.
            int id = menuItem.getItemId();
            // Each destination branch repeats the same four cancellations before the next activity
            // starts and this one finishes.
            if (id == R.id.nav_dash)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_logged_devices)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_licenses)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_profile)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_settings)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_maps)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_list)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_replay)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_share == id)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_images == id)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, ImagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_create_alerts == id)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_notifications)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (id == R.id.nav_sos)
            {
                // The SOS entry stays on this screen and shows the SOS popup from
                // UtilityFunctions. No requests are cancelled, since the screen stays open.
                UtilityFunctions UF = new UtilityFunctions();
                UF.showPopUpSOS(SOSBroadcastListActivity.this);
            }
            else if (R.id.nav_sos_manage == id)
            {
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                Intent intent = new Intent(SOSBroadcastListActivity.this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else if (R.id.nav_help == id)
            {
                // Help also shows a popup and leaves running requests alone.
                UtilityFunctions UF = new UtilityFunctions();
                UF.showPopUpInfo(SOSBroadcastListActivity.this);
            }
            else if (R.id.nav_logout == id)
            {
                // Logout cancels the tagged requests, then passes this activity and the session to
                // UtilityFunctions.LogOut. This branch does not call finish itself.
                if (AndroidNetworking.isRequestRunning("logOut"))
                {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
                {
                    AndroidNetworking.cancel("saveToBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
                {
                    AndroidNetworking.cancel("sosBroadCastList");
                }
                if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
                {
                    AndroidNetworking.cancel("sosBroadCastListDelete");
                }
                UtilityFunctions.LogOut(SOSBroadcastListActivity.this, session);
            }
            // The drawer closes after any tap made while online, including taps that have already
            // finished this screen.
            navDrawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            if (objToast != null)
            {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
        return true;
    }

    /**
     * When the back key is released with the drawer closed, it leaves for SOSManageActivity, like
     * the back arrow, and returns true so the default handling does not also run. With the drawer
     * open, the key goes to the superclass, which can route it to onBackPressed to close the
     * drawer.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START))
        {
            if (AndroidNetworking.isRequestRunning("logOut"))
            {
                AndroidNetworking.cancel("logOut");
            }
            if (AndroidNetworking.isRequestRunning("saveToBroadCastList"))
            {
                AndroidNetworking.cancel("saveToBroadCastList");
            }
            if (AndroidNetworking.isRequestRunning("sosBroadCastList"))
            {
                AndroidNetworking.cancel("sosBroadCastList");
            }
            if (AndroidNetworking.isRequestRunning("sosBroadCastListDelete"))
            {
                AndroidNetworking.cancel("sosBroadCastListDelete");
            }
            Intent intent = new Intent(SOSBroadcastListActivity.this, SOSManageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds and shows a new add-contact dialog on each call. type chooses the visible section:
     * "email", "mobile" or "social", ignoring case, and any other value falls back to email. The
     * dialog closes only through its cancel icon or a successful save in SaveBroadCastList. Errors
     * while building it are printed, and the dialog is then not shown.
     */
    private void ShowPopUpAddAccount(final String type)
    {
        try
        {
            popupAdd = new Dialog(SOSBroadcastListActivity.this, R.style.Theme_Dialog);
            popupAdd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = LayoutInflater.from(SOSBroadcastListActivity.this);
            @SuppressLint("InflateParams") View promptView = layoutInflater.inflate(R.layout.dialog_broadcast, null);
            // The dialog cannot be cancelled, so back and outside taps do not close it. The
            // transparent window background leaves only the inflated layout's own background
            // visible.
            popupAdd.setCancelable(false);
            popupAdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupAdd.setContentView(promptView);
            final View emailLayer = promptView.findViewById(R.id.EmailLayer);
            final View mobileLayer = promptView.findViewById(R.id.MobileLayer);
            final View socialLayer = promptView.findViewById(R.id.SocialLayer);
            final EditText emailEditText = promptView.findViewById(R.id.emailEditText);
            final EditText mobileEditText = promptView.findViewById(R.id.mobileEditText);
            final EditText countryEditText = promptView.findViewById(R.id.countryEditText);
            // The country code field starts filled with 91 and can be edited before saving.
            countryEditText.setText("91");
            Button emailAddButton = promptView.findViewById(R.id.buttonEmailAdd);
            Button smsAddButton = promptView.findViewById(R.id.buttonSmsAdd);
            // Email checks run in this order: empty, invalid format, already in ArrEmailId. The
            // first check that fails puts its error on the field; only input that passes all three
            // is sent.
            emailAddButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (emailEditText.getText().toString().length() == 0)
                    {
                        emailEditText.setError("Please Enter Email");
                        emailEditText.requestFocus();
                    }
                    else if (!UtilityFunctions.isEmailValid(emailEditText.getText().toString()))
                    {

                        emailEditText.setError("Please Enter Valid Email");
                        emailEditText.requestFocus();
                    }
                    else if (checkEmailExist(emailEditText.getText().toString()))
                    {
                        emailEditText.setError("Already Added This Email");
                        emailEditText.requestFocus();
                    }
                    else
                    {
                        // Email entries are sent with type "2" and no country code. The dialog
                        // stays open until the server confirms.
                        SaveBroadCastList("", emailEditText.getText().toString(), "2");
                    }
                }
            });
            smsAddButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Mobile checks run in this order: country code present, number present,
                    // number format, then whether the pair is already in ArrMobile. The country
                    // code is only checked for being non-empty.
                    if (countryEditText.getText().toString().length() == 0)
                    {
                        countryEditText.setError("Please Enter Country Code");
                        countryEditText.requestFocus();
                    }
                    else if (mobileEditText.getText().toString().length() == 0)
                    {
                        mobileEditText.setError("Please Enter Mobile Number");
                        mobileEditText.requestFocus();
                    }
                    else if (!UtilityFunctions.isMobileValid(mobileEditText.getText().toString()))
                    {

                        mobileEditText.setError("Please Enter Valid Mobile Number");
                        mobileEditText.requestFocus();
                    }
                    else if (checkMobileExist(countryEditText.getText().toString(), mobileEditText.getText().toString()))
                    {
                        mobileEditText.setError("Already Added This Mobile Number");
                        mobileEditText.requestFocus();
                    }
                    else
                    {
                        // Mobile entries are sent with type "1" together with the country code as
                        // typed.
                        SaveBroadCastList(countryEditText.getText().toString(), mobileEditText.getText().toString(), "1");
                    }
                }
            });
            // Only one section is visible at a time. This method gives the social section no save
            // handler.
            if (type.equalsIgnoreCase("email"))
            {
                emailLayer.setVisibility(View.VISIBLE);
                mobileLayer.setVisibility(View.GONE);
                socialLayer.setVisibility(View.GONE);
            }
            else if (type.equalsIgnoreCase("mobile"))
            {
                emailLayer.setVisibility(View.GONE);
                mobileLayer.setVisibility(View.VISIBLE);
                socialLayer.setVisibility(View.GONE);
            }
            else if (type.equalsIgnoreCase("social"))
            {
                emailLayer.setVisibility(View.GONE);
                mobileLayer.setVisibility(View.GONE);
                socialLayer.setVisibility(View.VISIBLE);
            }
            else
            {
                // An unrecognised type is handled the same as "email".
                emailLayer.setVisibility(View.VISIBLE);
                mobileLayer.setVisibility(View.GONE);
                socialLayer.setVisibility(View.GONE);
            }
            ImageView cancelImg = promptView.findViewById(R.id.cancelImage);
            cancelImg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A null field marks that no add dialog is open.
                    popupAdd.dismiss();
                    popupAdd = null;
                }
            });
            popupAdd.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new message editor for one channel. The text is read from and saved to the session
     * only, with no server call. Default fills in the app's default SOS text, Reset reloads the
     * stored text, and Save stores a non-empty text for the channel. For an unknown type nothing
     * is loaded or stored, though Save with non-empty text still closes the dialog.
     */
    private void ShowPopUpEditMessage(final String type)
    {
        try
        {
            popupMessage = new Dialog(SOSBroadcastListActivity.this, R.style.Theme_Dialog);
            popupMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = LayoutInflater.from(SOSBroadcastListActivity.this);
            @SuppressLint("InflateParams") View promptView = layoutInflater.inflate(R.layout.dialog_edit_sos_message, null);
            popupMessage.setCancelable(false);
            popupMessage.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupMessage.setContentView(promptView);
            Button dialogButton = promptView.findViewById(R.id.dialog_save);
            Button dialogReset = promptView.findViewById(R.id.dialog_reset);
            Button dialogDefault = promptView.findViewById(R.id.dialog_default);
            final EditText messageAddText = promptView.findViewById(R.id.messageAddText);
            if (type.equalsIgnoreCase("email"))
            {
                messageAddText.setText(session.getKeySosEmailMessage());
            }
            else if (type.equalsIgnoreCase("mobile"))
            {
                messageAddText.setText(session.getKeySosSmsMessage());
            }
            else if (type.equalsIgnoreCase("social"))
            {
                messageAddText.setText(session.getKeySosSocialMessage());
            }
            ImageView cancelImg = promptView.findViewById(R.id.cancelImage);
            cancelImg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popupMessage.dismiss();
                    popupMessage = null;
                }
            });
            dialogDefault.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Default only changes the field; the text is stored when Save is pressed.
                    messageAddText.setText(FindMyTrack.getDefaultSOSMessage());
                }
            });
            dialogButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // An empty message is refused with an error on the field, and the dialog stays
                    // open.
                    if (messageAddText.getText().toString().length() == 0)
                    {
                        messageAddText.setError("Please Add Your Message Or Select Default Message");
                        messageAddText.requestFocus();
                    }
                    else
                    {
                        if (type.equalsIgnoreCase("email"))
                        {
                            session.setKeySosEmailMessage(messageAddText.getText().toString());
                            if (objToast != null)
                            {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "SOS Email Message Saved.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                        else if (type.equalsIgnoreCase("mobile"))
                        {
                            session.setKeySosSmsMessage(messageAddText.getText().toString());
                            if (objToast != null)
                            {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "SOS SMS Message Saved.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                        else if (type.equalsIgnoreCase("social"))
                        {
                            session.setKeySosSocialMessage(messageAddText.getText().toString());
                            if (objToast != null)
                            {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "SOS Social Message Saved.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                        // The dialog closes after storing. popupMessage keeps pointing at the
                        // dismissed dialog until the next open replaces it.
                        popupMessage.dismiss();
                    }
                }
            });
            // Reset drops unsaved edits by reloading the last stored text for this channel.
            dialogReset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (type.equalsIgnoreCase("email"))
                    {
                        messageAddText.setText(session.getKeySosEmailMessage());
                    }
                    else if (type.equalsIgnoreCase("mobile"))
                    {
                        messageAddText.setText(session.getKeySosSmsMessage());
                    }
                    else if (type.equalsIgnoreCase("social"))
                    {
                        messageAddText.setText(session.getKeySosSocialMessage());
                    }
                }
            });
            popupMessage.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the refresh button and the progress spinner: true hides refresh and shows the spinner,
     * false does the reverse. Visibility is set before the fade and again when each fade ends, so
     * the final state holds once the animation completes. Each request method passes true before
     * posting and false in both of its callbacks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // The fade length comes from the platform's short animation duration.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            // Refresh fades to alpha 0 when hidden and to 1 when shown, and the spinner does the
            // opposite.
            btnRefresh.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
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
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Posts one new contact to the server. countryCode is used for mobiles, value is the number or
     * address, and type is "1" for mobile or "2" for email. Offline, it shows a toast and sends
     * nothing. The reply's status decides the outcome: "1" success, "0" expired token, "-1"
     * duplicate, anything else a generic error.
     */
    public void SaveBroadCastList(final String countryCode, final String value, final String type)
    {
        int isOnline = UtilityFunctions.isOnline(this);
        if (isOnline == 1)
        {
            showProgress(true);
            // The request is tagged "saveToBroadCastList" so that leaving the screen can cancel
            // it. Its reply is not cached, and it runs at immediate priority.
            AndroidNetworking.post(FindMyTrack.saveToBroadCastList())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("countryCode", countryCode)
                    .addBodyParameter("value", value)
                    .addBodyParameter("type", type)
                    .doNotCacheResponse()
                    .setTag("saveToBroadCastList")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            // The spinner is hidden before parsing. It therefore goes away even
                            // when the status field is missing and getString throws into the catch
                            // below, which only prints the error.
                            showProgress(false);
                            if (response != null)
                            {
                                try
                                {
                                    if (response.getString("status").equalsIgnoreCase("1"))
                                    {
                                        // The toast text follows the type sent with the request,
                                        // not anything in the reply.
                                        if (type.equalsIgnoreCase("1"))
                                        {
                                            if (objToast != null)
                                            {
                                                objToast.cancel();
                                                objToast = null;
                                            }
                                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "Mobile Number Added Successfully.", Toast.LENGTH_SHORT);
                                            objToast.show();
                                        }
                                        else if (type.equalsIgnoreCase("2"))
                                        {
                                            if (objToast != null)
                                            {
                                                objToast.cancel();
                                                objToast = null;
                                            }
                                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "Email Added Successfully.", Toast.LENGTH_SHORT);
                                            objToast.show();
                                        }
                                        // On success the add dialog closes and both lists are
                                        // cleared before reloading, since ArrangeData appends and
                                        // would otherwise repeat the email rows.
                                        popupAdd.dismiss();
                                        ArrMobile.clear();
                                        ArrEmailId.clear();
                                        LoadBroadCastList();
                                    }
                                    else if (response.getString("status").equalsIgnoreCase("0"))
                                    {
                                        if (objToast != null)
                                        {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(SOSBroadcastListActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        // Expired token: running foreground and background
                                        // services are stopped, the session is logged out and this
                                        // screen finishes. ArrangeData and RemoveBroadCastList
                                        // repeat the same steps.
                                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext()))
                                        {
                                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                                        }
                                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext()))
                                        {
                                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                        }
                                        session.logoutUser();
                                        finish();
                                    }
                                    else if (response.getString("status").equalsIgnoreCase("-1"))
                                    {
                                        // "-1" means the server already holds this entry. The
                                        // dialog stays open so the input can be changed.
                                        if (objToast != null)
                                        {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(SOSBroadcastListActivity.this, "Details Already Exist", Toast.LENGTH_SHORT);
                                        objToast.show();
                                    }
                                    else
                                    {
                                        // Any other status shows a generic error and leaves the
                                        // dialog and lists unchanged.
                                        if (objToast != null)
                                        {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(SOSBroadcastListActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                        objToast.show();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(ANError error)
                        {
                            // Failures of the request itself land here. The dialog stays open and
                            // nothing is reloaded.
                            Log.d("saveToBroadCastList", "onResponse: " + error);
                            showProgress(false);
                            if (objToast != null)
                            {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });
        }
        else
        {
            if (objToast != null)
            {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Fetches the user's full contact list and passes the reply to ArrangeData. The lists are not
     * cleared here; callers that reload over loaded data clear ArrMobile and ArrEmailId first.
     * Offline, only a toast is shown and the current rows stay.
     */
    public void LoadBroadCastList()
    {
        int isOnline = UtilityFunctions.isOnline(this);
        if (isOnline == 1)
        {
            showProgress(true);
            // Tagged "sosBroadCastList" so that leaving the screen can cancel it.
            AndroidNetworking.post(FindMyTrack.getSOSBroadCastList())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .setTag("sosBroadCastList")
                    .doNotCacheResponse()
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            showProgress(false);
                            // Every reply, whatever its status, goes to ArrangeData, which handles
                            // both success and the expired-token case.
                            ArrangeData(response);
                        }

                        @Override
                        public void onError(ANError error)
                        {
                            Log.d("sosBroadCastList", "onResponse: " + error);
                            showProgress(false);
                            // On failure ArrangeData gets null and rebuilds rows from the lists as
                            // they stand.
                            ArrangeData(null);
                            if (objToast != null)
                            {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });
        }
        else
        {
            if (objToast != null)
            {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Turns a list response into the two in-memory lists, then rebuilds every row and the saved
     * SMS and email lists from them. A null response, as passed after a failed load, skips parsing
     * but still runs the rebuild. So lists that were cleared before the load show both
     * placeholders, while the saved SMS and email lists are kept.
     */
    public void ArrangeData(JSONObject response)
    {
        try
        {
            // Stays null unless the status is "1" and the data field is non-empty. When it stays
            // null the loop below is skipped and only the rebuild runs.
            JSONArray dataArray = null;
            if (response != null)
            {
                if (response.getString("status").equalsIgnoreCase("1"))
                {
                    // The data value's string form must be non-empty before it is read as an
                    // array. A data value that is not an array makes getJSONArray throw, and the
                    // outer catch then skips the rebuild as well.
                    if (response.getString("data").length() > 0)
                    {
                        dataArray = response.getJSONArray("data");
                    }
                }
                else if (response.getString("status").equalsIgnoreCase("0"))
                {
                    if (objToast != null)
                    {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(SOSBroadcastListActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                    // Expired-token handling matches SaveBroadCastList. The rebuild below still
                    // runs on this finishing screen, with dataArray left null.
                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext()))
                    {
                        stopService(new Intent(getBaseContext(), ForegroundService.class));
                    }
                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext()))
                    {
                        UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                    }
                    session.logoutUser();
                    finish();
                }
            }
            if (dataArray != null)
            {
                for (int i = 0; i < dataArray.length(); i++)
                {
                    JSONObject rec = dataArray.getJSONObject(i);
                    // A record must hold more than one key; empty or single-key objects are
                    // skipped without notice.
                    if (rec != null && rec.length() > 1)
                    {
                        try
                        {
                            // id, value and type must be present and not JSON null. Each record
                            // has its own try, so a record missing country_code, which getString
                            // needs for both kinds, is skipped while the others still load.
                            if (!rec.isNull("id") && !rec.isNull("value") && !rec.isNull("type"))
                            {
                                // A record is added only if no mobile with the same id is already
                                // held. The lookup covers ArrMobile only, so email records depend
                                // on the caller having cleared ArrEmailId.
                                if (getCreatedData(rec.getString("id")) == null)
                                {
                                    if (rec.getString("type").equalsIgnoreCase("1"))
                                    {
                                        // Type "1" goes to the mobile list and type "2" to the
                                        // email list; records of any other type are dropped.
                                        ArrMobile.add(new SOSBroadCastListData(rec.getString("id"), rec.getString("country_code"), rec.getString("value"), rec.getString("type")));
                                    }
                                    else if (rec.getString("type").equalsIgnoreCase("2"))
                                    {
                                        ArrEmailId.add(new SOSBroadCastListData(rec.getString("id"), rec.getString("country_code"), rec.getString("value"), rec.getString("type")));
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
            // Rebuild the rows from the current lists
            smsListView.removeAllViews();
            emailListView.removeAllViews();
            // The saved SMS string holds each distinct number once, in list order, joined with
            // ';'. Example: entries (1, 5550100), (1, 5550199) and (1, 5550100) give
            // "+15550100;+15550199".
            if (!ArrMobile.isEmpty())
            {
                ArrayList<String> listMobileTemp = new ArrayList<String>();
                for (SOSBroadCastListData dataMobileBL : ArrMobile)
                {
                    // The full number is "+" plus the country code plus the number, the same text
                    // addLayout puts on each row.
                    String number = "+" + dataMobileBL.getCountryCode() + dataMobileBL.getValue();
                    if (!listMobileTemp.contains(number))
                    {
                        listMobileTemp.add(number);
                    }
                }
                session.setKeySosSmsList(TextUtils.join(";", listMobileTemp));
                smsListView.setVisibility(View.VISIBLE);
                noSmsView.setVisibility(View.GONE);
                // Rows are inflated after the containers were emptied above, so each rebuild shows
                // every entry once per list entry.
                addLayout(ArrMobile, "mobile");
            }
            else
            {
                // With no mobile records in a response, the saved list becomes null. A later
                // attempt to enable the SMS switch is then refused.
                if (response != null)
                {
                    session.setKeySosSmsList(null);
                }
                smsListView.setVisibility(View.GONE);
                noSmsView.setVisibility(View.VISIBLE);
            }
            // Emails are de-duplicated by exact text, with case kept, before they are joined with
            // ';'.
            if (!ArrEmailId.isEmpty())
            {
                ArrayList<String> listEmailTemp = new ArrayList<String>();
                for (SOSBroadCastListData dataEmailBL : ArrEmailId)
                {
                    String email = dataEmailBL.getValue();
                    if (!listEmailTemp.contains(email))
                    {
                        listEmailTemp.add(email);
                    }
                }
                session.setKeySosEmailList(TextUtils.join(";", listEmailTemp));
                emailListView.setVisibility(View.VISIBLE);
                noEmailView.setVisibility(View.GONE);
                addLayout(ArrEmailId, "email");
            }
            else
            {
                // As with SMS, the saved email list is cleared only when an actual reply had no
                // email records. A later attempt to turn on the email switch is then refused.
                if (response != null)
                {
                    session.setKeySosEmailList(null);
                }
                emailListView.setVisibility(View.GONE);
                noEmailView.setVisibility(View.VISIBLE);
            }
            // The social section always shows its placeholder; no social records are parsed here.
            socialListView.setVisibility(View.GONE);
            noSocialView.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            // Any exception outside the per-record try, such as a missing status field, is
            // printed, and the rows stay as they were at that point.
            e.printStackTrace();
        }
    }

    /**
     * Returns the first mobile entry whose id matches, ignoring case, or null when none does or
     * the list is empty. Only ArrMobile is searched.
     */
    public SOSBroadCastListData getCreatedData(String id)
    {
        SOSBroadCastListData dataBLTemp = null;
        if (ArrMobile != null && !ArrMobile.isEmpty())
        {
            for (SOSBroadCastListData dataBL : ArrMobile)
            {
                if (dataBL.getId().equalsIgnoreCase(id))
                {
                    dataBLTemp = dataBL;
                    break;
                }
                else
                {
                    dataBLTemp = null;
                }
            }
        }
        return dataBLTemp;
    }

    public boolean checkEmailExist(String email)
    {
        boolean status = false;
        if (ArrEmailId != null && !ArrEmailId.isEmpty())
        {
            for (SOSBroadCastListData dataBL : ArrEmailId)
            {
                if (dataBL.getValue().equalsIgnoreCase(email))
                {
                    status = true;
                    break;
                }
                else
                {
                    status = false;
                }
            }
        }
        return status;
    }

    /**
     * True only when a held mobile matches both the number and the country code. The same number
     * under another code, for example 44 instead of 1, is not a match.
     */
    public boolean checkMobileExist(String countryCode, String mobile)
    {
        boolean status = false;
        if (ArrMobile != null && !ArrMobile.isEmpty())
        {
            for (SOSBroadCastListData dataBL : ArrMobile)
            {
                if (dataBL.getValue().equalsIgnoreCase(mobile) && dataBL.getCountryCode().equalsIgnoreCase(countryCode))
                {
                    status = true;
                    break;
                }
                else
                {
                    status = false;
                }
            }
        }
        return status;
    }

    /**
     * Asks for confirmation before deleting item. The dialog cannot be cancelled. Confirm sends
     * the delete through RemoveBroadCastList and closes the dialog, and Cancel just closes it.
     * Both act only while online; offline they show the toast and leave the dialog open.
     */
    protected void showPopUpRemove(SOSBroadCastListData item)
    {
        try
        {
            popupDelete = new Dialog(SOSBroadcastListActivity.this, R.style.Theme_Dialog);
            popupDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = LayoutInflater.from(SOSBroadcastListActivity.this);
            @SuppressLint("InflateParams") View promptView = layoutInflater.inflate(R.layout.dialog_confirm, null);
            popupDelete.setCancelable(false);
            popupDelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupDelete.setContentView(promptView);
            Button dialogButton = promptView.findViewById(R.id.dialog_ok);
            Button cancelButton = promptView.findViewById(R.id.dialog_cancel);
            dialogButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Connectivity is checked here and again in RemoveBroadCastList, which shows
                    // its own toast if the connection drops in between.
                    int isOnline = UtilityFunctions.isOnline(SOSBroadcastListActivity.this);
                    if (isOnline == 1)
                    {
                        RemoveBroadCastList(item);
                        popupDelete.dismiss();
                        popupDelete = null;
                    }
                    else
                    {
                        if (objToast != null)
                        {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(SOSBroadcastListActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int isOnline = UtilityFunctions.isOnline(SOSBroadcastListActivity.this);
                    if (isOnline == 1)
                    {
                        popupDelete.dismiss();
                        popupDelete = null;
                    }
                    else
                    {
                        if (objToast != null)
                        {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(SOSBroadcastListActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });
            popupDelete.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one row per entry of arrData, into the SMS container for type "mobile" and into the
     * email container for any other type, skipping entries with a null id. Rows are appended, so
     * the container must be emptied first; ArrangeData does this before each call.
     */
    private void addLayout(final ArrayList<SOSBroadCastListData> arrData, String type)
    {
        for (final SOSBroadCastListData item : arrData)
        {
            if (item.getId() != null)
            {
                if (type.equalsIgnoreCase("mobile"))
                {
                    // The row is inflated with the container as parent for layout parameters but
                    // is not attached; it is added at the end of this branch.
                    @SuppressLint("InflateParams") View mobileview = LayoutInflater.from(SOSBroadcastListActivity.this).inflate(R.layout.broadcast_list_item, smsListView, false);
                    TextView itemText = mobileview.findViewById(R.id.itemText);
                    ImageView btnDelete = mobileview.findViewById(R.id.btnDelete);
                    // Rows alternate colour by position: index 0 gets colorListV2, index 1
                    // colorListV, index 2 colorListV2 again. The position comes from indexOf,
                    // which returns the first matching entry.
                    if (arrData.indexOf(item) % 2 != 0)
                    {
                        mobileview.setBackgroundResource(R.color.colorListV);
                    }
                    else
                    {
                        mobileview.setBackgroundResource(R.color.colorListV2);
                    }
                    btnDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Delete opens the confirmation only while online. The row's own item
                            // is captured, so the dialog deletes that exact entry.
                            int isOnline = UtilityFunctions.isOnline(SOSBroadcastListActivity.this);
                            if (isOnline == 1)
                            {
                                showPopUpRemove(item);
                            }
                            else
                            {
                                if (objToast != null)
                                {
                                    objToast.cancel();
                                    objToast = null;
                                }
                                objToast = Toast.makeText(SOSBroadcastListActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                                objToast.show();
                            }
                        }
                    });
                    // A mobile row shows "+" plus the country code plus the number; country 1 with
                    // number 5550100 shows "+15550100".
                    itemText.setText("+" + item.getCountryCode() + item.getValue());
                    smsListView.addView(mobileview);
                }
                else
                {
                    // The email branch builds the same row layout in the email container.
                    @SuppressLint("InflateParams") View mobileview = LayoutInflater.from(SOSBroadcastListActivity.this).inflate(R.layout.broadcast_list_item, emailListView, false);
                    TextView itemText = mobileview.findViewById(R.id.itemText);
                    ImageView btnDelete = mobileview.findViewById(R.id.btnDelete);
                    if (arrData.indexOf(item) % 2 != 0)
                    {
                        mobileview.setBackgroundResource(R.color.colorListV);
                    }
                    else
                    {
                        mobileview.setBackgroundResource(R.color.colorListV2);
                    }
                    btnDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            int isOnline = UtilityFunctions.isOnline(SOSBroadcastListActivity.this);
                            if (isOnline == 1)
                            {
                                showPopUpRemove(item);
                            }
                            else
                            {
                                if (objToast != null)
                                {
                                    objToast.cancel();
                                    objToast = null;
                                }
                                objToast = Toast.makeText(SOSBroadcastListActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                                objToast.show();
                            }
                        }
                    });
                    // Email rows show only the address.
                    itemText.setText(item.getValue());
                    emailListView.addView(mobileview);
                }
            }
        }
    }

    /**
     * Deletes one contact on the server by its id, then reloads. Unlike the save path, every
     * outcome except an expired token clears both lists and reloads, so the rows are fetched again
     * after a failure as well as after success. Offline, only a toast is shown.
     */
    public void RemoveBroadCastList(final SOSBroadCastListData item)
    {
        int isOnline = UtilityFunctions.isOnline(this);
        if (isOnline == 1)
        {
            showProgress(true);
            // Only the item's id tells the server what to delete. The item's type is used later
            // just to choose the toast text.
            AndroidNetworking.post(FindMyTrack.sosBroadCastListDelete())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("id", item.getId())
                    .doNotCacheResponse()
                    .setTag("sosBroadCastListDelete")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            showProgress(false);
                            if (response != null)
                            {
                                try
                                {
                                    if (response.getString("status").equalsIgnoreCase("1"))
                                    {
                                        // The toast depends on the deleted item's type, "1" for
                                        // mobile and "2" for email. Other types get no toast but
                                        // are still reloaded.
                                        if (item.getType().equalsIgnoreCase("1"))
                                        {
                                            if (objToast != null)
                                            {
                                                objToast.cancel();
                                                objToast = null;
                                            }
                                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "Mobile Number Removed Successfully.", Toast.LENGTH_SHORT);
                                            objToast.show();
                                        }
                                        else if (item.getType().equalsIgnoreCase("2"))
                                        {
                                            if (objToast != null)
                                            {
                                                objToast.cancel();
                                                objToast = null;
                                            }
                                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "Email Removed Successfully.", Toast.LENGTH_SHORT);
                                            objToast.show();
                                        }
                                        // The lists are cleared first because ArrangeData appends
                                        // to them.
                                        ArrMobile.clear();
                                        ArrEmailId.clear();
                                        LoadBroadCastList();
                                    }
                                    else if (response.getString("status").equalsIgnoreCase("0"))
                                    {
                                        if (objToast != null)
                                        {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(SOSBroadcastListActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext()))
                                        {
                                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                                        }
                                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext()))
                                        {
                                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                        }
                                        session.logoutUser();
                                        finish();
                                    }
                                    else
                                    {
                                        // A status that is neither success nor expired still
                                        // triggers a reload, so the screen shows what the server
                                        // holds.
                                        if (objToast != null)
                                        {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(SOSBroadcastListActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        ArrMobile.clear();
                                        ArrEmailId.clear();
                                        LoadBroadCastList();
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A reply that cannot be read, such as one with no status,
                                    // takes the same reload path as a failed status.
                                    e.printStackTrace();
                                    if (objToast != null)
                                    {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(SOSBroadcastListActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                    ArrMobile.clear();
                                    ArrEmailId.clear();
                                    LoadBroadCastList();
                                }
                            }
                        }

                        @Override
                        public void onError(ANError error)
                        {
                            Log.d("sosBroadCastListDelete", "onResponse: " + error);
                            showProgress(false);
                            if (objToast != null)
                            {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(SOSBroadcastListActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                            // The lists are reloaded even after the request fails. If the device
                            // is still offline, LoadBroadCastList only shows its no-connectivity
                            // toast.
                            ArrMobile.clear();
                            ArrEmailId.clear();
                            LoadBroadCastList();
                        }
                    });
        }
        else
        {
            if (objToast != null)
            {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Shuts down the networking library when this screen is destroyed. onCreate sets it up again
     * on the next visit.
     */
    @Override
    protected void onDestroy()
    {
        AndroidNetworking.shutDown();
        super.onDestroy();
    }
}
