/*
 * Standalone screen, not based on the drawer, that shows one vehicle on a Google map. onCreate
 * reads deviceId, deviceName and vehicleType from the intent and requests the map. onMapReady then
 * starts a single LiveTrackTask, which loops on a pool thread and posts each answer to ShowPoint
 * on the UI thread. ShowPoint keeps vehicleMarker and lastLoc between calls, so it moves one
 * marker and draws trail segments between consecutive points. Clearing runLive and cancelling the
 * task stop the loop. This happens in goBack, onDestroy, and on a status "0" answer, which also
 * logs the user out.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follows one vehicle: its recent trail from /deviceLastLocations, then its position from
 * /currentLocation every KEY_REFRESH_RATE seconds. Both answer points shaped
 * {"latitude","longitude","speed","accStatus","packetDate"}: /deviceLastLocations as
 * {"status":"1","data":[point, ...]} oldest first, /currentLocation as {"status":"1","data":point}.
 */
public class LiveTrackActivity extends AppCompatActivity implements OnMapReadyCallback {

    View btnBack;
    TextView liveTrackTitle;
    UserSessionManager session;
    Toast objToast;
    GoogleMap mMap;
    MapFragment mapFragment;
    LiveTrackTask objLiveTrackTask;
    /**
     * Read by the background loop and by ShowPoint. Once false, the loop exits after its current
     * sleep or request, and ShowPoint draws nothing more.
     */
    boolean runLive;
    String deviceId, deviceName, vehicleType;
    /**
     * Null until the first drawable point. ShowPoint uses a null marker as the cue to create it
     * and zoom in, and lastLoc is set every time the marker is.
     */
    Marker vehicleMarker;
    LatLng lastLoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_track_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        session = new UserSessionManager(getApplicationContext());
        // Stored default of 20 seconds, so the loop has a rate to parse.
        if (session.getRefreshrate() == null) {
            session.setRefreshrate("20");
        }

        deviceId = getIntent().getStringExtra("deviceId");
        deviceName = getIntent().getStringExtra("deviceName");
        vehicleType = getIntent().getStringExtra("vehicleType");

        liveTrackTitle = findViewById(R.id.liveTrackTitle);
        liveTrackTitle.setText("LIVE : " + deviceName);
        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
            }
        });

        // Set before the map is requested, so the loop started from onMapReady can run.
        runLive = true;
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.liveTrackMap);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setTrafficEnabled(session.getKeyShowTraffic());
        // If the device is offline when the map becomes ready, no tracking starts and nothing
        // retries later.
        if (UtilityFunctions.isOnline(this) == 1) {
            objLiveTrackTask = (LiveTrackTask) new LiveTrackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToast("No Connectivity!!!");
        }
    }

    private class LiveTrackTask extends AsyncTask<Void, Void, Void> {
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());

        @Override
        protected Void doInBackground(Void... voids) {
            // The rate is read once per task, so a changed setting applies only when the screen is
            // opened again.
            int refreshRate = Integer.parseInt(session.getRefreshrate());
            boolean firstLoad = true;
            while (runLive && !isCancelled()) {
                try {
                    final JSONObject json;
                    // Records which call produced json, because firstLoad is already false by the
                    // time the posted runnable runs.
                    final boolean trail = firstLoad;
                    if (firstLoad) {
                        firstLoad = false;
                        json = objCOAPIFunction.getLastFiveLocations(deviceId);
                    } else {
                        // A rate of 20 sleeps 20000 ms. The long multiplier keeps large rates from
                        // overflowing int.
                        Thread.sleep(refreshRate * 1000L);
                        // Checked again after the sleep, so stopping during the wait sends no
                        // further request.
                        if (!runLive || isCancelled())
                            break;
                        json = objCOAPIFunction.getcurrentLocationByDeviceId(deviceId);
                    }
                    // Ends the task after posting TokenExpired to the UI thread.
                    if (json != null && json.getString("status").equalsIgnoreCase("0")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TokenExpired();
                            }
                        });
                        return null;
                    }
                    // A null answer or any other status is skipped, and polling continues.
                    if (json != null && json.getString("status").equalsIgnoreCase("1")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Trail points are drawn in array order, so each one extends
                                    // the line from the previous point.
                                    if (trail) {
                                        JSONArray points = json.getJSONArray("data");
                                        for (int i = 0; i < points.length(); i++)
                                            ShowPoint(points.getJSONObject(i));
                                    } else {
                                        ShowPoint(json.getJSONObject("data"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the sleep, and the loop ends here.
                    break;
                } catch (Exception e) {
                    // Any other error is printed and the loop goes on to the next poll. Because
                    // firstLoad is already false, a failed trail request is not repeated.
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    // Moves the vehicle's marker to the point and extends the trail from the previous one.
    private void ShowPoint(JSONObject point) throws Exception {
        // Skips points whose latitude or longitude is the text "null". Also skips points that
        // arrive after tracking stopped, since runnables posted earlier may still run.
        if (!runLive || "null".equals(point.getString("latitude")) || "null".equals(point.getString("longitude")))
            return;
        LatLng currentLoc = new LatLng(Double.parseDouble(point.getString("latitude")), Double.parseDouble(point.getString("longitude")));
        // The snippet reads like "<12-hour time> | 40 | Engine On", with speed shown as received.
        String acc = point.getString("accStatus").equalsIgnoreCase("1") ? "Engine On" : "Engine Off";
        String snippet = UtilityFunctions.getDateTime12hr(point.getString("packetDate")) + " | " + point.getString("speed") + " | " + acc;
        // The first drawable point creates the marker and zooms to the session's default zoom.
        if (vehicleMarker == null) {
            vehicleMarker = mMap.addMarker(new MarkerOptions()
                    .position(currentLoc)
                    .title("Name : " + deviceName)
                    .snippet(snippet)
                    .icon(BitmapDescriptorFactory.fromResource(getMarkerIcon())));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, session.getDefaultZoom()));
        } else {
            // A segment is drawn only when the position changed, so a parked vehicle adds no
            // zero-length lines; the marker and snippet still update.
            if (lastLoc.latitude != currentLoc.latitude || lastLoc.longitude != currentLoc.longitude) {
                mMap.addPolyline(new PolylineOptions().add(lastLoc, currentLoc).width(7).color(ResourcesCompat.getColor(getResources(), R.color.colorListV2, null)));
            }
            vehicleMarker.setPosition(currentLoc);
            vehicleMarker.setSnippet(snippet);
            // Pans without a zoom, keeping whatever zoom the user has set.
            mMap.animateCamera(CameraUpdateFactory.newLatLng(currentLoc));
        }
        lastLoc = currentLoc;
    }

    // Same icons per vehicle type as MapActivity.
    private int getMarkerIcon() {
        // A missing or non-numeric vehicleType becomes 8. That value, like any value outside 1 to
        // 7, falls through to the default icon.
        int type;
        try {
            type = Integer.parseInt(vehicleType);
        } catch (Exception e) {
            type = 8;
        }
        if (type == 1)
            return R.drawable.ic_marker_positive;
        else if (type == 2)
            return R.drawable.ic_marker_quarantine;
        else if (type == 3)
            return R.drawable.ic_marker_person;
        else if (type == 4)
            return R.drawable.ic_marker_unknown;
        else if (type == 5)
            return R.drawable.ic_marker_doctor;
        else if (type == 6)
            return R.drawable.ic_marker_email;
        else if (type == 7)
            return R.drawable.ic_marker_phone;
        else
            return R.drawable.ic_sample;
    }

    private void TokenExpired() {
        showToast("Token Is Expired!!!");
        // Tracking stops before logout, so no further poll follows.
        stopTracking();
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

    /**
     * Can be called more than once; later calls find the task field already null.
     */
    private void stopTracking() {
        runLive = false;
        if (objLiveTrackTask != null) {
            objLiveTrackTask.cancel(true);
            objLiveTrackTask = null;
        }
    }

    // "last" = "map" came from MapActivity; anything else from ListActivity.
    private void goBack() {
        stopTracking();
        Intent intent;
        if (getIntent().hasExtra("last") && getIntent().getStringExtra("last").equalsIgnoreCase("map")) {
            intent = new Intent(LiveTrackActivity.this, MapActivity.class);
        } else {
            intent = new Intent(LiveTrackActivity.this, ListActivity.class);
        }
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
        objToast = Toast.makeText(LiveTrackActivity.this, text, Toast.LENGTH_SHORT);
        objToast.show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every back-key release leaves through goBack, so tracking is always stopped before the
        // screen changes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops the loop when the activity is destroyed, whichever way the screen is left.
        stopTracking();
        super.onDestroy();
    }
}
