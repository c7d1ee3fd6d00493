/*
 * Replays one device's recorded track on a map over a chosen time window. A background task
 * fetches the account's devices into a spinner. Selecting a device resets the window to the hour
 * ending now and clears the map. The date and time pickers change the window, and the show button
 * checks it and starts a second task that fetches history points and posts them to the UI thread
 * one at a time with a pause between them, moving a marker and growing a line behind it. When the
 * session allows it, last-known and live location fixes also place a marker for the user. The
 * static flags logout, otherIntent and backIntent steer onStop, which this class also calls
 * directly, so teardown runs once and then logs out, opens the previous screen, or just finishes.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.res.ResourcesCompat;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drawer-menu listener and map-ready callback. The map and the device list load
 * independently, so code that touches mMap runs only from paths reached after onMapReady, or is
 * guarded by a marker that exists only after it.
 */
public class ReplayActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback{

    /**
     * Static, so every instance of this activity shares it. When true, onStop ends the session
     * instead of opening another screen, and then clears it.
     */
    static boolean logout = false;
    /**
     * onStop reads this only when logout is false. False makes onStop open the previous screen and
     * then set it back to true; true makes onStop just finish. onCreate sets it true, so an
     * ordinary stop leaves without navigating.
     */
    static boolean otherIntent = false;
    /**
     * Gate for the teardown in onStop. The teardown runs only while this equals 1 and raises it to
     * 2 first, so any later onStop call, direct or from the system, skips to finish. Each exit
     * path in this class sets it back to 1 before calling onStop.
     */
    static int backIntent = 1;
    /**
     * Blocking spinner dialog shown while the device list loads. It is non-null only while
     * showing: showDialogProgress(true) creates it, and showDialogProgress(false) or onStop
     * dismisses and clears it.
     */
    Dialog mProgressDialog;
    /**
     * Inline progress view over the map, faded in and out by showProgress while history is being
     * fetched.
     */
    View mProgressView;
    /**
     * Running logout task, kept so onStop can cancel it.
     */
    LogOutTask objLogOutTask;
    // Session Manager Class
    UserSessionManager session;
    TextView userNameDrawer;
    View btnBack;
    NavigationView navigationView;
    DrawerLayout navDrawer;
    MapFragment mapFragment;
    Spinner selectDeviceId;
    LinearLayout selectDeviceIdLayout;
    /**
     * Non-null while the device-list task runs. LoadVehicleList refuses to start a second load
     * while it is set, and the task clears it when it finishes or is cancelled.
     */
    GetItemSpinner objGetItemSpinner;


    Button startDate;
    Button startTime;
    Button endDate;
    Button endTime;
    Button btnShow;
    /**
     * Built once, over ArrVehicle, on the first non-empty device load. Later loads only notify it,
     * because they mutate that same list in place.
     */
    CustomDeviceAdapter adapterSpinner = null;
    /**
     * Device list filled by GetItemSpinner. Entries are matched by deviceId, ignoring case,
     * through getCreatedVehicle, so a repeated load updates entries instead of duplicating them.
     * Both the adapter and createItemView read this list.
     */
    ArrayList<Vehicle> ArrVehicle = new ArrayList<>();

    /**
     * Every segment drawn during a replay, kept so ResetMap can remove each one from the map
     * before the next run.
     */
    ArrayList<Polyline> ArrPolyLines = new ArrayList<>();
    /**
     * noDeviceText and devicesSelectList swap visibility: an empty device list shows the text and
     * hides the picker, and any device shows the picker.
     */
    private View noDeviceText;
    private View devicesSelectList;
    private View noDataMessage;


    /**
     * Window bounds, stored as yyyy-MM-dd dates and 24-hour HH:mm times. LoadHistoryData joins
     * each pair with a space and parses it with yyyy-MM-dd HH:mm, and the history request receives
     * the four strings as stored. The buttons show dd-MM-yyyy and hh:mm a instead. Each stays null
     * until a device is selected or a picker sets it.
     */
    String startDateString = null;
    String startTimeString = null;
    String endDateString = null;
    String endTimeString = null;
    /**
     * Running history replay. While it is non-null, LoadHistoryData will not start another.
     * ResetMap and onStop cancel it, and its own completion callbacks clear it.
     */
    drawHistorymarkers mTask;

    /**
     * Position of the latest history point handled by the background loop. Each UI post takes its
     * own final copy rather than reading this field.
     */
    LatLng currentLoc = null;



    private GoogleMap mMap;
    /**
     * Per-point state written by the history loop on its background thread and zeroed or nulled by
     * ResetMap. vehicleType picks the marker icon and falls back to 8 when the stored type does
     * not parse.
     */
    double latitude;   //latitude
    double longitude;  //longitude

    String speed;
    String deviceId;
    String deviceName;
    String acc;
    String datetime;
    int vehicleType;


    /**
     * Created lazily by initializeLocationManager the first time showMyLocation passes the session
     * toggle.
     */
    public LocationManager locationManager;
    /**
     * Milliseconds, used both as the requested update interval and as the threshold in
     * isBetterLocation. showMyLocation sets it to 5000, and it is 0 before that.
     */
    private int gpsLocationInterval;
    /**
     * One listener per provider, in the order gps, network, passive. showMyLocation registers at
     * most one of them, chosen by index, and onStop unregisters all three.
     */
    LocationListener [] mLocationListeners = new LocationListener[] {
            new MyLocationListener("gps"),
            new MyLocationListener("network"),
            new MyLocationListener("passive")
    };

    /**
     * Last known fix, taken from the first provider in the order gps, network, passive that
     * returns one.
     */
    private Location mylocation;

    /**
     * Passes each accepted fix to a new MyLocationTask, which moves the user's marker. It also
     * shows a toast when a provider is enabled or disabled.
     */
    public class MyLocationListener implements LocationListener {
        Location mLastLocation;
        public MyLocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location loc)
        {
            // previousBestLocation is shared by all three listeners, so a fix from one provider is
            // compared with the last fix accepted from any provider.
            if ( isBetterLocation(loc, previousBestLocation) ) {

                Log.d(TAG, "Saving Location: " + loc);

                previousBestLocation = loc;
                // Each accepted fix starts a new task. The field keeps only the most recent one,
                // and that task clears the field once it has posted its UI work.
                myLocTask = (MyLocationTask) new MyLocationTask(loc).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // Example: disabling the gps provider shows "GPS Disabled...", because the provider
            // name is upper-cased before the suffix is added.
            Toast.makeText(getApplicationContext(), provider.toUpperCase()+" Disabled...", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Toast.makeText(getApplicationContext(), provider.toUpperCase()+" Enabled!!!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    /**
     * User's own position. The first fix creates it, and later fixes only move it and refresh its
     * coordinate snippet.
     */
    Marker myMarker = null;
    /**
     * Marker that follows the replay. The second plotted point creates it and each later point
     * moves it. ResetMap removes it.
     */
    Marker movableMarker = null;
    /**
     * Marker at the first plotted point of a replay. It turns orange once the moving marker
     * appears, and ResetMap removes it.
     */
    Marker firstMarker = null;
    /**
     * Last fix accepted by isBetterLocation. Each new fix is compared with it.
     */
    public Location previousBestLocation = null;
    /**
     * Non-null while a location task is pending. showMyLocation returns early while it is set, and
     * onStop cancels it.
     */
    private MyLocationTask myLocTask;
    private String TAG = "PLAY";
    /**
     * The history loop checks this after each point and stops when it is false. onStop clears it,
     * and so does a history task that finds itself cancelled at its very start.
     */
    boolean run = true;


    /**
     * Carries one fix to the map. Its doInBackground does no work itself: it posts the marker
     * update to the UI thread, where map objects must be changed, and returns at once.
     */
    class MyLocationTask extends AsyncTask< String, String, String > {

        Location loc = null;
        MyLocationTask(Location loc)
        {
            this.loc = loc;

        }
        LatLng myLoc = null;
        @Override
        protected String doInBackground(final String... args)
        {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A null fix reaches here only if one is passed in explicitly. The user
                        // then gets a toast instead of a marker.
                        if(loc != null) {
                            myLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
                            // The first fix creates the marker. Later fixes only move it and
                            // rewrite the latitude and longitude in its snippet.
                            if (myMarker == null) {
                                myMarker = mMap.addMarker(new MarkerOptions()
                                        .position(myLoc)
                                        .title("MY LOCATION")
                                        .snippet("LAT: " + myLoc.latitude + " ,LON: " + myLoc.longitude)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_my_location)));
                                // If a replay already has a start marker, the camera follows the
                                // replay through showMarkers instead of zooming to the user's
                                // position.
                                if (firstMarker != null) {
                                    showMarkers();
                                }else{
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLoc, session.getDefaultZoom()));
                                }
                            } else {
                                myMarker.setPosition(myLoc);
                                myMarker.setSnippet("LAT: " + myLoc.latitude + " ,LON: " + myLoc.longitude);
                            }

                        }else{
                            Toast.makeText(getApplicationContext(),"Cannot Locate Your Position",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Cleared right after posting, possibly before the posted runnable has run, so a
                // new fix can start another task at once.
                myLocTask=null;

            return null;
        }

    }
    // Accepts a new fix only when it is newer than the last one by more than the update interval
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        // The first fix is always accepted.
        if ( currentBestLocation == null ) {
            return true;
        }

        // Example with the 5000 ms interval: a fix 4000 ms after the last accepted one is
        // rejected, and one 6000 ms after is accepted. An older fix gives a negative delta and is
        // rejected.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > gpsLocationInterval;
        if(isSignificantlyNewer){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Pans the camera, keeping the zoom, to the most relevant marker: the moving replay marker,
     * else the replay start, else the user's position. A marker that exists but is hidden ends the
     * choice there, and lower-priority markers are not tried.
     */
    protected void showMarkers(){

        if(movableMarker != null) {
            if (movableMarker.isVisible()) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(movableMarker.getPosition()));
            }
        }else if(firstMarker != null) {
            if (firstMarker.isVisible()) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(firstMarker.getPosition()));
            }
        }else if(myMarker != null && (myMarker.isVisible())){
            mMap.animateCamera(CameraUpdateFactory.newLatLng(myMarker.getPosition()));
        }
    }
    /**
     * Linear search by deviceId, ignoring case. It returns the first match, or null when the list
     * is empty or nothing matches. Parsing uses it so a device listed twice becomes one entry.
     */
    public Vehicle getCreatedVehicle(String deviceId)
    {
        Vehicle veh=null;
        if(ArrVehicle == null || ArrVehicle.isEmpty()) return null;
        for(Vehicle v:ArrVehicle)
        {
            if(v.getdeviceId().equalsIgnoreCase(deviceId))
            {
                veh=v;
                break;
            }
        }
        return veh;
    }

    /**
     * Wires the toolbar, the drawer, the device picker, the four window buttons and the show
     * button. It then starts the device load and asks for the map asynchronously, so the list and
     * the map may arrive in either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arms the teardown in onStop and makes an ordinary stop just finish without opening
        // another screen.
        backIntent=1;
        otherIntent=true;
        setContentView(R.layout.history_activity);

        // Keeps the screen on while this activity's window is visible, which covers the whole of a
        // replay.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        session=new UserSessionManager(getApplicationContext());

        //TOP NAVIGATION DRAWER
        navDrawer=findViewById(R.id.nav_drawer_layout);
        // show menu to enable toggling with navigation drawer
        ActionBarDrawerToggle abToggle = new ActionBarDrawerToggle(this,navDrawer,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        // The toggle is synced and registered as a drawer listener, but its toolbar indicator is
        // hidden.
        abToggle.syncState();
        abToggle.setDrawerIndicatorEnabled(false);

        navigationView=findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(abToggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The name view is looked up inside the drawer layout and filled from the session's stored
        // name.
        userNameDrawer=findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());
        // Marks replay as the current page. Choosing it again in the drawer only shows a toast.
        navigationView.setCheckedItem(R.id.nav_replay);
        // The SOS item is visible only when the session's SOS flag is set.
        if(session.getKeySosCheck()){
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        }else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }


        btnBack=findViewById(R.id.backButton);
        // Same exit as the hardware back key. It arms teardown, clears logout and sets otherIntent
        // to false, so onStop opens the previous screen.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backIntent=1;
                logout=false;
                otherIntent=false;
                onStop();
            }
        });

        mProgressView=findViewById(R.id.map_progress);
        noDataMessage=findViewById(R.id.noDataMessage);
        noDataMessage.setVisibility(View.GONE);

        selectDeviceIdLayout=findViewById(R.id.selectDeviceIdLayout);
        selectDeviceId=findViewById(R.id.selectDeviceId);


        noDeviceText=findViewById(R.id.noDeviceText);
        devicesSelectList=findViewById(R.id.devicesSelectList);
        startDate=findViewById(R.id.btnStartDate);

        startTime=findViewById(R.id.btnStartTime);
        endDate=findViewById(R.id.btnEndDate);
        endTime=findViewById(R.id.btnEndTime);
        btnShow=findViewById(R.id.btnShow);
        Log.d(TAG, "onCreate: BTN SHOW");



        // The whole row forwards taps to the spinner, so the list opens from anywhere in the row.
        // Disabling the row when there is only one device stops this.
        selectDeviceIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                selectDeviceId.performClick();
            }
        });

        // Every selection, including the one made in code after loading, resets the window to the
        // hour ending now and clears any replay from the map.
        selectDeviceId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ResetButtons();
                ResetMap();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The type string decides which fields a picker writes: "start" (any case) writes the
        // start fields, and any other value writes the end fields.
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showDatePickerDialog("start");

            }
        });
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showDatePickerDialog("end");

            }
        });

        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {


                showTimePickerDialog("start");
            }
        });
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {


                showTimePickerDialog("end");
            }
        });
        // Starts a replay for the current device and window. It does nothing while a replay is
        // already running.
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                LoadHistoryData();
            }
        });

        // The device load may finish before the map is ready. The selection it makes then calls
        // ResetMap, which touches mMap only when the user's marker exists, and that marker is
        // created only after the map is ready.
        LoadVehicleList();





        // Get map from MapFragment and request notification when map ready to be used.
        mapFragment =  (MapFragment)getFragmentManager().findFragmentById(R.id.HistoryMap);
        // onMapReady receives the map and only then starts the location display.
        mapFragment.getMapAsync(this);



    }
    /**
     * Checks the window and starts the history task. The checks run in this order: a task is
     * already running, each of the four fields is set, start is not after end, and the span is at
     * least 60 and at most 86400 seconds. Example: equal start and end fails the minimum check,
     * 00:00 to 00:00 the next day (86400 s) passes, and 00:00 to 00:01 the next day (86460 s)
     * fails.
     */
    public void LoadHistoryData(){



        if(mTask != null) return;


        if(startDateString == null)
        {
            Toast.makeText(getBaseContext(),"Select Start Date" , Toast.LENGTH_SHORT).show();
            startDate.requestFocus();
            return;
        }
        if(startTimeString == null)
        {
            Toast.makeText(getBaseContext(),"Select Start Time" , Toast.LENGTH_SHORT).show();
            startTime.requestFocus();
            return;
        }
        if(endDateString == null)
        {
            Toast.makeText(getBaseContext(),"Select End Date" , Toast.LENGTH_SHORT).show();
            endDate.requestFocus();
            return;
        }
        if(endTimeString == null)
        {
            Toast.makeText(getBaseContext(),"Select End Time" , Toast.LENGTH_SHORT).show();
            endTime.requestFocus();
            return;
        }

        // Both bounds are parsed in the device's default time zone with the same pattern used to
        // build them. A ParseException is only logged, and the user sees nothing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {

            Date dateStart = format.parse(startDateString+" "+startTimeString);
            Date dateEnd = format.parse(endDateString+" "+endTimeString);
            long differenceMills=dateEnd.getTime() - dateStart.getTime();
            if(dateStart.after(dateEnd)){

                Toast.makeText(getBaseContext(),"Start DateTime Is Greater Than The End DateTime" , Toast.LENGTH_SHORT).show();

                return;
            }
            else if((differenceMills/1000)<60){
                Toast.makeText(getBaseContext(),"Minimum Length Of History Is 1 Minute. Please Change The DateTimes." , Toast.LENGTH_SHORT).show();
                return;
            } else if((differenceMills/1000)>86400){
                Toast.makeText(getBaseContext(),"Maximum Length Of History Is 24 Hours. Please Change The DateTimes." , Toast.LENGTH_SHORT).show();
                return;
            }else{
                // Clears the previous replay before starting, so markers and segments from two
                // runs never mix.
                ResetMap();
                Toast.makeText(getApplicationContext(), "Please Wait While Fetching Vehicle Data",Toast.LENGTH_SHORT).show();
                mTask = (drawHistorymarkers) new drawHistorymarkers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }




    }
    /**
     * Sets the window to the hour ending now and shows it on the four buttons. Example: at 14:05
     * the end is 14:05 and the start 13:05, shown as 02:05 PM and 01:05 PM. At 00:30 the start
     * falls on the previous date, and the date fields show it.
     */
    public void ResetButtons(){



        // Each date and time pair comes from one formatted string split at its single space, so
        // the date and time always describe the same instant.
        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat sdfEnd=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateNTime=sdfEnd.format(calendar.getTime());
        endDateString=dateNTime.split(" ")[0];
        endTimeString=dateNTime.split(" ")[1];
        // Go back 1 hour from current time
        calendar.add(Calendar.HOUR,-1);
        SimpleDateFormat sdfStart=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateNTimeStart=sdfStart.format(calendar.getTime());
        startDateString=dateNTimeStart.split(" ")[0];
        startTimeString=dateNTimeStart.split(" ")[1];


        // Each button falls back to the raw yyyy-MM-dd or HH:mm text if reformatting returns null.
        if( ChanegDateToDDMMYYYY(startDateString) != null)
        {
            startDate.setText(ChanegDateToDDMMYYYY(startDateString));
        }else{
            startDate.setText(startDateString);
        }
        if( ChanegDateToDDMMYYYY(endDateString) != null)
        {
            endDate.setText(ChanegDateToDDMMYYYY(endDateString));
        }else{
            endDate.setText(endDateString);
        }

        if( ChanegTimeToAmPm(startTimeString) != null)
        {
            startTime.setText(ChanegTimeToAmPm(startTimeString));
        }else{
            startTime.setText(startTimeString);
        }
        if( ChanegTimeToAmPm(endTimeString) != null)
        {
            endTime.setText(ChanegTimeToAmPm(endTimeString));
        }else{
            endTime.setText(endTimeString);
        }


    }

    /**
     * Clears all replay state: the per-point fields, both replay markers, the running task and
     * every drawn segment. It then hides the no-data message, shows the device picker, and
     * re-centres on the user's marker if there is one. myMarker is left in place because it
     * belongs to the location display, not to the replay.
     */
    public void ResetMap(){

        deviceId=null;
        deviceName=null;
        speed=null;
        acc=null;
        datetime=null;
        latitude=0;
        longitude=0;
        vehicleType=0;

        if(movableMarker != null)
        {
            movableMarker.remove();
            movableMarker=null;
        }
        if(firstMarker != null){
            firstMarker.remove();
            firstMarker=null;
        }
        currentLoc=null;

        // cancel(true) interrupts the loop's sleep. The loop logs the interruption and leaves at
        // its isCancelled check, and runnables it has already posted return early because they
        // also check isCancelled.
        if ( mTask!=null ) {
            mTask.cancel(true);
            mTask=null;
        }
        if(!ArrPolyLines.isEmpty()){
            for(Polyline p:ArrPolyLines){
                p.remove();
            }
            ArrPolyLines.clear();
        }
        noDataMessage.setVisibility(View.GONE);
        devicesSelectList.setVisibility(View.VISIBLE);
        // Resets the zoom to the session default as well as moving the camera.
        if(myMarker != null){
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myMarker.getPosition(), session.getDefaultZoom()));
        }


    }


    /**
     * Opens a date picker set to today and limited to dates from a fixed lower bound up to now. On
     * confirm it stores the date as yyyy-MM-dd in the start or end field and shows dd-MM-yyyy on
     * the matching button.
     */
    private void showDatePickerDialog(final String type) {
        // Calender instance
        Calendar c = Calendar.getInstance();

        SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
        DatePickerDialog.OnDateSetListener datePickerListener
                = new DatePickerDialog.OnDateSetListener() {

            // When dialog box is closed, below method will be called.
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {


                StringBuffer dateString = new StringBuffer();
                // The picker's month is zero-based, so 1 is added. A single-digit month or day
                // gets a leading zero. Example: selectedMonth 2 and selectedDay 5 become "03" and
                // "05", stored as year-03-05 and shown as 05-03-year.
                String sMonth=""+(selectedMonth+1);
                if(sMonth.length()==1){
                    sMonth="0"+sMonth;
                }
                String sDay=""+selectedDay;
                if(sDay.length()==1){
                    sDay="0"+sDay;
                }
                dateString.append(sDay).append("-").append(sMonth)
                        .append("-").append(selectedYear);

                if(type.equalsIgnoreCase("start")){
                    startDateString=selectedYear+"-"+sMonth+"-"+sDay;
                    startDate.setText(dateString.toString());
                }else{
                    endDateString=selectedYear+"-"+sMonth+"-"+sDay;
                    endDate.setText(dateString.toString());
                }
            }
        };

        // Creating DatePickerDialog and register for the listener.
            DatePickerDialog datePicker;
        // From API 22 the dialog uses the device-default light alert theme. Earlier versions pass
        // 0, which leaves the dialog theme to the context.
        if (Build.VERSION.SDK_INT >= 22)   datePicker =new     DatePickerDialog  (ReplayActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,datePickerListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        else{
            datePicker =new     DatePickerDialog  (ReplayActivity.this,0,datePickerListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        }

        // The lower bound is parsed from a fixed dd-MM-yyyy string. If parsing failed, the
        // exception is ignored and the minimum stays unset.
        Date endDate=null;
        try {
            endDate=dateFormat.parse("01-01-2010");
        }catch (Exception e){}

        if( endDate != null){
            datePicker.getDatePicker().setMinDate(endDate.getTime());
        }
        // The maximum is the current moment, so future dates cannot be picked. The time picker has
        // no matching limit.
        datePicker.getDatePicker().setMaxDate(c.getTimeInMillis());
        datePicker.show();
    }
    /**
     * Opens a 12-hour clock picker at the current time. On confirm it stores a zero-padded 24-hour
     * HH:mm string and shows it through ChanegTimeToAmPm. Example: 9:05 PM arrives as hourOfDay 21
     * and minute 5, is stored as 21:05 and is shown as 09:05 PM.
     */
    private void showTimePickerDialog(final String type) {
        // Calender instance
        Calendar c = Calendar.getInstance();

        TimePickerDialog.OnTimeSetListener timeListener
                = new TimePickerDialog.OnTimeSetListener() {


            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                StringBuffer timeString = new StringBuffer();
                String hour=hourOfDay+"";
                String min=minute+"";
                if(hour.length()==1){
                    hour="0"+hour;
                }
                if(min.length()==1){
                    min="0"+min;
                }

                timeString.append(hour).append(":")
                        .append(min);
                if(type.equalsIgnoreCase("start")){
                    startTimeString=timeString.toString();
                    if( ChanegTimeToAmPm(timeString.toString()) == null)
                    {
                        startTime.setText(timeString.toString());
                    }else{
                        startTime.setText(ChanegTimeToAmPm(timeString.toString()));
                    }

                }else{
                    endTimeString=timeString.toString();
                    if( ChanegTimeToAmPm(timeString.toString()) == null)
                    {
                        endTime.setText(timeString.toString());
                    }else{
                        endTime.setText(ChanegTimeToAmPm(timeString.toString()));
                    }
                }
            }
        };

        // Creating TimePickerDialog and register for the listener.
        TimePickerDialog timePicker;
        // The final false asks for the 12-hour view. The listener still receives hourOfDay from 0
        // to 23.
        if (Build.VERSION.SDK_INT >= 22)    timePicker  =  new TimePickerDialog(ReplayActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, timeListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        else timePicker = new TimePickerDialog(ReplayActivity.this, 0, timeListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);



        timePicker.show();
    }
    /**
     * Starts the device-list task unless one is already running.
     */
    private void LoadVehicleList()
    {
        if(objGetItemSpinner != null)    return;

        objGetItemSpinner =(GetItemSpinner) new GetItemSpinner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Loads the account's devices, keeps those whose licenceStatus is 1, merges them into
     * ArrVehicle, and then fills and selects the spinner. A reply status of "1" gives data. Status
     * "0" is handled as an expired token, which stops the services and leaves through onStop with
     * logout set. Any other status, or a null reply, adds nothing.
     */
    private class GetItemSpinner extends AsyncTask<Void, Void, ArrayList<Vehicle>> {

        JSONObject mainData=null;
        JSONObject json=null;
        /**
         * Own session and API helper, created when the task object is built and dropped in
         * onPostExecute or onCancelled.
         */
        UserSessionManager session=new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction=new CommonAPIFunctions(getApplicationContext());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocking dialog that cannot be cancelled, shown until the task finishes or is
            // cancelled.
            showDialogProgress(true);


        }

        @Override
        protected ArrayList<Vehicle> doInBackground(Void... params)
        {

            try
            {
                json=objCOAPIFunction.getcurrentLocationAll(false);
                if(json != null)
                {
                    if(json.getString("status").equalsIgnoreCase("1"))
                    {
                        // An empty data value leaves mainData null, so nothing is parsed and the
                        // list comes back unchanged.
                        if(json.getString("data").length()>0)
                        {
                            mainData=json.getJSONObject("data");
                        }else{
                            mainData=null;
                        }
                    }else if(json.getString("status").equalsIgnoreCase("0")){

                        // The expiry handling runs on the UI thread because it shows a toast,
                        // stops services and calls onStop. Meanwhile this thread continues with
                        // mainData null and returns the list unchanged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getBaseContext(),"Token Is Expired!!!",Toast.LENGTH_SHORT).show();
                                if ( (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) ) {
                                    stopService(new Intent(getBaseContext(), ForegroundService.class));
                                }
                                if ( (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) ) {
                                    UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                }
                                session.setUploadToServerFore(false);
                                // logout set to true makes onStop end the session instead of
                                // navigating. backIntent set to 1 makes sure the teardown actually
                                // runs.
                                backIntent=1;
                                logout=true;
                                otherIntent=false;
                                onStop();
                            }
                        });
                    }else{
                        mainData=null;
                    }
                }else{
                    mainData=null;
                }


                if ( (mainData!=null) ) {


                    // Devices arrive in two arrays, group and noGroup. Each holds objects with
                    // their own devices array, and both are parsed the same way.
                    if (!mainData.isNull("group")) {
                        JSONArray groupDetail=null;
                        try {
                            groupDetail=mainData.getJSONArray("group");
                            for (int i = 0; i < (groupDetail != null?groupDetail.length():0); i++) {
                                JSONObject object=groupDetail.getJSONObject(i);
                                try {
                                    if (! object.isNull("devices")) {
                                        JSONArray devices=object.getJSONArray("devices");
                                        for (int j = 0; j < (devices != null?devices.length():0); j++) {
                                            JSONObject deviceObject=devices.getJSONObject(j);

                                            try {
                                            // A device is kept only when its object has more than
                                            // one field and its licenceStatus is "1". A key
                                            // missing anywhere in this block throws JSONException,
                                            // and the inner catch skips just that device.
                                            if (deviceObject != null && deviceObject.length() > 1 && (!deviceObject.getString("latitude").equals(null)) && (!deviceObject.getString("longitude").equals(null)) && deviceObject.getString("licenceStatus").equalsIgnoreCase("1")) {

                                                String date = null;
                                                String dateAgo = null;
                                                // packetDate is parsed again from its string form to
                                                // get the date and its relative text. When it is
                                                // absent, both stay null.
                                                if (!deviceObject.isNull("packetDate")) {
                                                    JSONObject packetDate = new JSONObject(deviceObject.getString("packetDate"));
                                                    date = packetDate.getString("date");
                                                    dateAgo = packetDate.getString("stringago");


                                                }
                                                String accStatus=deviceObject.getString("accStatus");

                                                // An entry with the same deviceId is updated in
                                                // place. The update does not touch deviceName,
                                                // vehicleType or userMode, so those keep their first
                                                // values.
                                                Vehicle vehicle_in = getCreatedVehicle(deviceObject.getString("deviceId"));
                                                if (vehicle_in == null) {
                                                    ArrVehicle.add(new Vehicle(
                                                            deviceObject.getString("deviceId"),
                                                            deviceObject.getString("deviceName"),
                                                            deviceObject.getString("vehicleType"),
                                                            deviceObject.getString("userMode"),
                                                            deviceObject.getString("latitude"),
                                                            deviceObject.getString("longitude"),
                                                            deviceObject.getString("direction"),
                                                            deviceObject.getString("speed"),
                                                            "",
                                                            accStatus,
                                                            dateAgo,
                                                            date,
                                                            deviceObject.getString("howLong"),
                                                            deviceObject.getString("batteryStatus"),
                                                            deviceObject.getString("gsmStrength"),
                                                            deviceObject.getDouble("distance"),
                                                            deviceObject.getString("licenceStatus"),
                                                            deviceObject.getString("startDate"),
                                                            deviceObject.getString("expiryDate")
                                                    ));
                                                } else {
                                                    vehicle_in.setlatitude(deviceObject.getString("latitude"));
                                                    vehicle_in.setlongitude(deviceObject.getString("longitude"));
                                                    vehicle_in.setAccStats(accStatus);
                                                    vehicle_in.setdirection(deviceObject.getString("direction"));
                                                    vehicle_in.setspeed(deviceObject.getString("speed"));
                                                    vehicle_in.setAccStats(accStatus);
                                                    vehicle_in.setHowLong(deviceObject.getString("howLong"));
                                                    vehicle_in.setBattery(deviceObject.getString("batteryStatus"));
                                                    vehicle_in.setGsmStrength(deviceObject.getString("gsmStrength"));
                                                    vehicle_in.settimeAgo(dateAgo);
                                                    vehicle_in.setLicenceStatus(deviceObject.getString("licenceStatus"));
                                                    vehicle_in.setDistance(deviceObject.getDouble("distance"));
                                                    vehicle_in.setpacketDate(date);
                                                    vehicle_in.setExpiryDate(deviceObject.getString("expiryDate"));
                                                    vehicle_in.setStartDate(deviceObject.getString("startDate"));

                                                }
                                            }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    // Same parsing as the group branch. A device that also appears there is
                    // updated rather than added twice.
                    if (!mainData.isNull("noGroup")) {
                        JSONArray groupDetail=null;
                        try {
                            groupDetail=mainData.getJSONArray("noGroup");
                            for (int i = 0; i < (groupDetail != null?groupDetail.length():0); i++) {
                                JSONObject object=groupDetail.getJSONObject(i);
                                try {
                                    if (! object.isNull("devices")) {
                                        JSONArray devices=object.getJSONArray("devices");
                                        for (int j = 0; j < (devices != null?devices.length():0); j++) {
                                            JSONObject deviceObject=devices.getJSONObject(j);

                                            try {
                                            if (deviceObject != null && deviceObject.length() > 1 && (!deviceObject.getString("latitude").equals(null)) && (!deviceObject.getString("longitude").equals(null)) && deviceObject.getString("licenceStatus").equalsIgnoreCase("1")) {

                                                String date = null;
                                                String dateAgo = null;
                                                if (!deviceObject.isNull("packetDate")) {
                                                    JSONObject packetDate = new JSONObject(deviceObject.getString("packetDate"));
                                                    date = packetDate.getString("date");
                                                    dateAgo = packetDate.getString("stringago");


                                                }
                                                String accStatus=deviceObject.getString("accStatus");

                                                Vehicle vehicle_in = getCreatedVehicle(deviceObject.getString("deviceId"));
                                                if (vehicle_in == null) {
                                                    ArrVehicle.add(new Vehicle(
                                                            deviceObject.getString("deviceId"),
                                                            deviceObject.getString("deviceName"),
                                                            deviceObject.getString("vehicleType"),
                                                            deviceObject.getString("userMode"),
                                                            deviceObject.getString("latitude"),
                                                            deviceObject.getString("longitude"),
                                                            deviceObject.getString("direction"),
                                                            deviceObject.getString("speed"),
                                                            "",
                                                            accStatus,
                                                            dateAgo,
                                                            date,
                                                            deviceObject.getString("howLong"),
                                                            deviceObject.getString("batteryStatus"),
                                                            deviceObject.getString("gsmStrength"),
                                                            deviceObject.getDouble("distance"),
                                                            deviceObject.getString("licenceStatus"),
                                                            deviceObject.getString("startDate"),
                                                            deviceObject.getString("expiryDate")
                                                    ));
                                                } else {
                                                    vehicle_in.setlatitude(deviceObject.getString("latitude"));
                                                    vehicle_in.setlongitude(deviceObject.getString("longitude"));
                                                    vehicle_in.setAccStats(accStatus);
                                                    vehicle_in.setdirection(deviceObject.getString("direction"));
                                                    vehicle_in.setspeed(deviceObject.getString("speed"));
                                                    vehicle_in.setAccStats(accStatus);
                                                    vehicle_in.setHowLong(deviceObject.getString("howLong"));
                                                    vehicle_in.setBattery(deviceObject.getString("batteryStatus"));
                                                    vehicle_in.setGsmStrength(deviceObject.getString("gsmStrength"));
                                                    vehicle_in.settimeAgo(dateAgo);
                                                    vehicle_in.setLicenceStatus(deviceObject.getString("licenceStatus"));
                                                    vehicle_in.setDistance(deviceObject.getDouble("distance"));
                                                    vehicle_in.setpacketDate(date);
                                                    vehicle_in.setExpiryDate(deviceObject.getString("expiryDate"));
                                                    vehicle_in.setStartDate(deviceObject.getString("startDate"));

                                                }
                                            }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }


                }
            }

            catch(Exception e)
            {
                e.printStackTrace();

            }
            // Returns the shared list itself, so the adapter and any later load work on the same
            // object.
            return ArrVehicle;
        }
        @Override
        protected void onPostExecute(ArrayList<Vehicle> result){


            // Cleared first so a new load may start.
            objGetItemSpinner = null;
            showDialogProgress(false);

            // An empty result hides the picker and shows the no-device text, so a replay cannot be
            // started.
            if(result.isEmpty()){
                noDeviceText.setVisibility(View.VISIBLE);
                devicesSelectList.setVisibility(View.GONE);

            }else {
                noDeviceText.setVisibility(View.GONE);
                devicesSelectList.setVisibility(View.VISIBLE);
                // The adapter is built once. On later loads the list was mutated in place, so a
                // notify is enough.
                if (adapterSpinner == null) {
                    adapterSpinner = new CustomDeviceAdapter(getBaseContext(), R.layout.spinner_device, result);

                    selectDeviceId.setAdapter(adapterSpinner);

                } else {
                    adapterSpinner.notifyDataSetChanged();
                }
                // With one device, it is selected and the row is disabled, since there is nothing
                // to choose.
                if (adapterSpinner.getCount() == 1) {
                    selectDeviceId.setSelection(0);
                    selectDeviceIdLayout.setEnabled(false);
                } else {
                    // When the screen was opened with a deviceId extra, the device with that id
                    // (any case) is selected. Without the extra, the first device is selected.
                    if(getIntent().hasExtra("deviceId")) {
                        for (Vehicle vehicle:result) {
                            if (vehicle.getdeviceId().equalsIgnoreCase(getIntent().getStringExtra("deviceId"))) {
                                selectDeviceId.setSelection(adapterSpinner.getPosition(vehicle));
                                break;
                            }
                        }
                        // Falls back to the first device when no selection is recorded after the
                        // search.
                        if(selectDeviceId.getSelectedItemPosition() == -1){
                            selectDeviceId.setSelection(0);
                        }
                    }else{
                        selectDeviceId.setSelection(0);
                    }
                    selectDeviceIdLayout.setEnabled(true);
                }
            }
            // Drops the helpers once the task has finished.
            session=null;
            objCOAPIFunction=null;

        }

        /**
         * Both cancel callbacks undo what onPreExecute did and clear the running reference, as
         * onPostExecute does.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();


            objGetItemSpinner = null;
            showDialogProgress(false);
            session=null;
            objCOAPIFunction=null;



        }

        @Override
        protected void onCancelled(ArrayList<Vehicle> result) {
            super.onCancelled(result);

            objGetItemSpinner = null;
            showDialogProgress(false);
            session=null;
            objCOAPIFunction=null;


        }
    }
    /**
     * Spinner adapter that shows each device's name and inflates a new row on every call. Rows in
     * the drop-down list alternate between two background colours by position.
     */
    public class CustomDeviceAdapter extends ArrayAdapter<Vehicle> {

        private final LayoutInflater mInflater;
        private final int mResource;


        public CustomDeviceAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List objects) {
            super(context, resource, 0, objects);

            mInflater = LayoutInflater.from(context);
            mResource = resource;

        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = createItemView(position, convertView, parent);
            // Even positions (0, 2, 4 ...) get colorListV2, and odd positions get colorListV.
            if(position % 2 == 0){
                view.setBackgroundResource(R.color.colorListV2);

            }else {
                view.setBackgroundResource(R.color.colorListV);

            }
            return view;
        }


        @Override
        public @NonNull
        View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }


        /**
         * Reads ArrVehicle by position. That is the same list the adapter was built over, so the
         * positions line up.
         */
        private View createItemView(int position, View convertView, ViewGroup parent){

            final Vehicle vehicle = ArrVehicle.get(position);

            View view = mInflater.inflate(mResource, parent, false);

            final TextView txtDeviceName = (TextView) view
                    .findViewById(R.id.deviceText);

            txtDeviceName.setText(vehicle.getdeviceName());

            return view;
        }


    }


    /**
     * Configures gestures and layers, turns off the built-in location layer, button and map
     * toolbar, and starts at a fixed coordinate at zoom 5. It then starts the user's location
     * display.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The built-in location dot is off, so the user's position is shown only by the marker
        // that MyLocationTask adds.
        mMap.setMyLocationEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);



        LatLng firstLocation = new LatLng(23.7912733, 77.8211403);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(firstLocation, 5));

        // Started only now because MyLocationTask adds markers to mMap, which is null until this
        // callback.
        showMyLocation();

    }

    /**
     * Fetches history points for the selected device and window, then replays them: for each point
     * it posts a UI update and sleeps for the session's history rate plus 30 ms. The first plotted
     * point gets firstMarker, the second creates movableMarker and turns the first orange, and
     * later points move movableMarker. From the second point on, each step adds a segment from the
     * previous plotted point. A point whose latitude or longitude is null or zero is not drawn but
     * still costs a pause.
     */
    class drawHistorymarkers extends AsyncTask<String, String, String> {
        JSONObject json=null;
        JSONArray jsonArray=null;
        UserSessionManager session=new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction=new CommonAPIFunctions(getApplicationContext());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Inline progress over the map, hidden again once the server reply is in.
            showProgress(true);


        }
        /**
         * Last plotted point. It is read and written only inside the UI runnables, so consecutive
         * segments join end to end.
         */
        LatLng prevLoc=null;
        int index;
        @Override
        protected String doInBackground(String... params) {

            try {

                // Returns at once when cancelled before any work. This path also clears run.
                if(isCancelled()){run=false;return "";}

                try {
                    // One-second pause before the request. The cancel check after it lets ResetMap
                    // or onStop abort before any network call.
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                if(isCancelled()){return "";}
                // The device comes from the spinner's current selection, and the four window
                // strings are sent as stored (yyyy-MM-dd and HH:mm).
                json=objCOAPIFunction.getHistory(adapterSpinner.getItem(selectDeviceId.getSelectedItemPosition()).getdeviceId(),startDateString,startTimeString,endDateString,endTimeString);

                if(json != null)
                {
                    // Same status handling as the device list: "1" gives the data array, "0" is
                    // handled as an expired token, and anything else leaves no data.
                    if(json.getString("status").equalsIgnoreCase("1"))
                    {
                        jsonArray=json.getJSONArray("data");
                    }else if(json.getString("status").equalsIgnoreCase("0")){


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getBaseContext(),"Token Is Expired!!!",Toast.LENGTH_SHORT).show();
                                if ( (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) ) {
                                    stopService(new Intent(getBaseContext(), ForegroundService.class));
                                }
                                if ( (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) ) {
                                    UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                }
                                session.setUploadToServerFore(false);
                                backIntent=1;
                                logout=true;
                                otherIntent=false;
                                onStop();
                            }
                        });
                    }else{
                        jsonArray=null;
                    }
                }else{
                    jsonArray=null;
                }



                // The progress view is hidden as soon as the reply is in, before the replay
                // starts, whether or not there are points.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                    }
                });

                try {

                    // No points shows the no-data message and ends the task without drawing.
                    if (jsonArray == null||jsonArray.length()==0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                noDataMessage.setVisibility(View.VISIBLE);

                            }
                        });
                        return "";
                    }

                    for( index=0;index<jsonArray.length();index++){
                            json=jsonArray.getJSONObject(index);
                        if(json != null){


                            // The literal string "null" marks a missing coordinate. Such points
                            // get 0,0 and are not drawn. A value that is neither "null" nor a
                            // number throws, and the outer catch ends the whole replay.
                            if( (!"null".equals(json.getString("latitude"))) && (!"null".equals(json.getString("longitude"))) ) {
                                latitude=Double.parseDouble(json.getString("latitude"));
                                longitude=Double.parseDouble(json.getString("longitude"));
                            }else{
                                latitude=0;
                                longitude=0;
                            }


                                try {
                                    // accStatus "1" (any case) reads Engine On, any other value
                                    // Engine Off, and a missing key an empty status.
                                    if (json.getString("accStatus").equalsIgnoreCase("1")) {
                                        acc = "Engine On";
                                    } else {
                                        acc = "Engine Off";
                                    }
                                } catch (Exception e) {
                                    acc = "";
                                }
                                // Device id, name and type are read again from the spinner's
                                // current selection for every point.
                                deviceId=adapterSpinner.getItem(selectDeviceId.getSelectedItemPosition()).getdeviceId();
                                deviceName=adapterSpinner.getItem(selectDeviceId.getSelectedItemPosition()).getdeviceName();
                                try{
                                // A type that does not parse as an integer falls back to 8. Like
                                // any value outside 1 to 7, it gets the ic_sample icon.
                                vehicleType=Integer.parseInt(adapterSpinner.getItem(selectDeviceId.getSelectedItemPosition()).getvehicleType());
                            }catch (Exception e){
                                vehicleType=8;
                            }
                                speed=json.getString("speed");
                                // The point's packetDate is turned into 12-hour text by
                                // UtilityFunctions.getDateTime12hr for the marker snippet.
                                datetime=UtilityFunctions.getDateTime12hr(json.getString("packetDate"));
                                currentLoc=new LatLng(latitude, longitude);
                                if((latitude != 0) && (longitude != 0)) {
                                    // Final copies fix this point's values for the runnable,
                                    // because the loop overwrites the fields before the UI thread
                                    // may run it.
                                    final JSONObject pointJson = json;
                                    final LatLng pointLoc = currentLoc;
                                    final String pointDatetime = datetime;
                                    final String pointSpeed = speed;
                                    final String pointAcc = acc;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A runnable posted before a cancel draws nothing when
                                            // it finally runs.
                                            if (isCancelled()) return;
                                            JSONObject json = pointJson;
                                            LatLng currentLoc = pointLoc;
                                            String datetime = pointDatetime;
                                            String speed = pointSpeed;
                                            String acc = pointAcc;
                                            try {


                                                // accStatus "0" builds snippets of time and engine
                                                // status only. Any other value also puts the speed
                                                // between them.
                                                if (json.getString("accStatus").equalsIgnoreCase("0")) {
                                                    // No start marker yet: this point becomes the start,
                                                    // prevLoc begins here, and no segment is drawn.
                                                    if (firstMarker == null) {
                                                        prevLoc = currentLoc;
                                                        // vehicleType values 1 to 7 each pick their own
                                                        // icon, and every other value uses ic_sample.
                                                        if (vehicleType == 1) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_positive)));


                                                        } else if (vehicleType == 2) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_quarantine)));


                                                        } else if (vehicleType == 3) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_person)));


                                                        } else if (vehicleType == 4) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown)));


                                                        } else if (vehicleType == 5) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_doctor)));


                                                        } else if (vehicleType == 6) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_email)));


                                                        } else if (vehicleType == 7) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_phone)));


                                                        } else {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sample)));


                                                        }
                                                        // With a user marker present, the camera only pans
                                                        // (through showMarkers, to the new start marker).
                                                        // Without one, it jumps to the start at the
                                                        // session's default zoom.
                                                        if (myMarker != null) {
                                                            showMarkers();
                                                        } else {
                                                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, session.getDefaultZoom()));
                                                        }
                                                    } else if (firstMarker != null && movableMarker == null) {
                                                        firstMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                                                        if (vehicleType == 1) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_positive)));


                                                        } else if (vehicleType == 2) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_quarantine)));


                                                        } else if (vehicleType == 3) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_person)));


                                                        } else if (vehicleType == 4) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown)));


                                                        } else if (vehicleType == 5) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_doctor)));


                                                        } else if (vehicleType == 6) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_email)));


                                                        } else if (vehicleType == 7) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_phone)));


                                                        } else {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sample)));


                                                        }
                                                        showMarkers();
                                                        // Segment 7 wide in colorListV2, stored in
                                                        // ArrPolyLines so ResetMap can remove it.
                                                        PolylineOptions options = new PolylineOptions().add(prevLoc, currentLoc).width(7).color(ResourcesCompat.getColor(getResources(), R.color.colorListV2, null));
                                                        ArrPolyLines.add(mMap.addPolyline(options));
                                                        prevLoc = currentLoc;
                                                    } else {
                                                        movableMarker.setSnippet(datetime + " | " + acc);
                                                        movableMarker.setTitle(deviceName);
                                                        movableMarker.setPosition(currentLoc);
                                                        showMarkers();

                                                        PolylineOptions options = new PolylineOptions().add(prevLoc, currentLoc).width(7).color(ResourcesCompat.getColor(getResources(), R.color.colorListV2, null));
                                                        ArrPolyLines.add(mMap.addPolyline(options));
                                                        prevLoc = currentLoc;
                                                    }
                                                } else {

                                                    // The same three stages as the accStatus "0" branch,
                                                    // with the speed included in every snippet.
                                                    if (firstMarker == null) {
                                                        prevLoc = currentLoc;
                                                        if (vehicleType == 1) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_positive)));


                                                        } else if (vehicleType == 2) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_quarantine)));


                                                        } else if (vehicleType == 3) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_person)));


                                                        } else if (vehicleType == 4) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown)));


                                                        } else if (vehicleType == 5) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_doctor)));


                                                        } else if (vehicleType == 6) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_email)));


                                                        } else if (vehicleType == 7) {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_phone)));


                                                        } else {
                                                            firstMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sample)));


                                                        }
                                                        if (myMarker != null) {
                                                            showMarkers();
                                                        } else {
                                                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, session.getDefaultZoom()));
                                                        }
                                                    } else if (firstMarker != null && movableMarker == null) {
                                                        firstMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                                                        if (vehicleType == 1) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_positive)));


                                                        } else if (vehicleType == 2) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_quarantine)));


                                                        } else if (vehicleType == 3) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_person)));


                                                        } else if (vehicleType == 4) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown)));


                                                        } else if (vehicleType == 5) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_doctor)));


                                                        } else if (vehicleType == 6) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_email)));


                                                        } else if (vehicleType == 7) {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_phone)));


                                                        } else {
                                                            movableMarker = mMap.addMarker(new MarkerOptions()
                                                                    .position(currentLoc)
                                                                    .title("Name : " + deviceName)
                                                                    .snippet(datetime + " | " + speed + " | " + acc)
                                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sample)));


                                                        }
                                                        showMarkers();

                                                        PolylineOptions options = new PolylineOptions().add(prevLoc, currentLoc).width(7).color(ResourcesCompat.getColor(getResources(), R.color.colorListV2, null));
                                                        ArrPolyLines.add(mMap.addPolyline(options));
                                                        prevLoc = currentLoc;
                                                    } else {
                                                        movableMarker.setSnippet(datetime + " | " + speed + " | " + acc);
                                                        movableMarker.setTitle(deviceName);
                                                        movableMarker.setPosition(currentLoc);
                                                        showMarkers();

                                                        PolylineOptions options = new PolylineOptions().add(prevLoc, currentLoc).width(7).color(ResourcesCompat.getColor(getResources(), R.color.colorListV2, null));
                                                        ArrPolyLines.add(mMap.addPolyline(options));
                                                        prevLoc = currentLoc;
                                                    }
                                                }
                                            }catch (JSONException e){
                                                e.printStackTrace();
                                                Log.d("HISTORY", "MARKER :"+e.getMessage());
                                            }

                                        }
                                    });
                                }


                        }

                        try {
                            // Thread.sleep takes milliseconds, so a history rate of 500 gives a
                            // 530 ms pause. A rate that does not parse as an integer throws, is
                            // logged, and leaves no pause for that point.
                            Thread.sleep(Integer.parseInt(session.getHistoryRate())+30);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.d("HISTORY",String.valueOf(e.getMessage()));
                        }

                        // The loop stops early once onStop has cleared run or the task is
                        // cancelled. The check comes after the pause, so one more point may be
                        // posted first.
                        if(!run || isCancelled()) break;

                    }

                    // A single point is reported as no movement, and the no-data message appears
                    // next to its marker.
                    if(jsonArray.length() == 1){

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),"No Movement in this period!", Toast.LENGTH_LONG).show();
                                noDataMessage.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Log.d("HISTORY",String.valueOf(e.getMessage()));
            }


            return "";
        }


        /**
         * Clearing mTask lets the show button start another replay.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mTask=null;
            session=null;
            objCOAPIFunction=null;
        }

        /**
         * AsyncTask's result-taking onCancelled calls this one by default, so every cancellation
         * clears mTask.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTask=null;
            session=null;
            objCOAPIFunction=null;
        }

    }




    /**
     * Back closes an open drawer first. Otherwise the default back handling applies.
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
	 * Acts on drawer items only when UtilityFunctions.isOnline returns 1. Otherwise it shows a
	 * toast, leaves the drawer open and still reports the item as handled. Each item that opens a
	 * screen sets otherIntent true before starting it with clear-top and new-task flags and
	 * finishing, so the onStop that follows does not open a second screen. Replay, SOS and help
	 * keep this screen open.
	 */
	@Override
    public boolean onNavigationItemSelected(MenuItem item) {

        if ( (UtilityFunctions.isOnline(this)) != 1 ) {
            Toast.makeText(getBaseContext(),"No Connectivity!!!",Toast.LENGTH_SHORT).show();
        }
        else {

            // Handle navigation view item clicks here.
            int id = item.getItemId();

            // logout false, otherIntent true and backIntent 1 make the following onStop tear down
            // without logging out or navigating again.
            if (id == R.id.nav_dash) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (id == R.id.nav_licenses) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (id == R.id.nav_logged_devices) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            }  else if (id == R.id.nav_profile) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (id == R.id.nav_settings) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (id == R.id.nav_maps) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (id == R.id.nav_list) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();
            } else if (id == R.id.nav_replay) {

                // Already on this screen, so nothing changes apart from the toast.
                Toast.makeText(getBaseContext(), "Already Selected Replay.", Toast.LENGTH_SHORT).show();

            } else if (R.id.nav_share == id) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (R.id.nav_images == id) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, ImagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (R.id.nav_create_alerts == id) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (id == R.id.nav_notifications) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();
            } else if (id == R.id.nav_sos) {

                // SOS and help open popups over this activity rather than leaving it.
                UtilityFunctions objPopFun = new UtilityFunctions();
                objPopFun.showPopUpSOS(ReplayActivity.this);

            } else if (R.id.nav_sos_manage == id) {

                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                this.finish();

            } else if (R.id.nav_help == id) {

                UtilityFunctions objPopFun = new UtilityFunctions();
                objPopFun.showPopUpInfo(ReplayActivity.this);

            } else if (R.id.nav_logout == id) {

                // LogOut stops the services and runs the server logout in the background. The
                // session is ended whatever the result.
                LogOut();
            }

            // Reached for every item once connectivity passed, including items that open another
            // screen.
            navDrawer.closeDrawer(GravityCompat.START);
        }
        return true;

    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The back key is handled on key up and routed to the same exit path as the back button,
        // unless the drawer is open, in which case it only closes the drawer.
        // Other keys are passed to the default onKeyUp.
        if( keyCode == KeyEvent.KEYCODE_BACK){
            if (navDrawer.isDrawerOpen(GravityCompat.START)) {
                navDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
            // Same flags as the on-screen back button, so onStop opens the previous screen rather
            // than logging out.
            backIntent=1;
            logout=false;
            otherIntent=false;
            this.onStop();
            // Returning true consumes the key, so the default back handling does not run as well.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Calls the server logout in the background. Whether the call succeeds, is refused or throws,
     * the local session is logged out and the activity finishes. Only the toast differs.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Void> {
        UserSessionManager session=new UserSessionManager(getApplicationContext());
        CommonAPIFunctions objCOAPIFunction=new CommonAPIFunctions(getApplicationContext());

        protected Void doInBackground(Void... path) {
            try{

                // Only the toasts are posted to the UI thread. logoutUser and finish are called
                // from this worker thread.
                if(objCOAPIFunction.LogOut())
                {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            Toast.makeText(getBaseContext(), "Logout Successfully.", Toast.LENGTH_LONG).show();
                        }
                    });
                    session.logoutUser();
                    // LogOut left logout false and otherIntent true, so the onStop that follows
                    // neither navigates nor ends the session a second time.
                    finish();
                }else{
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();

                        }
                    });
                    session.logoutUser();
                    finish();
                }

            }catch (Exception e){
                e.printStackTrace();
                Log.d("FMT PROFILE", String.valueOf(e.getLocalizedMessage()));
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(getBaseContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                    }
                });
                session.logoutUser();
                finish();
            }
            session=null;
            objCOAPIFunction=null;
            return null;
        }

    }
    /**
     * Stops the services, clears the session's upload flag and starts the logout task. If any step
     * throws, it does the same local cleanup, shows an error and leaves through onStop with logout
     * true, so the session ends without the server call.
     */
    private void LogOut(){
        try {
            logout=false;
            otherIntent=true;
            backIntent=1;

            if ( (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) ) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }
            if ( (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) ) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }
            // Cleared before logging out, on both this path and the error path below.
            session.setUploadToServerFore(false);
            objLogOutTask=(LogOutTask) new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){
            e.printStackTrace();
            if ( (UtilityFunctions.isServiceRunning(ForegroundService.class,getBaseContext())) ) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }
            if ( (UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())) ) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }
            session.setUploadToServerFore(false);
            Toast.makeText(getBaseContext(),"Error In Server Logout!!!",Toast.LENGTH_LONG).show();
            backIntent=1;
            logout=true;
            otherIntent=false;
            onStop();
        }
    }

    /**
     * true builds and shows a new dialog holding the progress_bar layout, with no title, a
     * transparent background and no cancel. false dismisses the dialog and drops it if there is
     * one, so extra false calls do nothing.
     */
    public void showDialogProgress(boolean state){


        if (state) {
            mProgressView=findViewById(R.id.map_progress);
            mProgressDialog = new Dialog(this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view2 = LayoutInflater.from(getBaseContext()).inflate(R.layout.progress_bar, null);
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(view2);
            mProgressDialog.show();
        }else if(mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }



    }
    /**
     * Converts 24-hour HH:mm to hh:mm a: in an English locale 21:05 becomes 09:05 PM and 00:30
     * becomes 12:30 AM. Returns null when parsing fails, and callers then show the raw text. The
     * AM and PM text follow the default locale.
     */
    public String ChanegTimeToAmPm(String time){
        String dateString=null;

        SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm a");
        Date date = null;
        try {
            date = displayFormat.parse(time);
            dateString = parseFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }
    /**
     * Reorders yyyy-MM-dd into dd-MM-yyyy, so a stored year-03-05 shows as 05-03-year. Returns
     * null when parsing fails, and callers then show the stored text.
     */
    public String ChanegDateToDDMMYYYY(String date){
        String dateString=null;

        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat parseFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date dateObject = null;
        try {
            dateObject = displayFormat.parse(date);
            dateString = parseFormat.format(dateObject);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }


    /**
     * Sets visibility at once and animates alpha to 1 or 0 over the platform's short animation
     * time. The visibility is set again when the animation ends, so an interrupted fade still ends
     * in the requested state.
     */
    private void showProgress(final boolean value)
    {

        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(value ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                value ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });

    }



    /**
     * Fetches the system location service once. Later calls keep the existing instance.
     */
    private void initializeLocationManager() {
        Log.d(TAG, "initializeLocationManager");
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
    /**
     * Does nothing while a location task is pending or when the session's my-position toggle is
     * off. Otherwise it posts the last known fix from the first of gps, network and passive that
     * has one. It then asks for live updates from a single provider: gps if the device has it,
     * else network, else passive, at a 5000 ms interval with no minimum distance.
     */
    public void showMyLocation(){

        if(myLocTask != null)return;

        if(session.getMyPositionToogle())
        {

            initializeLocationManager();
            gpsLocationInterval=5000;
            // getAllProviders lists the providers the device has, enabled or not, so the toasts
            // below appear only when a provider is absent, not when it is switched off.
            List<String> providers = locationManager.getAllProviders();

            if (providers.contains( LocationManager.GPS_PROVIDER)) {
                mylocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }else{
                Toast.makeText(getBaseContext(),"Please Turn On Gps For Better Location Tracing.",Toast.LENGTH_SHORT).show();
            }
            // Network is tried only when gps gave no fix, and passive only when network gave none
            // either.
            if(mylocation == null)
            {
                if (providers.contains(LocationManager.NETWORK_PROVIDER) ) {
                    mylocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }else{
                    Toast.makeText(getBaseContext(),"Please Turn On Internet Access For Better Location Tracing.",Toast.LENGTH_SHORT).show();
                }
            }
            if(mylocation == null)
            {
                if (providers.contains(
                        LocationManager.PASSIVE_PROVIDER) ) {
                    mylocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }else{
                    Toast.makeText(getBaseContext(),"Please Turn On GPS And Internet Access For Better Location Tracing.",Toast.LENGTH_SHORT).show();
                }
            }
            // The fix reaches the map through the same task that live updates use, so the first
            // fix also sets up the marker and the camera.
            if(mylocation != null)
            {
                myLocTask = (MyLocationTask) new MyLocationTask(mylocation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }



            // Only one provider is registered. With gps present, network and passive are never
            // asked for updates.
            if (providers.contains(
                    LocationManager.GPS_PROVIDER)) {
                try {

                    // A SecurityException or IllegalArgumentException is only logged, leaving the
                    // map without live updates. The same holds for the fallback providers below.
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, gpsLocationInterval, 0,
                            mLocationListeners[0]);
                } catch (java.lang.SecurityException ex) {
                    Log.d(TAG, "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG,  "gps provider does not exist " + ex.getMessage());
                }

            } else {
                // The toast appears only when the device lacks a gps provider, and then network is
                // tried.
                Toast.makeText(getBaseContext(),"Please Enable Gps To Access Your Location...",Toast.LENGTH_SHORT).show();
                if(providers.contains(
                        LocationManager.NETWORK_PROVIDER) ) {
                    try {

                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, gpsLocationInterval, 0,
                                mLocationListeners[1]);
                    } catch (java.lang.SecurityException ex) {
                        Log.d(TAG, "fail to request location update, ignore", ex);
                    } catch (IllegalArgumentException ex) {
                        Log.d(TAG, "network provider does not exist, " + ex.getMessage());
                    }

                }else{
                    Toast.makeText(getBaseContext(),"Please Enable Network To Access Your Location...",Toast.LENGTH_SHORT).show();
                    if(providers.contains(
                            LocationManager.PASSIVE_PROVIDER) ) {
                        try {
                            locationManager.requestLocationUpdates(
                                    LocationManager.PASSIVE_PROVIDER, gpsLocationInterval, 0,
                                    mLocationListeners[2]);
                        } catch (java.lang.SecurityException ex) {
                            Log.d(TAG, "fail to request location update, ignore", ex);
                        } catch (IllegalArgumentException ex) {
                            Log.d(TAG, "passive provider does not exist " + ex.getMessage());
                        }

                    }
                }
            }

        }
    }
    /**
     * Runs when the system stops the activity and when this class calls it directly as its exit
     * path. When armed, it stops the history loop, unregisters all listeners, cancels pending
     * tasks and closes the dialog. It then either ends the session or, when otherIntent is false,
     * opens the previous screen. The activity finishes on every call, armed or not.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(backIntent == 1){
            // Raised to 2 before the work, so the system onStop that follows finish, and any later
            // call, skip this block.
            backIntent+=1;

            // The history loop sees this after its current pause and stops.
            run=false;

            // removeUpdates is called for all three listeners, including ones that were never
            // registered. Each failure is only logged.
            if (locationManager != null) {
                for (int i = 0; i < mLocationListeners.length; i++) {
                    try {
                        locationManager.removeUpdates(mLocationListeners[i]);
                    } catch (Exception ex) {
                        Log.d(TAG, "fail to remove location listners, ignore", ex);
                    }
                }
            }

            if(myLocTask != null){
                myLocTask.cancel(true);
                myLocTask = null;
            }
            if(mTask != null)

            {
                mTask.cancel(true);
            }
            mTask=null;

            if(objLogOutTask != null){
                objLogOutTask.cancel(true);
                objLogOutTask=null;
            }
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog=null;
            }

            // logout takes priority over otherIntent, and the flag is cleared once the session has
            // ended.
            if(logout){
                session.logoutUser();
                logout=false;
            }else {

                // Set back to true first, so a repeated stop cannot open the screen twice.
                if(otherIntent == false){
                    otherIntent=true;
                    // A "last" extra of "map" (any case) returns to MapActivity, and any other
                    // value of it returns to ListActivity.
                    if(getIntent().hasExtra("last")){
                        if(getIntent().getStringExtra("last").equalsIgnoreCase("map"))
                        {
                            Intent intent=new Intent(this,MapActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }else{
                            Intent intent=new Intent(this,ListActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }else{
                        // Without a "last" extra the dashboard opens, and a "page" extra is passed
                        // on to it when present.
                        Intent intent=new Intent(this,DashboardActivity.class);
                        if(getIntent().hasExtra("page")){
                            intent.putExtra("page", getIntent().getStringExtra("page"));
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }

                }

            }

        }
        // Reached whether or not the block ran, so a direct call from a button, key or task always
        // closes this screen.
        this.finish();
    }


}
