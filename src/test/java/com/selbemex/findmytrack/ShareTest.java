/*
 * Drives the vehicle-sharing features end to end against the local tracking server. Each test
 * signs in, reaches a share screen through the dashboard and the share hub, acts on its widgets,
 * and then checks the widgets, the latest toast and the records the server keeps in its state
 * lists (shareLinks, shares, routes). Some tests put records straight into server.state() before
 * the screen opens, so the first load finds them. Asynchronous loads are awaited with waitUntil,
 * which idles the main looper between polls. The helpers at the end open a hub screen, build share
 * records, rebuild list rows from adapters and read a URL's body.
 */
package com.selbemex.findmytrack;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends ServerTest {
    /**
     * Device id of DELIVERY VAN 1, the vehicle the share screens preselect when none is passed in;
     * stored links and shares made by these tests carry it as deviceId.
     */
    private static final String VAN_1 = "358740050123451";

    // the vehicle chosen in the list comes along to share link and share with user; every screen returns to the
    // hub, and the hub to the list it was opened from
    @Test
    public void hubOpensEachScreenWithTheChosenVehicleAndLeadsBack() throws Exception {
        // The licensed vehicles are cached before the list screen opens, so the vehicles it reads
        // from the session already count as licensed.
        DashboardActivity dashboard = signIn();
        cacheLicensedVehicles();
        click(dashboard, R.id.ListView);
        ListActivity list = follow(ListActivity.class);
        ViewGroup vehicles = list.findViewById(R.id.vehicleListView);
        // The count of three is the seed account's full vehicle list, so reaching it means the
        // adapter has filled rather than still loading.
        waitUntil("the vehicle list", () -> vehicles.getChildCount() == 3);
        // If no row carries that name, van2 stays null and the click below throws, which fails the
        // test.
        View van2 = null;
        for (int i = 0; i < vehicles.getChildCount(); i++) {
            if (text(vehicles.getChildAt(i), R.id.name).equals("NAME: DELIVERY VAN 2")) {
                van2 = vehicles.getChildAt(i);
            }
        }
        // Pressing share on a row hands that row's vehicle to the hub, which passes it on to the
        // link and user screens checked below.
        van2.findViewById(R.id.btnShare).performClick();

        ShareActivity hub = follow(ShareActivity.class);
        click(hub, R.id.shareLink);
        ShareLinkActivity link = follow(ShareLinkActivity.class);
        // The spinner fills after an asynchronous load and selectedVehicle gives "" until then, so
        // this polls instead of asserting once.
        waitUntil("DELIVERY VAN 2 chosen", () -> selectedVehicle(link, R.id.selectDeviceIdSpinner).equals("DELIVERY VAN 2"));
        // Each back press starts the hub again as a new activity, so every leg follows a fresh
        // ShareActivity instead of reusing the old one.
        click(link, R.id.backButton);

        hub = follow(ShareActivity.class);
        click(hub, R.id.shareUser);
        ShareUserActivity user = follow(ShareUserActivity.class);
        waitUntil("DELIVERY VAN 2 chosen", () -> selectedVehicle(user, R.id.selectDeviceIdSpinner).equals("DELIVERY VAN 2"));
        click(user, R.id.backButton);

        hub = follow(ShareActivity.class);
        click(hub, R.id.shareRoute);
        click(follow(ShareRouteActivity.class), R.id.backButton);

        hub = follow(ShareActivity.class);
        click(hub, R.id.sharedList);
        click(follow(SharedListActivity.class), R.id.backButton);

        hub = follow(ShareActivity.class);
        click(hub, R.id.backButton);
        // The hub was opened from the list here, so its back press returns to ListActivity; from
        // openHubScreen it starts from the dashboard instead.
        follow(ListActivity.class);
    }

    @Test
    public void shareLinkIsMadeCopiedSharedAndDeleted() throws Exception {
        ShareLinkActivity screen = openHubScreen(R.id.shareLink, ShareLinkActivity.class);
        ListView links = screen.findViewById(R.id.ShareListView);
        // A null objShareListTask means the first list load has finished; pairing it with the
        // empty-list layout stops the wait from passing before that load even starts.
        waitUntil("no links yet", () -> screen.objShareListTask == null
                && screen.findViewById(R.id.noShareTextLayout).getVisibility() == View.VISIBLE);
        // Opened from the dashboard, no vehicle is passed in, so the first vehicle is selected.
        assertEquals("DELIVERY VAN 1", selectedVehicle(screen, R.id.selectDeviceIdSpinner));
        ((Spinner) screen.findViewById(R.id.selectDurationSpinner)).setSelection(1);
        // Taken before the click so the server's expiry lies at or after asked plus the duration;
        // for example expiry minus asked of 3,600,300 ms floors to 60 minutes below.
        long asked = System.currentTimeMillis();
        click(screen, R.id.createShareButton);
        // One adapter row means the list was reloaded after the create call returned.
        waitUntil("the new link listed", () -> links.getAdapter() != null && links.getAdapter().getCount() == 1);
        assertEquals("Link Generated.", ShadowToast.getTextOfLatestToast());

        // "60(1 Hour)": the link lasts 60 minutes
        JSONObject stored = server.state().list("shareLinks").getJSONObject(0);
        assertEquals(VAN_1, stored.getString("deviceId"));
        long minutes = (stored.getLong("expiry") - asked) / 60000;
        // The stored expiry must be about an hour from the request, tolerating a minute of slack
        // either way of the integer division.
        assertTrue(minutes >= 59 && minutes <= 60);

        View row = rows(links).get(0);
        assertEquals("DEVICE NAME:DELIVERY VAN 1", text(row, R.id.deviceNameText));
        // The row shows time left counted from when it is drawn, which is just under 60 minutes,
        // so the minutes read 58 or 59 and hours 0.
        assertTrue(text(row, R.id.timeLeftText).matches("TIME LEFT:0 Hours 5[89] Minutes Remaining"));
        assertEquals(View.GONE, row.findViewById(R.id.expiredText).getVisibility());

        // Copying puts the link address on the system clipboard; fetching it from the local server
        // below proves the copied link answers with the shared vehicle.
        row.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        String address = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("Copied Link Of Device :DELIVERY VAN 1", ShadowToast.getTextOfLatestToast());
        assertEquals("DELIVERY VAN 1", new JSONObject(fetch(address)).getJSONObject("data").getString("deviceName"));

        // Registers the package the row's whatsApp option addresses, so the app finds it installed
        // and sends the message to it through a chooser.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        row.findViewById(R.id.shareButton).performClick();
        row.findViewById(R.id.whatsApp).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        // The shared text ends with a fixed phrase, a newline and the same address that was
        // copied.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Has Shared Location With You.\n" + address));

        row.findViewById(R.id.deleteButton).performClick();
        // Delete asks for confirmation first; only pressing the dialog's ok button sends the
        // delete to the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // The list view is hidden once its last row is gone and the empty-list layout shows
        // instead.
        waitUntil("the link deleted", () -> links.getVisibility() == View.GONE);
        assertEquals("Share Link Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noShareTextLayout).getVisibility());
        assertEquals(0, server.state().list("shareLinks").length());
    }

    @Test
    public void expiredLinkShowsAsExpiredAndNoLongerAnswers() throws Exception {
        // A link seeded straight into server state with an expiry one minute in the past, before
        // sign-in, so the screen's first load lists it.
        JSONObject expired = new JSONObject();
        expired.put("id", "61");
        expired.put("userId", "101");
        expired.put("deviceId", VAN_1);
        expired.put("code", "0a1b2c3d");
        expired.put("expiry", System.currentTimeMillis() - 60000);
        server.state().list("shareLinks").put(expired);
        ShareLinkActivity screen = openHubScreen(R.id.shareLink, ShareLinkActivity.class);
        ListView links = screen.findViewById(R.id.ShareListView);
        waitUntil("the link listed", () -> links.getAdapter() != null && links.getAdapter().getCount() == 1);

        View row = rows(links).get(0);
        // An expired row shows only the expired label and the delete button; the expiry time, copy
        // and share controls are hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.expiredText).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.expiryLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.copyButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.shareButton).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.deleteButton).getVisibility());
        // Asking the track endpoint with the expired link's code gives status "-1" rather than the
        // vehicle's data.
        assertEquals("-1", new JSONObject(fetch(server.baseUrl() + "/track?code=0a1b2c3d")).getString("status"));
    }

    @Test
    public void vehicleIsSharedWithAUserAndRemoved() throws Exception {
        ShareUserActivity screen = openHubScreen(R.id.shareUser, ShareUserActivity.class);
        ListView users = screen.findViewById(R.id.ShareListView);
        waitUntil("no users yet", () -> screen.objShareListTask == null
                && screen.findViewById(R.id.noShareTextLayout).getVisibility() == View.VISIBLE);
        assertEquals("DELIVERY VAN 1", selectedVehicle(screen, R.id.selectDeviceIdSpinner));
        // A user name known to the server; the stored share below records the signed-in account as
        // sender and this user as receiver.
        type(screen, R.id.usernameEditText, "vikram.shah");
        click(screen, R.id.createShareButton);
        waitUntil("the share listed", () -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
        assertEquals("Shared Device Successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject share = server.state().list("shares").getJSONObject(0);
        assertEquals(VAN_1, share.getString("deviceId"));
        // The sender id is the signed-in account's and the receiver id the named user's, as held
        // in the server's user records.
        assertEquals("101", share.getString("fromUserId"));
        assertEquals("102", share.getString("toUserId"));

        View row = rows(users).get(0);
        assertEquals("USER NAME:vikram.shah", text(row, R.id.userNameText));
        row.findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitUntil("the share removed", () -> users.getVisibility() == View.GONE);
        assertEquals("Sharing Removed Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.state().list("shares").length());
    }

    // an unknown user name, the account itself and a second share with the same user are refused
    @Test
    public void shareWithUserRefusals() throws Exception {
        ShareUserActivity screen = openHubScreen(R.id.shareUser, ShareUserActivity.class);
        waitUntil("no users yet", () -> screen.objShareListTask == null
                && screen.findViewById(R.id.noShareTextLayout).getVisibility() == View.VISIBLE);
        TextView userName = screen.findViewById(R.id.usernameEditText);
        // Each case pairs what is typed with the error the field must show, null meaning the share
        // is accepted; the third entry, a mobile number, is accepted and reaches the same user as
        // the fourth, which is then refused as already shared.
        String[][] cases = {
                {"no.such.user", "User Doesn't Exist"},
                {"asha.rao@example.com", "Cant Map Device To YourSelf"},
                {"+919812345678", null},
                {"vikram.shah", "Already Shared To This User"}};
        for (String[] c : cases) {
            type(screen, R.id.usernameEditText, c[0]);
            click(screen, R.id.createShareButton);
            // The create button is disabled while the request runs; re-enabled with either an
            // error set or the field emptied marks the answer as handled, since an accepted share
            // clears the field.
            waitUntil("the answer to " + c[0], () -> screen.findViewById(R.id.createShareButton).isEnabled()
                    && (userName.getError() != null || userName.getText().length() == 0));
            assertEquals(c[1], userName.getError() == null ? null : userName.getError().toString());
        }
        // Of the four attempts only the accepted one left a record.
        assertEquals(1, server.state().list("shares").length());
    }

    @Test
    public void routeIsAllocatedListedDisabledAndEnabled() throws Exception {
        ShareRouteActivity screen = openHubScreen(R.id.shareRoute, ShareRouteActivity.class);
        Spinner routes = screen.findViewById(R.id.routeSpinner);
        Spinner stops = screen.findViewById(R.id.pickSpinner);
        // Both spinners get adapters once routes and their stops have loaded, so waiting on both
        // avoids reading a half-filled screen.
        waitUntil("the routes", () -> routes.getAdapter() != null && stops.getAdapter() != null);
        assertEquals(1, routes.getAdapter().getCount());
        assertEquals("MORNING ROUTE", ((Route) routes.getSelectedItem()).getRouteName());
        assertEquals("MG ROAD", ((RoutePickPoint) stops.getAdapter().getItem(0)).getStopName());
        assertEquals("INDIRANAGAR", ((RoutePickPoint) stops.getAdapter().getItem(1)).getStopName());
        waitUntil("no allocations yet", () -> screen.findViewById(R.id.noShareTextLayout).getVisibility() == View.VISIBLE);
        assertEquals("Route Is not Allocated To any User", text(screen.getWindow().getDecorView(), R.id.noShareText));

        // Picks the second stop of the route, whose stopId the stored allocation must then carry.
        stops.setSelection(1);
        type(screen, R.id.nameEditText, "Meera Iyer");
        type(screen, R.id.mobileEditText, "9900011122");
        type(screen, R.id.emailEditText, "meera.iyer@example.com");
        click(screen, R.id.createShareButton);
        ListView allocated = screen.findViewById(R.id.ShareListView);
        // No mobile-free check here: name, mobile and email are all given, and one adapter row
        // means the allocation list was reloaded.
        waitUntil("the allocation listed", () -> allocated.getAdapter() != null && allocated.getAdapter().getCount() == 1);
        assertEquals("Route Shared Successfully.", ShadowToast.getTextOfLatestToast());
        // This object is read again after each status toggle below, so the server's changes show
        // through it without looking it up again.
        JSONObject allocation = server.state().list("routes").getJSONObject(0).getJSONArray("allocations").getJSONObject(0);
        assertEquals("32", allocation.getString("stopId"));
        assertEquals("9900011122", allocation.getString("mobileNo"));

        View row = rows(allocated).get(0);
        assertEquals("NAME: Meera Iyer", text(row, R.id.name));
        assertEquals("ENABLED", text(row, R.id.btnStatus));
        row.findViewById(R.id.btnStatus).performClick();
        // Rows are rebuilt from the adapter each poll, since the list is reloaded after each
        // toggle and an old row keeps its old label.
        waitUntil("disabled", () -> text(rows(allocated).get(0), R.id.btnStatus).equals("DISABLED"));
        // Disabling stores status "0" and enabling stores "1" on the same allocation record.
        assertEquals("0", allocation.getString("status"));
        rows(allocated).get(0).findViewById(R.id.btnStatus).performClick();
        waitUntil("enabled", () -> text(rows(allocated).get(0), R.id.btnStatus).equals("ENABLED"));
        assertEquals("1", allocation.getString("status"));
        assertEquals("Status Changed Successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeAllocatedTwiceToTheSameContactIsRefused() throws Exception {
        ShareRouteActivity screen = openHubScreen(R.id.shareRoute, ShareRouteActivity.class);
        waitUntil("the routes", () -> ((Spinner) screen.findViewById(R.id.pickSpinner)).getAdapter() != null);
        TextView name = screen.findViewById(R.id.nameEditText);
        ListView allocated = screen.findViewById(R.id.ShareListView);
        type(screen, R.id.nameEditText, "Meera Iyer");
        type(screen, R.id.emailEditText, "meera.iyer@example.com");
        click(screen, R.id.createShareButton);
        waitUntil("the allocation listed", () -> allocated.getAdapter() != null && allocated.getAdapter().getCount() == 1);
        // The second allocation differs in name and in the case of its email, yet is refused, so
        // the duplicate check matches the email without regard to case.
        type(screen, R.id.nameEditText, "Meera I.");
        type(screen, R.id.emailEditText, "Meera.Iyer@example.com");
        click(screen, R.id.createShareButton);
        waitUntil("the refusal", () -> name.getError() != null);
        assertEquals("Details Already Exist", name.getError().toString());
        // Still a single allocation on the route after the refusal.
        assertEquals(1, server.state().list("routes").getJSONObject(0).getJSONArray("allocations").length());
    }

    // Vikram has shared TRUCK 7 with Asha, and Asha DELIVERY VAN 2 with Vikram
    @Test
    public void sharedListsShowAndRemoveBothWays() throws Exception {
        // Share records take id, device, sender and receiver in that order: the first is received
        // by the signed-in account and the second is given by it.
        server.state().list("shares").put(share("71", "358740050123485", "102", "101"));
        server.state().list("shares").put(share("72", "358740050123469", "101", "102"));
        SharedListActivity screen = openHubScreen(R.id.sharedList, SharedListActivity.class);

        // The first tab lists vehicles shared with the account, the second those it has shared
        // out.
        ListView toMe = waitForRows(screen);
        View row = rows(toMe).get(0);
        assertEquals("VEHICLE: TRUCK 7", text(row, R.id.name));
        assertEquals("BY: VIKRAM.SHAH", text(row, R.id.shareBy));
        row.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitUntil("TRUCK 7 removed", () -> toMe.getVisibility() == View.GONE);
        assertEquals("Vehicle Unshared Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.state().list("shares").length());

        // Selecting the second tab swaps the fragment, so waitForRows looks the list up again
        // rather than reusing the old view.
        android.support.design.widget.TabLayout tabs = screen.findViewById(R.id.Tabs);
        tabs.getTabAt(1).select();
        ListView byMe = waitForRows(screen);
        row = rows(byMe).get(0);
        assertEquals("VEHICLE: DELIVERY VAN 2", text(row, R.id.name));
        assertEquals("TO: VIKRAM.SHAH", text(row, R.id.shareBy));
        row.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitUntil("DELIVERY VAN 2 removed", () -> byMe.getVisibility() == View.GONE);
        // Removing from either tab deletes the share on the server, leaving none.
        assertEquals(0, server.state().list("shares").length());
    }

    // signs in with a licensed vehicle, opens the share hub from the dashboard and one of its screens
    private <T extends Activity> T openHubScreen(int tile, Class<T> screen) throws Exception {
        // The licence cache is filled after sign-in so the share screens find licensed vehicles to
        // offer.
        DashboardActivity dashboard = signIn();
        cacheLicensedVehicles();
        click(dashboard, R.id.ShareView);
        click(follow(ShareActivity.class), tile);
        return follow(screen);
    }

    /**
     * Builds a share record as the server stores it, with the current time as its creation time,
     * for seeding server state.
     */
    private static JSONObject share(String id, String deviceId, String from, String to) throws Exception {
        JSONObject share = new JSONObject();
        share.put("id", id);
        share.put("deviceId", deviceId);
        share.put("fromUserId", from);
        share.put("toUserId", to);
        share.put("created", System.currentTimeMillis());
        return share;
    }

    /**
     * Runs pending fragment transactions on each poll and looks the list up under the content view
     * afresh, since a tab change puts in a new ListView; it waits for exactly one row.
     */
    private static ListView waitForRows(SharedListActivity screen) {
        ListView[] list = new ListView[1];
        waitUntil("shared rows", () -> {
            screen.getSupportFragmentManager().executePendingTransactions();
            list[0] = screen.findViewById(R.id.content).findViewById(R.id.ShareListView);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 1;
        });
        return list[0];
    }

    /**
     * Gives "" while nothing is selected, so polling comparisons stay false instead of failing on
     * null.
     */
    private static String selectedVehicle(Activity screen, int spinner) {
        Object vehicle = ((Spinner) screen.findViewById(spinner)).getSelectedItem();
        return vehicle == null ? "" : ((Vehicle) vehicle).getdeviceName();
    }

    // the list's rows as its adapter makes them
    private static List<View> rows(ListView list) {
        // Each row is made by the adapter with no view to recycle, so it shows the current data
        // even if the list has not laid out; its buttons still reach the adapter's click handlers.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads the whole response body as UTF-8; openStream throws for an error status, which fails
     * the test.
     */
    private static String fetch(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
