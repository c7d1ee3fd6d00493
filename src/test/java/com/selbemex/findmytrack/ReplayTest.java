/*
 * Replays a vehicle's stored track on the replay screen for a chosen time range, and checks the
 * message for a range with no data. The test picks DELIVERY VAN 2 in the spinner and sets the
 * range with pick, which opens a button's date or time dialog, sets it and confirms. Show then
 * draws the route, and the test waits for the polylines and for the screen's mTask to clear. The
 * last part resets ReplayActivity.otherIntent and checks that a stopped replay screen opens
 * nothing.
 */
package com.selbemex.findmytrack;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.selbemex.findmytrack.MapTest.assertAt;
import static com.selbemex.findmytrack.MapTest.chosen;
import static com.selbemex.findmytrack.MapTest.googleMap;
import static com.selbemex.findmytrack.MapTest.hasLine;
import static com.selbemex.findmytrack.MapTest.stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReplayTest extends ServerTest {

    @Test
    public void replayDrawsTheChosenRangeAndSaysWhenItHasNoData() throws Exception {
        DashboardActivity dashboard = signIn();
        cacheLicensedVehicles();
        click(dashboard, R.id.ReplayView);
        ReplayActivity replay = follow(ReplayActivity.class);
        Spinner vehicles = replay.findViewById(R.id.selectDeviceId);
        // Three vehicles are expected once the adapter is set.
        waitUntil("the vehicles", () -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 3);
        vehicles.setSelection(1);
        // Idling lets the spinner's selection reach its listener before chosen reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DELIVERY VAN 2", chosen(replay));

        // from four hours ago until now: its three points
        Calendar from = Calendar.getInstance();
        // Only the start is picked for this range. The end is left as the screen has it.
        from.add(Calendar.HOUR_OF_DAY, -4);
        pick(replay, R.id.btnStartDate, from);
        pick(replay, R.id.btnStartTime, from);
        click(replay, R.id.btnShow);
        GoogleMap map = googleMap(replay, R.id.HistoryMap);
        // mTask null is the sign that playback has finished, not just started drawing.
        waitUntil("the route played back", () -> map.getPolylines().size() == 2 && replay.mTask == null);
        assertTrue(hasLine(map, new LatLng(12.9352, 77.6245), new LatLng(12.9279, 77.6271)));
        // Markers in the order added: the start first, then the vehicle at its last point.
        assertEquals(2, map.getMarkers().size());
        Marker start = map.getMarkers().get(0), vehicle = map.getMarkers().get(1);
        assertAt(12.9352, 77.6245, start.getPosition());
        assertAt(12.9279, 77.6271, vehicle.getPosition());
        assertEquals("Name : DELIVERY VAN 2", start.getTitle());
        assertEquals(View.GONE, replay.findViewById(R.id.noDataMessage).getVisibility());

        // a day earlier, when it sent nothing
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.add(Calendar.HOUR_OF_DAY, -30);
        pick(replay, R.id.btnStartDate, dayBefore);
        pick(replay, R.id.btnStartTime, dayBefore);
        // The start is 30 hours back, and moving on one hour makes the end 29 hours back: a
        // one-hour window with no points.
        dayBefore.add(Calendar.HOUR_OF_DAY, 1);
        pick(replay, R.id.btnEndDate, dayBefore);
        pick(replay, R.id.btnEndTime, dayBefore);
        click(replay, R.id.btnShow);
        waitUntil("the no-data message", () -> replay.findViewById(R.id.noDataMessage).getVisibility() == View.VISIBLE);
        // The earlier route must be cleared, not left in place, when a range has no data.
        assertTrue(map.getPolylines().isEmpty());
        assertTrue(map.getMarkers().isEmpty());
        click(replay, R.id.backButton);

        // the app's first replay screen (its flag as a new process has it) opens no screen when the user switches apps
        ReplayActivity.otherIntent = false;
        click(follow(DashboardActivity.class), R.id.ReplayView);
        // The replay screen just opened is stopped as the system would stop it when the user
        // switches apps.
        stopped(follow(ReplayActivity.class));
        assertNull(nextScreen());
    }

    // opens a date or time button's picker and sets it to that moment
    static void pick(ReplayActivity replay, int button, Calendar at) {
        click(replay, button);
        // The latest dialog is the one this button just opened. Any dialog that is not a
        // DatePickerDialog is taken to be a TimePickerDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        } else {
            ((TimePickerDialog) dialog).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button confirms the value. The idle runs whatever that posts
        // before the next pick or click.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
