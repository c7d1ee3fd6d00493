/*
 * Lets the user pick one of their vehicles, share it with another user by user ID, list the
 * existing shares for that vehicle and remove them. On start, GetDeviceIdList fills ArrVehicle
 * from the server's location response. Selecting a spinner entry then runs ShareListTask, which
 * merges that device's shares into ArrShare, the list behind the share adapter. CreateMapping and
 * RemoveShareMapingTask change shares on the server and reload the list when they finish. Each
 * async task is held in its own field, which lets only one task of each kind run at a time and
 * lets navigation cancel them all. A status of "0" from the device, share-list, create or delete
 * call is treated as an expired token: the location services stop, the session logs out and the
 * screen closes.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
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

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareUserActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Vehicles offered in the spinner. Spinner positions are indexes into this list, because
     * CustomDeviceAdapter reads it directly. GetDeviceIdList appends new devices and updates known
     * ones in place, and nothing in this class clears it, so earlier positions stay the same
     * across refreshes.
     */
    ArrayList<Vehicle> ArrVehicle;
    /**
     * Backing list of ShareArrayAdapter, which keeps this same list as its data. It is cleared on
     * spinner change and on refresh, merged by id in ShareListTask, and an entry is removed after
     * a successful delete.
     */
    ArrayList<ShareUserItem> ArrShare;

    /**
     * Stays null until the first non-empty vehicle load. The create button treats null or zero
     * items as having no vehicles.
     */
    CustomDeviceAdapter adapterDeviceId;
    /**
     * Created once, on the first share load that has entries. Later loads only call
     * notifyDataSetChanged.
     */
    ArrayAdapter<ShareUserItem> adapterShareList;

    /**
     * Device name passed in the intent. Once vehicles load, the first spinner entry whose name
     * matches it, ignoring case, is selected. When the extra is absent it is "", and position 0 is
     * selected instead.
     */
    String deviceName;

    ListView shareListView;
    Spinner setDeviceId;
    /**
     * Shown in place of the share list when there are no shares or no vehicles.
     */
    LinearLayout noSharedText;

    private View btnBack;
    private EditText usernameEditText;
    Button createShareButton;
    LinearLayout setDeviceIdLayout;

    /**
     * showProgressList swaps these two views: the progress view is shown while share-list and
     * removal tasks run, and the refresh button is shown otherwise.
     */
    View mProgressView,btnRefresh;

    /**
     * Holds the modal progress dialog while it is open, and is null otherwise. Each show creates a
     * new dialog, so shows and hides have to come in pairs.
     */
    Dialog mProgressDialog;
    /**
     * The open remove-confirmation dialog. Its buttons dismiss it through this field and then null
     * it.
     */
    private Dialog popup;

    /**
     * Each task field below is non-null while its task is in flight. The methods that start tasks
     * return early when the field is set. The tasks' finish and cancel callbacks clear the fields,
     * as do the navigation handlers.
     */
    GetDeviceIdList objGetDeviceIdList=null;
    /**
     * Read by ShareArrayAdapter.getView. ShareListTask sets it to true when there are at most two
     * shares, so every row opens its delete section.
     */
    public boolean expandAll=false;

    /**
     * Activity-level session, used for the drawer's user name, the SOS menu item and LogOut. Each
     * task creates its own separate instance.
     */
    UserSessionManager session;

    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;

    ShareListTask objShareListTask=null;
    CreateMapping objMapping=null;
    RemoveShareMapingTask objRemoveShareMapingTask=null;
    LogOutTask objLogOutTask;

    /**
     * Starts with empty lists and no adapters or tasks. The views are bound later, in onCreate.
     */
    public ShareUserActivity(){
        objGetDeviceIdList=null;
        ArrVehicle=new ArrayList<>();
        ArrShare=new ArrayList<>();
        adapterDeviceId=null;
        adapterShareList=null;
        objShareListTask=null;
        objMapping=null;
        objRemoveShareMapingTask=null;
    }

    /**
     * Views are bound and listeners attached before LoadVehicleList runs at the end, because that
     * task's callbacks show dialogs and set adapters on these views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_user_activity);

        // toolbar fancy stuff
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Created before the drawer header is filled, since the user name and the SOS flag come
        // from it.
        session=new UserSessionManager(this.getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        // With the indicator turned off, the toolbar shows no drawer icon. The toggle is still
        // added as a drawer listener.
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        View navHeaderView = findViewById(R.id.nav_drawer_layout);
        userNameDrawer=navHeaderView.findViewById(R.id.userNameDrawer);

        // The drawer shows the name stored in the session, and the Share entry is marked as the
        // current screen.
        userNameDrawer.setText(session.getKeyName());
        navigationView.setCheckedItem(R.id.nav_share);

        // The SOS menu entry is visible only when the session's SOS check is on.
        if(session.getKeySosCheck()){
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }else{
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Every running task is cancelled and its field cleared before leaving, so none is
                // left tied to this finishing activity.
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                // putExtras copies this activity's extras, such as deviceName, into the intent
                // back to ShareActivity. CLEAR_TOP and NEW_TASK start it, and finish() closes this
                // screen.
                Intent intent = new Intent(ShareUserActivity.this, ShareActivity.class).putExtras(getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

        });

        // An absent extra becomes "" rather than null. GetDeviceIdList's onPostExecute reads that
        // as "select the first device".
        if(getIntent().hasExtra("deviceName")){
            deviceName=getIntent().getStringExtra("deviceName");
        }else{
            deviceName="";
        }

        // The list starts visible and the empty message hidden. The task callbacks switch them
        // once data arrives.
        shareListView=findViewById(R.id.ShareListView);
        shareListView.setVisibility(View.VISIBLE);
        noSharedText=findViewById(R.id.noShareTextLayout);
        noSharedText.setVisibility(View.GONE);

        usernameEditText=findViewById(R.id.usernameEditText);
        createShareButton=findViewById(R.id.createShareButton);
        setDeviceIdLayout=findViewById(R.id.selectDeviceIdLayout);


        setDeviceId=findViewById(R.id.selectDeviceIdSpinner);

        mProgressView = findViewById(R.id.progressBar);
        btnRefresh=findViewById(R.id.btnRefresh);

        // If vehicles are already loaded, refresh clears the shares and reloads them for the
        // selected device. Otherwise it retries the vehicle load.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A share load already in flight makes LoadMapping return at once. The cleared
                // list is then refilled by that running task.
                if(!ArrVehicle.isEmpty()){
                    Toast.makeText(getBaseContext(), "Refreshing Share List.", Toast.LENGTH_SHORT).show();
                    ArrShare.clear();
                    LoadMapping();
                }else{
                    Toast.makeText(getBaseContext(), "Refreshing...", Toast.LENGTH_SHORT).show();
                    LoadVehicleList();
                }
            }
        });

        setDeviceId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // ArrShare is cleared so the list shows only the newly selected device's shares;
                // the task then refills it. A load still running for the previous device is
                // cancelled first.
                ArrShare.clear();
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                LoadMapping();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Tapping the surrounding layout opens the spinner's dropdown, so the whole row acts as
        // the picker.
        setDeviceIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeviceId.performClick();
            }
        });

        // A share is created only when the device is online and at least one vehicle is in the
        // spinner adapter. Otherwise a toast explains why.
        createShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()){
                    if(adapterDeviceId!=null){
                        if(adapterDeviceId.getCount()!=0){
                            // The button is disabled before the request to block repeat taps.
                            // Every early return in functionGenerateMapping, and every finish or
                            // cancel of CreateMapping, enables it again.
                            createShareButton.setEnabled(false);
                            functionGenerateMapping();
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


        // Starts the first load. Its success fills the spinner, and the first selection in turn
        // triggers the share-list load.
        LoadVehicleList();
    }

    /**
     * Loads shares for the device at the spinner's current position. It needs ArrVehicle to hold
     * that position: with no selection the position is -1 and get throws.
     */
    private void LoadMapping(){
        if(objShareListTask!=null)return;
        // Runs on the thread pool executor, so it can overlap with the other tasks instead of
        // waiting behind them on the serial executor.
        objShareListTask=(ShareListTask) new ShareListTask(ArrVehicle.get(setDeviceId.getSelectedItemPosition()).getdeviceId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns while a vehicle load is running. GetDeviceIdList clears the field in onPostExecute
     * and onCancelled.
     */
    private void LoadVehicleList(){
        if(objGetDeviceIdList!=null)return;
        objGetDeviceIdList=(GetDeviceIdList) new GetDeviceIdList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks the user ID, then starts CreateMapping for the selected device. Each early return
     * re-enables the button that the click handler disabled.
     */
    private void functionGenerateMapping(){
        usernameEditText.setError(null);
        String username=usernameEditText.getText().toString();
        // Check for a valid name.
        if (TextUtils.isEmpty(username)) {
            usernameEditText.setError("Enter User ID");
            usernameEditText.requestFocus();
            createShareButton.setEnabled(true);
            return;
        }
        // Only one create request can run at a time. A second tap while one is running just
        // re-enables the button.
        if(objMapping!=null){
            createShareButton.setEnabled(true);
            return;
        }
        // The device is taken from the spinner at click time and the user ID from the text field
        // as typed, without trimming.
        objMapping=(CreateMapping) new CreateMapping(ArrVehicle.get(setDeviceId.getSelectedItemPosition()).getdeviceId(),username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Linear search of ArrVehicle by device id, ignoring case. Returns the first match, or null
     * when the list is empty or nothing matches. GetDeviceIdList uses it to update a known device
     * instead of adding a duplicate.
     */
    public Vehicle getCreatedVehicle(String deviceId) {
        Vehicle vehicle=null;
        if(ArrVehicle!=null){
            if(!ArrVehicle.isEmpty()){
                for (Vehicle objVehicle : ArrVehicle) {
                    if (objVehicle.getdeviceId().equalsIgnoreCase(deviceId)) {
                        vehicle = objVehicle;
                        return vehicle;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear search of ArrShare by share id, ignoring case. Returns the first match or null. It is
     * used when merging loaded shares and to find the entry to drop after a delete.
     */
    public ShareUserItem getCreatedShare(String id) {
        ShareUserItem item=null;
        if(ArrShare!=null){
            if(!ArrShare.isEmpty()){
                for (ShareUserItem objShareItem : ArrShare) {
                    if (objShareItem.getId().equalsIgnoreCase(id)) {
                        item = objShareItem;
                        return item;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Row adapter for the share list. It keeps the list it was given, which is ArrShare, so
     * changes to ArrShare appear after notifyDataSetChanged.
     */
    class ShareArrayAdapter extends ArrayAdapter<ShareUserItem> {
        private Context context;
        private List<ShareUserItem> ArrShareList;

        public ShareArrayAdapter(Context context, int resource, ArrayList<ShareUserItem> objects) {
            super(context, resource, objects);
            this.context = context;
            ArrShareList = objects;
        }

        /**
         * A new row is inflated on every call and convertView is not reused, so a row's open or
         * closed state is not kept across redraws. It is worked out again from expandAll each
         * time.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 1. Create inflater
            final ShareUserItem item=ArrShareList.get(position);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 2. Get rowView from inflater
            View rowView = inflater.inflate(R.layout.share_user_list_item, null);

            final LinearLayout actionSection=rowView.findViewById(R.id.actionSection);
            // The delete section starts hidden. A tap on the row, or expandAll, opens it.
            actionSection.setVisibility(View.GONE);

            TextView deviceNameText=rowView.findViewById(R.id.deviceNameText);
            TextView userNameText=rowView.findViewById(R.id.userNameText);
            TextView createdText=rowView.findViewById(R.id.createdText);

            Button button = rowView.findViewById(R.id.deleteButton);
            // 3. Fill the view
            if(position%2!=0){
                rowView.setBackgroundResource(R.color.colorListV);
                button.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
            }else{
                rowView.setBackgroundResource(R.color.colorListV2);
                button.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
            }
            deviceNameText.setText("DEVICE NAME:"+item.getDeviceName());
            userNameText.setText("USER NAME:"+item.getUserName());
            // The share's date is turned into text with String.valueOf and formatted by
            // UtilityFunctions.getDateTime12hr.
            createdText.setText("CREATED:"+ UtilityFunctions.getDateTime12hr(String.valueOf(item.getDate())));

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The share id and row position go to the confirm dialog. The removal itself
                    // finds the entry by id.
                    showPopUp(item.getId(),position);
                }
            });


            // Each tap toggles this row's delete section between GONE and VISIBLE.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(actionSection.getVisibility()==View.GONE){
                        actionSection.setVisibility(View.VISIBLE);
                    }else{
                        actionSection.setVisibility(View.GONE);
                    }
                }
            });

            // The click is simulated on a freshly inflated row, whose section is GONE, so it
            // opens. With two or fewer shares, every row shows its delete button.
            if(expandAll){
                rowView.performClick();
            }

            return rowView;
        }

    }

    /**
     * Builds a full-window confirm dialog for deleting one share. It is shown only when a network
     * is available. Any exception while building it is printed and no dialog appears.
     */
    protected void showPopUp(final String itemId, final int position) {
        try {
            popup = new Dialog(this, R.style.Theme_Dialog);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View contentView = LayoutInflater.from(ShareUserActivity.this).inflate(R.layout.dialog_confirm, null);
            // Not cancelable, so only the two buttons close it; back or an outside touch does not.
            popup.setCancelable(false);
            popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setContentView(contentView);

            Button okButton = contentView.findViewById(R.id.dialog_ok);
            Button cancelButton = contentView.findViewById(R.id.dialog_cancel);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons check connectivity. When offline they show a toast and leave
                    // the dialog open.
                    if(isOnline()){
                        // The removal starts before the dialog closes. If a removal is already
                        // running, RemoveSharedLink ignores this one, but the dialog still closes.
                        RemoveSharedLink(itemId,position);
                        popup.dismiss();
                        popup=null;
                    }else{
                        Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isOnline()){
                        popup.dismiss();
                        popup=null;
                    }else{
                        Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // When offline the dialog is built but never shown, and the popup field keeps a
            // reference to it.
            if(isOnline()){
                popup.show();
            }else{
                Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Allows one removal at a time. A confirm made while one runs does nothing, and the task
     * clears the field when it finishes or is cancelled.
     */
    private void RemoveSharedLink(String linkId, int position) {
        if (objRemoveShareMapingTask != null) {
            return;
        }
        objRemoveShareMapingTask = (RemoveShareMapingTask) new RemoveShareMapingTask(linkId,position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Modal progress dialog used by CreateMapping and GetDeviceIdList. Hiding dismisses
     * mProgressDialog and then nulls it; a hide with no dialog shown does nothing. The tasks pair
     * them in onPreExecute and in onPostExecute or onCancelled.
     */
    private void showProgressDialog(final boolean show) {
        if(show){
            mProgressDialog=new Dialog(this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View contentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.progress_bar, null);
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(contentView);
            mProgressDialog.show();
        }else if(mProgressDialog!=null){
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
    }

    /**
     * A network that is still connecting counts as online. No active network means offline.
     */
    protected boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Swaps the refresh button and the progress view. On API 13 and later it sets visibility at
     * once and fades alpha over the system's short animation time, and the end listeners set
     * visibility again after the fade. Older versions only toggle visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgressList(final boolean show) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            btnRefresh.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Deletes one share on the server by its link id, showing the list progress view meanwhile. It
     * returns the server status, or "-1" when there is no response, an exception, or an expired
     * token.
     */
    private class RemoveShareMapingTask extends AsyncTask<Void, Void, String> {
        String linkId;
        int position;

        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;

        RemoveShareMapingTask(String linkId, int position) {
            this.linkId = linkId;
            this.position = position;
            // The session and API helper are created per task with the application context and
            // dropped in onPostExecute and onCancelled.
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressList(true);
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                // deleteMapping returns the server's JSON reply, and only its "status" field is
                // read here.
                JSONObject json = objCOAPIFunction.deleteMapping(linkId);
                if (json != null) {
                    // Any status other than "0" is passed on unchanged. onPostExecute treats only
                    // "1" as success.
                    if (!json.getString("status").equalsIgnoreCase("0")) {
                        return json.getString("status");
                    } else {
                        // doInBackground runs off the UI thread, so the toast is posted with
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // For an expired token, the foreground service stops if running, the
                        // background service process is stopped, server upload is turned off, the
                        // session logs out and the activity finishes. Control then falls through
                        // to return "-1".
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                        }

                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the reply is null, when parsing throws, and after the expired-token
            // path.
            return "-1";
        }

        @Override
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            showProgressList(false);
            // The field is cleared first so that another removal can start once this one reports.
            objRemoveShareMapingTask = null;
            if (status.equalsIgnoreCase("1")) {
                Toast.makeText(getBaseContext(), "Sharing Removed Successfully.", Toast.LENGTH_SHORT).show();
                // ShareListTask only adds or updates entries by id and never drops ones missing
                // from the response, so a share deleted on the server has to be removed from
                // ArrShare here. The item is looked up by its link id, so it is found even if the
                // list changed while the request ran.
                ArrShare.remove(getCreatedShare(linkId));
                LoadMapping();
            } else {
                // On any non-success status the list is reloaded, so the screen still matches the
                // server after a failed delete.
                LoadMapping();
                Toast.makeText(getBaseContext(), "Error Occured In Removing Sharing. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
            }
            // Drops the helpers. This task instance is not run again.
            session = null;
            objCOAPIFunction = null;
        }

        /**
         * AsyncTask's onCancelled(Result) calls onCancelled(), and the override below calls super
         * first, so both bodies run on a cancel. Hiding the progress view and nulling the fields
         * twice does no harm.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgressList(false);
            objRemoveShareMapingTask = null;
            session = null;
            objCOAPIFunction = null;

        }

        @Override
        protected void onCancelled(String status) {
            super.onCancelled(status);
            showProgressList(false);
            objRemoveShareMapingTask = null;
            session = null;
            objCOAPIFunction = null;
        }

    }

    /**
     * Asks the server to share a device with a user ID and shows a modal progress dialog
     * meanwhile. The server status decides between success, a field error on the user ID, a token
     * expiry, or a generic error.
     */
    private class CreateMapping extends AsyncTask<Void, Void, String> {
        String device, user;
        JSONObject json;
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;

        private CreateMapping(String device, String user) {
            this.device = device;
            this.user = user;
            json = null;
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The modal dialog blocks other input until onPostExecute or onCancelled hides it.
            showProgressDialog(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The server's status string is returned unchanged. "-1" stands for no response or
                // an exception.
                json = objCOAPIFunction.createMappingDevice(device, user);
                if (json != null) {
                    return json.getString("status");
                } else {
                    return "-1";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            // The field is cleared, the dialog hidden and the button re-enabled before the status
            // is examined, so every outcome below leaves the form usable again.
            objMapping = null;
            showProgressDialog(false);
            createShareButton.setEnabled(true);

            // Status meanings as handled here: "0" expired token, "1" shared, "-2" already shared
            // with this user, "-3" no such user, "-4" share limit reached, "-5" own account.
            // Anything else is treated as an error.
            if (status.equalsIgnoreCase("0")) {
                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();

                if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                    stopService(new Intent(getBaseContext(), ForegroundService.class));
                }

                if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                    UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                }
                // Same local logout as the other tasks: services stopped, upload off, session
                // logged out, screen closed.
                session.setUploadToServerFore(false);
                session.logoutUser();
                finish();
            } else if (status.equalsIgnoreCase("1")) {

                Toast.makeText(getBaseContext(), "Shared Device Successfully.", Toast.LENGTH_SHORT).show();

                // Clears the user ID field after a successful share so the next entry starts
                // empty.
                usernameEditText.setText(null);
                try {
                    // Waits 800 ms on the UI thread before reloading the list for the selected
                    // device. ArrShare is not cleared first, so the reload merges the new share
                    // into the current entries.
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LoadMapping();

            } else if (status.equalsIgnoreCase("-2")) {
                // The reply codes from "-2" to "-5" become an error on the user ID field, with
                // focus, and the list is left as it is.
                usernameEditText.setError("Already Shared To This User");
                usernameEditText.requestFocus();
            } else if (status.equalsIgnoreCase("-3")) {
                usernameEditText.setError("User Doesn't Exist");
                usernameEditText.requestFocus();
            } else if (status.equalsIgnoreCase("-4")) {
                usernameEditText.setError("Maximum Sharing Reached.");
                usernameEditText.requestFocus();
            } else if (status.equalsIgnoreCase("-5")) {
                usernameEditText.setError("Cant Map Device To YourSelf");
                usernameEditText.requestFocus();
            } else {
                // Unknown statuses, including "-1" for no response, reload the list and show a
                // generic error.
                LoadMapping();
                Toast.makeText(getBaseContext(), "Error Occured. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
            }
            session = null;
            objCOAPIFunction = null;
        }

        /**
         * Cancelling also re-enables the button and hides the dialog. With both overrides running,
         * the second hide finds no dialog and does nothing.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            objMapping = null;
            createShareButton.setEnabled(true);
            showProgressDialog(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(String status) {
            super.onCancelled(status);
            objMapping = null;
            createShareButton.setEnabled(true);
            showProgressDialog(false);
            session = null;
            objCOAPIFunction = null;

        }

    }

    /**
     * Loads the shares of one device from the server and returns them as ShareUserItem objects.
     * onPostExecute merges them into ArrShare and switches between the list and the empty message.
     */
    private class ShareListTask extends AsyncTask<Void, Void, ArrayList<ShareUserItem>> {
        String deviceId;
        JSONObject jsonShareData = null;
        JSONArray jsonShareList = null;
        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;

        public ShareListTask(String deviceId) {
            this.deviceId = deviceId;
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the inline progress view instead of a modal dialog, so the screen stays usable
            // while the list loads.
            showProgressList(true);
        }

        @Override
        protected ArrayList<ShareUserItem> doInBackground(Void... voids) {
            // Parsed entries are collected here and merged into ArrShare on the UI thread.
            ArrayList<ShareUserItem> result = new ArrayList<>();
            try {
                // The "status" of the reply is checked before "data" is read. A null reply leaves
                // jsonShareList null and returns no entries.
                jsonShareData = objCOAPIFunction.getShareMapList(deviceId);
                if (jsonShareData != null) {
                    // Status "0" runs the expired-token logout. jsonShareList keeps its initial
                    // null, so nothing is parsed afterwards.
                    if (jsonShareData.getString("status").equalsIgnoreCase("0")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                        }

                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                        }
                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();


                    } else {

                        try {
                            // getJSONArray throws when "data" is missing or is not an array. The
                            // catch then leaves jsonShareList null and no entries are parsed.
                            if (jsonShareData.getJSONArray("data") != null) {
                                jsonShareList = jsonShareData.getJSONArray("data");
                            } else {
                                jsonShareList = null;
                            }
                        } catch (Exception ex) {
                            jsonShareList = null;
                            ex.printStackTrace();
                        }
                    }
                } else {
                    jsonShareList = null;
                }
                if (jsonShareList != null) {
                    for (int i = 0; i < jsonShareList.length(); i++) {
                        // The jsonShareData field is overwritten with each entry, so the full
                        // reply is no longer held after the loop.
                        jsonShareData = jsonShareList.getJSONObject(i);
                        if (jsonShareData != null) {
                            if (jsonShareData.length() != 0) {
                                // Entries with fewer than two keys are skipped. An entry lacking
                                // id, deviceName, created or userName, or whose "created" is not
                                // an object, throws inside the inner try and only that entry is
                                // dropped.
                                if (jsonShareData.length() > 1) {
                                    try {
                                        if (jsonShareData.getString("id") != null) {
                                            if (jsonShareData.getString("deviceName") != null) {
                                                String temp = null;
                                                if (jsonShareData.getString("created") != null) {
                                                    temp = jsonShareData.getJSONObject("created").getString("date");
                                                }

                                                // Each kept entry becomes a ShareUserItem with its
                                                // id, device name, user name and the "date" text
                                                // from "created".
                                                result.add(new ShareUserItem(jsonShareData.getString("id"), jsonShareData.getString("deviceName"), jsonShareData.getString("userName"), temp));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                // The collected entries are returned on every path, including errors, so
                // onPostExecute never receives null. After an error ArrShare still holds whatever
                // earlier loads put there.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final ArrayList<ShareUserItem> list) {
            super.onPostExecute(list);
            // Cleared first so LoadMapping calls made after this point can start a new load.
            objShareListTask = null;
            showProgressList(false);
            try {
                // Merge by id, example: ArrShare [A] and loaded [A2 with A's id, B] gives A
                // updated in place plus B appended. After a spinner change ArrShare is empty, so
                // every loaded entry is appended. Entries not in the reply are kept.
                for (ShareUserItem loaded : list) {
                    ShareUserItem item = getCreatedShare(loaded.getId());
                    if (item == null) {
                        ArrShare.add(loaded);
                    } else {
                        item.setDeviceName(loaded.getDeviceName());
                        item.setUserName(loaded.getUserName());
                        item.setDate(loaded.getDate());
                    }
                }
                if (!ArrShare.isEmpty()) {
                    shareListView.setVisibility(View.VISIBLE);

                    // Example: two shares set expandAll to true and both rows open. Three shares
                    // leave rows closed until tapped.
                    if (ArrShare.size() <= 2 && !ArrShare.isEmpty()) {
                        expandAll = true;
                    } else {
                        expandAll = false;
                    }

                    noSharedText.setVisibility(View.GONE);

                    // The adapter is built on the first non-empty result over ArrShare itself.
                    // Later results only notify it.
                    if (adapterShareList == null) {
                        adapterShareList = new ShareArrayAdapter(getBaseContext(), 0, ArrShare);
                        shareListView.setAdapter(adapterShareList);
                    } else {
                        adapterShareList.notifyDataSetChanged();
                    }

                } else {
                    // An empty ArrShare hides the list and shows the no-shares message. This
                    // includes a failed load made right after ArrShare was cleared.
                    shareListView.setVisibility(View.GONE);
                    noSharedText.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The field is cleared only if it still points at this task. The spinner handler nulls
            // it and may start a new load before this cancel callback runs, and this check keeps
            // that new task's guard in place.
            if (objShareListTask == this) objShareListTask = null;
            showProgressList(false);
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(ArrayList<ShareUserItem> shareUserItemsList) {
            super.onCancelled(shareUserItemsList);
            if (objShareListTask == this) objShareListTask = null;
            session = null;
            objCOAPIFunction = null;
            showProgressList(false);
        }
    }

    /**
     * Spinner adapter for vehicles. The closed spinner shows the selected device's name, and the
     * dropdown rows alternate background colours.
     */
    public class CustomDeviceAdapter extends ArrayAdapter<Vehicle> {
        private final LayoutInflater mInflater;
        private final int mResource;

        /**
         * Built by GetDeviceIdList with the list that task returns, which is ArrVehicle itself.
         */
        public CustomDeviceAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List objects) {
            super(context, resource, 0, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View view;
            view = createItemView(position, convertView, parent);
            // Dropdown rows alternate: even positions such as 0 and 2 get colorListV2, odd ones
            // get colorListV.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.color.colorListV2);

            } else {
                view.setBackgroundResource(R.color.colorListV);
            }

            return view;
        }

        @Override
        public @NonNull
        View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            final View view = createItemView(position, convertView, parent);
            return view;
        }

        private View createItemView(int position, View convertView, ViewGroup parent) {
            // Reads ArrVehicle directly by position, which matches the adapter's items because
            // both use the same list.
            final Vehicle item = ArrVehicle.get(position);
            // A new view is inflated on every call and convertView is not reused.
            View view = mInflater.inflate(mResource, parent, false);
            TextView device = view.findViewById(R.id.deviceText);
            device.setText(item.getdeviceName());
            return view;
        }

    }

    /**
     * Reads every device from the server's location response and adds or updates the ones offered
     * for sharing in ArrVehicle. It returns ArrVehicle, and onPostExecute fills the spinner and
     * picks the starting device.
     */
    private class GetDeviceIdList extends AsyncTask<Void, Void, ArrayList<Vehicle>> {
        JSONObject mainData = null;
        JSONObject json = null;

        UserSessionManager session;
        CommonAPIFunctions objCOAPIFunction;

        GetDeviceIdList() {
            session = new UserSessionManager(getApplicationContext());
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal progress dialog covers the screen while vehicles load.
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<Vehicle> doInBackground(Void... params) {

            try {

                // Only the reply's "status" and "data" fields are used here.
                json = objCOAPIFunction.getcurrentLocationAll(false);

                if (json != null) {
                    if (json.getString("status").equalsIgnoreCase("1")) {

                        // "data" is read as an object only when its text form is not empty.
                        // Otherwise mainData stays null and no vehicles are added.
                        if (json.getString("data").length() > 0) {
                            mainData = json.getJSONObject("data");
                        } else {
                            mainData = null;
                        }
                    } else if (json.getString("status").equalsIgnoreCase("0")) {

                        // For an expired token, the toast, service shutdown, session logout and
                        // finish all run together on the UI thread, and no vehicles are parsed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();

                                if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                    stopService(new Intent(getBaseContext(), ForegroundService.class));
                                }

                                if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                    UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                }
                                session.logoutUser();
                                finish();
                            }
                        });
                    } else {
                        mainData = null;
                    }
                } else {
                    mainData = null;
                }

                // Devices come from two arrays, "group" and then "noGroup". Each holds objects
                // with a "devices" array. Group devices are handled first, so they come first in
                // the spinner on the first load.
                if (mainData != null) {
                    if (!mainData.isNull("group")) {
                        JSONArray group_jsonArray = null;
                        try {
                            group_jsonArray = mainData.getJSONArray("group");

                            // The try blocks are nested, so a malformed device skips only that
                            // device and a malformed group skips only that group.
                            for (int i = 0; i < group_jsonArray.length(); i++) {
                                JSONObject group_jsonObject = group_jsonArray.getJSONObject(i);
                                JSONArray devices_jsonArray = null;
                                try {
                                    if (!group_jsonObject.isNull("devices")) {
                                        devices_jsonArray = group_jsonObject.getJSONArray("devices");
                                        for (int j = 0; j < devices_jsonArray.length(); j++) {
                                            JSONObject json = devices_jsonArray.getJSONObject(j);
                                            try {
                                                if (json != null) {
                                                    if (json.length() > 1) {
                                                        // getString throws when a key is absent, so these
                                                        // null checks always pass. A device without
                                                        // latitude, longitude or any other field read below
                                                        // ends in the catch and is skipped.
                                                        if (json.getString("latitude") != null && json.getString("longitude") != null) {
                                                            // Only devices whose userMode and licenceStatus are
                                                            // both "1" are offered for sharing. Others are left
                                                            // out of the spinner.
                                                            if (json.getString("userMode").equalsIgnoreCase("1") && json.getString("licenceStatus").equalsIgnoreCase("1")) {

                                                                String packetDate = null;
                                                                String timeAgo = null;
                                                                JSONObject packetObject;

                                                                // "packetDate" holds JSON text. It is parsed again
                                                                // to get the packet's "date" and its "stringago"
                                                                // text.
                                                                if (json.getString("packetDate") != null) {
                                                                    packetObject = new JSONObject(json.getString("packetDate"));
                                                                    packetDate = packetObject.getString("date");
                                                                    timeAgo = packetObject.getString("stringago");
                                                                }
                                                                String accStats = json.getString("accStatus");
                                                                // Matching by deviceId, ignoring case, means a
                                                                // refresh updates a known vehicle in place. New ones
                                                                // are appended, so existing spinner positions stay
                                                                // valid.
                                                                Vehicle objCreatedVehicle = getCreatedVehicle(json.getString("deviceId"));

                                                                if (objCreatedVehicle == null) {
                                                                    ArrVehicle.add(new Vehicle(json.getString("deviceId"), json.getString("deviceName"), json.getString("vehicleType"), json.getString("userMode"), json.getString("latitude"), json.getString("longitude"), json.getString("direction"), json.getString("speed"), "", accStats, timeAgo, packetDate, json.getString("howLong"), json.getString("batteryStatus"), json.getString("gsmStrength"), json.getDouble("distance"), json.getString("licenceStatus"), json.getString("startDate"), json.getString("expiryDate")));
                                                                } else {
                                                                    objCreatedVehicle.setlatitude(json.getString("latitude"));
                                                                    objCreatedVehicle.setlongitude(json.getString("longitude"));
                                                                    objCreatedVehicle.setAccStats(accStats);
                                                                    objCreatedVehicle.setdirection(json.getString("direction"));
                                                                    objCreatedVehicle.setspeed(json.getString("speed"));
                                                                    objCreatedVehicle.setAccStats(accStats);
                                                                    objCreatedVehicle.setHowLong(json.getString("howLong"));
                                                                    objCreatedVehicle.setBattery(json.getString("batteryStatus"));
                                                                    objCreatedVehicle.setGsmStrength(json.getString("gsmStrength"));
                                                                    objCreatedVehicle.settimeAgo(timeAgo);
                                                                    objCreatedVehicle.setLicenceStatus(json.getString("licenceStatus"));
                                                                    objCreatedVehicle.setDistance(json.getDouble("distance"));
                                                                    objCreatedVehicle.setpacketDate(packetDate);
                                                                    objCreatedVehicle.setExpiryDate(json.getString("expiryDate"));
                                                                    objCreatedVehicle.setStartDate(json.getString("startDate"));
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Same parsing and filters for devices outside groups. A device already added
                    // from "group" is updated, not duplicated.
                    if (!mainData.isNull("noGroup")) {

                        JSONArray noGroup_jsonArray = null;

                        try {
                            noGroup_jsonArray = mainData.getJSONArray("noGroup");

                            for (int i = 0; i < noGroup_jsonArray.length(); i++) {
                                JSONObject noGroup_jsonObject = noGroup_jsonArray.getJSONObject(i);
                                JSONArray devices_jsonArray = null;
                                try {
                                    if (!noGroup_jsonObject.isNull("devices")) {
                                        devices_jsonArray = noGroup_jsonObject.getJSONArray("devices");
                                        for (int j = 0; j < devices_jsonArray.length(); j++) {
                                            JSONObject json = devices_jsonArray.getJSONObject(j);
                                            try {
                                                if (json != null) {
                                                    if (json.length() > 1) {
                                                        if (json.getString("latitude") != null && json.getString("longitude") != null) {
                                                            if (json.getString("userMode").equalsIgnoreCase("1") && json.getString("licenceStatus").equalsIgnoreCase("1")) {

                                                                String packetDate = null;
                                                                JSONObject packetObject;
                                                                String timeAgo = null;

                                                                if (json.getString("packetDate") != null) {
                                                                    packetObject = new JSONObject(json.getString("packetDate"));
                                                                    packetDate = packetObject.getString("date");
                                                                    timeAgo = packetObject.getString("stringago");
                                                                }

                                                                String accStats = json.getString("accStatus");
                                                                Vehicle objCreatedVehicle = getCreatedVehicle(json.getString("deviceId"));

                                                                if (objCreatedVehicle == null) {
                                                                    ArrVehicle.add(new Vehicle(json.getString("deviceId"), json.getString("deviceName"), json.getString("vehicleType"), json.getString("userMode"), json.getString("latitude"), json.getString("longitude"), json.getString("direction"), json.getString("speed"), "", accStats, timeAgo, packetDate, json.getString("howLong"), json.getString("batteryStatus"), json.getString("gsmStrength"), json.getDouble("distance"), json.getString("licenceStatus"), json.getString("startDate"), json.getString("expiryDate")));
                                                                } else {
                                                                    objCreatedVehicle.setlatitude(json.getString("latitude"));
                                                                    objCreatedVehicle.setlongitude(json.getString("longitude"));
                                                                    objCreatedVehicle.setAccStats(accStats);
                                                                    objCreatedVehicle.setdirection(json.getString("direction"));
                                                                    objCreatedVehicle.setspeed(json.getString("speed"));
                                                                    objCreatedVehicle.setAccStats(accStats);
                                                                    objCreatedVehicle.setHowLong(json.getString("howLong"));
                                                                    objCreatedVehicle.setBattery(json.getString("batteryStatus"));
                                                                    objCreatedVehicle.setGsmStrength(json.getString("gsmStrength"));
                                                                    objCreatedVehicle.settimeAgo(timeAgo);
                                                                    objCreatedVehicle.setLicenceStatus(json.getString("licenceStatus"));
                                                                    objCreatedVehicle.setDistance(json.getDouble("distance"));
                                                                    objCreatedVehicle.setpacketDate(packetDate);
                                                                    objCreatedVehicle.setExpiryDate(json.getString("expiryDate"));
                                                                    objCreatedVehicle.setStartDate(json.getString("startDate"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The shared ArrVehicle list itself is returned on every path, so onPostExecute
                // never gets null. After a failure it holds whatever earlier loads added.
                return ArrVehicle;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ArrVehicle;
        }

        @Override
        protected void onPostExecute(ArrayList<Vehicle> list) {
            super.onPostExecute(list);
            // Field cleared and dialog hidden first, so a refresh can start another vehicle load.
            objGetDeviceIdList = null;
            showProgressDialog(false);

            if (!list.isEmpty()) {
                shareListView.setVisibility(View.VISIBLE);
                noSharedText.setVisibility(View.GONE);

                // The first non-empty load creates and attaches the adapter. Later loads only
                // notify it, since it already shows ArrVehicle.
                if (adapterDeviceId == null) {
                    adapterDeviceId = new CustomDeviceAdapter(getBaseContext(), R.layout.spinner_device, list);
                    setDeviceId.setAdapter(adapterDeviceId);
                } else {
                    adapterDeviceId.notifyDataSetChanged();
                }
                // Selects the first device whose name matches the deviceName extra, ignoring case.
                // With no match, setSelection is not called and the current selection stays.
                if (deviceName != null && !deviceName.equalsIgnoreCase("")) {
                    for (int i = 0; i < adapterDeviceId.getCount(); i++) {
                        Vehicle item = (Vehicle) adapterDeviceId.getItem(i);
                        if (item.getdeviceName().equalsIgnoreCase(deviceName)) {
                            setDeviceId.setSelection(i);
                            break;
                        }
                    }
                } else {
                    // With no name passed in, the first device is selected. On the first load the
                    // spinner then reports the selection to its listener, which starts the share
                    // load.
                    setDeviceId.setSelection(0);
                }
            } else {
                // No vehicles: the share list is hidden, the empty message is shown, and a toast
                // says no vehicle is registered.
                shareListView.setVisibility(View.GONE);
                noSharedText.setVisibility(View.VISIBLE);
                Toast.makeText(getBaseContext(), "You Dont Have Any Vehicle Registered!!!", Toast.LENGTH_SHORT).show();

            }
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled() {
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

    /**
     * Handles drawer selections. Leaving for another screen first cancels and forgets all five
     * tasks, then starts the target with CLEAR_TOP and NEW_TASK and finishes this activity.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // When offline nothing happens except a toast. The drawer stays open and no task is
        // cancelled.
        if (isOnline()) {
            // Handle navigation view item clicks here.
            int id = item.getItemId();
            if (id == R.id.nav_dash) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_licenses) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_profile) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_settings) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_maps) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_list) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_replay) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_share == id) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                // Picking Share opens ShareActivity without this activity's extras, unlike the
                // back button.
                Intent intent = new Intent(this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, ImagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_notifications) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                Intent intent = new Intent(this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_sos) {
                // SOS and help show a popup from UtilityFunctions and stay on this screen without
                // cancelling tasks.
                UtilityFunctions objFun=new UtilityFunctions();
                objFun.showPopUpSOS(this);
            }else if (R.id.nav_sos_manage == id) {
	            if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
	            if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
	            if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
	            if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
	            if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
	            Intent intent = new Intent(this, SOSManageActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
	            finish();
            }else if (R.id.nav_help == id) {
                UtilityFunctions objFun=new UtilityFunctions();
                objFun.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
                if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
                if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
                if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
                if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
                // Logout cancels the tasks but does not finish here. LogOut and LogOutTask close
                // the screen.
                LogOut();
            }
            // Closes the drawer after any handled item while online, including after finish() was
            // called.
            navDrawer.closeDrawer(Gravity.START);
        } else {
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
        // Returns true for every item, including while offline.
        return true;
    }

    /**
     * Stops the location services and turns off server upload before asking the server to log out.
     * If starting the task throws, it repeats the local shutdown, shows an error, logs the session
     * out and finishes without the server call.
     */
    private void LogOut() {
        try {
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }

            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }
            session.setUploadToServerFore(false);
            // The task is stored so that navigation, back and another logout can cancel it.
            objLogOutTask=(LogOutTask) new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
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
     * Calls the server logout off the UI thread. Whether it succeeds, fails or throws, the local
     * session logs out and the activity finishes, and only the toast text differs. Toasts are
     * posted with runOnUiThread because doInBackground runs off the UI thread.
     */
    private class LogOutTask extends AsyncTask<Void,Void,Void>{
        UserSessionManager  session;
        CommonAPIFunctions objCOAPIFunction;
        LogOutTask(){
            this.session=new UserSessionManager(getApplicationContext());
            this.objCOAPIFunction=new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... voids){
            try {
                if (objCOAPIFunction.LogOut()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Logout Successfully.", Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    finish();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                Log.d("FMT PROFILE", String.valueOf(ex.getLocalizedMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                    }
                });
                session.logoutUser();
                finish();
            }
            // The helpers are dropped at the end of doInBackground, since this task has no
            // onPostExecute.
            session=null;
            objCOAPIFunction=null;
            return null;
        }
    }

    /**
     * The hardware back key does the same as the toolbar back button: it cancels every task and
     * returns to ShareActivity with this activity's extras. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(objLogOutTask!=null){objLogOutTask.cancel(true);objLogOutTask=null;}
            if(objRemoveShareMapingTask!=null){objRemoveShareMapingTask.cancel(true);objRemoveShareMapingTask=null;}
            if(objMapping!=null){objMapping.cancel(true);objMapping=null;}
            if(objShareListTask!=null){objShareListTask.cancel(true);objShareListTask=null;}
            if(objGetDeviceIdList!=null){objGetDeviceIdList.cancel(true);objGetDeviceIdList=null;}
            Intent intent = new Intent(this, ShareActivity.class).putExtras(getIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
