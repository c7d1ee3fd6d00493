/*
 * Exercises the live map, its list panel and the live-track screen against the test server, and
 * holds the static view and map helpers that the other screen tests import. Markers are found by
 * exact title in the GoogleMap held by the screen's MapFragment, trails by polylines whose two
 * points match exactly, and text by a depth-first search that skips views that are not VISIBLE.
 * Tests change the server's state under its lock, with addPoint or a new share, then wait for the
 * screen's next answer to show it. Panel lookups idle the main looper first so that pending UI
 * work has run.
 */
package com.selbemex.findmytrack;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONObject;
import org.junit.Test;

import trackserver.TrackServer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends ServerTest {
    /**
     * DELIVERY VAN 1's device id, as the moved markers below bear out.
     */
    static final String VAN_1 = "358740050123451";

    @Test
    public void liveMapShowsTheVehiclesAndEachNewAnswer() throws Exception {
        DashboardActivity dashboard = signIn();
        cacheLicensedVehicles();
        // A short refresh rate, since this test waits at most 30 seconds for the map's next
        // answer.
        new UserSessionManager(app()).setRefreshrate("5");
        // The last known fix that the MY LOCATION marker is checked against below.
        phoneAt(12.95, 77.60);
        click(dashboard, R.id.MapView);
        MapActivity map = follow(MapActivity.class);
        GoogleMap googleMap = googleMap(map, R.id.MapActivityMap);
        // FIELD PHONE's marker stands for all markers having been drawn.
        waitUntil("the vehicles' markers", () -> marker(googleMap, "Name : FIELD PHONE") != null);
        assertAt(12.9823, 77.6180, marker(googleMap, "Name : DELIVERY VAN 1").getPosition());
        assertNotNull(marker(googleMap, "Name : DELIVERY VAN 2"));
        assertAt(12.95, 77.60, marker(googleMap, "MY LOCATION").getPosition());

        // the list panel: van 2's marker off, van 1's trail on
        click(map, R.id.btnDropDown);
        View vans = group(map, "DELIVERY VANS");
        // Clicking the header expands the group. Until then its rows are not VISIBLE, and find
        // would skip them.
        vans.findViewById(R.id.groupHeader).performClick();
        View van1 = row(vans, "DELIVERY VAN 1");
        assertEquals("ON", ((TextView) van1.findViewById(R.id.accStats)).getText().toString());
        // Unchecking van 2's onMapCheck removes its marker at once, without waiting for another
        // answer.
        row(vans, "DELIVERY VAN 2").findViewById(R.id.onMapCheck).performClick();
        // Van 1's trail is switched on here. It shows later as a line from its old point to its
        // new one.
        van1.findViewById(R.id.onMapTailCheck).performClick();
        assertNull(marker(googleMap, "Name : DELIVERY VAN 2"));
        // checked again, its marker comes back at once
        row(vans, "DELIVERY VAN 2").findViewById(R.id.onMapCheck).performClick();
        assertNotNull(marker(googleMap, "Name : DELIVERY VAN 2"));
        row(vans, "DELIVERY VAN 2").findViewById(R.id.onMapCheck).performClick();
        assertNull(marker(googleMap, "Name : DELIVERY VAN 2"));

        // the server holds a new position for van 1; its next answer (unlicensed) moves the vehicles under EXPIRED,
        // merged on the UI thread: the lists that the panel shows stay as they are while that thread is busy
        CountDownLatch answered = new CountDownLatch(1);
        // The server's own handler is kept so the wrapper passes answers through unchanged and
        // only adds the countdown.
        TrackServer.Handler positions = server.handler("currentLocationAll");
        server.on("currentLocationAll", p -> {
            JSONObject answer = positions.handle(p);
            answered.countDown();
            return answer;
        });
        addPoint(VAN_1, "12.9850", "77.6250");
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        // The test thread, which runs the main looper here, only sleeps, so a merge posted to that
        // looper cannot have run yet and ArrExpired must still be empty.
        Thread.sleep(500);
        assertTrue(map.ArrExpired.isEmpty());
        // Both conditions are needed: the moved marker and the EXPIRED heading in the panel come
        // from the same answer, but they can appear at different times.
        waitUntil("the next answer", () -> marker(googleMap, "Name : DELIVERY VAN 1").getPosition().latitude == 12.9850
                && find(map.findViewById(R.id.mapListView), "EXPIRED") != null);
        assertAt(12.9850, 77.6250, marker(googleMap, "Name : DELIVERY VAN 1").getPosition());
        // The trail line runs exactly from van 1's last point to the one just added.
        assertTrue(hasLine(googleMap, new LatLng(12.9823, 77.6180), new LatLng(12.9850, 77.6250)));
        // Van 2 was unchecked before the move to EXPIRED, and its marker stays off afterwards.
        assertNull(marker(googleMap, "Name : DELIVERY VAN 2"));
        View expired = group(map, "EXPIRED");
        expired.findViewById(R.id.groupHeader).performClick();
        View expiredVan = row(expired, "DELIVERY VAN 1");
        // An expired row shows its licence text and expiry date and hides the device status.
        assertEquals(View.VISIBLE, expiredVan.findViewById(R.id.LicenceExpiredText).getVisibility());
        assertEquals(View.GONE, expiredVan.findViewById(R.id.deviceStatus).getVisibility());
        assertEquals("DATE OF EXPIRY : " + UtilityFunctions.getDateOnly("2020-05-31 23:59:59"), ((TextView) expiredVan.findViewById(R.id.dateExpiry)).getText().toString());
        click(map, R.id.backButton);
        follow(DashboardActivity.class);
    }

    // a vehicle shared with the account (userMode "2") whose licence has expired; the own position setting off
    @Test
    public void unlicensedSharedVehicleShowsUnderExpiredAndOwnPositionStaysOff() throws Exception {
        // Edited under the state's lock, as every write to it in these tests is. The share exists
        // before sign-in, so the first map answer already holds TRUCK 7.
        synchronized (server.state()) {
            server.state().list("shares").put(new JSONObject().put("id", "77").put("deviceId", "358740050123485")
                    .put("fromUserId", "102").put("toUserId", "101").put("created", System.currentTimeMillis()));
        }
        DashboardActivity dashboard = signIn();
        // Own position off: even with a last known fix set on the next line, MY LOCATION must not
        // appear.
        new UserSessionManager(app()).setMyPostionToggle(false);
        phoneAt(12.95, 77.60);
        click(dashboard, R.id.MapView);
        MapActivity map = follow(MapActivity.class);
        GoogleMap googleMap = googleMap(map, R.id.MapActivityMap);
        // The drop-down button turning VISIBLE is taken as the sign that the vehicle list has
        // loaded.
        waitUntil("the vehicle list", () -> map.findViewById(R.id.btnDropDown).getVisibility() == View.VISIBLE);
        assertNotNull(marker(googleMap, "Name : TRUCK 7"));
        assertNull(marker(googleMap, "MY LOCATION"));
        click(map, R.id.btnDropDown);
        View expired = group(map, "EXPIRED");
        expired.findViewById(R.id.groupHeader).performClick();
        View truck = row(expired, "TRUCK 7");
        assertEquals(View.VISIBLE, truck.findViewById(R.id.LicenceExpiredText).getVisibility());
        assertEquals(View.GONE, truck.findViewById(R.id.deviceStatus).getVisibility());
        click(map, R.id.backButton);
        follow(DashboardActivity.class);
    }

    // the user switches to another app: the map stops its work and opens no screen of its own
    @Test
    public void aMapScreenThatTheSystemStopsEndsItsPollingAndOpensNothing() {
        click(signIn(), R.id.MapView);
        MapActivity map = follow(MapActivity.class);
        // onStop is called directly, with no new screen opened first.
        stopped(map);
        // Null means stopping opened no further activity.
        assertNull(nextScreen());
        // runLive false shows that the polling loop was told to end.
        assertFalse(map.runLive);
        assertTrue(map.isFinishing());
    }

    @Test
    public void vehicleRowActionsOpenTheirScreensForThatVehicle() throws Exception {
        DashboardActivity dashboard = signIn();
        cacheLicensedVehicles();
        new UserSessionManager(app()).setRefreshrate("60");
        click(dashboard, R.id.MapView);
        MapActivity map = follow(MapActivity.class);

        // Each back press leads to a map screen that follow picks up, and action waits for its
        // list again before pressing.
        action(map, R.id.btnLiveTrack);
        LiveTrackActivity live = follow(LiveTrackActivity.class);
        assertEquals("LIVE : DELIVERY VAN 2", ((TextView) live.findViewById(R.id.liveTrackTitle)).getText().toString());
        click(live, R.id.backButton);

        action(follow(MapActivity.class), R.id.btnShare);
        ShareActivity share = follow(ShareActivity.class);
        assertEquals("DELIVERY VAN 2", share.getIntent().getStringExtra("deviceName"));
        click(share, R.id.backButton);

        action(follow(MapActivity.class), R.id.btnHistory);
        ReplayActivity replay = follow(ReplayActivity.class);
        waitUntil("DELIVERY VAN 2 chosen", () -> "DELIVERY VAN 2".equals(chosen(replay)));
        click(replay, R.id.backButton);

        action(follow(MapActivity.class), R.id.btnFastFence);
        FastFenceActivity fence = follow(FastFenceActivity.class);
        waitUntil("DELIVERY VAN 2 chosen", () -> "DELIVERY VAN 2".equals(chosen(fence)));
        click(fence, R.id.backButton);
        click(follow(MapActivity.class), R.id.backButton);
        follow(DashboardActivity.class);
    }

    @Test
    public void liveTrackDrawsTheTrailThenFollowsEachNewPosition() throws Exception {
        DashboardActivity dashboard = signIn();
        cacheLicensedVehicles();
        // A one-second rate, so live track asks again soon after the point is added.
        new UserSessionManager(app()).setRefreshrate("1");
        click(dashboard, R.id.ListView);
        ListActivity list = follow(ListActivity.class);
        waitUntil("the vehicle list", () -> find(list.findViewById(R.id.vehicleListView), "NAME: DELIVERY VAN 1") != null);
        up(find(list.findViewById(R.id.vehicleListView), "NAME: DELIVERY VAN 1"), R.id.vehicleRow).findViewById(R.id.btnLiveTrack).performClick();
        LiveTrackActivity live = follow(LiveTrackActivity.class);
        assertEquals("LIVE : DELIVERY VAN 1", ((TextView) live.findViewById(R.id.liveTrackTitle)).getText().toString());
        GoogleMap googleMap = googleMap(live, R.id.liveTrackMap);
        // Three polylines are one segment between each pair of consecutive points among four:
        // 12.9716 to 12.9752, 12.9752 to 12.9790, and 12.9790 to 12.9823. The next lines check the
        // first and the last.
        waitUntil("the recent trail", () -> googleMap.getPolylines().size() == 3);
        assertTrue(hasLine(googleMap, new LatLng(12.9716, 77.5946), new LatLng(12.9752, 77.6010)));
        assertTrue(hasLine(googleMap, new LatLng(12.9790, 77.6095), new LatLng(12.9823, 77.6180)));
        assertAt(12.9823, 77.6180, marker(googleMap, "Name : DELIVERY VAN 1").getPosition());

        addPoint(VAN_1, "12.9850", "77.6250");
        // Exact double comparison: the marker has moved only when its latitude is exactly the
        // 12.9850 that was added.
        waitUntil("the new position", () -> marker(googleMap, "Name : DELIVERY VAN 1").getPosition().latitude == 12.9850);
        assertAt(12.9850, 77.6250, marker(googleMap, "Name : DELIVERY VAN 1").getPosition());
        assertTrue(hasLine(googleMap, new LatLng(12.9823, 77.6180), new LatLng(12.9850, 77.6250)));
        // A single marker: the vehicle's is moved rather than drawn again.
        assertEquals(1, googleMap.getMarkers().size());
        click(live, R.id.backButton);
        follow(ListActivity.class);
    }

    // opens DELIVERY VAN 2's row in the map's list panel and presses one of its buttons
    static void action(MapActivity map, int button) {
        waitUntil("the vehicle list", () -> map.findViewById(R.id.btnDropDown).getVisibility() == View.VISIBLE);
        click(map, R.id.btnDropDown);
        View vans = group(map, "DELIVERY VANS");
        vans.findViewById(R.id.groupHeader).performClick();
        View van = row(vans, "DELIVERY VAN 2");
        // Clicking the row opens its action section. The idle lets that happen before the
        // visibility check.
        van.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, van.findViewById(R.id.actionSection).getVisibility());
        van.findViewById(button).performClick();
        // The pressed button opens another screen, so the map is stopped as the system would stop
        // it.
        stopped(map);
    }

    // the vehicle chosen in a screen's vehicle spinner
    static String chosen(Activity screen) {
        Object vehicle = ((Spinner) screen.findViewById(R.id.selectDeviceId)).getSelectedItem();
        // Null when nothing is selected yet. A selection is taken to be a Vehicle.
        return vehicle == null ? null : ((Vehicle) vehicle).getdeviceName();
    }

    static void phoneAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Sets only the last known GPS fix. Unlike fix in LocationUploadTest, no location update
        // is simulated.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static GoogleMap googleMap(Activity screen, int id) {
        // The map lives in a framework MapFragment, so the framework FragmentManager is used to
        // find it.
        return ((MapFragment) screen.getFragmentManager().findFragmentById(id)).getGoogleMap();
    }

    static Marker marker(GoogleMap map, String title) {
        // The first marker whose title matches exactly, for example "Name : DELIVERY VAN 1". Null
        // when none does.
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    static boolean hasLine(GoogleMap map, LatLng from, LatLng to) {
        for (Polyline line : map.getPolylines()) {
            // A match needs exactly these two points in this order. A longer or reversed polyline
            // does not count, and LatLng equality compares the exact doubles.
            if (line.getPoints().equals(Arrays.asList(from, to))) {
                return true;
            }
        }
        return false;
    }

    static void assertAt(double latitude, double longitude, LatLng position) {
        // The 1e-9 tolerance lets a position parsed from a string such as "12.9850" match the
        // literal 12.9850.
        assertEquals(latitude, position.latitude, 1e-9);
        assertEquals(longitude, position.longitude, 1e-9);
    }

    // a new latest position for the vehicle, as the tracker would report it
    void addPoint(String deviceId, String latitude, String longitude) throws Exception {
        synchronized (server.state()) {
            // Appended last, so it becomes the vehicle's latest point. Its time is now.
            server.state().where("vehicles", "deviceId", deviceId).get(0).getJSONArray("points").put(new JSONObject()
                    .put("time", System.currentTimeMillis()).put("latitude", latitude).put("longitude", longitude)
                    .put("speed", "30.0").put("direction", "60").put("accStatus", "1"));
        }
    }

    // the map panel's group row with that title
    static View group(Activity map, String name) {
        // Idling first applies any pending click or list update before the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return up(find(map.findViewById(R.id.mapListView), name), R.id.viewMain);
    }

    // the vehicle row with that name inside the view
    static View row(View inside, String name) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Panel names are searched as "NAME:" with no space, so row(vans, "DELIVERY VAN 1") looks
        // for "NAME:DELIVERY VAN 1". The list screen uses "NAME: " with a space.
        return up(find(inside, "NAME:" + name), R.id.viewMain);
    }

    static View up(View view, int id) {
        // The view must be non-null and have the id itself or on some ancestor. The climb stops at
        // the first match.
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    // the shown TextView with exactly this text
    static TextView find(View view, String text) {
        // A hidden view ends the search for its whole subtree, so rows of a collapsed group and
        // GONE headings are never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only the whole text counts. "EXPIRED" does not match "LICENCE EXPIRED ON : …".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, returning the first match found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the system's stop of a screen that finished itself
    static void stopped(Activity screen) {
        // callActivityOnStop runs onStop directly, without the rest of the lifecycle.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
    }
}
