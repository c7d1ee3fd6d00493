/*
 * Lists the user's camera devices from the server in a spinner and shows the chosen device's
 * images in a paged grid, either all of them or only those of one day. onCreate wires the views
 * and calls LoadVehicleList last; ArrangeVehicleData fills the spinner, and any spinner selection
 * clicks the All button. The All, Today and Filter buttons each reset the shared paging counters
 * and the image list before calling LoadImages, which posts one page request; ArrangeImageData
 * merges that page into arrImages and the grid adapter, and the grid's scroll listener asks for
 * the following pages. A tapped cell opens showDownloadPopup, which previews the image and can
 * queue it with DownloadManager. A response status of "0" from either server call stops the
 * services, logs the user out and finishes the activity.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener; each item that leaves this screen cancels the three tagged
 * requests ("logOut", "cameraDeviceList", "deviceImages") before starting the next activity, so
 * late callbacks do not reach a finished screen.
 */
@SuppressWarnings("ALL")
public class ViewImagesActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout navDrawer;
    /**
     * Stays null until a non-empty device list arrives. LoadImages reads the device id from it at
     * the spinner's selected position, so image requests depend on it being set.
     */
    CustomDeviceAdapter adapterSpinner = null;
    /**
     * Backing list of the spinner adapter; ArrayAdapter keeps the list it is given, so this list
     * and the spinner items are the same data. ArrangeVehicleData only appends to it, which is why
     * Refresh clears it before reloading.
     */
    ArrayList<Vehicle> ArrVehicle = new ArrayList<>();
    LinearLayout selectDeviceIdLayout;
    /**
     * noImageDevice is shown when no device could be listed; noImageDate is shown in place of the
     * grid when the current mode has no images.
     */
    View btnBack,btnRefresh,noImageDevice,noImageDate;
    private View mProgressView;
    NavigationView navigationView;
    Spinner selectDeviceId;
    UserSessionManager session;
    TextView userNameDrawer;
    CommonAPIFunctions objCOAPIFunction;

    GridView ImagesContainer;
    Button btnSelectDate,btnFilter,btnToday,btnAll;
    CustomImageAdapter adapterImage;

    /**
     * Backing list of CustomImageAdapter, so clearing the adapter also clears this list. Pages
     * append to it, and an entry whose url matches an existing one updates that entry instead of
     * adding a row.
     */
    ArrayList<ViewImagesItem> arrImages = new ArrayList<>();
    /**
     * TotalPages is read from page 1 only. NextPages is the page to fetch next: 0 after a reset,
     * and -1 once the last page is in, which stops the scroll listener. CurrentPages is the last
     * page asked for, and 0 marks a fresh start in LoadImages.
     */
    private int TotalPages = 0;
    private int NextPages = 0;
    private int CurrentPages = 0;

    /**
     * Date parts are kept as unpadded strings with a 1-based month. The Today and Filter
     * buttons set them, and LoadImages reads them. The picker keeps its choice in the picked
     * parts until Filter is pressed.
     */
    String selectedDate = null, selectedMonth = null, selectedYear = null;
    private String pickedDate = null, pickedMonth = null, pickedYear = null;
    /**
     * Raised on every fresh start in LoadImages. Each request captures the value, and a callback
     * whose captured value no longer matches drops its result, so a page from a previous device or
     * mode never lands in the list.
     */
    private int imageRequestSerial = 0;

    /**
     * mProgressDialog covers the device-list load only; popupDown holds the open image preview so
     * its close icon can dismiss it.
     */
    Dialog mProgressDialog,popupDown;
    /**
     * A single shared toast: each error path cancels the previous one before showing its own, so
     * repeated failures replace each other instead of queuing up.
     */
    Toast objToast;

    /**
     * Order matters here: every view used by a callback is found before LoadVehicleList runs at
     * the end, since its result handler touches the spinner, the progress dialog and the
     * empty-state views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_images_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The networking library must be initialised before any of the posts below are built.
        AndroidNetworking.initialize(getApplicationContext());
        session = new UserSessionManager(getApplicationContext());
        objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        navDrawer  = findViewById(R.id.nav_drawer_layout);
        // The toggle still listens to the drawer, but with its indicator disabled no drawer icon
        // is drawn on the toolbar.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        // The user name view lives in the drawer layout, so it is looked up there and filled from
        // the session.
        View nav = findViewById(R.id.nav_drawer_layout);
        userNameDrawer = nav.findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());

        navigationView.setCheckedItem(R.id.nav_images);
        // The SOS item is shown only when the session's SOS flag is set; otherwise it is hidden.
        if(session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }else{
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        // Returns to ImagesActivity. The incoming "page" extra, when present, is passed on, and
        // CLEAR_TOP with NEW_TASK plus finish() leaves this screen off the back stack.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, ImagesActivity.class);
                if(getIntent().hasExtra("page")) {
                    intent.putExtra("page",getIntent().getStringExtra("page"));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        btnRefresh = findViewById(R.id.btnRefresh);
        mProgressView = findViewById(R.id.progressBar);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, nothing is reset and only a toast appears. Online, every request is
                // cancelled and the device list, paging counters and images are all reset before
                // the list is reloaded; the selected date parts are kept.
                if(UtilityFunctions.isOnline(ViewImagesActivity.this) == 1) {
                    if(AndroidNetworking.isRequestRunning("logOut")){
                        AndroidNetworking.cancel("logOut");
                    }
                    if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                        AndroidNetworking.cancel("cameraDeviceList");
                    }
                    if(AndroidNetworking.isRequestRunning("deviceImages")){
                        AndroidNetworking.cancel("deviceImages");
                    }
                    Toast.makeText(ViewImagesActivity.this.getBaseContext(), "Refreshing The Vehicle List..", Toast.LENGTH_SHORT).show();

                    // The adapter is dropped so ArrangeVehicleData builds a fresh one over the
                    // refilled list.
                    if(adapterSpinner != null) {
                        adapterSpinner.clear();
                        adapterSpinner.notifyDataSetChanged();
                        adapterSpinner = null;
                    }
                    ArrVehicle.clear();
                    NextPages = 0;
                    TotalPages = 0;
                    CurrentPages = 0;

                    arrImages.clear();
                    if(adapterImage != null) {
                        adapterImage.clear();
                    }
                    adapterImage = null;
                    // Both the no-device notice and the device row are hidden so the screen starts
                    // blank while the list reloads.
                    noImageDevice.setVisibility(View.GONE);
                    selectDeviceIdLayout.setVisibility(View.GONE);
                    LoadVehicleList();
                }else{
                    Toast.makeText(ViewImagesActivity.this.getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        selectDeviceIdLayout = findViewById(R.id.selectDeviceIdLayout);
        selectDeviceId = findViewById(R.id.selectDeviceId);
        btnSelectDate = findViewById(R.id.btnDateSelect);
        btnAll = findViewById(R.id.btnAll);
        btnFilter = findViewById(R.id.btnFilter);
        btnToday = findViewById(R.id.btnToday);
        noImageDevice = findViewById(R.id.noImageDevice);
        noImageDevice.setVisibility(View.GONE);
        ImagesContainer = findViewById(R.id.ImagesContent);
        noImageDate = findViewById(R.id.noImageDate);

        // The whole row forwards its click to the spinner, so tapping anywhere in it opens the
        // device list; ArrangeVehicleData disables the row when only one device exists.
        selectDeviceIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDeviceId.performClick();
            }
        });
        // Any selection the spinner reports clicks All, so choosing a device restarts from page 1
        // of all its images.
        selectDeviceId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                btnAll.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ImagesContainer.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires when the last grid cell is on screen, the grid is visible and holds
                // items, and NextPages is not -1. The selected state of the All button decides
                // whether the "all" or the "date" request is used. LoadImages asks for the next
                // page only while no request for it has gone out.
                if(((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0 && NextPages != -1 && ImagesContainer.getVisibility() == View.VISIBLE) {
                    if (btnAll.isSelected()) {
                        LoadImages("all");
                    } else {
                        LoadImages("date");
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        btnSelectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // Today selects its own button, so later scroll pages use the "date" request.
        // Calendar.MONTH is zero-based, hence the +1: a Calendar month of 0 is sent as "1".
        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeButtonSelected(1);

                Calendar calendar = Calendar.getInstance();
                selectedDate = "" + calendar.get(Calendar.DATE);
                selectedMonth = "" + (calendar.get(Calendar.MONTH) + 1);
                selectedYear = "" + calendar.get(Calendar.YEAR);

                NextPages = 0;
                TotalPages = 0;
                CurrentPages = 0;

                arrImages.clear();
                if(adapterImage != null) {
                    adapterImage.clear();
                }
                adapterImage = null;

                LoadImages("date");
            }
        });

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a button text other than the default "Select Date" label counts as a chosen
                // date; otherwise an error is set on the button and nothing is loaded.
                String btnSelectedDateValue = btnSelectDate.getText().toString();
                if(!btnSelectedDateValue.equalsIgnoreCase("Select Date") && !btnSelectedDateValue.equalsIgnoreCase("") && btnSelectedDateValue != null){
                    NextPages = 0;
                    TotalPages = 0;
                    CurrentPages = 0;

                    arrImages.clear();
                    if(adapterImage != null) {
                        adapterImage.clear();
                    }
                    adapterImage = null;

                    // The picked parts become the selected ones only here, so moving the picker
                    // without pressing Filter does not change what Today-style date requests send.
                    selectedDate = pickedDate;
                    selectedMonth = pickedMonth;
                    selectedYear = pickedYear;
                    LoadImages("date");
                    // Filter is marked selected after the request goes out; both steps run before
                    // any response arrives, so the scroll listener sees the new state for page 2.
                    changeButtonSelected(2);
                }else{
                    btnSelectDate.setError("Select Date First");
                    Toast.makeText(ViewImagesActivity.this.getBaseContext(), "Please Select Date To Get Filtered Images.", Toast.LENGTH_SHORT).show();
                    btnSelectDate.requestFocus();
                }
            }
        });

        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All is marked selected, which the scroll listener reads to keep later pages on
                // the "all" request.
                changeButtonSelected(0);
                NextPages = 0;
                TotalPages = 0;
                CurrentPages = 0;

                arrImages.clear();
                if(adapterImage != null) {
                    adapterImage.clear();
                }
                adapterImage = null;

                LoadImages("all");
            }
        });
        LoadVehicleList();
    }

    /**
     * Marks exactly one of All (0), Today (1) or Filter (2) as selected; any other value leaves
     * all three states unchanged. The All state is what onScroll reads to pick the request type.
     */
    private void changeButtonSelected(int btnPressed){
        switch (btnPressed){
            case 0:
                btnAll.setSelected(true);
                btnFilter.setSelected(false);
                btnToday.setSelected(false);
                break;
            case 1:
                btnAll.setSelected(false);
                btnFilter.setSelected(false);
                btnToday.setSelected(true);
                break;
            case 2:
                btnAll.setSelected(false);
                btnFilter.setSelected(true);
                btnToday.setSelected(false);
                break;
        }
    }

    private void showDatePickerDialog() {
        // Use the current date as the default date in the picker
        DatePickerDialog.OnDateSetListener dateChangeListener = new DatePickerDialog.OnDateSetListener() {
            // The picker's month is zero-based, so it is stored and shown with +1: dayOfMonth 5
            // with month 2 gives the text "5/3/" followed by the year, and pickedMonth "3".
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                StringBuffer date = new StringBuffer();
                date.append(dayOfMonth).append("/").append(month + 1).append("/").append(year);

                pickedDate = "" + dayOfMonth;
                pickedMonth = "" + (month + 1);
                pickedYear = "" + year;
                // If the new text differs from the shown date while Filter is highlighted, Filter
                // is unhighlighted, so a highlighted Filter only ever means the shown date has
                // been applied.
                if(!date.toString().equalsIgnoreCase(btnSelectDate.getText().toString())){
                    if(btnFilter.isSelected()) {
                        btnFilter.setSelected(false);
                    }
                }

                btnSelectDate.setText(date.toString());
            }
        };

        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog;
        // From API 22 the dialog uses the device-default light alert theme; below that, theme 0
        // lets the dialog take the context's default theme.
        if (Build.VERSION.SDK_INT >= 22) {
            datePickerDialog = new DatePickerDialog(this,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,dateChangeListener, year, month, day);
        }else {
            datePickerDialog = new DatePickerDialog(this, 0, dateChangeListener, year, month, day);
        }

        // The earliest pickable day is parsed from a fixed dd-MM-yyyy string. If parsing fails,
        // startdate stays null and no minimum is set; the maximum is always the current moment.
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date startdate = null;
        try {
            startdate = formatter.parse("01-01-2017");
        } catch (Exception e) {
        }

        if(startdate != null){
            datePickerDialog.getDatePicker().setMinDate(startdate.getTime());
        }
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Offline, it shows a toast and goes straight to ArrangeVehicleData(null), which shows the
     * no-device notice. Online, the progress dialog stays up until ArrangeVehicleData hides it.
     */
    private void LoadVehicleList(){
        if(UtilityFunctions.isOnline(this) == 1) {
            showProgress(true);
            AndroidNetworking.post(FindMyTrack.getCameraDeviceList())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .doNotCacheResponse()
                    .setTag("cameraDeviceList")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // devices stays null for a null response, a status of "0", a null
                            // "data" field or any parse exception; in each case
                            // ArrangeVehicleData(null) then shows the no-device notice.
                            JSONArray devices = null;
                            try {
                                if(response != null) {
                                    // Status "0" is treated as an expired session: running
                                    // foreground and background services are stopped, the session
                                    // is logged out and the activity finishes. ArrangeVehicleData
                                    // still runs afterwards with a null array.
                                    if (response.getString("status").equalsIgnoreCase("0")) {
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(ViewImagesActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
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
                                        if (!response.isNull("data")) {
                                            devices = response.getJSONArray("data");
                                        }
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            ArrangeVehicleData(devices);
                        }

                        @Override
                        public void onError(ANError error) {
                            Log.d("cameraDeviceList", "onResponse: " + error);
                            // A failed request is handled like an empty list, so the dialog is
                            // dismissed and the no-device notice is shown before the error toast.
                            ArrangeVehicleData(null);
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(ViewImagesActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });
        }else{
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
            ArrangeVehicleData(null);
        }
    }

    /**
     * Appends one Vehicle per usable entry to ArrVehicle and then swaps the progress dialog for
     * either the spinner row or the no-device notice; a null array or any exception ends on the
     * no-device notice.
     */
    private void ArrangeVehicleData(JSONArray response){
        try {
            if(response != null) {
                for(int l=0; l<response.length(); l++){
                    JSONObject jsonObj = response.getJSONObject(l);
                    // Entries with fewer than two keys are skipped before any field is read.
                    if(jsonObj != null && jsonObj.length() > 1){
                        try {
                            // getString throws when a key is missing; the inner catch skips just
                            // that entry, so one malformed device does not drop the rest. An empty
                            // deviceId is skipped as well.
                            if(jsonObj.getString("deviceId") != null && !jsonObj.getString("deviceId").equalsIgnoreCase("")) {
                                // Only the device id and name are filled; every other constructor
                                // argument is null, apart from the 0.0 number.
                                Vehicle objVehicle = new Vehicle(jsonObj.getString("deviceId"), jsonObj.getString("deviceName"), null, null,null,
                                        null, null, null, null, null, null, null, null, null, null, 0.0, null, null, null);
                                ArrVehicle.add(objVehicle);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                showProgress(false);

                if (ArrVehicle.isEmpty()) {
                    noImageDevice.setVisibility(View.VISIBLE);
                    selectDeviceIdLayout.setVisibility(View.GONE);
                } else {
                    noImageDevice.setVisibility(View.GONE);
                    selectDeviceIdLayout.setVisibility(View.VISIBLE);
                    adapterSpinner = new CustomDeviceAdapter(getBaseContext(), R.layout.spinner_device, ArrVehicle);
                    selectDeviceId.setAdapter(adapterSpinner);

                    // Both branches select position 0; with a single device the row is also
                    // disabled, so it cannot reopen a spinner that has nothing else to offer.
                    if(adapterSpinner.getCount() == 1){
                        selectDeviceId.setSelection(0);
                        selectDeviceIdLayout.setEnabled(false);
                    }else {
                        selectDeviceId.setSelection(0);
                        selectDeviceIdLayout.setEnabled(true);
                    }
                }
            }else{
                showProgress(false);
                noImageDevice.setVisibility(View.VISIBLE);
                selectDeviceIdLayout.setVisibility(View.GONE);
            }
        }catch(Exception e){
            showProgress(false);
            e.printStackTrace();
            noImageDevice.setVisibility(View.VISIBLE);
            selectDeviceIdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * true builds and shows a new non-cancelable transparent dialog and hides Refresh; false
     * dismisses the current dialog, if any, and shows Refresh again. Each true should be followed
     * by one false, since a second true replaces the reference to the first dialog.
     */
    private void showProgress(boolean show) {
        if (show) {
            mProgressDialog = new Dialog(this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
            View mLayout = inflater.inflate(R.layout.progress_bar, null);
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(mLayout);
            mProgressDialog.show();
            btnRefresh.setVisibility(View.GONE);
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            btnRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * TabSelected "all" fetches every image of the selected device; any other value fetches the
     * selected date. Offline, a toast appears and ArrangeImageData(null) updates the empty-state
     * views.
     */
    private void LoadImages(String TabSelected){
        if(UtilityFunctions.isOnline(this) == 1) {
            // A request goes out only on a fresh start or when a next page is known and not yet
            // asked for. With 3 total pages: page 1 sets NextPages 2; a scroll sends page 2 and
            // makes CurrentPages 2, so further scrolls during the wait fail 2 < 2 and send
            // nothing.
            if(CurrentPages == 0 || CurrentPages < NextPages) {
                // On a fresh start the serial is raised before any older image request is
                // cancelled, so even a callback that slips past the cancel is ignored.
                if(CurrentPages == 0) {
                    imageRequestSerial++;
                    if(AndroidNetworking.isRequestRunning("deviceImages")){
                        AndroidNetworking.cancel("deviceImages");
                    }
                }
                final int requestSerial = imageRequestSerial;
                // CurrentPages becomes the page asked for, so the response is read as that page.
                CurrentPages++;
                if (TabSelected.equalsIgnoreCase("all")) {
                    showImageProgress(true);
                    AndroidNetworking.post(FindMyTrack.getDeviceAllImages())
                            .addBodyParameter("userId", session.getKeyId())
                            .addBodyParameter("regId", session.getKeyRegId())
                            .addBodyParameter("token", session.getKeyToken())
                            .addBodyParameter("deviceId", adapterSpinner.getItem(selectDeviceId.getSelectedItemPosition()).getdeviceId())
                            .addBodyParameter("page", "" + CurrentPages)
                            .doNotCacheResponse()
                            .setTag("deviceImages")
                            .setPriority(Priority.IMMEDIATE)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Results are applied only while this request's serial is
                                    // still current; a newer fresh start makes older responses and
                                    // errors return here.
                                    if (requestSerial != imageRequestSerial) {
                                        return;
                                    }
                                    ArrangeImageData(response);
                                }

                                @Override
                                public void onError(ANError error) {
                                    if (requestSerial != imageRequestSerial) {
                                        return;
                                    }
                                    Log.d("deviceImages", "onResponse: " + error);
                                    // A failed page is passed on as null. CurrentPages keeps the
                                    // raised value and NextPages is unchanged, so they are equal
                                    // and later scrolls send nothing until a button resets the
                                    // counters.
                                    ArrangeImageData(null);
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(ViewImagesActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                }
                            });
                } else {
                    showImageProgress(true);
                    AndroidNetworking.post(FindMyTrack.getDeviceImagesByDate())
                            .addBodyParameter("userId", session.getKeyId())
                            .addBodyParameter("regId", session.getKeyRegId())
                            .addBodyParameter("token", session.getKeyToken())
                            .addBodyParameter("deviceId", adapterSpinner.getItem(selectDeviceId.getSelectedItemPosition()).getdeviceId())
                            .addBodyParameter("date", (selectedDate.length() == 1 ? "0" + selectedDate : selectedDate))
                            .addBodyParameter("month", selectedMonth)
                            .addBodyParameter("year", selectedYear)
                            .addBodyParameter("page", "" + CurrentPages)
                            .doNotCacheResponse()
                            .setTag("deviceImages")
                            .setPriority(Priority.IMMEDIATE)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (requestSerial != imageRequestSerial) {
                                        return;
                                    }
                                    ArrangeImageData(response);
                                }

                                @Override
                                public void onError(ANError error) {
                                    if (requestSerial != imageRequestSerial) {
                                        return;
                                    }
                                    Log.d("deviceImages", "onResponse: " + error);
                                    ArrangeImageData(null);
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(ViewImagesActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                }
                            });
                }
            }
        }else{
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
            ArrangeImageData(null);
        }
    }

    /**
     * Reads one page reply. Status "1" updates the paging counters and merges the "data" entries
     * into arrImages; status "0" logs out. Afterwards the grid or the no-image notice is shown
     * depending on whether arrImages holds anything.
     */
    private void ArrangeImageData(JSONObject response){
        try{
            // Replies with at most one key, and null from an error or offline path, skip straight
            // to the else branch.
            if(response != null && response.length() > 1){
                if (response.getString("status").equalsIgnoreCase("1")) {
                    // The total is read only with page 1; a missing or non-integer "totalPages"
                    // counts as 1, which ends paging after this page.
                    if(CurrentPages == 1) {
                        try {
                            TotalPages = response.getInt("totalPages");
                        }catch(Exception e){
                            e.printStackTrace();
                            TotalPages = 1;
                        }
                    }

                    // A next page exists only when there are several pages and this is not the
                    // last. With TotalPages 3: after page 1 NextPages is 2, after page 2 it is 3,
                    // and after page 3 it is -1.
                    if(TotalPages > 1 && (CurrentPages != TotalPages)){
                        NextPages = CurrentPages + 1;
                    }else{
                        NextPages = -1;
                    }

                    JSONArray obj = null;
                    // "data" is read as a string and re-parsed, which accepts both a JSON array
                    // value and a string holding one, since org.json's getString turns an array
                    // into its JSON text.
                    if(!response.isNull("data")) {
                        if(response.getString("data").length() > 0) {
                            obj = new JSONArray(response.getString("data"));
                        }
                    }
                    if (obj != null && obj.length() > 0) {
                        for(int l=0; l<obj.length(); l++){
                            try {
                                JSONObject jsonObj = obj.getJSONObject(l);
                                if(jsonObj != null) {
                                    // Entries without a non-empty url are skipped. A url already
                                    // in the list, matched ignoring case by getImage, updates that
                                    // item's name, path and time instead of adding a duplicate
                                    // cell.
                                    if (jsonObj.getString("url") != null && !jsonObj.getString("url").equalsIgnoreCase("")) {
                                        ViewImagesItem objImage = getImage(jsonObj.getString("url"));
                                        if (objImage == null) {
                                            objImage = new ViewImagesItem(jsonObj.getString("name"), jsonObj.getString("url"), jsonObj.getString("time"));
                                            arrImages.add(objImage);
                                        }else{
                                            objImage.setName(jsonObj.getString("name"));
                                            objImage.setPath(jsonObj.getString("url"));
                                            objImage.setTime(jsonObj.getString("time"));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }else if (response.getString("status").equalsIgnoreCase("0")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ViewImagesActivity.this.getBaseContext().getApplicationContext(),
                                    "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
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
                }
            }else{
                // For an empty or failed reply the grid is hidden unless paging had already ended;
                // the block below shows it again when earlier pages left images in arrImages.
                if(NextPages != -1) {
                    ImagesContainer.setVisibility(View.GONE);
                    noImageDate.setVisibility(View.VISIBLE);
                }
            }

            showImageProgress(false);
            if(!arrImages.isEmpty()) {
                noImageDate.setVisibility(View.GONE);
                ImagesContainer.setVisibility(View.VISIBLE);
                // The adapter is built once per fresh start over arrImages and attached to the
                // grid; later pages only notify it, which keeps the grid's scroll position.
                if(adapterImage == null) {
                    adapterImage = new CustomImageAdapter(ViewImagesActivity.this.getBaseContext(), R.layout.view_image_list_content, arrImages);
                    ImagesContainer.setAdapter(adapterImage);
                }else{
                    adapterImage.notifyDataSetChanged();
                }
            }else{
                noImageDate.setVisibility(View.VISIBLE);
                ImagesContainer.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
            showImageProgress(false);
            noImageDate.setVisibility(View.VISIBLE);
            ImagesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search of arrImages for a path equal to the given one ignoring case; returns null for
     * an empty list or no match.
     */
    public ViewImagesItem getImage(String path){
        if(arrImages == null || arrImages.isEmpty()){
            return null;
        }else{
            for(ViewImagesItem objImage:arrImages){
                if(objImage.getPath().equalsIgnoreCase(path)){
                    return objImage;
                }
            }
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showImageProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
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
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Offline, only a toast is shown. Online, a non-cancelable dialog shows the image with its
     * time, a close icon and a download icon; any exception while building it is logged and no
     * popup appears.
     */
    protected void showDownloadPopup(final ViewImagesItem objImage){
        if(UtilityFunctions.isOnline(this) == 1) {
            try {
                popupDown =  new Dialog(this, R.style.Theme_Dialog);
                popupDown.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupDown.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupDown.setCancelable(false);
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_download_image, null);
                popupDown.setContentView(view);

                ImageView cancelImage = view.findViewById(R.id.cancelImage);
                cancelImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both branches dismiss and drop the popup; offline, a toast is shown as
                        // well.
                        if(UtilityFunctions.isOnline(ViewImagesActivity.this) == 1) {
                            popupDown.dismiss();
                            popupDown = null;
                        }else{
                            Toast.makeText(getApplicationContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                            popupDown.dismiss();
                            popupDown = null;
                        }
                    }
                });

                ImageView popUpImage = view.findViewById(R.id.popUpImage);
                final View progressBar = view.findViewById(R.id.progressBar);
                final View imageLayout = view.findViewById(R.id.imageLayout);
                // The image area stays hidden behind the progress bar until Picasso reports
                // success or error; both callbacks swap them, and the error drawable fills the
                // image view on failure.
                imageLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // Each popup builds its own HTTP client, limited to HTTP/1.1, and its own Picasso
                // instance using it.
                OkHttpClient client = new OkHttpClient();
                client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
                Picasso picassoWithCache = null;

                picassoWithCache = new Picasso.Builder(ViewImagesActivity.this)
                        .downloader(new OkHttpDownloader(client))
                        .build();

                // NO_CACHE and NO_STORE make the preview skip the memory cache on read and on
                // write, so each opening fetches the image again.
                picassoWithCache.load(objImage.getPath())
                        .error(R.drawable.error_msg)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(popUpImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                if (imageLayout != null) {
                                    imageLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onError() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                if (imageLayout != null) {
                                    imageLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                TextView popUpName = view.findViewById(R.id.popUpName);
                // The time label is built from the last "_" segment of the name, split as
                // characters 0-2, 2-4 and 4-6: a name ending "_123456" shows "12:34:56". A last
                // segment shorter than six characters makes substring throw, which the outer catch
                // logs, and the popup is not shown.
                String[] splitedName = objImage.getName().split("_");
                popUpName.setText(splitedName[splitedName.length - 1].substring(0, 2) + ":" + splitedName[splitedName.length - 1].substring(2, 4) + ":" + splitedName[splitedName.length - 1].substring(4, 6));

                ImageView popUpDownload = view.findViewById(R.id.popUpDownload);
                popUpDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image's name becomes both the notification title and the file name
                        // under the public Pictures directory's "FMT LBS" folder; the folder is
                        // created first when missing.
                        String fileName = objImage.getName();
                        String path = objImage.getPath();

                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/FMT LBS/");
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse(path);
                        DownloadManager.Request req = new DownloadManager.Request(uri);
                        req.allowScanningByMediaScanner();
                        // The download may use Wi-Fi or mobile data but not roaming, is tagged
                        // image/jpeg, is visible to the media scanner and posts a notification
                        // when it completes.
                        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setAllowedOverRoaming(false)
                                .setTitle(fileName)
                                .setMimeType("image/jpeg")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + "FMT LBS" + File.separator + fileName);
                        manager.enqueue(req);
                    }
                });

                popupDown.show();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            Toast.makeText(this.getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if(UtilityFunctions.isOnline(this) == 1) {
            int id = item.getItemId();
            if (id == R.id.nav_dash) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_licenses) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }else if (id == R.id.nav_profile) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_settings) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_maps) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_list) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_replay) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_share == id) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                Toast.makeText(ViewImagesActivity.this.getBaseContext(), "Already Selected Images.", Toast.LENGTH_SHORT).show();
            } else if (R.id.nav_create_alerts == id) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_notifications) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_sos) {
                UtilityFunctions objUtilityFunction = new UtilityFunctions();
                objUtilityFunction.showPopUpSOS(this);
            } else if (R.id.nav_sos_manage == id) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(ViewImagesActivity.this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions objUtilityFunction = new UtilityFunctions();
                objUtilityFunction.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                if(AndroidNetworking.isRequestRunning("logOut")){
                    AndroidNetworking.cancel("logOut");
                }
                if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if(AndroidNetworking.isRequestRunning("deviceImages")){
                    AndroidNetworking.cancel("deviceImages");
                }
                UtilityFunctions.LogOut(ViewImagesActivity.this, session);
            }
            // Reached for every online selection, including items that stay here, so the drawer
            // always closes after a choice.
            navDrawer.closeDrawer(GravityCompat.START);
        }else{
            Toast.makeText(this.getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
        }
        // Returning true marks the tapped item as selected, even when offline.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if(AndroidNetworking.isRequestRunning("logOut")){
                AndroidNetworking.cancel("logOut");
            }
            if(AndroidNetworking.isRequestRunning("cameraDeviceList")){
                AndroidNetworking.cancel("cameraDeviceList");
            }
            if(AndroidNetworking.isRequestRunning("deviceImages")){
                AndroidNetworking.cancel("deviceImages");
            }
            Intent intent = new Intent(ViewImagesActivity.this, DashboardActivity.class);
            if(getIntent().hasExtra("page")) {
                intent.putExtra("page",getIntent().getStringExtra("page"));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        AndroidNetworking.shutDown();
        try {
            FindMyTrack.deleteCache(this);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Spinner adapter over ArrVehicle showing each device's name; the drop-down rows alternate
     * between two background colours.
     */
    public class CustomDeviceAdapter extends ArrayAdapter<Vehicle> {
        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomDeviceAdapter(@NonNull Context context, @LayoutRes int resource,  @NonNull List<Vehicle> objects) {
            super(context, resource, 0, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
        }

        @Override
        public View getDropDownView(int position,@Nullable View convertView, @NonNull ViewGroup parent) {
            View view;
            view = createItemView(position, convertView, parent);
            // Even positions get colorListV2 and odd ones colorListV, so rows 0, 2, 4 share one
            // colour.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.color.colorListV2);
            }
            else {
                view.setBackgroundResource(R.color.colorListV);
            }
            return view;
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        /**
         * Reads the vehicle from ArrVehicle directly, the same list the adapter holds, and
         * inflates a new row on every call without reusing convertView.
         */
        private View createItemView(int position, View convertView, ViewGroup parent){
            final Vehicle objVehicle = ArrVehicle.get(position);
            View view = mInflater.inflate(mResource, parent, false);
            TextView deviceText = view.findViewById(R.id.deviceText);
            deviceText.setText(objVehicle.getdeviceName());
            return view;
        }
    }

    /**
     * Grid adapter over arrImages. Each cell loads its image with Picasso, shows the time taken
     * from the image name and opens the download popup when tapped.
     */
    public class CustomImageAdapter extends ArrayAdapter<ViewImagesItem> {
        private final LayoutInflater mInflater;
        private final int mResource;

        public CustomImageAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<ViewImagesItem> objects) {
            super(context, resource, 0, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(int position, View convertView, final ViewGroup parent) {
            // Reads from arrImages directly, the list the adapter holds, and inflates a new cell
            // on every call without reusing convertView, so every cell that comes into view starts
            // a new image load.
            final ViewImagesItem objImage = arrImages.get(position);
            View view = mInflater.inflate(mResource, parent, false);
            TextView nameView = view.findViewById(R.id.nameImage);
            ImageView imageView = view.findViewById(R.id.iconImage);

            final ProgressBar progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            // As in the popup, each cell builds its own HTTP/1.1 client and Picasso instance;
            // unlike the popup, the default memory policy is kept, so cached images can be reused.
            OkHttpClient client = new OkHttpClient();
            client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
            Picasso picassoWithCache = null;

            picassoWithCache = new Picasso.Builder(ViewImagesActivity.this)
                    .downloader(new OkHttpDownloader(client))
                    .build();

            picassoWithCache.load(objImage.getPath())
                    .error(R.drawable.error_msg)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

            // Same time format as the popup: the last "_" segment, as characters 0-2, 2-4 and 4-6
            // joined by colons. Here there is no surrounding catch, so a segment shorter than six
            // characters throws out of getView.
            String[] splitedName = objImage.getName().split("_");
            nameView.setText(splitedName[splitedName.length-1].substring(0,2) + ":" + splitedName[splitedName.length-1].substring(2,4) + ":" + splitedName[splitedName.length-1].substring(4,6));
            // The tapped cell's item is captured when the cell is created, so the popup shows the
            // image bound to that cell.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadPopup(objImage);
                }
            });
            return view;
        }
    }
}
