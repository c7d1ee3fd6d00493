/*
 * Checks how the login screen starts. With no session it shows the send-code button, hides the
 * code entry and asks only for fine location. With a signed-in session it moves on to the
 * dashboard.
 */
package com.selbemex.findmytrack;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ServerTest {
    @Test
    public void startsToSignIn() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnSendOTP).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.otpLayout).getVisibility());
        // the one activity it starts is the system's request for the location permission
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request is the only activity started, so the queue is now empty.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void signedInSessionGoesStraightOn() {
        UserSessionManager session = new UserSessionManager(app());
        // The session is stored before the activity is built, so the login screen finds it when it
        // is created.
        session.setIsUserLogin(true);
        session.setKeyName("Asha");
        start(LoginActivity.class, new Intent());
        DashboardActivity dashboard = follow(DashboardActivity.class);
        // The extra defaults to 0 here, so a missing "login" extra fails the check just as a wrong
        // value would.
        assertEquals(1, dashboard.getIntent().getIntExtra("login", 0));
    }
}
