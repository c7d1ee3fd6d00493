/*
 * Shows the logged-in user's devices, each with a pair of switches for a power alert, and lets the
 * user change the alert one device at a time. onCreate wires up the toolbar, drawer and buttons,
 * then calls LoadList, which posts the session's id, regId and token to the server. The "data"
 * array in the reply goes through ArrangeData to ArrangeDataTask, which merges it into a copy of
 * ArrList on a background thread and swaps the copy in on the main thread before the adapter is
 * built or refreshed. A toggled switch calls changeStatus, and each of its outcomes reloads the
 * list. A status of "0" from either request stops the services and logs the user out. The drawer
 * items that open other screens, the back button and the back key first cancel the three tagged
 * requests and any running task.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields are shared by the request callbacks, ArrangeDataTask and the row adapter. The task
 * reads only its own copy of ArrList, made when the task is constructed.
 */
@SuppressWarnings({"deprecation", "unused", "ConstantConditions"})
public class PowerAlertActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
	View mProgressView;
	UserSessionManager session;
	// Only one toast is kept at a time. Every message cancels the previous toast before showing
	// its own, so rapid messages replace each other instead of queueing.
	Toast objToast;
	View btnRefresh;
	LinearLayout noPowerDeviceLayout,listPowerAlerts;
	TextView userNameDrawer;
	DrawerLayout navDrawer;
	NavigationView navigationView;
	// This is the list the adapter reads. It is refilled only in onPostExecute, so the adapter
	// never sees a half-merged list. Devices stay in it across refreshes and are matched again by
	// id.
	ArrayList<EnginePowerAlertListDevice> ArrList = new ArrayList<>();
	ListView deviceListView;
	// Created on the first non-empty result and then kept. Later results only call
	// notifyDataSetChanged, because the adapter already wraps this same ArrList.
	ArrayAdapter<EnginePowerAlertListDevice> adapter = null;
	private View btnBack;
	// Non-null while a merge is running. ArrangeData starts a task only when this is null.
	// Completion, both cancel callbacks and every cancel-and-leave path reset it to null.
	ArrangeDataTask objArrangeDataTask = null;
	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.power_alert_activity);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The networking client must be initialized before LoadList sends its first request at the
		// end of onCreate.
		AndroidNetworking.initialize(getApplicationContext());
		session = new UserSessionManager(getApplicationContext());
		navDrawer = findViewById(R.id.nav_drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		toggle.syncState();
		// The toggle still follows the drawer's state but shows no indicator icon in the toolbar.
		toggle.setDrawerIndicatorEnabled(false);
		navigationView = findViewById(R.id.nav_view);
		navDrawer.addDrawerListener(toggle);
		navigationView.setNavigationItemSelectedListener(this);
		userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
		userNameDrawer.setText(session.getKeyName());
		navigationView.setCheckedItem(R.id.nav_create_alerts);
		// The SOS drawer item is shown or hidden by the flag stored in the session.
		if(session.getKeySosCheck()) {
			navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
		}
		else {
			navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
		}
		btnBack = findViewById(R.id.backButton);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cancel all three tagged requests and the merge task before leaving, so none of
				// their callbacks update or reload this finishing screen.
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(PowerAlertActivity.this, CreateAlertsActivity.class);
				// CLEAR_TOP returns to an existing CreateAlertsActivity in the back stack instead
				// of stacking a new one on top of it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
		mProgressView = findViewById(R.id.progressBar);
		btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cancel any visible toast first, so repeated refresh taps show one message and
				// not a queue of them.
				if(objToast != null){
					objToast.cancel();
					objToast = null;
				}
				objToast = Toast.makeText(PowerAlertActivity.this, "Refreshing The Power Alert List.", Toast.LENGTH_SHORT);
				objToast.show();
				LoadList();
			}
		});
		noPowerDeviceLayout = findViewById(R.id.noPowerDeviceLayout);
		listPowerAlerts = findViewById(R.id.listPowerAlerts);
		deviceListView = findViewById(R.id.deviceListView);
		LoadList();
	}
	// Fetches the device list only when isOnline returns exactly 1. Otherwise only a toast is
	// shown, and the rows already on screen stay as they are. The refresh button is hidden until a
	// response or an error arrives.
	private void LoadList(){
		if(UtilityFunctions.isOnline(this) == 1){
			showProgress(true);
			AndroidNetworking.post(FindMyTrack.getPowerAlertList())
					.addBodyParameter("user_id", session.getKeyId())
					.addBodyParameter("regId", session.getKeyRegId())
					.addBodyParameter("token", session.getKeyToken())
					.doNotCacheResponse()
					.setTag("powerAlertList")
					.setPriority(Priority.IMMEDIATE)
					.build()
					.getAsJSONObject(new JSONObjectRequestListener() {
						@Override
						public void onResponse(JSONObject response) {
							// Progress is hidden here, but ArrangeDataTask.onPreExecute shows it
							// again until the merge finishes.
							showProgress(false);
							// jsonArray stays null after a null response, a status of "0", a
							// missing "data" key or any parse exception. A null array makes the
							// task return an unchanged copy of ArrList, so the screen keeps its
							// current rows.
							JSONArray jsonArray = null;
							if(response != null){
								try{
									// A status of "0" means the token has expired. Both services
									// are stopped, the session is logged out and the screen
									// finishes. ArrangeData still runs afterwards with a null
									// array.
									if(response.getString("status").equalsIgnoreCase("0")){
										if(objToast != null){
											objToast.cancel();
											objToast = null;
										}
										objToast = Toast.makeText(PowerAlertActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
										objToast.show();
										// The foreground service is stopped with stopService,
										// while the background service goes through
										// UtilityFunctions.stopProcess. Each step runs only if
										// isServiceRunning reports that service.
										if(UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())){
											Intent intent = new Intent(getBaseContext(), ForegroundService.class);
											stopService(intent);
										}
										if(UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())){
											UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
										}
										session.logoutUser();
										finish();
									}
									else{
										jsonArray = response.getJSONArray("data");
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}
							// Reached on every path through onResponse, so the empty-list layout
							// is always brought up to date.
							ArrangeData(jsonArray);
						}
						@Override
						public void onError(ANError e) {
							Log.d("powerAlertList","onResponse: "+e);
							showProgress(false);
							// A failed request still runs the task with null, so the current rows
							// are redrawn and the empty layout is shown if there are none.
							ArrangeData(null);
							if(objToast != null){
								objToast.cancel();
								objToast = null;
							}
							objToast = Toast.makeText(PowerAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
							objToast.show();
						}
					});
		}
		else{
			if(objToast != null){
				objToast.cancel();
				objToast = null;
			}
			objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
			objToast.show();
		}
	}
	// At most one merge runs at a time. A call made while a task is still running is dropped, and
	// its array is not queued. THREAD_POOL_EXECUTOR keeps the task from waiting behind other
	// AsyncTasks on the default serial executor.
	private void ArrangeData(JSONArray jsonArray){
		if(!(objArrangeDataTask != null)) {
			objArrangeDataTask = (ArrangeDataTask) new ArrangeDataTask(jsonArray).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// Linear search by device id, ignoring case, so "AB12" finds an entry stored as "ab12".
	// Returns null for a null or empty list, or when nothing matches. doInBackground calls it on
	// the task's copy, never on ArrList itself.
	public EnginePowerAlertListDevice getDevice(List<EnginePowerAlertListDevice> devices, String deviceId) {
		if(devices != null && !devices.isEmpty()){
			for (EnginePowerAlertListDevice listItem : devices) {
				if (listItem.getdeviceId().equalsIgnoreCase(deviceId))
					return listItem;
			}
			return null;
		} else{
			return null;
		}
	}
	// Posts one device's new alertValue, "ON" or "OFF", with the session credentials. Nothing is
	// sent when isOnline does not return 1. Status "1" shows a success toast. Any other status, a
	// null response, a parse exception or a network error shows an error toast. Every one of these
	// except status "0" then calls LoadList, so the switches are redrawn from the server's state.
	private void changeStatus(final String deviceId, final String alertValue){
		if(UtilityFunctions.isOnline(this) == 1){
			showProgress(true);
			AndroidNetworking.post(FindMyTrack.getChangePowerAlert())
					.addBodyParameter("user_id", session.getKeyId())
					.addBodyParameter("regId", session.getKeyRegId())
					.addBodyParameter("token", session.getKeyToken())
					.addBodyParameter("deviceId", deviceId)
					.addBodyParameter("alertValue", alertValue)
					.doNotCacheResponse()
					.setTag("changePowerAlert")
					.setPriority(Priority.IMMEDIATE)
					.build()
					.getAsJSONObject(new JSONObjectRequestListener() {
						@Override
						public void onResponse(JSONObject response) {
							showProgress(false);
							try{
								if (response != null){
									// Expired token: same shutdown and logout sequence as in
									// LoadList, with no reload because the screen finishes.
									if(response.getString("status").equalsIgnoreCase("0")){
										if(objToast != null){
											objToast.cancel();
											objToast = null;
										}
										objToast = Toast.makeText(PowerAlertActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
										objToast.show();
										if(UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())){
											Intent intent = new Intent(getBaseContext(), ForegroundService.class);
											stopService(intent);
										}
										if(UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())){
											UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
										}
										session.logoutUser();
										finish();
									}
									else if(response.getString("status").equalsIgnoreCase("1")){
										if(objToast != null){
											objToast.cancel();
											objToast = null;
										}
										objToast = Toast.makeText(PowerAlertActivity.this, "Changed Status Successfully.", Toast.LENGTH_SHORT);
										objToast.show();
										// Reload so the rows show what the server now stores for
										// this device.
										LoadList();
									}else{
										if(objToast != null){
											objToast.cancel();
											objToast = null;
										}
										objToast = Toast.makeText(PowerAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
										objToast.show();
										// Reloading after a rejected change puts the switch back
										// to the value the server still holds.
										LoadList();
									}
								}else{
									if(objToast != null){
										objToast.cancel();
										objToast = null;
									}
									objToast = Toast.makeText(PowerAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
									objToast.show();
									LoadList();
								}
							}catch (Exception e){
								// Covers a missing "status" key, among other parse failures. The
								// user sees the same error as a rejected change, and the list is
								// reloaded.
								e.printStackTrace();
								if(objToast != null){
									objToast.cancel();
									objToast = null;
								}
								objToast = Toast.makeText(PowerAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
								objToast.show();
								LoadList();
							}
						}
						@Override
						public void onError(ANError e) {
							Log.d("engineAlertList","onResponse: "+e);
							showProgress(false);
							if(objToast != null){
								objToast.cancel();
								objToast = null;
							}
							objToast = Toast.makeText(PowerAlertActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
							objToast.show();
							// Reload after a network error too, so a switch the user flipped does
							// not keep showing a change the server never received.
							LoadList();
						}
					});
		}
		else{
			if(objToast != null){
				objToast.cancel();
				objToast = null;
			}
			objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
			objToast.show();
		}
	}

	// The first back press only closes an open drawer. With the drawer closed, the platform's
	// default back handling runs.
	@Override
	public void onBackPressed() {
		if (navDrawer.isDrawerOpen(GravityCompat.START)) {
			navDrawer.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}
	// Each branch that opens another screen cancels the same three requests and the task, starts
	// its target with CLEAR_TOP and NEW_TASK, and finishes this screen. nav_sos and nav_help only
	// show popups and keep the screen. When offline, no item is acted on and the drawer stays
	// open. True is returned either way, which marks the tapped item as selected.
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		if(UtilityFunctions.isOnline(this) == 1){
			int id = item.getItemId();
			if (id == R.id.nav_dash) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, DashboardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_logged_devices) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, LoggedDevicesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_licenses) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, LicensesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_profile) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, MyProfileActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_settings) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_maps) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, MapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_list) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, com.selbemex.findmytrack.ListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_replay) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, ReplayActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (R.id.nav_share == id) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, ShareActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (R.id.nav_images == id) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, ImagesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (R.id.nav_create_alerts == id) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, CreateAlertsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_notifications) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, NotificationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (id == R.id.nav_sos) {
				// SOS and help open popups over this screen and leave all running requests and the
				// task alone.
				UtilityFunctions fun = new UtilityFunctions();
				fun.showPopUpSOS(this);
			}
			else if (R.id.nav_sos_manage == id) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				Intent intent = new Intent(this, SOSManageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else if (R.id.nav_help == id) {
				UtilityFunctions fun = new UtilityFunctions();
				fun.showPopUpInfo(this);
			}
			else if (R.id.nav_logout == id) {
				if(AndroidNetworking.isRequestRunning("logOut")){
					AndroidNetworking.cancel("logOut");
				}
				if(AndroidNetworking.isRequestRunning("powerAlertList")){
					AndroidNetworking.cancel("powerAlertList");
				}
				if(AndroidNetworking.isRequestRunning("changePowerAlert")){
					AndroidNetworking.cancel("changePowerAlert");
				}
				if(objArrangeDataTask != null) {
					objArrangeDataTask.cancel(true);
					objArrangeDataTask = null;
				}
				// The logout request and its follow-up are handled inside UtilityFunctions.LogOut.
				// This branch neither starts an activity nor finishes the screen itself.
				UtilityFunctions.LogOut(this, session);
			}
			// Runs after every item handled while online, including the two popup items.
			navDrawer.closeDrawer(GravityCompat.START);
		}
		else{
			if(objToast != null){
				objToast.cancel();
				objToast = null;
			}
			objToast = Toast.makeText(this, "No Connectivity!!!", Toast.LENGTH_SHORT);
			objToast.show();
		}
		return true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A back key release returns to the alerts screen; with the drawer open it only closes the
		// drawer.
		if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
			if(AndroidNetworking.isRequestRunning("logOut")){
				AndroidNetworking.cancel("logOut");
			}
			if(AndroidNetworking.isRequestRunning("powerAlertList")){
				AndroidNetworking.cancel("powerAlertList");
			}
			if(AndroidNetworking.isRequestRunning("changePowerAlert")){
				AndroidNetworking.cancel("changePowerAlert");
			}
			if(objArrangeDataTask != null) {
				objArrangeDataTask.cancel(true);
				objArrangeDataTask = null;
			}
			Intent intent = new Intent(this, CreateAlertsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			// Returning true consumes the key release, so the default back handling does not run
			// on top of this navigation.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	// Swaps the refresh button and the progress view, so a refresh cannot be tapped while a
	// request or merge is in progress.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// On API 13 and later the swap fades over the platform's short animation time.
			// Visibility is set before the fade and set again when the fade ends, using the show
			// value of this call.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
			btnRefresh.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// Older platforms switch visibility directly, with no animation.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	@Override
	protected void onDestroy() {
		// Shuts down the networking client first. A failure in FindMyTrack.deleteCache is only
		// logged, so super.onDestroy always runs.
		AndroidNetworking.shutDown();
		try {
			FindMyTrack.deleteCache(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	// Builds one row per entry of the list it is given, which is ArrList. Each row holds a
	// device's name, its id, and either two switches or two not-applicable labels.
	class alertArrayAdapter extends ArrayAdapter<EnginePowerAlertListDevice> {
		private Context context;
		private List<EnginePowerAlertListDevice> ArrList;
		public alertArrayAdapter(Context ctx, int viewResourceId, ArrayList<EnginePowerAlertListDevice> objects) {
			super(ctx, viewResourceId, objects);
			context = ctx;
			ArrList = objects;
		}

		@SuppressWarnings("deprecation")
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			// Final so both switch listeners capture the device shown in this row.
			final EnginePowerAlertListDevice Item = ArrList.get(position);
			LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// A new row is inflated on every call and convertView is ignored. Each row therefore
			// gets fresh listeners and never keeps one from an earlier position.
			@SuppressLint("ViewHolder") View v = inflater.inflate(R.layout.power_engine_alert_list, null);
			TextView vehName = v.findViewById(R.id.deviceNameTextView);
			TextView vehIMEI = v.findViewById(R.id.deviceIdTextView);
			TextView notApplicableOff = v.findViewById(R.id.notApplicableOff);
			TextView notApplicableOn = v.findViewById(R.id.notApplicableOn);
			final SwitchCompat statusOff = v.findViewById(R.id.statusOffButton);
			final SwitchCompat statusOn = v.findViewById(R.id.statusOnButton);
			// Alternating background: even positions use colorListV and odd ones use colorListV2.
			// For example, position 3 gets colorListV2.
			if(position%2 == 0) {
				v.setBackgroundResource(R.color.colorListV);
			}
			else{
				v.setBackgroundResource(R.color.colorListV2);
			}
			vehName.setText(String.valueOf(Item.getdeviceName()));
			vehIMEI.setText(String.valueOf(Item.getdeviceId()));
			// The switches appear only when the applicable value is "1". Any other value,
			// including the text "null" for a missing value, shows the two not-applicable labels
			// instead.
			if(String.valueOf(Item.getCheckApplicable()).equalsIgnoreCase("1")){
				notApplicableOff.setVisibility(View.GONE);
				notApplicableOn.setVisibility(View.GONE);
				statusOff.setVisibility(View.VISIBLE);
				statusOn.setVisibility(View.VISIBLE);
				// The stored states are compared ignoring case, which matches the "ON" and "OFF"
				// strings the task writes.
				if(String.valueOf(Item.getStatusOn()).equalsIgnoreCase("on")){
					statusOn.setChecked(true);
				}
				else{
					statusOn.setChecked(false);
				}
				if(String.valueOf(Item.getStatusOff()).equalsIgnoreCase("on")){
					statusOff.setChecked(true);
				}
				else{
					statusOff.setChecked(false);
				}
			}
			else{
				notApplicableOff.setVisibility(View.VISIBLE);
				notApplicableOn.setVisibility(View.VISIBLE);
				statusOff.setVisibility(View.GONE);
				statusOn.setVisibility(View.GONE);
			}
			// The listeners are attached after setChecked, so restoring the stored state while
			// binding does not send a request.
			statusOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if(UtilityFunctions.isOnline(PowerAlertActivity.this) == 1){
						// The switch is disabled for 2000 ms to block repeated toggles while the
						// request is still in flight.
						statusOff.setEnabled(false);
						statusOff.postDelayed(new Runnable() {
							@Override
							public void run() {
								statusOff.setEnabled(true);
							}
						}, 2000);
						changeStatus(Item.getdeviceId(),"OFF");
					}
					else{
						if(objToast != null){
							objToast.cancel();
							objToast = null;
						}
						objToast = Toast.makeText(PowerAlertActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
						objToast.show();
					}
				}
			});
			statusOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if(UtilityFunctions.isOnline(PowerAlertActivity.this) == 1){
						statusOn.setEnabled(false);
						statusOn.postDelayed(new Runnable() {
							@Override
							public void run() {
								statusOn.setEnabled(true);
							}
						}, 2000);
						changeStatus(Item.getdeviceId(),"ON");
					}
					else{
						if(objToast != null){
							objToast.cancel();
							objToast = null;
						}
						objToast = Toast.makeText(PowerAlertActivity.this, "No Connectivity!!!", Toast.LENGTH_SHORT);
						objToast.show();
					}
				}
			});
			return v;
		}
	}

	// Merges a server array into a copy of ArrList on a worker thread and hands the copy back for
	// the main thread to swap in.
	@SuppressWarnings("deprecation")
	private class ArrangeDataTask extends AsyncTask<Void, Void, ArrayList<EnginePowerAlertListDevice>> {
		JSONObject json;
		JSONArray jsonArray = null;
		CommonAPIFunctions objCOAPIFunction;
		UserSessionManager session;
		/**
		 * This shallow copy is made when the task is constructed, so the background loop never
		 * adds to the list the adapter is reading.
		 */
		ArrayList<EnginePowerAlertListDevice> rows = new ArrayList<>(ArrList);
		ArrangeDataTask(JSONArray json) {
			jsonArray = json;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows progress again, because LoadList's callback hid it just before starting this
			// task.
			showProgress(true);
		}

		@Override
		protected ArrayList<EnginePowerAlertListDevice> doInBackground(Void... params) {
			try {
				if(jsonArray != null){
					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.getJSONObject(i);
						// Elements with at most one key are skipped.
						if (json != null && json.length() > 1) {
							try {
								// getString throws when a key is missing. The inner catch then
								// skips only that element, and the loop goes on to the next one.
								if(json.getString("deviceId") != null && !json.getString("deviceId").equalsIgnoreCase("")) {
									EnginePowerAlertListDevice object = getDevice(rows, json.getString("deviceId"));
									if (object == null) {
										// A new device gets the same alertValue mapping as the
										// update branch below, passed to the constructor after its
										// id, its vehicleName and its powApplicable value.
										if(json.getString("alertValue") != null && !json.getString("alertValue").equalsIgnoreCase("") && !json.getString("alertValue").equalsIgnoreCase("null")){
											if(json.getString("alertValue").equalsIgnoreCase("on")){
												rows.add(new EnginePowerAlertListDevice(json.getString("deviceId"),json.getString("vehicleName"), json.getString("powApplicable"), "ON", "OFF"));
											}
											else{
												rows.add(new EnginePowerAlertListDevice(json.getString("deviceId"),json.getString("vehicleName"), json.getString("powApplicable"), "OFF", "ON"));
											}
										}
										else{
											rows.add(new EnginePowerAlertListDevice(json.getString("deviceId"),json.getString("vehicleName"), json.getString("powApplicable"), "OFF", "OFF"));
										}
									} else {
										// An existing device is updated in place: its
										// applicability and its switch states change, but its name
										// stays as first received. Devices missing from later
										// responses stay in the list.
										object.setCheckApplicable(json.getString("powApplicable"));
										// Mapping: "on" (any case) sets statusOn to ON and
										// statusOff to OFF. Any other non-empty value, such as
										// "off", sets statusOn to OFF and statusOff to ON. An
										// empty value or "null" sets both to OFF.
										if(json.getString("alertValue") != null && !json.getString("alertValue").equalsIgnoreCase("") && !json.getString("alertValue").equalsIgnoreCase("null")){
											if(json.getString("alertValue").equalsIgnoreCase("on")){
												object.setStatusOn("ON");
												object.setStatusOff("OFF");
											}
											else{
												object.setStatusOff("ON");
												object.setStatusOn("OFF");
											}
										}
										else{
											object.setStatusOff("OFF");
											object.setStatusOn("OFF");
										}
									}
								}
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					}
				}
				// The copy is returned on success and on failure and moved into ArrList on the main
				// thread. After a failure it holds the devices merged up to that point.
				return rows;
			} catch (Exception e) {
				// Reached when, for example, an array element is not a JSON object. The loop stops
				// at that element, and the devices merged before it are kept.
				e.printStackTrace();
			}
			return rows;
		}

		@Override
		protected void onPostExecute(ArrayList<EnginePowerAlertListDevice> result) {
			super.onPostExecute(result);
			// Cleared first so ArrangeData can start the next merge.
			objArrangeDataTask = null;
			ArrList.clear();
			// Copies the result back into ArrList, the instance the adapter already holds, instead
			// of assigning a new list.
			ArrList.addAll(result);
			if(!ArrList.isEmpty()){
				try {
					if (adapter == null) {
						// Built only once, around ArrList itself, so later results need just
						// notifyDataSetChanged.
						adapter = new alertArrayAdapter(getBaseContext(), 0, ArrList);
						deviceListView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					listPowerAlerts.setVisibility(View.VISIBLE);
					noPowerDeviceLayout.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				// No devices at all, from the server or from earlier loads, shows the empty-state
				// layout instead of the list.
				listPowerAlerts.setVisibility(View.GONE);
				noPowerDeviceLayout.setVisibility(View.VISIBLE);
			}
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			objArrangeDataTask = null;
			showProgress(false);
		}

		@Override
		protected void onCancelled(ArrayList<EnginePowerAlertListDevice> result) {
			// AsyncTask's own onCancelled(result) calls the no-argument onCancelled, so on
			// cancellation both overrides run and each hides progress.
			super.onCancelled(result);
			showProgress(false);
			objArrangeDataTask = null;
		}
	}
}
