/*
 * Robolectric tests that drive the real screens against a fake server, check what the server
 * recorded through server.state(), and check the stored UserSessionManager values. The tests cover
 * OTP sign-in and registration, dashboard and drawer navigation, email verification, demo
 * licences, removing linked devices, settings and the upload services they start or stop, back
 * with the drawer open, logout and expired tokens. Helpers type into fields, click, follow to the
 * next screen and wait for asynchronous replies. settled also consumes the two service starts of
 * sign-in and marks both services as running in the ActivityManager shadow, so later checks see
 * only new starts and stops.
 */
package com.selbemex.findmytrack;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import trackserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends ServerTest {

    private static UserSessionManager session() {
        // A new manager over the application context is created at each call, so assertions read
        // what is stored at that moment rather than a copy held from earlier.
        return new UserSessionManager(app());
    }

    // the launcher once the OTP for this login has been sent
    private LoginActivity otpSentTo(String login) {
        LoginActivity screen = start(LoginActivity.class, new Intent());
        type(screen, R.id.loginEditText, login);
        click(screen, R.id.btnSendOTP);
        // Both conditions are needed: the fake server must have issued a code for this login, and
        // the OTP field must be visible, before a test types into it.
        waitUntil("the OTP", () -> server.lastOtp(login) != null && screen.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);
        return screen;
    }

    // the dashboard after its sign-in licence check has answered and started both upload services
    private static DashboardActivity settled(DashboardActivity dashboard) {
        // The check counts as answered once KEY_LICENCE exists in the PREFER_NAME preferences,
        // whatever its value.
        waitUntil("the licence check", () -> app().getSharedPreferences(UserSessionManager.PREFER_NAME, 0).contains(UserSessionManager.KEY_LICENCE));
        // getNextStartedService takes starts from a queue in order, so this pins ForegroundService
        // as started before BackgroundService and leaves the queue for later checks.
        assertEquals(ForegroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The ActivityManager shadow does not list started services by itself. Without this,
        // isServiceRunning would return false and logout would stop nothing.
        running(ForegroundService.class, BackgroundService.class);
        return dashboard;
    }

    // the services the system reports as running
    private static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            list.add(info);
        }
        // This replaces the whole list, so any service left out counts as stopped.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private static void toast(String text) {
        // This passes only while the newest toast has this text, so an earlier toast covered by a
        // later one cannot satisfy it.
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        // getError is null when the field shows no error, and that null is returned as is.
        return error == null ? null : error.toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // opens a page-2 tile of a fresh dashboard
    private static void page2Tile(int tile) {
        DashboardActivity dashboard = start(DashboardActivity.class, new Intent());
        // A new dashboard opens on page 1, so the next page button must be pressed before a page-2
        // tile can be clicked.
        click(dashboard, R.id.nextPageButton);
        click(dashboard, tile);
    }

    private static void drawer(Activity screen, int item) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    // a drag of the slider to this position, as the user makes it
    private static void slide(Activity screen, int id, int progress) {
        SeekBar bar = screen.findViewById(id);
        // setProgress alone reports fromUser as false. Wrapping it in start and stop tracking
        // calls gives the screen the same callbacks a finger drag would, including the stop event
        // where it may save.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void newNumberSignsUpThroughRegister() throws Exception {
        // The fake server does not know this number, so a verified OTP leads to registration
        // rather than the dashboard.
        String mobile = "9123456780";
        LoginActivity login = otpSentTo(mobile);
        type(login, R.id.otpEditText, server.lastOtp(mobile));
        click(login, R.id.btnVerify);
        RegisterActivity register = follow(RegisterActivity.class);
        assertEquals(mobile, text(register, R.id.mobileTextView));

        // The errors come one at a time, in form order: first name, then last name, then email.
        // Each is fixed before the next submit reveals the following error.
        click(register, R.id.btnSubmit);
        assertEquals("Enter First Name", error(register, R.id.firstNameEditText));
        type(register, R.id.firstNameEditText, "Neha");
        click(register, R.id.btnSubmit);
        assertEquals("Enter Last Name", error(register, R.id.lastNameEditText));
        type(register, R.id.lastNameEditText, "Joshi");
        type(register, R.id.emailEditText, "neha.joshi@");
        click(register, R.id.btnSubmit);
        assertEquals("Enter Valid Email", error(register, R.id.emailEditText));
        type(register, R.id.emailEditText, "neha.joshi@example.com");
        ((Spinner) register.findViewById(R.id.selectState)).setSelection(10);
        click(register, R.id.btnSubmit);

        toast("Details Saved Successfully.");
        DashboardActivity dashboard = follow(DashboardActivity.class);
        assertTrue(dashboard.getIntent().hasExtra("login"));
        assertEquals("Neha", text(dashboard, R.id.userNameDrawer));
        JSONObject user = server.state().userByLogin(mobile);
        assertEquals("Joshi", user.getString("lastName"));
        assertEquals("neha.joshi@example.com", user.getString("email"));
        // The country and country code are saved as INDIA and IN even though the test never sets
        // them.
        assertEquals("INDIA", user.getString("country"));
        assertEquals("KARNATAKA", user.getString("state"));
        assertEquals("IN", user.getString("countryCode"));
        // Once the details are saved, the flag that asks for registration details is off.
        assertFalse(session().getKeyCheckRegisterDetails());
    }

    @Test
    public void emailSignUpAsksForAValidMobile() {
        String email = "kiran.das@example.com";
        LoginActivity login = otpSentTo(email);
        type(login, R.id.otpEditText, server.lastOtp(email));
        click(login, R.id.btnVerify);
        RegisterActivity register = follow(RegisterActivity.class);
        assertEquals(email, text(register, R.id.emailTextView));
        type(register, R.id.firstNameEditText, "Kiran");
        type(register, R.id.lastNameEditText, "Das");
        click(register, R.id.btnSubmit);
        // An empty mobile and a malformed one give different messages. "98-765" fails for its dash
        // and its five-digit length.
        assertEquals("Enter Mobile Number", error(register, R.id.mobileEditText));
        type(register, R.id.mobileEditText, "98-765");
        click(register, R.id.btnSubmit);
        assertEquals("Enter Valid Mobile Number", error(register, R.id.mobileEditText));
        // The server record still has no firstName, which shows that the refused submits saved
        // nothing.
        assertFalse(server.state().userByLogin(email).has("firstName"));
    }

    @Test
    public void knownAccountRefusesWrongOtpThenChecksLicences() {
        LoginActivity login = otpSentTo(MOBILE);
        String otp = server.lastOtp(MOBILE);
        // The wrong code is chosen so that it can never equal the real one, whatever the server
        // issued.
        type(login, R.id.otpEditText, otp.equals("111111") ? "222222" : "111111");
        click(login, R.id.btnVerify);
        waitUntil("the refusal", () -> "Invalid OTP".equals(error(login, R.id.otpEditText)));
        // A refused code opens no screen and creates no server session.
        assertNull(nextScreen());
        assertTrue(server.state().sessions.isEmpty());

        type(login, R.id.otpEditText, otp);
        click(login, R.id.btnVerify);
        DashboardActivity dashboard = settled(follow(DashboardActivity.class));
        assertEquals("Asha", text(dashboard, R.id.userNameDrawer));
        UserSessionManager session = session();
        // This account has no licence, so the licence check stores false for both licence flags
        // and no licence type.
        assertFalse(session.getLicence());
        assertFalse(session.getDemoLicence());
        assertNull(session.getKeyLicenceType());
        // Only the second, correct attempt created a session, and it belongs to user 101.
        assertEquals("101", server.state().sessions.get(0).userId);
    }

    @Test
    public void dashboardOpensEveryScreen() {
        settled(signIn());
        Map<Integer, Class<? extends Activity>> page1 = new LinkedHashMap<>();
        page1.put(R.id.MapView, MapActivity.class);
        page1.put(R.id.ListView, ListActivity.class);
        page1.put(R.id.ReplayView, ReplayActivity.class);
        page1.put(R.id.CreateAlertsView, CreateAlertsActivity.class);
        page1.put(R.id.ShareView, ShareActivity.class);
        page1.put(R.id.ImagesView, ImagesActivity.class);
        page1.put(R.id.notifications, NotificationActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> tile : page1.entrySet()) {
            // Each tile is clicked on a fresh dashboard, so the screens opened earlier do not
            // affect the next one. Page-1 tiles pass "1" in the page extra.
            click(start(DashboardActivity.class, new Intent()), tile.getKey());
            assertEquals("1", follow(tile.getValue()).getIntent().getStringExtra("page"));
        }
        Map<Integer, Class<? extends Activity>> page2 = new LinkedHashMap<>();
        page2.put(R.id.licensesView, LicensesActivity.class);
        page2.put(R.id.ProfileView, MyProfileActivity.class);
        page2.put(R.id.SettingsView, SettingsActivity.class);
        page2.put(R.id.LoggedInDevicesView, LoggedDevicesActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> tile : page2.entrySet()) {
            page2Tile(tile.getKey());
            // Tiles on page 2 pass "2" instead.
            assertEquals("2", follow(tile.getValue()).getIntent().getStringExtra("page"));
        }

        DashboardActivity dashboard = start(DashboardActivity.class, new Intent());
        click(dashboard, R.id.DoctorView);
        assertEquals("Coming Soon!!!", ShadowToast.getTextOfLatestToast());
        click(dashboard, R.id.nextPageButton);
        // Going forward and back again leaves page 1 shown and page 2 gone.
        click(dashboard, R.id.previousPageButton);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.page1).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.page2).getVisibility());
        click(dashboard, R.id.infoView);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Choosing Home while already on the dashboard only shows a toast and opens nothing.
        drawer(dashboard, R.id.nav_dash);
        assertEquals("Already Selected Home.", ShadowToast.getTextOfLatestToast());

        Map<Integer, Class<? extends Activity>> items = new LinkedHashMap<>();
        items.put(R.id.nav_maps, MapActivity.class);
        items.put(R.id.nav_list, ListActivity.class);
        items.put(R.id.nav_replay, ReplayActivity.class);
        items.put(R.id.nav_share, ShareActivity.class);
        items.put(R.id.nav_images, ImagesActivity.class);
        items.put(R.id.nav_create_alerts, CreateAlertsActivity.class);
        items.put(R.id.nav_notifications, NotificationActivity.class);
        items.put(R.id.nav_sos_manage, SOSManageActivity.class);
        items.put(R.id.nav_logged_devices, LoggedDevicesActivity.class);
        items.put(R.id.nav_licenses, LicensesActivity.class);
        items.put(R.id.nav_profile, MyProfileActivity.class);
        items.put(R.id.nav_settings, SettingsActivity.class);
        // Each drawer item is chosen on a fresh dashboard. Only the target screen is checked here,
        // not the page extra.
        for (Map.Entry<Integer, Class<? extends Activity>> item : items.entrySet()) {
            drawer(start(DashboardActivity.class, new Intent()), item.getKey());
            follow(item.getValue());
        }
    }

    @Test
    public void profileVerifiesEmailByOtp() throws Exception {
        settled(signIn());
        page2Tile(R.id.ProfileView);
        MyProfileActivity profile = follow(MyProfileActivity.class);
        // The fields fill in once the profile reply arrives, so the test waits for the name first.
        waitUntil("the profile", () -> text(profile, R.id.txtName).equals("Asha Rao"));
        assertEquals("asha.rao@example.com", text(profile, R.id.txtEmailID));
        assertEquals("Rao Deliveries", text(profile, R.id.txtCompany));
        // This account's mobile is already verified and its email is not, so only the email verify
        // row shows.
        assertEquals(View.GONE, profile.findViewById(R.id.verifyMobileLayout).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.verifyEmailLayout).getVisibility());

        click(profile, R.id.verifyEmailButton);
        OTPVerifyActivity verify = follow(OTPVerifyActivity.class);
        String email = "asha.rao@example.com";
        assertEquals(email, text(verify, R.id.emailTextView));
        String otp = server.lastOtp(email);
        type(verify, R.id.otpEditText, otp.equals("111111") ? "222222" : "111111");
        click(verify, R.id.btnSubmit);
        waitUntil("the refusal", () -> "Invalid OTP".equals(error(verify, R.id.otpEditText)));
        // A refused code leaves the server's verifiedEmail flag false.
        assertFalse(server.state().user("101").getBoolean("verifiedEmail"));

        type(verify, R.id.otpEditText, otp);
        click(verify, R.id.btnSubmit);
        toast("Email Verified.");
        follow(DashboardActivity.class);
        assertTrue(server.state().user("101").getBoolean("verifiedEmail"));
        page2Tile(R.id.ProfileView);
        // After verification, a newly opened profile hides the email verify row.
        assertEquals(View.GONE, follow(MyProfileActivity.class).findViewById(R.id.verifyEmailLayout).getVisibility());
    }

    @Test
    public void demoLicenceIsRefusedAndNoneIsListed() {
        // The fake server already counts this account's demo licence as used, and the account
        // belongs to user 103.
        String mobile = "9845012345";
        LoginActivity login = otpSentTo(mobile);
        type(login, R.id.otpEditText, server.lastOtp(mobile));
        click(login, R.id.btnVerify);
        settled(follow(DashboardActivity.class));
        page2Tile(R.id.licensesView);
        LicensesActivity licences = follow(LicensesActivity.class);

        click(licences, R.id.demoButton);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The demo request goes out only after OK is pressed in the confirmation dialog.
        confirm.findViewById(R.id.dialog_ok).performClick();
        toast("Licence Already Used!!!");
        assertFalse(session().getLicence());

        ((TabLayout) licences.findViewById(R.id.TabsNotification)).getTabAt(1).select();
        waitUntil("the licence list", () -> licences.findViewById(R.id.noLicenceText) != null
                && licences.findViewById(R.id.noLicenceText).getVisibility() == View.VISIBLE);
        assertTrue(server.state().where("licences", "userId", "103").isEmpty());
    }

    @Test
    public void linkedDeviceIsListedAndRemoved() throws Exception {
        Map<String, String> phone = new HashMap<>();
        phone.put("udid", "other-phone");
        phone.put("os", "ANDR");
        phone.put("mobileDetail", "SAMSUNG SM-A105F");
        // A second session for the same user, from another phone, is created directly in the
        // server state before signing in here.
        State.Session other = server.state().signIn(server.state().user("101"), phone);
        settled(signIn());
        page2Tile(R.id.LoggedInDevicesView);
        LoggedDevicesActivity devices = follow(LoggedDevicesActivity.class);
        ListView list = devices.findViewById(R.id.ListDevices);
        // Two rows are expected: this phone and the other one.
        waitUntil("the devices", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The row order is not fixed, so the other phone's row is found by its regId.
        int row = ((LoggedInDevices) list.getAdapter().getItem(0)).getId().equals(other.regId) ? 0 : 1;
        View item = list.getAdapter().getView(row, null, list);
        assertEquals("Device:SAMSUNG SM-A105F", ((TextView) item.findViewById(R.id.mobileDetail)).getText().toString());
        item.findViewById(R.id.btnDelete).performClick();
        // Deletion happens only after the dialog's OK. The row leaves the list, and the session
        // leaves the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        toast("Deleted Successfully.");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, server.state().sessions.size());
        assertFalse(server.state().sessions.contains(other));

        // a phone signed out elsewhere leaves the list at the next refresh
        State.Session third = server.state().signIn(server.state().user("101"), phone);
        click(devices, R.id.btnRefresh);
        waitUntil("the phone listed", () -> list.getAdapter().getCount() == 2);
        // The session is removed while holding the server state's lock.
        synchronized (server.state()) {
            server.state().sessions.remove(third);
        }
        click(devices, R.id.btnRefresh);
        // A refresh rebuilds the list from the server, so the session removed on the server side
        // disappears without any action on this phone.
        waitUntil("the phone gone", () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void settingsAreKeptAndUploadSwitchesDriveServices() {
        settled(signIn());
        page2Tile(R.id.SettingsView);
        SettingsActivity settings = follow(SettingsActivity.class);
        // Traffic and my-location start out on after sign-in, so one click each turns them off, as
        // the later assertions show.
        click(settings, R.id.trafficButton);
        click(settings, R.id.myLocationButton);
        slide(settings, R.id.seekBarLive, 4);
        slide(settings, R.id.seekBarHistory, 4);
        // Live position 4 is stored as "50" seconds, history position 4 as "50", and zoom position
        // 16 as default zoom 18.
        slide(settings, R.id.seekBarZoom, 16);

        click(settings, R.id.serviceStartForeButton);
        // Upload is on after sign-in, so the first click turns it off and stops ForegroundService.
        // The running list is then updated to match.
        assertEquals(ForegroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        running(BackgroundService.class);
        // Foreground rates go 20 seconds per step starting at 20: position 2 gives "60", position
        // 3 gives "80", and position 0 gives "20".
        slide(settings, R.id.seekBarForeService, 2);
        click(settings, R.id.serviceStartForeButton);
        assertEquals(ForegroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        running(ForegroundService.class, BackgroundService.class);

        click(settings, R.id.serviceStartBackButton);
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Turning the background upload off also clears its flag in the session.
        assertFalse(session().getUploadToServerBack());
        running(ForegroundService.class);
        // Background position 2 is stored as "900" seconds, shown as "15 Minutes".
        slide(settings, R.id.seekBarBackService, 2);
        click(settings, R.id.serviceStartBackButton);
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        running(ForegroundService.class, BackgroundService.class);

        UserSessionManager session = session();
        assertFalse(session.getKeyShowTraffic());
        assertFalse(session.getMyPositionToogle());
        assertEquals("50", session.getRefreshrate());
        assertEquals("50", session.getHistoryRate());
        assertEquals(18, session.getDefaultZoom());
        assertEquals("60", session.getUploadToServerForeRate());
        assertEquals("900", session.getUploadToServerBackRate());
        assertTrue(session.getUploadToServerFore());
        assertTrue(session.getUploadToServerBack());

        // The reopened screen rebuilds its switches, labels and bars from the stored values.
        SettingsActivity again = start(SettingsActivity.class, new Intent());
        assertFalse(((CompoundButton) again.findViewById(R.id.trafficButton)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.myLocationButton)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.serviceStartForeButton)).isChecked());
        assertEquals("50 Seconds", text(again, R.id.textViewLive));
        assertEquals(4, ((SeekBar) again.findViewById(R.id.seekBarLive)).getProgress());
        assertEquals("50 MilliSeconds", text(again, R.id.textViewHistory));
        assertEquals(16, ((SeekBar) again.findViewById(R.id.seekBarZoom)).getProgress());
        assertEquals("60 Seconds", text(again, R.id.textViewFore));
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekBarForeService)).getProgress());
        assertEquals("15 Minutes", text(again, R.id.textViewBack));

        // with its upload turned off, a one-step move of the interval is saved
        click(again, R.id.serviceStartForeButton);
        // With upload off, moving the bar saves the new rate at once, and the service is not
        // started.
        slide(again, R.id.seekBarForeService, 3);
        assertEquals("80 Seconds", text(again, R.id.textViewFore));
        assertEquals("80", session.getUploadToServerForeRate());
    }

    @Test
    public void aTapThatDoesNotMoveTheUploadBarKeepsItsRate() {
        settled(signIn());
        page2Tile(R.id.SettingsView);
        SettingsActivity settings = follow(SettingsActivity.class);
        click(settings, R.id.serviceStartForeButton);
        // The bar is already at 0, so the drag changes nothing and the rate stays "20", the same
        // value ForegroundService.getRate falls back to.
        slide(settings, R.id.seekBarForeService, 0);
        assertEquals("20", session().getUploadToServerForeRate());
    }

    // back with the drawer open only closes it, on the dashboard and on a screen opened from it
    @Test
    public void backWithTheDrawerOpenClosesTheDrawer() {
        DashboardActivity dashboard = settled(signIn());
        closesTheDrawer(dashboard);
        // Back with the drawer open does not finish the dashboard.
        assertFalse(dashboard.isFinishing());
        click(dashboard, R.id.nextPageButton);
        click(dashboard, R.id.SettingsView);
        closesTheDrawer(follow(SettingsActivity.class));
        // Back on the settings screen opens no other screen.
        assertNull(nextScreen());
    }

    private static void closesTheDrawer(Activity screen) {
        DrawerLayout drawer = screen.findViewById(R.id.nav_drawer_layout);
        // The drawer opens without animation, so it is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        // A down and an up are both sent, as a real back key press would send them.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the drawer slides shut as the screen draws
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll moves the drawer's closing animation along, and the idle after it runs the
        // work it posted.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void logOutFromDrawerEndsServerSession() {
        DashboardActivity dashboard = settled(signIn());
        drawer(dashboard, R.id.nav_logout);
        assertEquals(View.VISIBLE, follow(LoginActivity.class).findViewById(R.id.btnSendOTP).getVisibility());
        assertEquals("Logout Successfully.", ShadowToast.getTextOfLatestToast());
        // The server logout removed the only session.
        assertTrue(server.state().sessions.isEmpty());
        assertFalse(session().getIsUserMainLogin());
        assertNull(session().getKeyToken());
        // settled left both services listed as running, and ForegroundService is stopped first,
        // matching the order in UtilityFunctions.endSession.
        assertEquals(ForegroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownTokenLogsOut() {
        settled(signIn());
        // The server forgets every session, so the next request with the stored token is refused.
        server.state().sessions.clear();
        page2Tile(R.id.ProfileView);
        follow(MyProfileActivity.class);
        assertEquals(View.VISIBLE, follow(LoginActivity.class).findViewById(R.id.btnSendOTP).getVisibility());
        assertEquals("Token Is Expired!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(session().getIsUserMainLogin());
        assertNull(session().getKeyToken());
    }

    @Test
    public void tokenExpiredAtTheDashboardLeavesNoUploadRunning() {
        settled(signIn());
        server.state().sessions.clear();
        // Starting the login screen with a stored session forwards to the dashboard. The
        // dashboard's refused token check then returns to login.
        start(LoginActivity.class, new Intent());
        follow(DashboardActivity.class);
        follow(LoginActivity.class);
        assertEquals("Token Is Expired!!!", ShadowToast.getTextOfLatestToast());
        // An expired token turns both upload flags off.
        assertFalse(session().getUploadToServerFore());
        assertFalse(session().getUploadToServerBack());
        // settled already took the sign-in starts from the queue, so a null here means the boot
        // broadcast started no service now that both flags are off.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
