package com.selbemex.findmytrack;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import trackserver.TrackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Runs the app under Robolectric against the tracking-server stand-in on a free port of this machine.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpinnerAsOnDevice.class)
public abstract class ServerTest {
    protected static final String MOBILE = "9876543210";
    protected TrackServer server;

    @Before
    public void startServer() {
        server = TrackServer.start(0);
        System.setProperty("findmytrack.server", server.baseUrl());
        // the phone already lets the app ignore battery optimisations, so the dashboard asks for nothing
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
    }

    // the next activity the app started, which must be the given screen, brought up as the app would
    protected static <T extends Activity> T follow(Class<T> screen) {
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> (next[0] = nextScreen()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return start(screen, next[0]);
    }

    // the next activity the app started, past the system's permission requests
    protected static Intent nextScreen() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        return next;
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    // signs in from the launcher with the seed account's mobile number and lands on the dashboard
    protected DashboardActivity signIn() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.loginEditText, MOBILE);
        click(login, R.id.btnSendOTP);
        waitUntil("the OTP", () -> server.lastOtp(MOBILE) != null && login.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);
        type(login, R.id.otpEditText, server.lastOtp(MOBILE));
        click(login, R.id.btnVerify);
        return follow(DashboardActivity.class);
    }

    // The licence check stays in force: the server licenses no vehicle, so a test that needs a licensed one
    // puts the account's vehicles, marked licensed, into the session's cached list, as a run would find it.
    protected static void cacheLicensedVehicles() throws Exception {
        JSONObject answer = new CommonAPIFunctions(app()).getcurrentLocationAll(true);
        new UserSessionManager(app()).setVehicleList(answer.getJSONObject("data").toString()
                .replace("\"licenceStatus\":\"0\"", "\"licenceStatus\":\"1\""));
    }
}
