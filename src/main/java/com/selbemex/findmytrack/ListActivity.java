/*
 * Drawer screen that lists the user's vehicles under group headings. LoadVehicleList allows only
 * one LoadVehicleListTask at a time. The task fetches through
 * CommonAPIFunctions.getcurrentLocationAll on a pool thread and builds new group lists.
 * onPostExecute swaps those lists into ArrGroupName and ArrGroupVehicles only on status "1", then
 * ShowList redraws the rows. A status "0" answer logs the user out instead. Each row with an
 * active licence gets buttons that open a vehicle screen through openVehicleScreen. cancelRequests
 * is overridden so that leaving the screen also cancels a running load.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends DrawerActivity {

    View btnRefresh;
    View mProgressView;
    View noVehicleText;
    LinearLayout vehicleListView;
    LoadVehicleListTask objLoadVehicleList;
    /**
     * Parallel lists: index g of ArrGroupName heads the vehicles at index g of ArrGroupVehicles.
     * Both start empty, so ShowList shows the no-vehicle text until a load succeeds, and a failed
     * load keeps the previous lists.
     */
    ArrayList<String> ArrGroupName = new ArrayList<>();
    ArrayList<ArrayList<Vehicle>> ArrGroupVehicles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDrawer(R.layout.list_activity, R.id.nav_list, "List");

        mProgressView = findViewById(R.id.progressBar);
        noVehicleText = findViewById(R.id.noVehicleText);
        vehicleListView = findViewById(R.id.vehicleListView);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This toast appears even when a load is already running, in which case
                // LoadVehicleList does nothing.
                showToast("Refreshing The Vehicle List.");
                LoadVehicleList(true);
            }
        });

        LoadVehicleList(false);
    }

    // polling false may answer from the vehicle list cached in the session, true always asks the server.
    private void LoadVehicleList(boolean polling) {
        // A non-null task means a load is in flight. The field is cleared in onPostExecute,
        // onCancelled and cancelRequests, so a tap during a load is dropped rather than starting a
        // second request.
        if (objLoadVehicleList != null)
            return;
        // Offline, nothing starts and the current rows stay. THREAD_POOL_EXECUTOR lets the task
        // run beside other AsyncTasks instead of waiting in the serial queue.
        if (UtilityFunctions.isOnline(ListActivity.this) == 1)
            objLoadVehicleList = (LoadVehicleListTask) new LoadVehicleListTask(polling).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToast("No Connectivity!!!");
    }

    /**
     * Reads /currentLocationAll and groups the vehicles as MapActivity does: one entry per "group",
     * all "noGroup" devices as UNGROUPED, and every device whose licenceStatus is not "1" in EXPIRED
     * at the top.
     */
    private class LoadVehicleListTask extends AsyncTask<Void, Void, JSONObject> {
        boolean polling;
        /**
         * Built on the pool thread and handed to the activity only in onPostExecute, so the shown
         * lists are never half replaced while the task is still reading.
         */
        ArrayList<String> groupNames = new ArrayList<>();
        ArrayList<ArrayList<Vehicle>> groupVehicles = new ArrayList<>();
        /**
         * Shared by every call to addDevices, so it gathers expired vehicles from all groups and
         * from noGroup into one list.
         */
        ArrayList<Vehicle> expired = new ArrayList<>();
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());

        LoadVehicleListTask(boolean polling) {
            this.polling = polling;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner and hides the refresh button until onPostExecute or onCancelled
            // runs.
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject json = objCOAPIFunction.getcurrentLocationAll(polling);
            try {
                // The length test rejects an empty data string before it is read as an object. An
                // exception partway through leaves the groups already added, and onPostExecute
                // still publishes them when status is "1".
                if (json != null && json.getString("status").equalsIgnoreCase("1") && json.getString("data").length() > 0) {
                    JSONObject mainData = json.getJSONObject("data");
                    if (!mainData.isNull("group")) {
                        JSONArray arrGroup = mainData.getJSONArray("group");
                        for (int i = 0; i < arrGroup.length(); i++) {
                            JSONObject objGroup = arrGroup.getJSONObject(i);
                            ArrayList<Vehicle> vehicles = new ArrayList<>();
                            // A group without devices still gets its name with an empty list.
                            // ShowList draws nothing for it, because headings are drawn only on a
                            // group's first row.
                            if (!objGroup.isNull("devices"))
                                addDevices(objGroup.getJSONArray("devices"), vehicles);
                            groupNames.add(objGroup.getString("groupname"));
                            groupVehicles.add(vehicles);
                        }
                    }
                    // All noGroup entries merge into one UNGROUPED list. For example, two entries
                    // with 2 and 3 licensed devices give one UNGROUPED group of 5.
                    if (!mainData.isNull("noGroup")) {
                        JSONArray arrNoGroup = mainData.getJSONArray("noGroup");
                        ArrayList<Vehicle> vehicles = new ArrayList<>();
                        for (int i = 0; i < arrNoGroup.length(); i++) {
                            JSONObject objGroup = arrNoGroup.getJSONObject(i);
                            if (!objGroup.isNull("devices"))
                                addDevices(objGroup.getJSONArray("devices"), vehicles);
                        }
                        groupNames.add("UNGROUPED");
                        groupVehicles.add(vehicles);
                    }
                    // Inserted at index 0 of both lists after all groups are read, so EXPIRED
                    // comes first and the indices still line up.
                    if (!expired.isEmpty()) {
                        groupNames.add(0, "EXPIRED");
                        groupVehicles.add(0, expired);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        private void addDevices(JSONArray arrData, ArrayList<Vehicle> vehicles) throws Exception {
            for (int a = 0; a < arrData.length(); a++) {
                JSONObject objVehicle = arrData.getJSONObject(a);
                // Entries with fewer than two keys are skipped.
                if (objVehicle != null && objVehicle.length() > 1) {
                    try {
                        // packetDate holds a JSON object encoded as a string, so it is parsed
                        // separately to read stringago and date.
                        JSONObject packetDate = new JSONObject(objVehicle.getString("packetDate"));
                        Vehicle vehicle = new Vehicle(objVehicle.getString("deviceId"), objVehicle.getString("deviceName"), objVehicle.getString("vehicleType"), objVehicle.getString("userMode"), objVehicle.getString("latitude"), objVehicle.getString("longitude"), objVehicle.getString("direction"), objVehicle.getString("speed"), "", objVehicle.getString("accStatus"), packetDate.getString("stringago"), packetDate.getString("date"), objVehicle.getString("howLong"), objVehicle.getString("batteryStatus"), objVehicle.getString("gsmStrength"), objVehicle.getDouble("distance"), objVehicle.getString("licenceStatus"), objVehicle.getString("startDate"), objVehicle.getString("expiryDate"));
                        // Licensed vehicles go to the group being built, and every other status
                        // goes to expired, so an expired vehicle never also appears under its own
                        // group.
                        if (vehicle.getLicenceStatus().equalsIgnoreCase("1"))
                            vehicles.add(vehicle);
                        else
                            expired.add(vehicle);
                    } catch (Exception e) {
                        // A vehicle missing any field, or with a non-numeric distance, is printed
                        // and skipped without stopping the rest of the array.
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // Cleared first, so a later refresh can start even if the handling below throws.
            objLoadVehicleList = null;
            showProgress(false);
            try {
                // Token rejected: stops the foreground service and the background process, turns
                // off uploading, logs out and closes this screen, returning before any list is
                // drawn.
                if (json != null && json.getString("status").equalsIgnoreCase("0")) {
                    showToast("Token Is Expired!!!");
                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                        stopService(new Intent(getBaseContext(), ForegroundService.class));
                    }
                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                        UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                    }
                    session.setUploadToServerFore(false);
                    session.logoutUser();
                    finish();
                    return;
                }
                // Only a status "1" answer replaces the shown data. A null answer or any other
                // status redraws the previous lists.
                if (json != null && json.getString("status").equalsIgnoreCase("1")) {
                    ArrGroupName = groupNames;
                    ArrGroupVehicles = groupVehicles;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a failed load, so the rows always match the stored lists.
            ShowList();
        }

        @Override
        protected void onCancelled() {
            // Leaves both stored lists untouched; only the field and the spinner are reset.
            super.onCancelled();
            objLoadVehicleList = null;
            showProgress(false);
        }
    }

    /**
     * Rebuilds every row from scratch. The row counter runs across all groups to alternate
     * colours: groups of 2 and 3 vehicles give rows 0 to 4, so the second group starts on row 2
     * with colorListV.
     */
    private void ShowList() {
        vehicleListView.removeAllViews();
        int row = 0;
        for (int g = 0; g < ArrGroupName.size(); g++) {
            ArrayList<Vehicle> vehicles = ArrGroupVehicles.get(g);
            for (int v = 0; v < vehicles.size(); v++) {
                View rowView = LayoutInflater.from(ListActivity.this).inflate(R.layout.list_item, vehicleListView, false);
                // Only the first row of each group shows the group name.
                if (v == 0) {
                    TextView groupName = rowView.findViewById(R.id.groupName);
                    groupName.setText(ArrGroupName.get(g));
                    groupName.setVisibility(View.VISIBLE);
                }
                fillRow(rowView, vehicles.get(v), row);
                vehicleListView.addView(rowView);
                row++;
            }
        }
        // The no-vehicle text appears whenever no row was drawn, even if empty groups exist.
        if (row == 0) {
            vehicleListView.setVisibility(View.GONE);
            noVehicleText.setVisibility(View.VISIBLE);
        } else {
            vehicleListView.setVisibility(View.VISIBLE);
            noVehicleText.setVisibility(View.GONE);
        }
    }

    // As on the map, only a vehicle with licenceStatus "1" gets actions; any other shows its expiry.
    private void fillRow(View rowView, final Vehicle vehicle, int row) {
        View vehicleRow = rowView.findViewById(R.id.vehicleRow);
        TextView name = rowView.findViewById(R.id.name);
        TextView lastUpdate = rowView.findViewById(R.id.lastUpdate);
        TextView expiredText = rowView.findViewById(R.id.expiredText);
        View actionButtons = rowView.findViewById(R.id.actionButtons);
        if (row % 2 == 0)
            vehicleRow.setBackgroundResource(R.color.colorListV);
        else
            vehicleRow.setBackgroundResource(R.color.colorListV2);
        name.setText("NAME: " + vehicle.getdeviceName());
        // Any status other than "1" gets no buttons, so an expired vehicle cannot be opened from
        // here.
        if (vehicle.getLicenceStatus().equalsIgnoreCase("1")) {
            lastUpdate.setText("LAST UPDATE: " + vehicle.gettimeAgo());
            lastUpdate.setVisibility(View.VISIBLE);
            expiredText.setVisibility(View.GONE);
            actionButtons.setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openVehicleScreen(MapActivity.class, vehicle);
                }
            });
            rowView.findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openVehicleScreen(ReplayActivity.class, vehicle);
                }
            });
            rowView.findViewById(R.id.btnFastFence).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openVehicleScreen(FastFenceActivity.class, vehicle);
                }
            });
            rowView.findViewById(R.id.btnLiveTrack).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openVehicleScreen(LiveTrackActivity.class, vehicle);
                }
            });
            rowView.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openVehicleScreen(ShareActivity.class, vehicle);
                }
            });
        } else {
            lastUpdate.setVisibility(View.GONE);
            expiredText.setText("LICENCE EXPIRED ON : " + vehicle.getExpiryDate());
            expiredText.setVisibility(View.VISIBLE);
            actionButtons.setVisibility(View.GONE);
        }
    }

    // "last" = "list" brings each of these screens back here; Map, Replay and FastFence read
    // deviceId, LiveTrack deviceId/deviceName/vehicleType, Share deviceName.
    private void openVehicleScreen(Class<?> screen, Vehicle vehicle) {
        // Stops a running load before leaving.
        cancelRequests();
        Intent intent = new Intent(ListActivity.this, screen);
        intent.putExtra("last", "list");
        intent.putExtra("deviceId", String.valueOf(vehicle.getdeviceId()));
        intent.putExtra("deviceName", String.valueOf(vehicle.getdeviceName()));
        intent.putExtra("vehicleType", String.valueOf(vehicle.getvehicleType()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Spinner and refresh button swap, so refresh cannot be tapped while it is hidden.
     */
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void cancelRequests() {
        super.cancelRequests();
        if (objLoadVehicleList != null) {
            objLoadVehicleList.cancel(true);
            objLoadVehicleList = null;
        }
    }
}
