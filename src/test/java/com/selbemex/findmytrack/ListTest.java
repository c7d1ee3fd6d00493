/*
 * Drives the vehicle list screen against the test server, starting each time from a signed-in
 * dashboard and waiting until the list has filled before checking its rows. The first test caches
 * the licences, then walks DELIVERY VAN 2's row through each action button, checking that the
 * screen it opens is set to that van and that its back button leads to a list again. The second
 * skips the licence cache, so the rows show their expiry and hide their buttons. The view search
 * helpers come from MapTest.
 */
package com.selbemex.findmytrack;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.selbemex.findmytrack.util.UtilityFunctions;

import org.junit.Test;

import static com.selbemex.findmytrack.MapTest.chosen;
import static com.selbemex.findmytrack.MapTest.find;
import static com.selbemex.findmytrack.MapTest.googleMap;
import static com.selbemex.findmytrack.MapTest.marker;
import static com.selbemex.findmytrack.MapTest.up;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ListTest extends ServerTest {

    @Test
    public void licensedRowOpensEachScreenForItsVehicleAndComesBack() throws Exception {
        DashboardActivity dashboard = signIn();
        // With the licences cached, no EXPIRED heading may appear below. The second test, which
        // skips this call, finds one.
        cacheLicensedVehicles();
        new UserSessionManager(app()).setRefreshrate("60");
        click(dashboard, R.id.ListView);
        ListActivity list = follow(ListActivity.class);
        View rows = list.findViewById(R.id.vehicleListView);
        // Rows arrive after the server answers, so the test waits for the FIELD PHONE row before
        // any other lookup. find returns null for anything not VISIBLE, so this also requires the
        // row to be shown.
        waitUntil("the vehicle list", () -> find(rows, "NAME: FIELD PHONE") != null);
        assertNotNull(find(rows, "DELIVERY VANS"));
        assertNotNull(find(rows, "NAME: DELIVERY VAN 1"));
        assertNotNull(find(rows, "UNGROUPED"));
        assertNull(find(rows, "EXPIRED"));

        press(list, R.id.btnMap);
        MapActivity map = follow(MapActivity.class);
        GoogleMap googleMap = googleMap(map, R.id.MapActivityMap);
        // The marker is drawn after the map's own request, hence the wait. The next line checks
        // that the map also opened that van's info window, not just its marker.
        waitUntil("its marker", () -> marker(googleMap, "Name : DELIVERY VAN 2") != null);
        assertEquals("Name : DELIVERY VAN 2", googleMap.getInfoWindowMarker().getTitle());
        click(map, R.id.backButton);

        // follow picks up the list screen the back button returned to, and press waits for van 2's
        // row again before pressing.
        press(follow(ListActivity.class), R.id.btnHistory);
        ReplayActivity replay = follow(ReplayActivity.class);
        // The spinner is filled and set asynchronously, and chosen gives null until a vehicle is
        // selected, so the check has to wait.
        waitUntil("DELIVERY VAN 2 chosen", () -> "DELIVERY VAN 2".equals(chosen(replay)));
        click(replay, R.id.backButton);

        press(follow(ListActivity.class), R.id.btnFastFence);
        FastFenceActivity fence = follow(FastFenceActivity.class);
        waitUntil("DELIVERY VAN 2 chosen", () -> "DELIVERY VAN 2".equals(chosen(fence)));
        click(fence, R.id.backButton);

        press(follow(ListActivity.class), R.id.btnLiveTrack);
        LiveTrackActivity live = follow(LiveTrackActivity.class);
        assertEquals("LIVE : DELIVERY VAN 2", ((TextView) live.findViewById(R.id.liveTrackTitle)).getText().toString());
        click(live, R.id.backButton);

        press(follow(ListActivity.class), R.id.btnShare);
        ShareActivity share = follow(ShareActivity.class);
        // The share screen gets the vehicle only through the deviceName extra of its starting
        // intent.
        assertEquals("DELIVERY VAN 2", share.getIntent().getStringExtra("deviceName"));
        click(share, R.id.backButton);
        // This last follow checks that leaving the share screen also lands on a list screen.
        follow(ListActivity.class);
    }

    @Test
    public void unlicensedRowsShowTheirExpiryWithoutActions() {
        // No cacheLicensedVehicles call here, so the list is expected to show the EXPIRED heading.
        click(signIn(), R.id.ListView);
        ListActivity list = follow(ListActivity.class);
        View rows = list.findViewById(R.id.vehicleListView);
        waitUntil("the vehicle list", () -> find(rows, "NAME: FIELD PHONE") != null);
        assertNotNull(find(rows, "EXPIRED"));
        // up climbs from the name's TextView to its enclosing vehicleRow, so the lookups below
        // stay inside DELIVERY VAN 1's row.
        View row = up(find(rows, "NAME: DELIVERY VAN 1"), R.id.vehicleRow);
        // The expected date goes through UtilityFunctions.getDateOnly instead of being written
        // out, so the check follows whatever format that function gives.
        assertEquals("LICENCE EXPIRED ON : " + UtilityFunctions.getDateOnly("2020-05-31 23:59:59"),
                ((TextView) row.findViewById(R.id.expiredText)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.actionButtons).getVisibility());
    }

    // presses a button in DELIVERY VAN 2's row
    static void press(ListActivity list, int button) {
        View rows = list.findViewById(R.id.vehicleListView);
        // find stays null until the row is built, and each call may be handed a list just returned
        // to.
        waitUntil("the vehicle list", () -> find(rows, "NAME: DELIVERY VAN 2") != null);
        // Searching only inside van 2's vehicleRow means the press reaches that row's button and
        // not another row's button with the same id.
        up(find(rows, "NAME: DELIVERY VAN 2"), R.id.vehicleRow).findViewById(button).performClick();
    }
}
