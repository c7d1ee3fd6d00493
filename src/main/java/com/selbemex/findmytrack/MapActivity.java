/*
 * Shows the user's tracked devices as map markers and as a grouped, collapsible list, and
 * refreshes both from the server on a fixed interval. onCreate restores the checked and tailed
 * device ids from the session. onMapReady then starts the own-position lookup and the
 * VehicleListTask loop. Each pass of that loop fetches all current locations and merges them into
 * ArrGroup and ArrExpired on the UI thread, then rebinds the list and calls ShowMarker, which adds
 * or moves one marker per checked device and extends tails. The list checkboxes edit the same id
 * lists, and every exit path sets the static flags that onStop reads to stop work and pick the
 * next screen.
 */
package com.selbemex.findmytrack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class MapActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;
    /**
     * Panel that holds the vehicle list. showhideListinfo shows or hides it, and the same call
     * turns btnDropDown's arrow.
     */
    View mMapFormView;
    ImageView btnBack, btnDropDown;
    /**
     * Countdown label for the next refresh pass. VehicleListTask sets it to the full rate after
     * each merge, lowers it once a second, and shows "Updating..." on the last step.
     */
    private TextView textVRefreshin;
    /**
     * Persisted settings this screen reads and writes: refresh rate, the checked and tailed id
     * lists, default zoom, the traffic and my-position toggles, and the SOS menu flag.
     * VehicleListTask builds its own instance instead of using this one.
     */
    UserSessionManager session;
    private View mapView;
    String TAG = "FMT MAIN APP";

    /**
     * Scratch values that ShowMarker writes for the vehicle it is handling. Each loop step
     * overwrites them, so they carry nothing from one vehicle to the next.
     */
    String datetime, speed, howLong, deviceName;
    double latitude, longitude;
    int vehicleType;
    /**
     * Every group shown in the list, in adapter order. The merge updates entries that already
     * exist and appends new ones at the end, except the expiry group, which goes in at index 0.
     * The group and row positions that the checkbox helpers receive are indexes into this list at
     * the moment of the call.
     */
    private ArrayList<GroupVehicles> ArrGroup = new ArrayList<>();
    /**
     * Devices whose licenceStatus is anything but "1". The "expiry" group is given this very list
     * object, so every change made here shows in that group without copying.
     */
    ArrayList<Vehicle> ArrExpired = new ArrayList<>();
    /**
     * Groups the user opened by tapping their header. The merge keeps the group objects already in
     * ArrGroup, so an opened group stays open across refreshes.
     */
    ArrayList<GroupVehicles> ArrOpenGroup = new ArrayList<>();
    /**
     * Device ids drawn as markers, and device ids that also draw a tail. Each change to either
     * list is saved to the session as a comma-joined string. Checking a tail box checks the
     * device's map box first when it is unchecked.
     */
    private ArrayList<String> ArrCheckedVehicle, ArrTailCheckedVehicle;
    /**
     * Markers on the map: one per drawn device, plus myMarker once the own position is known. When
     * a marker is added, the list's size decides the camera move: a single marker gets zoomed to,
     * and more markers get a bounds fit.
     */
    private ArrayList<Marker> ArrMarker = new ArrayList<>();
    GroupVehicleAdapter adapter;
    private RecyclerView mapListView;
    /**
     * Recomputed on every refresh: true when all groups together hold at most two vehicles. While
     * it is true, every group renders expanded whatever ArrOpenGroup holds.
     */
    boolean expandAll = false;
    /**
     * Zero until the first fetch. So the first getcurrentLocationAll call passes false, and every
     * later call in this activity passes true.
     */
    int forceLoad = 0;

    /**
     * Measured size of the map view, filled in once the view has been laid out. Bounds fits use it
     * as the target area, with padding of a tenth of the width.
     */
    private int width, height;
    LatLng currentLoc;
    Marker marker;

    private GoogleMap mMap;
    MapFragment mapFragment;
    /**
     * Non-null while a refresh loop exists. LoadVehicleList will not start a second loop while it
     * is set, and the task clears it when it finishes or is cancelled.
     */
    VehicleListTask mVehicleListTask;

    /**
     * The toast currently shown. Every message cancels it before making a new one, so messages
     * replace each other instead of queuing one after another.
     */
    Toast objToast;
    LogOutTask objLogOutTask;
    /**
     * Keeps the refresh loop going. onStop clears it, and so do a lost connection and a failed UI
     * step. The loop and its countdown check it once a second.
     */
    boolean runLive;
    /**
     * These flags are static. They are shared by every instance, and onCreate resets backIntent
     * and otherIntent. Each exit path sets them before calling onStop, which reads them.
     */
    static boolean logout = false, otherIntent = false;
    /**
     * onStop's once-per-exit guard. onCreate and every exit path set it to 1, and onStop's cleanup
     * raises it to 2. A later onStop in the same exit, such as the one that follows finish(), then
     * skips the cleanup.
     */
    static int backIntent = 1;

    /**
     * Created on first use by initializeLocationManager. It stays null while the my-position
     * toggle is off, and onStop unregisters listeners only when it has been set.
     */
    public LocationManager locationManager = null;
    /**
     * One listener per provider, in the order gps, network, passive. showMyLocation registers at
     * most one of them; onStop removes all three, and removing one that was never registered is
     * caught and logged.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new MyLocationListener("gps"),
            new MyLocationListener("network"),
            new MyLocationListener("passive")};
    /**
     * Minimum gap in milliseconds between accepted location updates, and also the interval
     * requested from the provider. It is 0 until showMyLocation sets it to 5000.
     */
    private int gpsLocationInterval;

    /**
     * Last known location, used to draw the own marker before any live update arrives.
     */
    private Location mylocation;
    /**
     * Latest own-location task. showMyLocation returns at once while it is set, so the provider
     * lookup and listener registration happen at most once per activity.
     */
    private MyLocationTask myLocTask;
    /**
     * Counts the own-position updates drawn on the map.
     */
    private int myLocCount;
    /**
     * Engine text for the marker snippet. ShowMarker sets it for each vehicle from its ACC status.
     */
    String acc;

    /**
     * Resets instance state and the static flags before any view is built, because the statics may
     * still hold what an earlier instance left. If backIntent kept the 2 that an earlier onStop
     * stored, this instance's onStop would skip its cleanup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_activity);
        // The flag keeps the screen on only while this window is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        datetime = null;
        speed = null;
        howLong = null;
        deviceName = null;
        vehicleType = -1;
        ArrGroup = new ArrayList<>();
        ArrMarker = new ArrayList<>();

        mVehicleListTask = null;
        myLocTask = null;
        runLive = true;
        // backIntent 1 arms onStop's cleanup. otherIntent true tells onStop not to open another
        // screen, unless an exit path clears it first.
        backIntent = 1;
        otherIntent = true;
        locationManager = null;
        previousBestLocation = null;
        mylocation = null;
        myLocCount = 0;

        marker = null;
        myMarker = null;
        currentLoc = null;

        btnDropDown = findViewById(R.id.btnDropDown);
        btnDropDown.setVisibility(View.GONE);
        btnBack = findViewById(R.id.backButton);
        // Leaves through onStop with otherIntent false. onStop then opens ListActivity or
        // DashboardActivity, depending on the launch extras.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backIntent = 1;
                logout = false;
                otherIntent = false;
                MapActivity.this.onStop();
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        session = new UserSessionManager(getApplicationContext());
        // A missing refresh rate defaults to "20". VehicleListTask parses it as an int, and its
        // countdown counts it down in one-second steps.
        if (session.getRefreshrate() == null) {
            session.setRefreshrate("20");
        }
        // The stored selection is a comma-joined id string; missing or empty gives an empty list.
        // The first refresh reads an empty list as "check every device" and saves the full list
        // back.
        if (session.getVehicleCheckedList() != null && !session.getVehicleCheckedList().equalsIgnoreCase("")) {
            ArrCheckedVehicle = new ArrayList<>(Arrays.asList(session.getVehicleCheckedList().split(",")));
        } else {
            ArrCheckedVehicle = new ArrayList<>();
        }
        // A deviceId extra from the launching screen is added to the selection once and saved, so
        // that device gets a marker. ShowMarker opens its info window when it creates that marker.
        if (getIntent().hasExtra("deviceId")) {
            if (!ArrCheckedVehicle.contains(getIntent().getStringExtra("deviceId"))) {
                ArrCheckedVehicle.add(getIntent().getStringExtra("deviceId"));
                session.setVehicleCheckedList(TextUtils.join(",", ArrCheckedVehicle));
            }
        }
        // Tailed ids are restored the same way. The first refresh sets each listed vehicle's tail
        // flag, and ShowMarker extends tails only for devices on this list.
        if (session.getKeyTailedVehicles() != null && !session.getKeyTailedVehicles().equalsIgnoreCase("")) {
            ArrTailCheckedVehicle = new ArrayList<>(Arrays.asList(session.getKeyTailedVehicles().split(",")));
        } else {
            ArrTailCheckedVehicle = new ArrayList<>();
        }

        navDrawer = findViewById(R.id.nav_drawer_layout);

        // The toggle tracks the drawer's state, but with its indicator disabled the toolbar shows
        // no drawer icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        navigationView = findViewById(R.id.nav_view);

        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        // The name label is looked up inside the drawer layout and filled from the session.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());

        navigationView.setCheckedItem(R.id.nav_maps);

        // The SOS menu entry is shown or hidden from a session flag; selecting it opens a popup
        // rather than a screen.
        if (session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        // Starts with the list panel hidden. With listInfo false, the call hides the panel and
        // leaves listInfo true, which is the value the next dropdown tap passes in to open it.
        mMapFormView = findViewById(R.id.mapListForm);
        showhideListinfo(listInfo);

        textVRefreshin = findViewById(R.id.textVRefreshin);
        // Passes the stored flag, so successive taps alternate between showing and hiding the
        // panel.
        btnDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showhideListinfo(listInfo);
            }
        });
        mapListView = findViewById(R.id.mapListView);

        // onMapReady runs later on the UI thread. The refresh loop and the own-position lookup are
        // both started from there, so mMap is set before either draws.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapActivityMap);
        mapFragment.getMapAsync(this);
        mapView = mapFragment.getView();
        // Posted so the size is read after the view has been measured. Until this runs, width and
        // height stay 0.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                width = mapView.getMeasuredWidth();
                height = mapView.getMeasuredHeight();
            }
        });
    }

    /**
     * The argument the dropdown button passes next: true while the panel is hidden, false while it
     * is open.
     */
    boolean listInfo = false;

    /**
     * Sets the arrow's rotation from listInfo as it was before the call, shows or hides the panel
     * from show, then stores the opposite of show. Example: panel hidden, listInfo true; a tap
     * calls showhideListinfo(true), which sets rotation 180, shows the panel and leaves listInfo
     * false.
     */
    public void showhideListinfo(boolean show) {
        if (listInfo) {
            btnDropDown.setRotation(180);
        } else {
            btnDropDown.setRotation(0);
        }
        mMapFormView.setVisibility(show ? View.VISIBLE : View.GONE);
        listInfo = !show;
    }

    /**
     * Sets up gestures and map layers. Only when online does it move the camera to a fixed start
     * point at zoom 5 and start the own-position lookup and the refresh loop. This callback is the
     * only place either one starts, so offline nothing loads on this screen.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);

        // The platform my-location layer and button stay off; the own position is drawn as
        // myMarker, which takes part in bounds fitting.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(false);

        mMap.setBuildingsEnabled(true);
        // The traffic toggle also sets tail thickness in ShowMarker: 25 pixels with traffic shown,
        // 7 without.
        mMap.setTrafficEnabled(session.getKeyShowTraffic());

        if (UtilityFunctions.isOnline(this) == 1) {
            LatLng latLng = new LatLng(23.7912733, 77.8211403);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
            showMyLocation();
            LoadVehicleList();
        } else {
            // The earlier toast is cancelled and replaced, the same pattern every message in this
            // class uses.
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();
        }

        // Returning null from getInfoWindow keeps the default frame. getInfoContents supplies only
        // the inner view: a bold, centred title above a grey snippet, with the snippet's TextView
        // keeping the line break that ShowMarker puts before "HALT".
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(MapActivity.this.getBaseContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(MapActivity.this.getBaseContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(MapActivity.this.getBaseContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setGravity(Gravity.CENTER);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);
                return info;
            }
        });
    }

    /**
     * Outer list: one row per entry of ArrGroup, each hosting a nested RecyclerView of that
     * group's vehicles. It holds ArrGroup by reference, so after a merge notifyDataSetChanged is
     * enough to show the new data.
     */
    public class GroupVehicleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<GroupVehicles> groupData;
        Context ctx;

        public GroupVehicleAdapter(Context ctx, ArrayList<GroupVehicles> groupModelArrayList) {
            this.ctx = ctx;
            this.groupData = groupModelArrayList;
        }

        /**
         * Each row inflates group_detail, and its holder caches the header, folder icons, locate
         * button and nested list.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_detail, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Sets every part of the row again, including listeners and the nested adapter, because
         * holders are reused for different groups when scrolling or after notifyDataSetChanged.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder vh = (ViewHolder) holder;
            final GroupVehicles groupVehicles = groupData.get(position);

            // Group id "-1" is the merge's bucket for devices without a group; its name is null,
            // so it is labelled UNGROUPED.
            if (!groupVehicles.getId().equalsIgnoreCase("-1")) {
                vh.groupName.setText(groupVehicles.getName());
            } else {
                vh.groupName.setText("UNGROUPED");
            }

            // The expiry group gets an orange background. Its locate button's final visibility is
            // decided near the end of this method.
            if (groupVehicles.getId().equalsIgnoreCase("expiry")) {
                vh.mainView.setBackgroundResource(android.R.color.holo_orange_light);
                vh.btnLocateGroup.setVisibility(View.GONE);
            } else {
                vh.mainView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.backColor, null));
            }

            // A group renders expanded when expandAll is set or the user opened it; the two folder
            // icons follow the same state.
            if (!expandAll && !ArrOpenGroup.contains(groupVehicles)) {
                vh.groupDetails.setVisibility(View.GONE);
                vh.openfolderIcon.setVisibility(View.GONE);
                vh.closefolderIcon.setVisibility(View.VISIBLE);
            } else {
                vh.openfolderIcon.setVisibility(View.VISIBLE);
                vh.closefolderIcon.setVisibility(View.GONE);
                vh.groupDetails.setVisibility(View.VISIBLE);
            }

            // Makes this group the whole map selection. The checked ids are replaced by the
            // group's devices; clearMap then unchecks every other vehicle, removes all markers
            // except myMarker, and erases every tail. ShowMarker redraws just this group and fits
            // the camera to it. clearMap has to run after the list is replaced, because it keeps
            // exactly the vehicles whose ids are in it.
            vh.btnLocateGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupVehicles.getVehicles() != null && !groupVehicles.getVehicles().isEmpty()) {
                        ArrCheckedVehicle = new ArrayList<>();
                        for (Vehicle group : groupVehicles.getVehicles()) {
                            ArrCheckedVehicle.add(group.getdeviceId());
                            group.setMarkerchkBox(true);
                        }
                        clearMap();
                        session.setVehicleCheckedList(TextUtils.join(",", ArrCheckedVehicle));
                        ShowMarker();
                        showhideListinfo(false);
                    } else {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(MapActivity.this, "No Vehicles Found In This Group.", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });

            // Toggles the details from their current visibility and records the choice in
            // ArrOpenGroup, so the next rebind keeps it. A group with no vehicles only gets a
            // toast.
            vh.groupHeader.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (groupVehicles.getVehicles() != null && !groupVehicles.getVehicles().isEmpty()) {
                        if (vh.groupDetails.getVisibility() == View.GONE) {
                            ArrOpenGroup.add(groupVehicles);
                            vh.openfolderIcon.setVisibility(View.VISIBLE);
                            vh.closefolderIcon.setVisibility(View.GONE);
                            vh.groupDetails.setVisibility(View.VISIBLE);
                        } else {
                            ArrOpenGroup.remove(groupVehicles);
                            vh.groupDetails.setVisibility(View.GONE);
                            vh.openfolderIcon.setVisibility(View.GONE);
                            vh.closefolderIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(MapActivity.this, "No Vehicles Found In This Group.", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });

            if (groupVehicles.getId().equalsIgnoreCase("expiry")) {
                vh.mainView.setBackgroundResource(android.R.color.holo_orange_light);
            } else {
                vh.mainView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.backColor, null));
            }

            // Only a group with vehicles gets a nested list and a visible locate button, and the
            // expiry group's button stays invisible even then.
            if (groupVehicles.getVehicles() != null && !groupVehicles.getVehicles().isEmpty()) {
                InitChildLayoutManager(vh.groupDetails, groupVehicles.getVehicles(), position);
                if (groupVehicles.getId().equalsIgnoreCase("expiry")) {
                    vh.btnLocateGroup.setVisibility(View.INVISIBLE);
                } else {
                    vh.btnLocateGroup.setVisibility(View.VISIBLE);
                }
            } else {
                vh.btnLocateGroup.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Builds a new layout manager and child adapter on every bind. The group's position is
         * passed on so that child callbacks can find a vehicle as
         * ArrGroup.get(groupPosition).getVehicles().get(position).
         */
        private void InitChildLayoutManager(RecyclerView recyclerView, ArrayList<Vehicle> vehicleModelArrayList, int groupPosition) {
            recyclerView.setLayoutManager(new NestedRecyclerLinearLayoutManager(ctx));
            recyclerView.setAdapter(new VehicleGroupAdapter(vehicleModelArrayList, groupPosition));
        }

        @Override
        public int getItemCount() {
            return groupData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View mainView;
            LinearLayout groupHeader;
            TextView groupName;
            RecyclerView groupDetails;
            ImageView openfolderIcon, closefolderIcon;
            Button btnLocateGroup;

            public ViewHolder(View itemView) {
                super(itemView);
                mainView = itemView.findViewById(R.id.viewMain);
                groupHeader = itemView.findViewById(R.id.groupHeader);
                groupName = itemView.findViewById(R.id.groupName);
                openfolderIcon = itemView.findViewById(R.id.openfolderIcon);
                closefolderIcon = itemView.findViewById(R.id.closefolderIcon);
                groupDetails = itemView.findViewById(R.id.groupDetailList);
                btnLocateGroup = itemView.findViewById(R.id.btnLocateGroup);
            }
        }
    }

    /**
     * Inner list for one group. Tapping a row shows or hides its action buttons. The on-map and
     * tail checkboxes go through checkboxMarkerAction and checkboxTailAction by group and row
     * position, and most action buttons leave this screen for another activity.
     */
    public class VehicleGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int groupPosition;
        private ArrayList<Vehicle> vehicleData;

        public VehicleGroupAdapter(ArrayList<Vehicle> vehicleModelArrayList, int groupPosition) {
            this.vehicleData = vehicleModelArrayList;
            this.groupPosition = groupPosition;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vehicle_detail, viewGroup, false);
            return new ViewHolder(view);
        }


        /**
         * Chooses between the live layout and the expiry layout from the licence status, then
         * fills values and attaches listeners that capture this bind's positions.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final ViewHolder vh = (ViewHolder) viewHolder;
            final Vehicle vehicleModel = vehicleData.get(position);
            // A row is dark when groupPosition plus position is even, and light otherwise, so the
            // shading flips from group to group: group 0 starts dark, group 1 starts light. The
            // six action buttons follow the row's shade.
            if (groupPosition % 2 == 0) {
                if (position % 2 == 0) {
                    vh.viewMain.setBackgroundResource(R.color.colorListV);
                    vh.btnCheckHistory.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnShare.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnFastFence.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnLiveTrack.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnLocate.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnNavigate.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                } else {
                    vh.viewMain.setBackgroundResource(R.color.colorListV2);
                    vh.btnCheckHistory.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnShare.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnFastFence.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnLiveTrack.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnLocate.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnNavigate.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                }
            } else {
                if (position % 2 != 0) {
                    vh.viewMain.setBackgroundResource(R.color.colorListV);
                    vh.btnCheckHistory.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnShare.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnFastFence.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnLiveTrack.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnLocate.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                    vh.btnNavigate.setBackground(getResources().getDrawable(R.drawable.my_button_dark_effect));
                } else {
                    vh.viewMain.setBackgroundResource(R.color.colorListV2);
                    vh.btnCheckHistory.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnShare.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnFastFence.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnLiveTrack.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnLocate.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                    vh.btnNavigate.setBackground(getResources().getDrawable(R.drawable.my_button_light_effect));
                }
            }

            // The action section starts collapsed on every bind; tapping the row opens it.
            vh.name.setText("NAME:" + vehicleModel.getdeviceName());
            vh.actionSection.setVisibility(View.GONE);

            // Licence status "1" shows the live row. Any other value falls through to the expiry
            // layout further down.
            if (vehicleModel.getLicenceStatus().equalsIgnoreCase("1")) {
                vh.deviceStatus.setVisibility(View.VISIBLE);
                vh.DeviceMapChecks.setVisibility(View.VISIBLE);
                vh.MapCheckLayer.setVisibility(View.VISIBLE);
                vh.LicenceExpiredText.setVisibility(View.GONE);
                vh.LicenceRenew.setVisibility(View.GONE);

                // userMode "1" shows the lower buttons. Any other value hides them and shows the
                // shared label instead.
                if (vehicleModel.getUserMode().equalsIgnoreCase("1")) {
                    vh.lowerButton.setVisibility(View.VISIBLE);
                    vh.sharedText.setVisibility(View.GONE);
                } else {
                    vh.lowerButton.setVisibility(View.GONE);
                    vh.sharedText.setVisibility(View.VISIBLE);
                }

                // The values getLastTime returns are compared with fixed limits. For the packet
                // date, below 30 gives the white network icon, 30 to 599 orange, and 600 or more
                // red; 45, for example, gives orange. The halt icon changes once the value for the
                // howLong date exceeds 3600.
                long netStatus = UtilityFunctions.getLastTime(vehicleModel.getpacketDate());
                if (UtilityFunctions.getLastTime(vehicleModel.getHowLongDate()) > 3600) {
                    vh.haultIcon.setImageResource(R.drawable.ic_here_since);
                } else {
                    vh.haultIcon.setImageResource(R.drawable.ic_here_since_white);
                }

                if (netStatus < 30) {
                    vh.networkIcon.setImageResource(R.drawable.ic_network_icon_white);
                } else if (netStatus >= 30 && netStatus < 600) {
                    vh.networkIcon.setImageResource(R.drawable.ic_network_icon_orange);
                } else {
                    vh.networkIcon.setImageResource(R.drawable.ic_network_icon_red);
                }
                vh.batteryStats.setText(vehicleModel.getBattery() + "%");
                // Distance is divided by 1000 and printed with two decimals, so 2500 becomes "2.50
                // Km". Zero skips formatting and shows "0 Km".
                if (vehicleModel.getDistance() != 0) {
                    vh.distanceStatus.setText(String.format("%.2f", (vehicleModel.getDistance() / 1000)) + " Km");
                } else {
                    vh.distanceStatus.setText("0 Km");
                }
                // ACC "1" shows ON on a green frame; any other value shows OFF with no frame.
                if (vehicleModel.getAccStats().equalsIgnoreCase("1")) {
                    vh.accStats.setText("ON");
                    vh.accLayout.setBackground(getResources().getDrawable(R.drawable.my_layout_back_green));
                } else {
                    vh.accStats.setText("OFF");
                    vh.accLayout.setBackground(getResources().getDrawable(android.R.color.transparent));
                }

                // The first space-separated token of the speed string is parsed as a number. The
                // speed is shown when ACC is "1" or that number exceeds 2, so a token of 1.5 with
                // ACC off leaves the label blank. A token that is not a number makes parseDouble
                // throw from this bind.
                if (vehicleModel.getspeed() != null) {
                    double speed = Double.parseDouble(vehicleModel.getspeed().split(" ")[0]);
                    if (vehicleModel.getAccStats().equalsIgnoreCase("1") || speed > 2) {
                        vh.speedStats.setText(vehicleModel.getspeed());
                    } else {
                        vh.speedStats.setText("");
                    }
                } else {
                    vh.speedStats.setText("");
                }

                // "N/A" hides the halt section as INVISIBLE, so it still takes its space and the
                // row layout does not shift.
                if (String.valueOf(vehicleModel.getHowLong()).equalsIgnoreCase("N/A")) {
                    vh.howLongLayout.setVisibility(View.INVISIBLE);
                } else {
                    vh.howLongLayout.setVisibility(View.VISIBLE);
                    vh.hereSince.setText(String.valueOf(vehicleModel.getHowLong()));
                }
                vh.date.setText(String.valueOf(vehicleModel.gettimeAgo()));

                // The box's state is applied before this bind attaches its listener, so setting it
                // here does not run this bind's onMapCheck listener.
                if (!vehicleModel.getMarkerchkBox()) {
                    vh.onMapLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_red, null));
                    vh.onMapCheck.setChecked(false);
                } else {
                    vh.onMapLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_green, null));
                    vh.onMapCheck.setChecked(true);
                }

                // A tap on the coloured frame goes to the checkbox, so both targets run the same
                // listener.
                vh.onMapLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vh.onMapCheck.performClick();
                    }
                });

                // Checking adds the id and draws the marker. Unchecking first unchecks the tail
                // box through performClick, whose listener erases the tail and drops the tail id,
                // and only then removes the marker and the id. This path does not leave a tailed
                // device without its marker.
                vh.onMapCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkboxMarkerAction(groupPosition, position, true);
                            vh.onMapLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_green, null));
                            vh.onMapCheck.setChecked(isChecked);
                        } else {
                            if (vh.tailCheck.isChecked()) {
                                vh.tailCheck.performClick();
                            }
                            checkboxMarkerAction(groupPosition, position, false);
                            vh.onMapLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_red, null));
                            vh.onMapCheck.setChecked(isChecked);
                        }
                    }
                });

                // Tail state is applied before this bind's listener is attached, the same as the
                // map box above.
                if (vehicleModel.getTailchkBox() == false) {
                    vh.tailLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_red, null));
                    vh.tailCheck.setChecked(false);
                } else {
                    vh.tailLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_green, null));
                    vh.tailCheck.setChecked(true);
                }

                vh.tailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vh.tailCheck.performClick();
                    }
                });

                // Checking a tail first checks the map box when it is off, so the device also gets
                // a marker; then the tail id is added. Segments appear from the device's next
                // position change, when ShowMarker finds its marker already there.
                vh.tailCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (!vh.onMapCheck.isChecked()) {
                                vh.onMapCheck.performClick();
                            }
                            checkboxTailAction(groupPosition, position, true);
                            vh.tailLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_green, null));
                            vh.tailCheck.setChecked(isChecked);
                        } else {
                            checkboxTailAction(groupPosition, position, false);
                            vh.tailLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_red, null));
                            vh.tailCheck.setChecked(isChecked);
                        }
                    }
                });

                // An unchecked device is checked first, which runs checkboxMarkerAction and
                // ShowMarker, so its marker exists before mapFocus opens its info window. Either
                // way the list panel is hidden afterwards.
                vh.btnLocate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh.onMapCheck.isChecked()) {
                            mapFocus(vehicleModel.getlatitude(), vehicleModel.getlongitude(), groupPosition, position, vh.onMapCheck);
                            showhideListinfo(false);
                        } else {
                            vh.onMapCheck.performClick();
                            ShowMarker();
                            mapFocus(vehicleModel.getlatitude(), vehicleModel.getlongitude(), groupPosition, position, vh.onMapCheck);
                            showhideListinfo(false);
                        }
                    }
                });

                // Opens an external map view with the device's coordinates as destination. Because
                // otherIntent is true, when the system then stops this activity onStop cleans up
                // and finishes it without starting another screen.
                vh.btnNavigate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backIntent = 1;
                        otherIntent = true;
                        logout = false;
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&daddr=" + vehicleModel.getlatitude() + "," + vehicleModel.getlongitude()));
                        startActivity(intent);
                    }
                });

                // Hands the device id, name and type to LiveTrackActivity, with "last" set to map,
                // then finishes. The flags set just before make the resulting onStop clean up
                // without opening a second screen.
                vh.btnLiveTrack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backIntent = 1;
                        otherIntent = true;
                        logout = false;
                        Intent intent = new Intent(MapActivity.this, LiveTrackActivity.class);
                        intent.putExtra("last", "map");
                        intent.putExtra("deviceId", String.valueOf(vehicleModel.getdeviceId()));
                        intent.putExtra("deviceName", String.valueOf(vehicleModel.getdeviceName()));
                        intent.putExtra("vehicleType", String.valueOf(vehicleModel.getvehicleType()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                // Opens ShareActivity for this device's name. The same flag setup and finish let
                // onStop clean up without adding a screen.
                vh.btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backIntent = 1;
                        otherIntent = true;
                        logout = false;
                        Intent intent = new Intent(MapActivity.this, ShareActivity.class);
                        intent.putExtra("deviceName", String.valueOf(vehicleModel.getdeviceName()));
                        intent.putExtra("last", "map");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                // Opens ReplayActivity for this device id and finishes, with the same flag setup
                // as the other action buttons.
                vh.btnCheckHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backIntent = 1;
                        otherIntent = true;
                        logout = false;
                        Intent intent = new Intent(MapActivity.this, ReplayActivity.class);
                        intent.putExtra("last", "map");
                        intent.putExtra("deviceId", String.valueOf(vehicleModel.getdeviceId()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                // Opens FastFenceActivity for this device id and finishes, with the same flag
                // setup as the other action buttons.
                vh.btnFastFence.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backIntent = 1;
                        otherIntent = true;
                        logout = false;
                        Intent intent = new Intent(MapActivity.this, FastFenceActivity.class);
                        intent.putExtra("last", "map");
                        intent.putExtra("deviceId", String.valueOf(vehicleModel.getdeviceId()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                // Tapping the row body shows or hides its action buttons; the state is not stored,
                // so the next bind collapses it again.
                vh.viewMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh.actionSection.getVisibility() == View.GONE) {
                            vh.actionSection.setVisibility(View.VISIBLE);
                        } else {
                            vh.actionSection.setVisibility(View.GONE);
                        }
                    }
                });

            } else {
                // Expired devices hide the map and tail controls and the renew section, and show
                // purchase and expiry dates. Both userMode branches make the data layer fill the
                // whole row.
                if (vehicleModel.getUserMode().equalsIgnoreCase("1")) {
                    vh.MapCheckLayer.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    vh.DeviceDataLayer.setLayoutParams(lps);
                    vh.LicenceRenew.setVisibility(View.GONE);
                } else {
                    vh.MapCheckLayer.setVisibility(View.GONE);
                    LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    vh.DeviceDataLayer.setLayoutParams(new RelativeLayout.LayoutParams(lps));
                    vh.LicenceRenew.setVisibility(View.GONE);
                }
                vh.deviceStatus.setVisibility(View.GONE);
                vh.DeviceMapChecks.setVisibility(View.GONE);
                vh.LicenceExpiredText.setVisibility(View.VISIBLE);
                vh.dateOfExpiry.setText("DATE OF EXPIRY : " + vehicleModel.getExpiryDate());
                vh.dateOfPurchase.setText("DATE OF PURCHASE : " + vehicleModel.getStartDate());
            }
        }

        @Override
        public int getItemCount() {
            return vehicleData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View viewMain;
            ImageView haultIcon, networkIcon;
            TextView name, hereSince, date, accStats, speedStats, batteryStats, distanceStatus, sharedText, dateOfExpiry, dateOfPurchase;
            CheckBox onMapCheck, tailCheck;
            LinearLayout accLayout, lowerButton, DeviceMapChecks, deviceStatus, DeviceDataLayer, LicenceRenew, LicenceExpiredText, MapCheckLayer, howLongLayout;
            Button btnLocate, btnNavigate, btnShare, btnLiveTrack, btnFastFence, btnCheckHistory, btnRenew;
            LinearLayout actionSection, onMapLayout, tailLayout;

            public ViewHolder(View itemView) {
                super(itemView);
                viewMain = itemView.findViewById(R.id.viewMain);
                name = itemView.findViewById(R.id.name);
                hereSince = itemView.findViewById(R.id.howLong);
                date = itemView.findViewById(R.id.date);

                onMapLayout = itemView.findViewById(R.id.onMapLayout);
                onMapCheck = itemView.findViewById(R.id.onMapCheck);
                tailLayout = itemView.findViewById(R.id.onMapTailLayout);
                tailCheck = itemView.findViewById(R.id.onMapTailCheck);

                btnLocate = itemView.findViewById(R.id.btnLocate);
                btnNavigate = itemView.findViewById(R.id.btnNavigate);
                btnShare = itemView.findViewById(R.id.btnShare);
                btnLiveTrack = itemView.findViewById(R.id.btnLiveTrack);
                btnFastFence = itemView.findViewById(R.id.btnFastFence);
                btnCheckHistory = itemView.findViewById(R.id.btnHistory);
                actionSection = itemView.findViewById(R.id.actionSection);
                lowerButton = itemView.findViewById(R.id.lowerButton);
                sharedText = itemView.findViewById(R.id.sharedText);

                accStats = itemView.findViewById(R.id.accStats);
                speedStats = itemView.findViewById(R.id.speedStats);
                networkIcon = itemView.findViewById(R.id.networkIcon);
                haultIcon = itemView.findViewById(R.id.haultIcon);
                howLongLayout = itemView.findViewById(R.id.howLongLayout);
                batteryStats = itemView.findViewById(R.id.batteryStats);
                accLayout = itemView.findViewById(R.id.engineLayout);
                distanceStatus = itemView.findViewById(R.id.distanceStatus);
                btnRenew = itemView.findViewById(R.id.btnRenew);

                MapCheckLayer = itemView.findViewById(R.id.mapActionButtons);
                DeviceMapChecks = itemView.findViewById(R.id.DeviceMapChecks);
                LicenceRenew = itemView.findViewById(R.id.LicenceRenew);
                LicenceExpiredText = itemView.findViewById(R.id.LicenceExpiredText);

                deviceStatus = itemView.findViewById(R.id.deviceStatus);
                DeviceDataLayer = itemView.findViewById(R.id.DeviceDataLayer);
                dateOfPurchase = itemView.findViewById(R.id.datePurchase);
                dateOfExpiry = itemView.findViewById(R.id.dateExpiry);
            }
        }
    }

    /**
     * Draws or moves one marker per checked vehicle that has usable coordinates. Markers carry no
     * id of their own: a vehicle's marker is the first in ArrMarker whose title is "Name : " plus its
     * device name. The camera is reframed only when a marker is created, not when one moves.
     */
    public void ShowMarker() {
        // Walks every group, the expiry group included, and acts only on devices in
        // ArrCheckedVehicle. A group whose list is null is skipped.
        for (GroupVehicles group : ArrGroup) {
            if (group.getVehicles() == null) {
                continue;
            }
            for (Vehicle vehicle : group.getVehicles()) {
                if (ArrCheckedVehicle.contains(vehicle.getdeviceId())) {
                    //VALIDATION FOR DEVICE IN SERVER
                    if (!"null".equals(vehicle.getlatitude()) && !"null".equals(vehicle.getlongitude())) {
                        // Coordinates arrive as strings, and the literal "null" marks a device
                        // without a position. Any other text that is not a number makes
                        // parseDouble throw out of this method to the caller.
                        latitude = Double.parseDouble(vehicle.getlatitude());
                        longitude = Double.parseDouble(vehicle.getlongitude());
                        deviceName = vehicle.getdeviceName();
                        speed = vehicle.getspeed();
                        datetime = UtilityFunctions.getDateTime12hr(vehicle.getpacketDate());
                        // Only ACC "1" reads "Engine On"; every other value reads "Engine Off".
                        if (vehicle.getAccStats().equalsIgnoreCase("1")) {
                            acc = "Engine On";
                        } else {
                            acc = "Engine Off";
                        }
                        // The type picks the marker icon below: 1 to 7 each have their own
                        // drawable, and any other number uses ic_sample. A type that is not a
                        // number throws NumberFormatException from here.
                        vehicleType = Integer.parseInt(vehicle.getvehicleType());
                        currentLoc = new LatLng(latitude, longitude);
                        howLong = vehicle.getHowLong();
                        Marker currentMarker = getCreatedMarker(deviceName);

                        // No marker yet, so one is created. The two branches differ only in the
                        // snippet, which leaves out the speed when ACC is "0". ACC "1", for
                        // example, gives "<date> | <speed> | Engine On" on the first line and
                        // "HALT <howLong>" on the second.
                        if (currentMarker == null) {
                            if (vehicle.getAccStats().equalsIgnoreCase("0")) {
                                if (vehicleType == 1) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_positive)));
                                } else if (vehicleType == 2) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_quarantine)));
                                } else if (vehicleType == 3) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_person)));
                                } else if (vehicleType == 4) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_unknown)));
                                } else if (vehicleType == 5) {

                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_doctor)));
                                } else if (vehicleType == 6) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_email)));
                                } else if (vehicleType == 7) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_phone)));
                                } else {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_sample)));
                                }
                                // The device named in the launch intent has its info window opened
                                // as soon as its marker exists.
                                if (getIntent().hasExtra("deviceId") && vehicle.getdeviceId().equalsIgnoreCase(getIntent().getStringExtra("deviceId"))) {
                                    marker.showInfoWindow();
                                }

                                // With one marker, the camera animates to it at the session's
                                // default zoom. With more, it jumps to the bounds of all visible
                                // markers, padded by a tenth of the map width: 108 pixels for a
                                // 1080-pixel view. myMarker is in ArrMarker too, so the own
                                // position counts in the fit.
                                ArrMarker.add(marker);
                                if (ArrMarker.size() == 1) {
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ArrMarker.get(0).getPosition(), session.getDefaultZoom()));
                                } else {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    for (Marker markers : ArrMarker) {
                                        if (markers.isVisible()) {
                                            builder.include(markers.getPosition());
                                        }
                                    }
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int) (width * 0.10));
                                    mMap.moveCamera(cu);
                                }
                            } else {
                                if (vehicleType == 1) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_positive)));
                                } else if (vehicleType == 2) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_quarantine)));
                                } else if (vehicleType == 3) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_person)));
                                } else if (vehicleType == 4) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_unknown)));
                                } else if (vehicleType == 5) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_doctor)));
                                } else if (vehicleType == 6) {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_email)));
                                } else if (vehicleType == 7) {

                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_marker_phone)));
                                } else {
                                    marker = mMap.addMarker(new MarkerOptions()
                                            .position(currentLoc)
                                            .title("Name : " + deviceName)
                                            .snippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_sample)));
                                }
                                // Same info-window rule as the ACC-off branch above.
                                if (getIntent().hasExtra("deviceId") && vehicle.getdeviceId().equalsIgnoreCase(getIntent().getStringExtra("deviceId"))) {
                                    marker.showInfoWindow();
                                }
                                ArrMarker.add(marker);
                                if (ArrMarker.size() == 1) {
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ArrMarker.get(0).getPosition(), session.getDefaultZoom()));
                                } else {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    for (Marker markers : ArrMarker) {
                                        if (markers.isVisible()) {
                                            builder.include(markers.getPosition());
                                        }
                                    }
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int) (width * 0.10));
                                    mMap.moveCamera(cu);
                                }
                            }
                        } else {
                            // The marker already exists. For a tailed device, a segment from the
                            // marker's old position to the new one is drawn before the marker
                            // moves, so each refresh adds one segment to the trail.
                            if (ArrTailCheckedVehicle.contains(vehicle.getdeviceId())) {
                                // This local width is the line width in pixels, not the map-view
                                // width field: 25 with traffic shown, otherwise 7.
                                int width = session.getKeyShowTraffic() ? 25 : 7;
                                Polyline polyline = mMap.addPolyline(new PolylineOptions().add(currentMarker.getPosition(), currentLoc).width(width).color(ResourcesCompat.getColor(getResources(), R.color.colorListV2, null)));
                                // Segments are grouped per Vehicle object, so RemoveTail and
                                // clearMap can erase them later.
                                try {
                                    if (!ArrPolyLines.containsKey(vehicle)) {
                                        ArrPolyLines.put(vehicle, new ArrayList<Polyline>());
                                    }
                                    ArrPolyLines.get(vehicle).add(polyline);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The marker keeps its icon and title; only its position and snippet
                            // follow the new data.
                            currentMarker.setPosition(currentLoc);
                            if (vehicle.getAccStats().equalsIgnoreCase("0")) {
                                currentMarker.setSnippet(datetime + " | " + acc + "\n" + "HALT " + howLong);
                            } else {
                                currentMarker.setSnippet(datetime + " | " + speed + " | " + acc + "\n" + "HALT " + howLong);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts an update when there is no previous one, or when it is more than gpsLocationInterval
     * milliseconds newer. With 5000: previous at 10000, new at 14000 gives 4000, which is dropped;
     * new at 16000 gives 6000, which is kept. Accuracy and provider are not compared.
     */
    protected boolean isBetterLocation(Location newLoc, Location oldLoc) {
        if (oldLoc == null) {
            return true;
        }
        long time = newLoc.getTime() - oldLoc.getTime();
        if (time <= gpsLocationInterval) {
            return false;
        }
        return true;
    }

    /**
     * One instance per provider. Each accepted update goes to a new MyLocationTask, which draws or
     * moves myMarker. The Location created in the constructor only carries the provider name.
     */
    public class MyLocationListener implements LocationListener {

        Location mLastLocation;

        public MyLocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // previousBestLocation is shared by all three listeners, so the time filter applies
            // across providers.
            if (isBetterLocation(location, previousBestLocation)) {
                Log.d(TAG, "Saving Location: " + location);
                previousBestLocation = location;
                // Each accepted update replaces myLocTask with a new task, and onStop cancels only
                // the one stored here.
                myLocTask = (MyLocationTask) new MyLocationTask(location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Enabling or disabling a provider only shows a toast. Registrations are not changed.
         */
        @Override
        public void onProviderDisabled(String provider) {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(MapActivity.this, provider.toUpperCase() + " Disabled.", Toast.LENGTH_SHORT);
            objToast.show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(MapActivity.this, provider.toUpperCase() + " Enabled.", Toast.LENGTH_SHORT);
            objToast.show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private void initializeLocationManager() {
        Log.d(TAG, "initializeLocationManager");
        // The system service is fetched once and reused on later calls.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * The own-position marker: created once, then moved. clearMap keeps it on the map and puts it
     * back in ArrMarker.
     */
    Marker myMarker = null;
    /**
     * Last update accepted by isBetterLocation; onCreate resets it to null.
     */
    public Location previousBestLocation = null;

    /**
     * Runs only when the my-position toggle is on. It draws the last known location, trying GPS,
     * then network, then passive, and registers for updates on the first of those providers the
     * device has. Each missing provider replaces the toast with a hint.
     */
    public void showMyLocation() {
        if (myLocTask != null) {
            return;
        }
        if (session.getMyPositionToogle()) {
            initializeLocationManager();
            // Both the requested interval and the isBetterLocation filter use this value.
            gpsLocationInterval = 5000;
            List<String> Providers = locationManager.getAllProviders();
            if (Providers.contains(LocationManager.GPS_PROVIDER)) {
                mylocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getBaseContext(), "Please Turn On Gps For Better Location Tracing.", Toast.LENGTH_SHORT);
                objToast.show();
            }
            if (mylocation == null) {
                if (Providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    mylocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(getBaseContext(), "Please Turn On Internet Access For Better Location Tracing.", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
            if (mylocation == null) {
                if (Providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                    mylocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(getBaseContext(), "Please Turn On GPS And Internet Access For Better Location Tracing.", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
            // A last known location draws myMarker right away; without one, the marker appears
            // with the first live update.
            if (mylocation != null) {
                myLocTask = (MyLocationTask) new MyLocationTask(mylocation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Updates come from one provider only: GPS when present, otherwise network, otherwise
            // passive. A SecurityException, thrown when location permission is missing, is logged,
            // and the own marker then shows only the last known location, if there was one.
            if (Providers.contains(LocationManager.GPS_PROVIDER)) {
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, gpsLocationInterval, 0,
                            mLocationListeners[0]);
                } catch (java.lang.SecurityException ex) {
                    Log.d(TAG, "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "gps provider does not exist " + ex.getMessage());
                }
            } else {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getBaseContext(), "Please Enable Gps To Access Your Location.", Toast.LENGTH_SHORT);
                objToast.show();
                if (Providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                gpsLocationInterval, 0,
                                mLocationListeners[1]);
                    } catch (java.lang.SecurityException ex) {
                        Log.d(TAG, "fail to request location update, ignore", ex);
                    } catch (IllegalArgumentException ex) {
                        Log.d(TAG, "network provider does not exist, " + ex.getMessage());
                    }
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(getBaseContext(), "Please Enable Network To Access Your Location.", Toast.LENGTH_SHORT);
                    objToast.show();
                    if (Providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                        try {
                            locationManager.requestLocationUpdates(
                                    LocationManager.PASSIVE_PROVIDER,
                                    gpsLocationInterval, 0,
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
     * doInBackground only posts the drawing to the UI thread, because map markers are changed
     * there; the pool thread does no work of its own.
     */
    class MyLocationTask extends AsyncTask<String, String, String> {
        LatLng myLoc = null;
        Location loc;

        MyLocationTask(Location location) {
            loc = location;
        }

        @Override
        protected String doInBackground(String... params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loc != null) {
                        myLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
                        // First update: the marker is added and the camera framed, either on the
                        // marker alone when it is the only one, or on the bounds of all visible
                        // markers. Later updates just move it and refresh the coordinates in its
                        // snippet.
                        if (myMarker == null) {
                            myMarker = mMap.addMarker(new MarkerOptions()
                                    .position(myLoc)
                                    .title("MY LOCATION")
                                    .snippet("LAT: " + String.valueOf(loc.getLatitude()) + " ,LON: " + String.valueOf(loc.getLongitude()))
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.ic_marker_my_location)));
                            ArrMarker.add(myMarker);
                            if (ArrMarker.size() == 1 && ArrMarker.contains(myMarker)) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                        myMarker.getPosition(),
                                        session.getDefaultZoom()));
                            } else {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (Marker markers : ArrMarker) {
                                    if (markers.isVisible()) {
                                        builder.include(markers.getPosition());
                                    }
                                }
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int) (width * 0.10));
                                mMap.moveCamera(cu);
                            }
                        } else {
                            myMarker.setPosition(myLoc);
                            myMarker.setSnippet("LAT: " + String.valueOf(loc.getLatitude()) + " ,LON: " + String.valueOf(loc.getLongitude()));
                        }
                        myLocCount++;
                    } else {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(MapActivity.this, "Cannot Locate Your Position.", Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });
            return null;
        }
    }

    /**
     * Starts the refresh loop on the thread pool unless one exists already. The loop runs until
     * runLive is cleared or the task is cancelled.
     */
    private void LoadVehicleList() {
        if (mVehicleListTask != null) {
            return;
        }
        mVehicleListTask = (VehicleListTask) new VehicleListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One long loop inside a single doInBackground. Each pass sleeps a second, fetches, merges on
     * the UI thread, refreshes the views, then counts refreshRate seconds down. It reads the
     * refresh rate once at the start, so a rate changed later applies only to the next loop.
     */
    private class VehicleListTask extends AsyncTask<Void, Void, Void> {
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        UserSessionManager session = new UserSessionManager(getApplicationContext());
        JSONObject json = null, mainData = null;
        int refreshRate;

        @Override
        protected Void doInBackground(Void... params) {
            // parseInt throws for stored text that is not a number; onCreate only makes sure some
            // value is stored.
            refreshRate = Integer.parseInt(session.getRefreshrate());
            while (runLive && !isCancelled()) {
                try {
                    // This sleep comes before every fetch, including the first one after
                    // onMapReady.
                    Thread.sleep(1000);
                    if (isCancelled()) {
                        break;
                    }
                    if (UtilityFunctions.isOnline(MapActivity.this) == 1) {
                        try {
                            // forceLoad makes only the first fetch of this activity pass false.
                            if (forceLoad == 0) {
                                json = objCOAPIFunction.getcurrentLocationAll(false);
                                forceLoad++;
                            } else {
                                json = objCOAPIFunction.getcurrentLocationAll(true);
                            }
                            // Status "1" with a non-empty data string yields the data object. A
                            // null response, empty data or any status other than "1" and "0"
                            // leaves mainData null; the merge step then does nothing, but the UI
                            // step still runs.
                            if (json != null) {
                                if (json.getString("status").equalsIgnoreCase("1")) {
                                    if (json.getString("data").length() > 0) {
                                        mainData = json.getJSONObject("data");
                                    } else {
                                        mainData = null;
                                    }
                                } else if (json.getString("status").equalsIgnoreCase("0")) {
                                    // Status "0" is handled as an expired token. Both services are
                                    // stopped, uploads are switched off, and onStop runs with
                                    // logout set. The return that follows ends the loop for good.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (objToast != null) {
                                                objToast.cancel();
                                                objToast = null;
                                            }
                                            objToast = Toast.makeText(MapActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                            objToast.show();
                                            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                                stopService(new Intent(getBaseContext(), ForegroundService.class));
                                            }
                                            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                            }
                                            session.setUploadToServerFore(false);
                                            logout = true;
                                            backIntent = 1;
                                            otherIntent = false;
                                            MapActivity.this.onStop();
                                        }
                                    });
                                    return null;
                                } else {
                                    mainData = null;
                                }
                            } else {
                                mainData = null;
                            }
                            // The merge runs on the UI thread, where the adapters, taps and
                            // markers read these same lists, so they never change under a bind.
                            // The task waits for it.
                            onUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mainData != null) {
                                        // The "group" array is merged one group at a time, matched
                                        // by id through getCreatedGroup, so the existing
                                        // GroupVehicles objects and their lists are reused.
                                        if (!mainData.isNull("group")) {
                                            try {
                                                JSONArray dataFront = mainData.getJSONArray("group");
                                                for (int h = 0; h < dataFront.length(); h++) {
                                                    JSONObject arrDataObj = dataFront.getJSONObject(h);
                                                    // Vehicles are added, updated or, once unlicensed,
                                                    // moved to ArrExpired here. A device that no longer
                                                    // appears in a response stays in its group's list.
                                                    GroupVehicles objGroup = getCreatedGroup(arrDataObj.getString("id"));
                                                    if (objGroup != null) {
                                                        // An existing group takes the new name and merges
                                                        // devices into the list it already holds.
                                                        objGroup.setName(arrDataObj.getString("groupname"));
                                                        ArrayList<Vehicle> vehicleListData = objGroup.getVehicles();
                                                        try {
                                                            if (!arrDataObj.isNull("devices")) {
                                                                JSONArray arrData = arrDataObj.getJSONArray("devices");
                                                                if (arrData != null && arrData.length() > 0) {
                                                                    for (int a = 0; a < arrData.length(); a++) {
                                                                        JSONObject objVehicle = arrData.getJSONObject(a);
                                                                        // Device entries with fewer than two keys are
                                                                        // skipped. A missing key makes getString or
                                                                        // getDouble throw, and the per-device catch drops
                                                                        // just that device.
                                                                        if (objVehicle != null && objVehicle.length() > 1) {
                                                                            try {
                                                                                if (objVehicle.getString("latitude") != null && objVehicle.getString("longitude") != null) {
                                                                                    String statusTme = null, statusDate = null;
                                                                                    // packetDate holds a nested JSON string. Its "date"
                                                                                    // becomes the packet date, and its "stringago" the
                                                                                    // time-ago text shown in the list.
                                                                                    if (objVehicle.getString("packetDate") != null) {
                                                                                        JSONObject json = new JSONObject(objVehicle.getString("packetDate"));
                                                                                        statusDate = json.getString("date");
                                                                                        statusTme = json.getString("stringago");
                                                                                    }

                                                                                    //VALIDATION FOR DEVICE EXPIRY
                                                                                    String accStatus = objVehicle.getString("accStatus");
                                                                                    // Licensed device: any copy left in ArrExpired is
                                                                                    // dropped, then the vehicle is updated in place or
                                                                                    // appended.
                                                                                    if (objVehicle.getString("licenceStatus").equalsIgnoreCase("1")) {
                                                                                        // The break right after removing ends the for-each
                                                                                        // before its iterator advances again, which would
                                                                                        // otherwise throw ConcurrentModificationException.
                                                                                        for (Vehicle veh : ArrExpired) {
                                                                                            if (veh.getdeviceId().equalsIgnoreCase(objVehicle.getString("deviceId"))) {
                                                                                                ArrExpired.remove(veh);
                                                                                                break;
                                                                                            }
                                                                                        }
                                                                                        // Updating the same Vehicle object keeps its
                                                                                        // checkbox flags and its key in ArrPolyLines, so
                                                                                        // marker and tail state carry over between passes.
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), vehicleListData);
                                                                                        if (obj == null) {
                                                                                            vehicleListData.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    } else {
                                                                                        // Unlicensed device: it leaves the group list and is
                                                                                        // added to or updated in ArrExpired. When
                                                                                        // getCreatedVehicle finds nothing, remove(null)
                                                                                        // leaves the list unchanged.
                                                                                        vehicleListData.remove(getCreatedVehicle(objVehicle.getString("deviceId"), vehicleListData));
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), ArrExpired);
                                                                                        if (obj == null) {
                                                                                            ArrExpired.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // A group whose devices field is null gets a null
                                                                // list. The adapter then shows it with no child
                                                                // rows, and its header and locate taps answer with a
                                                                // toast.
                                                                objGroup.setVehicles(null);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            // Any failure while reading this group's devices
                                                            // also leaves it with a null list.
                                                            objGroup.setVehicles(null);
                                                        }
                                                    } else {
                                                        // New group: devices go into a fresh list, which is
                                                        // why its unlicensed branch has nothing to remove
                                                        // from it.
                                                        ArrayList<Vehicle> vehicleListData = new ArrayList<Vehicle>();
                                                        try {
                                                            if (!arrDataObj.isNull("devices")) {
                                                                JSONArray arrData = arrDataObj.getJSONArray("devices");
                                                                if (arrData != null && arrData.length() > 0) {
                                                                    for (int a = 0; a < arrData.length(); a++) {
                                                                        JSONObject objVehicle = arrData.getJSONObject(a);
                                                                        if (objVehicle != null && objVehicle.length() > 1) {
                                                                            try {
                                                                                if (objVehicle.getString("latitude") != null && objVehicle.getString("longitude") != null) {
                                                                                    String statusTme = null, statusDate = null;
                                                                                    if (objVehicle.getString("packetDate") != null) {
                                                                                        JSONObject json = new JSONObject(objVehicle.getString("packetDate"));
                                                                                        statusDate = json.getString("date");
                                                                                        statusTme = json.getString("stringago");
                                                                                    }
                                                                                    //VALIDATION FOR DEVICE EXPIRY
                                                                                    String accStatus = objVehicle.getString("accStatus");
                                                                                    if (objVehicle.getString("licenceStatus").equalsIgnoreCase("1")) {
                                                                                        // Same early exit after removal as in the branch for
                                                                                        // existing groups.
                                                                                        for (Vehicle veh : ArrExpired) {
                                                                                            if (veh.getdeviceId().equalsIgnoreCase(objVehicle.getString("deviceId"))) {
                                                                                                ArrExpired.remove(veh);
                                                                                                break;
                                                                                            }
                                                                                        }
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), vehicleListData);
                                                                                        if (obj == null) {
                                                                                            vehicleListData.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    } else {
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), ArrExpired);
                                                                                        if (obj == null) {
                                                                                            ArrExpired.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // A null devices field keeps the new group with a
                                                                // null list instead of an empty one.
                                                                vehicleListData = null;
                                                            }
                                                            // New groups are appended at the end, after every
                                                            // group already listed.
                                                            ArrGroup.add(new GroupVehicles(arrDataObj.getString("id"), arrDataObj.getString("groupname"), vehicleListData));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        // Every noGroup entry merges into the single group with id
                                        // "-1".
                                        if (!mainData.isNull("noGroup")) {
                                            try {
                                                JSONArray dataFront = mainData.getJSONArray("noGroup");
                                                for (int h = 0; h < dataFront.length(); h++) {
                                                    JSONObject arrDataObj = dataFront.getJSONObject(h);
                                                    // The ungrouped bucket is looked up by its fixed id
                                                    // and has no name to update.
                                                    GroupVehicles objGroup = getCreatedGroup("-1");
                                                    if (objGroup != null) {
                                                        ArrayList<Vehicle> vehicleListData = objGroup.getVehicles();
                                                        try {
                                                            if (!arrDataObj.isNull("devices")) {
                                                                JSONArray arrData = arrDataObj.getJSONArray("devices");
                                                                if (arrData != null && arrData.length() > 0) {
                                                                    for (int a = 0; a < arrData.length(); a++) {
                                                                        JSONObject objVehicle = arrData.getJSONObject(a);
                                                                        if (objVehicle != null && objVehicle.length() > 1) {
                                                                            try {
                                                                                if (objVehicle.getString("latitude") != null && objVehicle.getString("longitude") != null) {
                                                                                    String statusTme = null, statusDate = null;
                                                                                    if (objVehicle.getString("packetDate") != null) {
                                                                                        JSONObject json = new JSONObject(objVehicle.getString("packetDate"));
                                                                                        statusDate = json.getString("date");
                                                                                        statusTme = json.getString("stringago");
                                                                                    }

                                                                                    //VALIDATION FOR DEVICE EXPIRY
                                                                                    String accStatus = objVehicle.getString("accStatus");
                                                                                    if (objVehicle.getString("licenceStatus").equalsIgnoreCase("1")) {
                                                                                        for (Vehicle veh : ArrExpired) {
                                                                                            if (veh.getdeviceId().equalsIgnoreCase(objVehicle.getString("deviceId"))) {
                                                                                                ArrExpired.remove(veh);
                                                                                                break;
                                                                                            }
                                                                                        }
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), vehicleListData);
                                                                                        if (obj == null) {
                                                                                            vehicleListData.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    } else {
                                                                                        // As with grouped devices, an unlicensed device is
                                                                                        // removed from the ungrouped list before it goes to
                                                                                        // ArrExpired.
                                                                                        vehicleListData.remove(getCreatedVehicle(objVehicle.getString("deviceId"), vehicleListData));
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), ArrExpired);
                                                                                        if (obj == null) {
                                                                                            ArrExpired.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                objGroup.setVehicles(null);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            objGroup.setVehicles(null);
                                                        }
                                                    } else {
                                                        // First noGroup entry: the ungrouped bucket is built
                                                        // fresh from it.
                                                        ArrayList<Vehicle> vehicleListData = new ArrayList<Vehicle>();
                                                        try {
                                                            if (!arrDataObj.isNull("devices")) {
                                                                JSONArray arrData = arrDataObj.getJSONArray("devices");
                                                                if (arrData != null && arrData.length() > 0) {
                                                                    for (int a = 0; a < arrData.length(); a++) {
                                                                        JSONObject objVehicle = arrData.getJSONObject(a);
                                                                        if (objVehicle != null && objVehicle.length() > 1) {
                                                                            try {
                                                                                if (objVehicle.getString("latitude") != null && objVehicle.getString("longitude") != null) {
                                                                                    String statusTme = null, statusDate = null;
                                                                                    if (objVehicle.getString("packetDate") != null) {
                                                                                        JSONObject json = new JSONObject(objVehicle.getString("packetDate"));
                                                                                        statusDate = json.getString("date");
                                                                                        statusTme = json.getString("stringago");
                                                                                    }

                                                                                    //VALIDATION FOR DEVICE EXPIRY
                                                                                    String accStatus = objVehicle.getString("accStatus");
                                                                                    if (objVehicle.getString("licenceStatus").equalsIgnoreCase("1")) {
                                                                                        for (Vehicle veh : ArrExpired) {
                                                                                            if (veh.getdeviceId().equalsIgnoreCase(objVehicle.getString("deviceId"))) {
                                                                                                ArrExpired.remove(veh);
                                                                                                break;
                                                                                            }
                                                                                        }
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), vehicleListData);
                                                                                        if (obj == null) {
                                                                                            vehicleListData.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    } else {
                                                                                        Vehicle obj = getCreatedVehicle(objVehicle.getString("deviceId"), ArrExpired);
                                                                                        if (obj == null) {
                                                                                            ArrExpired.add(new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", accStatus, statusTme, statusDate, objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate")));
                                                                                        } else {
                                                                                            obj.setlatitude(objVehicle.getString("latitude"));
                                                                                            obj.setlongitude(objVehicle.getString("longitude"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setdirection(objVehicle.getString("direction"));
                                                                                            obj.setspeed(objVehicle.getString("speed"));
                                                                                            obj.setAccStats(accStatus);
                                                                                            obj.setHowLong(objVehicle.getString("howLong"));
                                                                                            obj.setBattery(objVehicle.getString("batteryStatus"));
                                                                                            obj.setGsmStrength(objVehicle.getString("gsmStrength"));
                                                                                            obj.settimeAgo(statusTme);
                                                                                            obj.setDistance(objVehicle.getDouble("distance"));
                                                                                            obj.setpacketDate(statusDate);
                                                                                            obj.setLicenceStatus(objVehicle.getString("licenceStatus"));
                                                                                            obj.setExpiryDate(objVehicle.getString("expiryDate"));
                                                                                            obj.setStartDate(objVehicle.getString("startDate"));
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                vehicleListData = null;
                                                            }
                                                            // Created with a null name, which the adapter shows
                                                            // as UNGROUPED; later entries find it through
                                                            // getCreatedGroup.
                                                            ArrGroup.add(new GroupVehicles("-1", null, vehicleListData));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The rest of the pass runs on the UI thread too, for the same reason.
                        onUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The expiry group gets the ArrExpired list itself and is inserted
                                // at index 0, so it is listed first. Once no expired device is
                                // left, the group is removed.
                                if (!ArrExpired.isEmpty()) {
                                    GroupVehicles objExpired = getCreatedGroup("expiry");
                                    if (objExpired != null) {
                                        objExpired.setVehicles(ArrExpired);
                                    } else {
                                        ArrGroup.add(0, new GroupVehicles("expiry", "EXPIRED", ArrExpired));
                                    }
                                } else {
                                    GroupVehicles objExpired = getCreatedGroup("expiry");
                                    if (objExpired != null) {
                                        ArrGroup.remove(objExpired);
                                    }
                                }

                                try {
                                    if (!ArrGroup.isEmpty()) {
                                        // Groups of 1 and 1 vehicles give 2, so every group opens;
                                        // 3 or more leave open only the groups in ArrOpenGroup.
                                        // Devices in the expiry group count as well.
                                        expandAll = getAllVehicleCount(ArrGroup) <= 2 ? true : false;
                                        // An existing selection is copied onto the vehicle flags.
                                        // An empty selection checks every device and saves the
                                        // full list, so with nothing saved every device is drawn.
                                        if (!ArrCheckedVehicle.isEmpty()) {
                                            for (GroupVehicles group : ArrGroup) {
                                                if (group.getVehicles() != null && group.getVehicles().size() > 0) {
                                                    for (int i = 0; i < group.getVehicles().size(); i++) {
                                                        if (ArrCheckedVehicle.contains(group.getVehicles().get(i).getdeviceId())) {
                                                            group.getVehicles().get(i).setMarkerchkBox(true);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            for (GroupVehicles group : ArrGroup) {
                                                if (group.getVehicles() != null && group.getVehicles().size() > 0) {
                                                    for (Vehicle veh : group.getVehicles()) {
                                                        veh.setMarkerchkBox(true);
                                                        if (!ArrCheckedVehicle.contains(veh.getdeviceId())) {
                                                            ArrCheckedVehicle.add(veh.getdeviceId());
                                                        }
                                                    }
                                                }
                                            }
                                            session.setVehicleCheckedList(TextUtils.join(",", ArrCheckedVehicle));
                                        }
                                        // Tail flags follow ArrTailCheckedVehicle; when that list
                                        // is empty, every tail flag is cleared.
                                        if (!ArrTailCheckedVehicle.isEmpty()) {
                                            for (GroupVehicles group : ArrGroup) {
                                                if (group.getVehicles() != null && group.getVehicles().size() > 0) {
                                                    for (int i = 0; i < group.getVehicles().size(); i++) {
                                                        if (ArrTailCheckedVehicle.contains(group.getVehicles().get(i).getdeviceId())) {
                                                            group.getVehicles().get(i).setTailchkBox(true);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            for (GroupVehicles group : ArrGroup) {
                                                if (group.getVehicles() != null && group.getVehicles().size() > 0) {
                                                    for (Vehicle veh : group.getVehicles()) {
                                                        veh.setTailchkBox(false);
                                                    }
                                                }
                                            }
                                        }
                                        // This step already runs on the UI thread, so the
                                        // adapter and markers are updated at once.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btnDropDown.setVisibility(View.VISIBLE);
                                                try {
                                                    // The adapter is created once and holds ArrGroup by
                                                    // reference; later passes only notify it. The
                                                    // divider is added together with the adapter, so
                                                    // refreshes do not stack more dividers.
                                                    if (adapter == null) {
                                                        mapListView.setLayoutManager(new NestedRecyclerLinearLayoutManager(MapActivity.this));
                                                        DividerItemDecoration itemDecoration = new DividerItemDecoration(MapActivity.this, DividerItemDecoration.VERTICAL);
                                                        itemDecoration.setDrawable(ResourcesCompat.getDrawable(MapActivity.this.getResources(), R.drawable.recycle_space, null));
                                                        mapListView.addItemDecoration(itemDecoration);
                                                        adapter = new GroupVehicleAdapter(MapActivity.this, ArrGroup);
                                                        mapListView.setAdapter(adapter);
                                                    } else {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    // The label is reset to the full rate, then
                                                    // ShowMarker puts the merged positions on the map.
                                                    textVRefreshin.setText(String.valueOf(refreshRate) + " S");
                                                    ShowMarker();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // With no groups at all, the dropdown is hidden and
                                                // a toast reports it.
                                                btnDropDown.setVisibility(View.INVISIBLE);
                                                if (objToast != null) {
                                                    objToast.cancel();
                                                    objToast = null;
                                                }
                                                objToast = Toast.makeText(getBaseContext(), "No Vehicles Found.", Toast.LENGTH_SHORT);
                                                objToast.show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failure in this step stops the loop after the current
                                    // pass, and a toast reports it.
                                    runLive = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (objToast != null) {
                                                objToast.cancel();
                                                objToast = null;
                                            }
                                            objToast = Toast.makeText(getBaseContext(), "Error Occured.Please Try Again Later!!!", Toast.LENGTH_SHORT);
                                            objToast.show();
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Losing connectivity also ends the loop; nothing in this class starts it
                        // again.
                        runLive = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (objToast != null) {
                                    objToast.cancel();
                                    objToast = null;
                                }
                                objToast = Toast.makeText(MapActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
                                objToast.show();
                            }
                        });
                    }

                    // count down to the next refresh, one second per step
                    try {
                        if (!runLive) {
                            break;
                        }
                        // Example with refreshRate 20: steps 1 to 19 show 19 S down to 1 S, and
                        // step 20 shows "Updating...". After its sleep comes the loop's top sleep
                        // and then the fetch, so a pass takes about 21 seconds plus the fetch
                        // time.
                        for (int i = 1; i <= refreshRate; i++) {
                            try {
                                if (!runLive) {
                                    break;
                                }
                                if (refreshRate - i == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textVRefreshin.setText("Updating...");
                                        }
                                    });
                                } else {
                                    final String value = String.valueOf(refreshRate - i);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textVRefreshin.setText(value + " S");
                                        }
                                    });
                                }
                                Log.d("THREAD", "doInBackground: " + i);
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                // An interrupt from cancel(true) lands here and only cuts that
                                // sleep short. runLive, which onStop clears before cancelling,
                                // ends the countdown on the next step.
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the top sleep, or during the wait for the second UI
                    // step, ends the loop here.
                    e.printStackTrace();
                    break;
                }
            }
            return null;
        }

        /**
         * Runs one step of a pass on the UI thread and waits until it is done. An interrupt from
         * cancel(true) ends the wait; the step still runs there.
         */
        private void onUiThread(final Runnable step) throws InterruptedException {
            final CountDownLatch done = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        step.run();
                    } finally {
                        // Counting down in finally frees the waiting pool thread even when the
                        // step throws.
                        done.countDown();
                    }
                }
            });
            done.await();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clearing the field lets LoadVehicleList start a new loop later.
            mVehicleListTask = null;
            objCOAPIFunction = null;
            session = null;
        }

        /**
         * AsyncTask's default onCancelled(Result) calls onCancelled(), so on cancellation both
         * overrides run and clear the same fields.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mVehicleListTask = null;
            objCOAPIFunction = null;
            session = null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            mVehicleListTask = null;
            objCOAPIFunction = null;
            session = null;
        }
    }

    /**
     * Opens the device's info window, marks it checked and drawn, then animates the camera to it
     * at the current zoom. If the coordinates do not parse, for example the text "null", the
     * device is unchecked and its marker removed.
     */
    public void mapFocus(String lat, String lng, int firstPos, int secondPos, CheckBox checkboxMarker) {
        try {
            ShowInfoWindow(firstPos, secondPos);
            // When the box is already checked, setChecked changes nothing and fires no listener,
            // and the direct call below does the bookkeeping.
            checkboxMarker.setChecked(true);
            checkboxMarkerAction(firstPos, secondPos, true);
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lng);
            LatLng latLngFocus = new LatLng(latitude, longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLngFocus));
        } catch (Exception ex) {
            checkboxMarker.setChecked(false);
            checkboxMarkerAction(firstPos, secondPos, false);
            ex.printStackTrace();
        }
    }

    /**
     * Keeps ArrTailCheckedVehicle, its session copy and the vehicle's flag in step. pos and
     * childPos index ArrGroup at call time. An out-of-range index or a null vehicle list throws,
     * the exception is logged, and the vehicle's flag stays unchanged.
     */
    public void checkboxTailAction(int pos, int childPos, boolean isChecked) {
        try {
            if (isChecked) {
                if (!ArrTailCheckedVehicle.contains(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId())) {
                    ArrTailCheckedVehicle.add(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId());
                    session.setKeyTailedVehicles(TextUtils.join(",", ArrTailCheckedVehicle));
                }
            } else {
                // The lines are erased before the id is dropped, so the tail disappears at once;
                // with the id gone, ShowMarker draws no new segments for this device.
                RemoveTail(ArrGroup.get(pos).getVehicles().get(childPos));
                if (ArrTailCheckedVehicle.contains(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId())) {
                    ArrTailCheckedVehicle.remove(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId());
                    session.setKeyTailedVehicles(TextUtils.join(",", ArrTailCheckedVehicle));
                }
            }
            ArrGroup.get(pos).getVehicles().get(childPos).setTailchkBox(isChecked);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same bookkeeping for the marker selection. Checking adds the id once, saves it, and
     * calls ShowMarker, which creates the marker when needed. Unchecking removes the marker first,
     * then the id.
     */
    public void checkboxMarkerAction(int pos, int childPos, boolean isChecked) {
        try {
            if (isChecked) {
                if (!ArrCheckedVehicle.contains(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId())) {
                    ArrCheckedVehicle.add(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId());
                    session.setVehicleCheckedList(TextUtils.join(",", ArrCheckedVehicle));
                }
                ShowMarker();
            } else {
                RemoveMarker(ArrGroup.get(pos).getVehicles().get(childPos));
                if (ArrCheckedVehicle.contains(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId())) {
                    ArrCheckedVehicle.remove(ArrGroup.get(pos).getVehicles().get(childPos).getdeviceId());
                    session.setVehicleCheckedList(TextUtils.join(",", ArrCheckedVehicle));
                }
            }

            ArrGroup.get(pos).getVehicles().get(childPos).setMarkerchkBox(isChecked);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the info window of the first marker whose title is "Name : " plus the device name. Nothing
     * happens if that marker does not exist yet.
     */
    private void ShowInfoWindow(int pos, int childPos) {
        for (Marker sMarker : ArrMarker) {
            if (sMarker.getTitle().equals("Name : " + ArrGroup.get(pos).getVehicles().get(childPos).getdeviceName())) {
                sMarker.showInfoWindow();
                break;
            }
        }
    }

    private void RemoveMarker(Vehicle objGroup) {
        // Finds the marker by its title and removes it from ArrMarker and from the map. The break
        // right after removing from the list stops the for-each before its iterator notices the
        // change.
        for (Marker sMarker : ArrMarker) {
            if (sMarker.getTitle().equals("Name : " + objGroup.getdeviceName())) {
                ArrMarker.remove(sMarker);
                sMarker.remove();
                break;
            }
        }
    }

    /**
     * Resets the map before a group is located: every vehicle whose id is not in ArrCheckedVehicle
     * is unchecked, all markers except myMarker are removed, and all tail lines are erased.
     */
    private void clearMap() {
        try {
            for (GroupVehicles group : ArrGroup) {
                if (group.getVehicles() != null && !group.getVehicles().isEmpty()) {
                    for (Vehicle veh : group.getVehicles()) {
                        if (!ArrCheckedVehicle.contains(veh.getdeviceId())) {
                            veh.setMarkerchkBox(false);
                        }
                    }
                }
            }

            if (!ArrMarker.isEmpty()) {
                for (Marker sMarker : ArrMarker) {
                    if (!sMarker.equals(myMarker)) {
                        sMarker.remove();
                    }
                }
                // ArrMarker is emptied and myMarker put back, so later bounds fits still include
                // the own position.
                ArrMarker.clear();
                if (myMarker != null) {
                    ArrMarker.add(myMarker);
                }
            }
            // Lines are removed from the map and their lists emptied, but the vehicle keys stay
            // with empty lists. ArrTailCheckedVehicle is untouched, so tails grow again from the
            // next position change.
            if (!ArrPolyLines.isEmpty()) {
                Set<Vehicle> sVehicle = ArrPolyLines.keySet();
                Vehicle[] objKey = sVehicle.toArray(new Vehicle[sVehicle.size()]);
                for (int k = 0; k < objKey.length; k++) {
                    for (Polyline poly : ArrPolyLines.get(objKey[k])) {
                        poly.remove();
                    }
                    ArrPolyLines.get(objKey[k]).clear();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tail segments per vehicle, keyed by the Vehicle object. ShowMarker appends to them,
     * RemoveTail drops a key, and clearMap empties every list.
     */
    HashMap<Vehicle, ArrayList<Polyline>> ArrPolyLines = new HashMap<>();

    /**
     * Erases one vehicle's segments and forgets its key; a vehicle with no entry changes nothing.
     */
    private void RemoveTail(Vehicle vehicle) {
        ArrayList<Polyline> polylines = ArrPolyLines.get(vehicle);
        if (polylines != null) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
        }
        ArrPolyLines.remove(vehicle);
    }

    /**
     * Matching is by exact title text, since titles are "Name : " followed by the
     * device name.
     */
    public Marker getCreatedMarker(String deviceName) {
        // Null when there are no markers, which tells ShowMarker to create one.
        if (ArrMarker == null || ArrMarker.isEmpty()) {
            return null;
        }
        for (Marker s : ArrMarker) {
            if (s.getTitle().equals("Name : " + deviceName)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Looks up a device id in the given list, ignoring case. A null or empty list, or no match,
     * gives null.
     */
    public Vehicle getCreatedVehicle(String deviceID, ArrayList<Vehicle> vehicles) {
        if (vehicles == null || vehicles.isEmpty()) {
            return null;
        }
        for (Vehicle s : vehicles) {
            if (s.getdeviceId().equalsIgnoreCase(deviceID)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Looks up a group id in ArrGroup, ignoring case. The ids "-1" and "expiry" are the buckets
     * the merge uses for ungrouped and expired devices.
     */
    public GroupVehicles getCreatedGroup(String groupId) {
        if (ArrGroup == null || ArrGroup.isEmpty()) {
            return null;
        }
        for (GroupVehicles s : ArrGroup) {
            if (s.getId().equalsIgnoreCase(groupId)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Closes an open drawer. With the drawer closed, onKeyUp below handles the back key first and
     * leaves through onStop.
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
     * Offline, every item is refused with a toast and the drawer stays open. Online, each screen
     * item sets otherIntent true, starts its activity with CLEAR_TOP and NEW_TASK and finishes, so
     * onStop cleans up without opening a screen of its own.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (UtilityFunctions.isOnline(this) == 1) {
            int id = menuItem.getItemId();

            if (id == R.id.nav_dash) {
                backIntent = 1;
                logout = false;
                otherIntent = true;
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_logged_devices) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, LoggedDevicesActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_licenses) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, LicensesActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_profile) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, MyProfileActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_settings) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_maps) {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getBaseContext(), "Already Selected Maps.", Toast.LENGTH_SHORT);
                objToast.show();
            } else if (id == R.id.nav_list) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, ListActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                // Here onStop runs before startActivity. With otherIntent true it only cleans up
                // and calls finish, and finish is called once more after the new screen starts.
                MapActivity.this.onStop();
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_replay) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, ReplayActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_share == id) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, ShareActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, ImagesActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_create_alerts == id) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, CreateAlertsActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_notifications) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, NotificationActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (id == R.id.nav_sos) {
                // SOS and help open popups from UtilityFunctions, and this screen keeps running.
                UtilityFunctions functions = new UtilityFunctions();
                functions.showPopUpSOS(this);
            } else if (R.id.nav_sos_manage == id) {
                logout = false;
                otherIntent = true;
                backIntent = 1;
                Intent intent = new Intent(this, SOSManageActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_help == id) {
                UtilityFunctions functions = new UtilityFunctions();
                functions.showPopUpInfo(this);
            } else if (R.id.nav_logout == id) {
                LogOut();
            }
            // The drawer is closed for every item chosen while online, including the popups and
            // the maps entry.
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
     * A back key release with the drawer closed leaves through onStop with otherIntent false,
     * which opens ListActivity or DashboardActivity. Returning true keeps the default back
     * handling from running as well.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            backIntent = 1;
            logout = false;
            otherIntent = false;
            MapActivity.this.onStop();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Stops both services and turns off uploads before the server call, so tracking stops whatever
     * the server answers. If starting the logout task throws, the same local logout runs here
     * directly.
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
            objLogOutTask = (LogOutTask) new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(this, "Error In Server Logout!!!", Toast.LENGTH_SHORT);
            objToast.show();
            if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                stopService(new Intent(getBaseContext(), ForegroundService.class));
            }
            if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
            }
            session.setUploadToServerFore(false);
            logout = true;
            otherIntent = false;
            backIntent = 1;
            MapActivity.this.onStop();
        }
    }

    /**
     * Calls the server logout. On success, failure or exception alike, the UI thread shows a
     * toast, sets logout and runs onStop; only the toast text differs.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Void> {
        CommonAPIFunctions objCOAPIFunction;

        LogOutTask() {
            objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (objCOAPIFunction.LogOut()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(MapActivity.this, "Logout Successfully.", Toast.LENGTH_SHORT);
                            objToast.show();
                            logout = true;
                            otherIntent = false;
                            backIntent = 1;
                            MapActivity.this.onStop();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(MapActivity.this, "Error In Server Logout!!!", Toast.LENGTH_SHORT);
                            objToast.show();
                            logout = true;
                            otherIntent = false;
                            backIntent = 1;
                            MapActivity.this.onStop();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("FMT PROFILE", String.valueOf(ex.getLocalizedMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(MapActivity.this, "Error In Server Logout!!!", Toast.LENGTH_SHORT);
                        objToast.show();
                        logout = true;
                        otherIntent = false;
                        backIntent = 1;
                        MapActivity.this.onStop();
                    }
                });
            }
            objCOAPIFunction = null;
            return null;
        }
    }

    /**
     * The system calls it, and the exit paths also call it directly. The guarded block stops the
     * refresh loop, unregisters every location listener and cancels pending tasks. Then it either
     * logs out, or, when otherIntent is false, opens ListActivity if the launch intent had a
     * "last" extra and DashboardActivity otherwise, passing on "page". finish() runs on every
     * call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // the cleanup below runs once per exit
        if (backIntent == 1) {
            // Raising it to 2 disarms the block for any later onStop in this exit, such as the one
            // finish() brings.
            backIntent++;
            if (objLogOutTask != null) {
                objLogOutTask.cancel(true);
                objLogOutTask = null;
            }

            // runLive is cleared before cancel(true), so the loop's runLive checks end it even
            // where the interrupt is caught and logged.
            runLive = false;
            if (locationManager != null) {
                for (int i = 0; i < mLocationListeners.length; i++) {
                    try {
                        locationManager.removeUpdates(mLocationListeners[i]);
                    } catch (Exception ex) {
                        Log.d(TAG, "fail to remove location listners, ignore", ex);
                    }
                }
            }
            if (myLocTask != null) {
                myLocTask.cancel(true);
                myLocTask = null;
            }
            if (mVehicleListTask != null) {
                mVehicleListTask.cancel(true);
                mVehicleListTask = null;
            }

            // The logout path calls logoutUser on a fresh session manager, then resets the static
            // flag so the next instance does not log out again.
            if (logout) {
                UserSessionManager sessionManager = new UserSessionManager(getApplicationContext());
                sessionManager.logoutUser();
                logout = false;
            } else {
                if (!otherIntent) {
                    // otherIntent goes back to true before the new screen starts, so no later
                    // onStop can start a second one.
                    otherIntent = true;
                    if (getIntent().hasExtra("last")) {
                        Intent intent = new Intent(this, ListActivity.class);
                        intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, DashboardActivity.class);
                        if (getIntent().hasExtra("page")) {
                            intent.putExtra("page", getIntent().getStringExtra("page"));
                        }
                        intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        }
        // finish() runs whether or not the guarded block ran, so this activity never outlives its
        // first stop.
        finish();
    }

    /**
     * Clears the app cache through FindMyTrack.deleteCache. A failure is only logged, so
     * super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            FindMyTrack.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sums the vehicle lists of all groups, counting a null list as zero: groups of 2, null and 1
     * give 3.
     */
    public int getAllVehicleCount(ArrayList<GroupVehicles> group) {
        int sum = 0;
        if (group.isEmpty()) {
            return 0;
        }
        for (GroupVehicles obj : group) {
            if (obj.getVehicles() != null) {
                sum += obj.getVehicles().size();
            }
        }
        return sum;
    }

}
