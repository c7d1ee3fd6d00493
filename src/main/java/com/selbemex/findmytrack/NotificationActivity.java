/*
 * Shows the user's notifications in a plain LinearLayout and lets them be resolved one at a time
 * or all at once. LoadNotifications posts the session's user id, registration id and token, then
 * passes the JSON answer, or null on a network error, to ArrangeData. ArrangeData rebuilds the
 * rows from scratch and switches the list, the empty text and the resolve-all button by row count.
 * Both resolve calls share one listener class, which reloads the whole list on success. A "0"
 * status from either endpoint counts as an expired token: services stop, the session is logged out
 * and the screen closes.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends DrawerActivity {

    View btnResolveAll;
    LinearLayout notificationListView;
    View noNotificationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDrawer(R.layout.notification_activity, R.id.nav_notifications, "Notifications");

        noNotificationText = findViewById(R.id.noNotificationText);
        notificationListView = findViewById(R.id.notificationListView);
        btnResolveAll = findViewById(R.id.btnResolveAll);
        btnResolveAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ResolveAllNotification();
            }
        });

        // Loaded once here; later refreshes come only from a successful resolve.
        LoadNotifications();
    }

    private void LoadNotifications() {
        // When offline nothing is cleared, so any rows already shown stay.
        if (UtilityFunctions.isOnline(NotificationActivity.this) == 1) {
            AndroidNetworking.post(FindMyTrack.getNotificationAll())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .doNotCacheResponse()
                    .setTag("notificationList")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            ArrangeData(response);
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d("notificationList", "onError: " + anError);
                            // Passing null still runs ArrangeData's cleanup, so a failed load
                            // shows the empty state instead of stale rows.
                            ArrangeData(null);
                            showToast("Error Occured!!! Please Try Again later.");
                        }
                    });
        } else {
            showToast("No Connectivity!!!");
        }
    }

    // Answer: {"status":"1","data":[{"id","title","message","date","status"}]}, status "1" = resolved.
    private void ArrangeData(JSONObject objJSON) {
        // Clearing first makes every load a full rebuild, so the visibility switch below reflects
        // only this answer.
        notificationListView.removeAllViews();
        try {
            if (objJSON != null) {
                if (objJSON.getString("status").equalsIgnoreCase("1")) {
                    JSONArray arrayNotification = objJSON.getJSONArray("data");
                    for (int i = 0; i < arrayNotification.length(); i++) {
                        // A row missing a field is skipped and the rest still appear; addView is
                        // addRow's last step, so a half-built row is never added.
                        try {
                            addRow(arrayNotification.getJSONObject(i), i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (objJSON.getString("status").equalsIgnoreCase("0")) {
                    // A status other than "1" or "0" adds nothing and falls through to the empty
                    // state.
                    TokenExpired();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Decided by the rows actually added, not by the array length, so an answer whose rows all
        // failed shows the empty text.
        if (notificationListView.getChildCount() > 0) {
            notificationListView.setVisibility(View.VISIBLE);
            noNotificationText.setVisibility(View.GONE);
            btnResolveAll.setVisibility(View.VISIBLE);
        } else {
            notificationListView.setVisibility(View.GONE);
            noNotificationText.setVisibility(View.VISIBLE);
            btnResolveAll.setVisibility(View.GONE);
        }
    }

    private void addRow(JSONObject objNotification, int position) throws Exception {
        // Final so the click listener below can capture it.
        final String notificationId = objNotification.getString("id");
        // Inflated against the list with attachToRoot false, so the list's layout params apply
        // while addView attaches the row.
        View rowView = LayoutInflater.from(NotificationActivity.this).inflate(R.layout.notification_item, notificationListView, false);
        TextView title = rowView.findViewById(R.id.notificationTitle);
        TextView message = rowView.findViewById(R.id.notificationMessage);
        TextView date = rowView.findViewById(R.id.notificationDate);
        Button btnResolve = rowView.findViewById(R.id.btnResolve);
        title.setText(objNotification.getString("title"));
        message.setText(objNotification.getString("message"));
        date.setText(UtilityFunctions.getDateTime12hr(objNotification.getString("date")));
        // The stripe follows the server index, so when a row is skipped its neighbours can share a
        // colour: rows 0 and 2 are both colorListV.
        if (position % 2 == 0)
            rowView.setBackgroundResource(R.color.colorListV);
        else
            rowView.setBackgroundResource(R.color.colorListV2);
        // Resolved rows get no listener; only rows whose status is not "1" can be resolved.
        if (objNotification.getString("status").equalsIgnoreCase("1")) {
            btnResolve.setVisibility(View.GONE);
        } else {
            btnResolve.setVisibility(View.VISIBLE);
            btnResolve.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ResolveNotification(notificationId);
                }
            });
        }
        notificationListView.addView(rowView);
    }

    private void ResolveNotification(String notificationId) {
        if (UtilityFunctions.isOnline(NotificationActivity.this) == 1) {
            // Uses the same tag as resolve-all, so cancelRequests stops either one with a single
            // cancel.
            AndroidNetworking.post(FindMyTrack.getModifyNotification())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("id", notificationId)
                    .doNotCacheResponse()
                    .setTag("resolveNotification")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new ResolveListener("Notification Resolved."));
        } else {
            showToast("No Connectivity!!!");
        }
    }

    private void ResolveAllNotification() {
        if (UtilityFunctions.isOnline(NotificationActivity.this) == 1) {
            AndroidNetworking.post(FindMyTrack.getResolvedAllNotification())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .doNotCacheResponse()
                    .setTag("resolveNotification")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new ResolveListener("All Notifications Resolved."));
        } else {
            showToast("No Connectivity!!!");
        }
    }

    // Answer: {"status"}: "1" done (list reloaded), "0" token expired.
    private class ResolveListener implements JSONObjectRequestListener {
        String successText;

        ResolveListener(String successText) {
            this.successText = successText;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getString("status").equalsIgnoreCase("1")) {
                    showToast(successText);
                    // Success reloads the whole list instead of editing the tapped row, so the
                    // screen then matches the server.
                    LoadNotifications();
                } else if (response.getString("status").equalsIgnoreCase("0")) {
                    TokenExpired();
                } else {
                    showToast("Error Occurred. Please Try Again Later.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast("Error Occurred. Please Try Again Later.");
            }
        }

        @Override
        public void onError(ANError anError) {
            Log.d("resolveNotification", "onError: " + anError);
            // A network error leaves the list as it was and reloads nothing.
            showToast("Error Occured!!! Please Try Again later.");
        }
    }

    private void TokenExpired() {
        showToast("Token Is Expired!!!");
        // Services stop before logoutUser, each only when isServiceRunning reports it: the
        // foreground one through stopService, the background one through stopProcess.
        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
            stopService(new Intent(getBaseContext(), ForegroundService.class));
        }
        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
        }
        session.logoutUser();
        // Only closes this screen; no other screen is started here.
        finish();
    }

    @Override
    protected void cancelRequests() {
        super.cancelRequests();
        // Runs after the base cleanup and cancels only tags that are still running.
        if (AndroidNetworking.isRequestRunning("notificationList")) {
            AndroidNetworking.cancel("notificationList");
        }
        if (AndroidNetworking.isRequestRunning("resolveNotification")) {
            AndroidNetworking.cancel("resolveNotification");
        }
    }
}
