/*
 * drives the alert screens reached from the dashboard's alerts hub by toggling switches in a
 * vehicle's list row, then checks both what the screen shows and the alert record the test server
 * keeps for that vehicle. row finds a vehicle's row among the list's current children after
 * letting the main looper run briefly. flip clicks a switch and waits until the row is a new View,
 * which is how a reload from the server is recognized. Each helper that enters an alert screen
 * leaves it with the back button and returns the hub reached afterwards, so the tests can chain
 * screens in order.
 */
package com.selbemex.findmytrack;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlertsTest extends ServerTest {
    /**
     * device ids are matched against each row's device id text, so the server's data must list
     * both vehicles or the waits for their rows never pass.
     */
    private static final String VAN_1 = "358740050123451";
    private static final String VAN_2 = "358740050123469";

    @Test
    public void alertsHubOpensEachAlertScreen() {
        CreateAlertsActivity alerts = openAlerts();
        int[] tiles = {R.id.haltAlert, R.id.overSpeedAlert, R.id.engineAlert, R.id.powerAlert};
        Class<?>[] screens = {HaltAlertActivity.class, SpeedAlertActivity.class, EngineAlertActivity.class, PowerAlertActivity.class};
        // tiles and screens are paired by index, so both arrays must keep the same length and
        // order.
        for (int i = 0; i < tiles.length; i++) {
            click(alerts, tiles[i]);
            // asSubclass narrows the wildcard element back to an Activity class.
            Activity screen = follow(screens[i].asSubclass(Activity.class));
            click(screen, R.id.backButton);
            // the hub is taken again after each back press so the next tile click goes to the
            // screen now shown.
            alerts = follow(CreateAlertsActivity.class);
        }
    }

    @Test
    public void engineAndPowerAlertsAreKeptByTheServer() {
        CreateAlertsActivity alerts = openAlerts();
        click(alerts, R.id.engineAlert);
        EngineAlertActivity engine = follow(EngineAlertActivity.class);
        // the engine screen has separate on and off switches; van 1 starts with only the on switch
        // checked, and flipping off leaves only off checked with the server's value at "off".
        waitUntil("van 1 with its engine-on alert", () -> switches(engine, VAN_1, true, false));
        flip(engine, VAN_1, R.id.statusOffButton);
        assertEquals("Changed Status Successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(switches(engine, VAN_1, false, true));
        assertEquals("off", alert("engine", VAN_1));

        click(engine, R.id.backButton);
        alerts = follow(CreateAlertsActivity.class);
        click(alerts, R.id.powerAlert);
        PowerAlertActivity power = follow(PowerAlertActivity.class);
        // van 2 starts with neither switch checked; the first click on the on switch stores "on"
        // and the second removes the record, so alert then returns null.
        waitUntil("van 2 without a power alert", () -> switches(power, VAN_2, false, false));
        flip(power, VAN_2, R.id.statusOnButton);
        assertTrue(switches(power, VAN_2, true, false));
        assertEquals("on", alert("power", VAN_2));
        flip(power, VAN_2, R.id.statusOnButton);
        assertTrue(switches(power, VAN_2, false, false));
        assertNull(alert("power", VAN_2));
    }

    @Test
    public void overSpeedHaltAndNoConnectionAlertsAreSetAndCleared() {
        CreateAlertsActivity alerts = openAlerts();
        // the typed speed goes to the server in knots and comes back shown as typed, decimals kept
        alerts = setAndClear(alerts, R.id.overSpeedAlert, SpeedAlertActivity.class, "overSpeed", R.id.speedValueEdit, R.id.speedValueText, "55.5", "48.23");
        // halt and no-connection values go to the server exactly as typed.
        alerts = setAndClear(alerts, R.id.haltAlert, HaltAlertActivity.class, "halt", R.id.ValueEdit, R.id.ValueText, "15", "15");
        setAndClear(alerts, R.id.noConnectionAlert, NoConnectionAlertActivity.class, "noNet", R.id.ValueEdit, R.id.ValueText, "20", "20");
    }

    @Test
    public void emptyOrTooSmallValuesAreRefused() {
        CreateAlertsActivity alerts = openAlerts();
        alerts = refuse(alerts, R.id.overSpeedAlert, SpeedAlertActivity.class, "overSpeed", R.id.speedValueEdit,
                "Enter Valid Speed!!!", "0", "Enter Valid Speed!!!");
        // the limits are exclusive: "5" for halt and "10" for no connection are themselves
        // refused, with messages naming them.
        alerts = refuse(alerts, R.id.haltAlert, HaltAlertActivity.class, "halt", R.id.ValueEdit,
                "Enter Valid Time!!!", "5", "Enter Time Greater Than 5 Min!!!");
        refuse(alerts, R.id.noConnectionAlert, NoConnectionAlertActivity.class, "noNet", R.id.ValueEdit,
                "Enter Valid Time!!!", "10", "Enter Time Greater Than 10 Min!!!");
    }

    private CreateAlertsActivity setAndClear(CreateAlertsActivity alerts, int tile, Class<? extends Activity> screenClass,
                                             String type, int editId, int textId, String typed, String stored) {
        click(alerts, tile);
        Activity screen = follow(screenClass);
        waitUntil("van 1 in the list", () -> row(screen, VAN_1) != null);
        ((EditText) row(screen, VAN_1).findViewById(editId)).setText(typed);
        flip(screen, VAN_1, R.id.statusButton);
        assertEquals("Alert Created Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, alert(type, VAN_1));
        // the row is fetched anew because a reload replaces the row views, and a kept reference
        // would still show the old state.
        View row = row(screen, VAN_1);
        assertTrue(((SwitchCompat) row.findViewById(R.id.statusButton)).isChecked());
        // the row's text shows the typed value, not the converted value stored on the server.
        assertEquals(typed, ((TextView) row.findViewById(textId)).getText().toString());

        flip(screen, VAN_1, R.id.statusButton);
        assertEquals("Alert Removed Successfully.", ShadowToast.getTextOfLatestToast());
        assertNull(alert(type, VAN_1));
        assertFalse(((SwitchCompat) row(screen, VAN_1).findViewById(R.id.statusButton)).isChecked());
        click(screen, R.id.backButton);
        return follow(CreateAlertsActivity.class);
    }

    private CreateAlertsActivity refuse(CreateAlertsActivity alerts, int tile, Class<? extends Activity> screenClass,
                                        String type, int editId, String emptyMessage, String tooSmall, String tooSmallMessage) {
        click(alerts, tile);
        Activity screen = follow(screenClass);
        waitUntil("van 1 in the list", () -> row(screen, VAN_1) != null);
        String[] values = {"", tooSmall};
        String[] messages = {emptyMessage, tooSmallMessage};
        // index 0 tries an empty field and index 1 the too-small value, each paired with its
        // expected error message.
        for (int i = 0; i < values.length; i++) {
            View row = row(screen, VAN_1);
            EditText edit = row.findViewById(editId);
            SwitchCompat status = row.findViewById(R.id.statusButton);
            edit.setText(values[i]);
            status.performClick();
            // String.valueOf turns a missing error into "null", so an absent message fails the
            // comparison instead of throwing.
            assertEquals(messages[i], String.valueOf(edit.getError()));
            assertFalse(status.isChecked());
            // no request went out: the refresh button did not give way to the progress bar
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRefresh).getVisibility());
            assertNull(alert(type, VAN_1));
        }
        click(screen, R.id.backButton);
        return follow(CreateAlertsActivity.class);
    }

    private CreateAlertsActivity openAlerts() {
        DashboardActivity dashboard = signIn();
        click(dashboard, R.id.CreateAlertsView);
        return follow(CreateAlertsActivity.class);
    }

    // the list row shown for a vehicle, or null while the list has none
    private static View row(Activity screen, String deviceId) {
        ListView list = screen.findViewById(R.id.deviceListView);
        // runs main-looper tasks due within 50 ms so posted list updates are applied before the
        // children are read; only rows currently laid out as children are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (deviceId.equals(((TextView) row.findViewById(R.id.deviceIdTextView)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    // flips a switch of a vehicle's row and waits for the list to come back from the server
    private static void flip(Activity screen, String deviceId, int switchId) {
        View before = row(screen, deviceId);
        before.findViewById(switchId).performClick();
        reloaded(screen, deviceId, before);
    }

    private static void reloaded(Activity screen, String deviceId, View before) {
        waitUntil("the list to reload", () -> {
            View now = row(screen, deviceId);
            // a reload is recognized only by a different View object at the row; the same object
            // means the list has not been rebuilt yet.
            return now != null && now != before;
        });
    }

    private static boolean switches(Activity screen, String deviceId, boolean on, boolean off) {
        View row = row(screen, deviceId);
        // a missing row yields false, so a wait polling this keeps trying until the list appears.
        return row != null && ((SwitchCompat) row.findViewById(R.id.statusOnButton)).isChecked() == on
                && ((SwitchCompat) row.findViewById(R.id.statusOffButton)).isChecked() == off;
    }

    // the account's setting of one alert type for a vehicle, null for none
    private String alert(String type, String deviceId) {
        // the scan holds the lock of the server's state object for its whole length.
        synchronized (server.state()) {
            for (JSONObject alert : server.state().where("alerts", "deviceId", deviceId)) {
                if (type.equals(alert.optString("type"))) {
                    // optString gives an empty string, not null, when a record lacks a value, so
                    // null here means only that no record of that type exists.
                    return alert.optString("value");
                }
            }
            return null;
        }
    }
}
