/*
 * Follows the notifications from the dashboard's unread badge through resolving one and then all
 * of them, checking both the rows' resolve buttons and the status stored on the server. badge
 * reads the count only while the badge is VISIBLE. status reads one notification under the server
 * state's lock. The private click presses a button inside a given row view.
 */
package com.selbemex.findmytrack;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class NotificationTest extends ServerTest {

    @Test
    public void notificationsAreResolvedOneThenAll() {
        DashboardActivity dashboard = signIn();
        // Two of the account's notifications start unread.
        waitUntil("the unread count", () -> badge(dashboard).equals("2"));
        click(dashboard, R.id.notifications);
        NotificationActivity screen = follow(NotificationActivity.class);
        LinearLayout list = screen.findViewById(R.id.notificationListView);
        // Three rows. The third is already resolved, so it has no resolve button.
        waitUntil("the notifications", () -> list.getChildCount() == 3);
        assertEquals("Over Speed", ((TextView) list.getChildAt(0).findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.btnResolve).getVisibility());

        click(list.getChildAt(0), R.id.btnResolve);
        // Rows are fetched by index on every check rather than held, so this still works if the
        // list is rebuilt after the resolve.
        waitUntil("the first resolved", () -> list.getChildCount() == 3
                && list.getChildAt(0).findViewById(R.id.btnResolve).getVisibility() == View.GONE);
        assertEquals("Notification Resolved.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btnResolve).getVisibility());
        // On the server, status "1" is resolved and "0" unread: 61 was resolved and 62 left alone.
        assertEquals("1", status("61"));
        assertEquals("0", status("62"));

        click(screen, R.id.backButton);
        DashboardActivity back = follow(DashboardActivity.class);
        // Back on the dashboard, the badge drops to the one still unread.
        waitUntil("one unread", () -> badge(back).equals("1"));
        click(back, R.id.notifications);
        NotificationActivity again = follow(NotificationActivity.class);
        LinearLayout rows = again.findViewById(R.id.notificationListView);
        waitUntil("the notifications", () -> rows.getChildCount() == 3);
        click(again, R.id.btnResolveAll);
        waitUntil("all resolved", () -> rows.getChildCount() == 3
                && rows.getChildAt(1).findViewById(R.id.btnResolve).getVisibility() == View.GONE);
        assertEquals("All Notifications Resolved.", ShadowToast.getTextOfLatestToast());
        // Resolve-all reaches 62, which was still unread.
        assertEquals("1", status("62"));
        // another account's notification stays unread
        assertEquals("0", status("64"));
    }

    private static String badge(DashboardActivity dashboard) {
        TextView badge = dashboard.findViewById(R.id.notificationCount);
        // Gives "" while the badge is hidden, so a wait compares against a string and never
        // against null.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private String status(String id) {
        synchronized (server.state()) {
            return server.state().where("notifications", "id", id).get(0).optString("status");
        }
    }

    /**
     * Used where the target is a row View. Calls that pass an activity resolve to the inherited
     * click, since an Activity is not a View.
     */
    private static void click(View row, int id) {
        row.findViewById(id).performClick();
    }
}
