/*
 * Checks that the two location services post the phone's fixes to the test server at their own
 * rates, and that the settings switches and the boot broadcast decide which service runs.
 * Robolectric shadows stand in for the system. servicesStarted takes the two start intents the app
 * shadow recorded, fix grants location permission and feeds a GPS fix, and after moves the main
 * looper clock on and then counts the points the server holds for PHONE. The services are built by
 * hand from those intents with Robolectric.buildService, since the shadow only records a start and
 * does not run the service.
 */
package com.selbemex.findmytrack;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import androidnetworking.AndroidNetworking;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LocationUploadTest extends ServerTest {
    /**
     * The deviceId under which the server stores this phone's points. onTheMap looks for the same
     * value in the map data.
     */
    static final String PHONE = "+919876543210";

    // the first sign-in turns both uploads on and starts both services
    static Intent[] servicesStarted() {
        // Exactly two starts are awaited. The tests build started[0] as ForegroundService and
        // started[1] as BackgroundService, so they rely on that start order.
        waitUntil("the services to start", () -> shadowOf(app()).getAllStartedServices().size() == 2);
        return new Intent[]{shadowOf(app()).getNextStartedService(), shadowOf(app()).getNextStartedService()};
    }

    static void fix(double latitude, double longitude) {
        // Permission is granted on each call, so a fix can be given before any service exists, as
        // both tests do.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private JSONArray points() throws Exception {
        // The first server vehicle whose deviceId is PHONE; its points array grows by one per post
        // that arrives.
        return server.state().where("vehicles", "deviceId", PHONE).get(0).getJSONArray("points");
    }

    // runs the main looper's clock on, then waits for the post that is due (if any) to reach the server
    private void after(int seconds, String tag, int points) throws Exception {
        // idleFor runs every task due within that span. For example, after(19) followed by
        // after(1) shows that a post falls due at 20 seconds and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Counting only once no request with that tag is still running means a post already under
        // way is included in the count.
        waitUntil("the server", () -> !AndroidNetworking.isRequestRunning(tag));
        assertEquals(points, points().length());
    }

    // the phone as the map screens get it
    private static JSONObject onTheMap() throws Exception {
        // The phone is expected as a device of the first entry under data.noGroup. Null comes back
        // when it is not listed.
        JSONArray devices = new CommonAPIFunctions(app()).getcurrentLocationAll(true).getJSONObject("data")
                .getJSONArray("noGroup").getJSONObject(0).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (PHONE.equals(devices.getJSONObject(i).getString("deviceId"))) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void servicesPostThePhonesLocationAtTheirRates() throws Exception {
        signIn();
        Intent[] started = servicesStarted();
        // A baseline, since the server may already hold points for PHONE before the services post.
        int points = points().length();
        fix(12.9600, 77.6400);
        ServiceController<ForegroundService> foreground = Robolectric.buildService(ForegroundService.class, started[0]).create().startCommand(0, 1);
        // after(0) runs only what is due at once, so the first post comes straight from the start
        // command.
        after(0, "saveDeviceLocation", points + 1);
        fix(12.9610, 77.6420);
        // Second fix at 12.9610: nothing more is posted at 19 seconds, and the next line expects
        // it at 20.
        after(19, "saveDeviceLocation", points + 1);
        after(1, "saveDeviceLocation", points + 2);
        // Compared as strings, the 12.9610 that was fixed comes back as "12.961".
        assertEquals("12.961", onTheMap().getString("latitude"));
        assertEquals("77.642", onTheMap().getString("longitude"));
        // The foreground service is destroyed so that its 20 second posts cannot add points while
        // the background service is counted.
        foreground.destroy();

        fix(12.9620, 77.6440);
        Robolectric.buildService(BackgroundService.class, started[1]).create().startCommand(0, 1);
        after(0, "sendLocationDetails", points + 3);
        // Background rate: 299 seconds pass with no post, and one more second makes 300 and brings
        // points + 4.
        after(299, "sendLocationDetails", points + 3);
        after(1, "sendLocationDetails", points + 4);
        assertEquals("12.962", onTheMap().getString("latitude"));
    }

    @Test
    public void switchedOffTheyStopAndAfterARebootOnlyTheSwitchedOnBackgroundOneStarts() throws Exception {
        DashboardActivity dashboard = signIn();
        Intent[] started = servicesStarted();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Intent service : started) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = service.getComponent();
            running.add(info);
        }
        // Both started components are reported as running by the ActivityManager shadow, so
        // anything asking getRunningServices sees them before the switches are turned off.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        fix(12.9600, 77.6400);
        // The + 1 is the post expected as soon as the foreground service starts.
        int points = points().length() + 1;
        ServiceController<ForegroundService> foreground = Robolectric.buildService(ForegroundService.class, started[0]).create().startCommand(0, 1);
        after(0, "saveDeviceLocation", points);

        click(dashboard, R.id.SettingsView);
        SettingsActivity settings = follow(SettingsActivity.class);
        ((SwitchCompat) settings.findViewById(R.id.serviceStartForeButton)).setChecked(false);
        // Turning the foreground switch off must stop exactly that service's component.
        assertEquals(started[0].getComponent(), shadowOf(app()).getNextStoppedService().getComponent());
        foreground.destroy();
        // Once destroyed, 20 seconds pass with no new point.
        after(20, "saveDeviceLocation", points);
        ((SwitchCompat) settings.findViewById(R.id.serviceStartBackButton)).setChecked(false);
        assertEquals(started[1].getComponent(), shadowOf(app()).getNextStoppedService().getComponent());

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // servicesStarted already took both earlier starts from the queue, so null here means the
        // boot broadcast started nothing while both switches were off.
        assertNull(shadowOf(app()).getNextStartedService());
        ((SwitchCompat) settings.findViewById(R.id.serviceStartBackButton)).setChecked(true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started[1].getComponent(), shadowOf(app()).getNextStartedService().getComponent());
        // With only the background switch on, a boot starts that one service and no second.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
