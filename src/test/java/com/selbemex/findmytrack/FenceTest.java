/*
 * creates and removes a fast fence for van 1 on the fence screen, reached through the alerts hub,
 * and checks the listed fence names against the fence records the test server holds. names builds
 * each row through the adapter by position, and row looks a fence up by its shown name, so rows
 * are compared as a user would read them.
 */
package com.selbemex.findmytrack;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FenceTest extends ServerTest {
    private static final String VAN_1 = "358740050123451";

    @Test
    public void fastFencesAreListedCreatedAndRemoved() throws Exception {
        DashboardActivity dashboard = signIn();
        cacheLicensedVehicles();
        click(dashboard, R.id.CreateAlertsView);
        CreateAlertsActivity alerts = follow(CreateAlertsActivity.class);
        click(alerts, R.id.fastFenceAlert);
        FastFenceActivity fences = follow(FastFenceActivity.class);
        // van 1 starts with a single fence named DEPOT.
        waitUntil("van 1's fence", () -> names(fences).equals(Arrays.asList("FENCE NAME:DEPOT")));

        click(fences, R.id.createFastFenceButton);
        waitUntil("the new fence", () -> names(fences).size() == 2);
        assertEquals("Fast Fence Created.", ShadowToast.getTextOfLatestToast());
        // the new fence is the second fence record on the server, after DEPOT.
        List<JSONObject> stored = fences(VAN_1);
        assertEquals(2, stored.size());
        // at the vehicle's latest position
        JSONObject last = lastPoint(VAN_1);
        assertEquals(last.getString("latitude"), stored.get(1).getString("latitude"));
        assertEquals(last.getString("longitude"), stored.get(1).getString("longitude"));
        // rows show the stored name behind the "FENCE NAME:" prefix, so the same prefix is added
        // here before comparing.
        String created = "FENCE NAME:" + stored.get(1).getString("fenceName");

        row(fences, "FENCE NAME:DEPOT").findViewById(R.id.removeButton).performClick();
        // removal goes through a confirmation dialog, whose OK button is clicked here.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitUntil("the fence removed", () -> names(fences).equals(Arrays.asList(created)));
        assertEquals("Fast Fence Removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, fences(VAN_1).size());
        assertEquals(created, "FENCE NAME:" + fences(VAN_1).get(0).getString("fenceName"));
    }

    // the fence names of the rows the list shows (scrolling through it)
    private static List<String> names(FastFenceActivity screen) {
        ListView list = screen.findViewById(R.id.fencesListView);
        List<String> names = new ArrayList<>();
        // the visibility check runs before every step, so a hidden list counts as empty and the
        // loop stops at once.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.fenceNameText)).getText().toString());
        }
        return names;
    }

    private static View row(FastFenceActivity screen, String name) {
        return row(screen.findViewById(R.id.fencesListView), names(screen).indexOf(name));
    }

    private static View row(ListView list, int position) {
        // passing null as the recycled view makes the adapter build a fresh row, whatever rows are
        // on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private JSONObject lastPoint(String deviceId) throws Exception {
        synchronized (server.state()) {
            JSONArray points = server.state().where("vehicles", "deviceId", deviceId).get(0).getJSONArray("points");
            // the last entry of the points array is taken as the vehicle's latest position.
            return points.getJSONObject(points.length() - 1);
        }
    }

    private List<JSONObject> fences(String deviceId) {
        synchronized (server.state()) {
            List<JSONObject> found = server.state().where("alerts", "deviceId", deviceId);
            // keeps only records of type "fence", dropping the device's other alerts.
            found.removeIf(alert -> !"fence".equals(alert.optString("type")));
            return found;
        }
    }
}
