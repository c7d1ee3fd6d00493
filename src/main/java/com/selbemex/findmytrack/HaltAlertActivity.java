/*
 * Shows the signed-in user's devices with their halt-alert setting and lets the user turn each
 * alert on, with a time, or off. LoadList starts LoadAlertList on a background executor. It
 * fetches the halt list, merges it into a copy of ArrList, and on the UI thread refills ArrList
 * and refreshes the list adapter. Toggling a row's switch starts ChangeStatusHalt, which sends the
 * device id and time and then reloads the list. The three task fields are shared state: a null
 * field means no such task is running, and every exit path cancels and nulls all three before
 * starting another screen.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HaltAlertActivity extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Supplies the drawer's user name and the SOS visibility flag, and is used for the local
	 * logout in LogOut's error path.
	 */
	UserSessionManager session;
	DrawerLayout navDrawer;
	NavigationView navigationView;
	TextView userNameDrawer;

	/**
	 * Non-null only while a load is running; LoadList refuses to start a second load until
	 * onPostExecute or onCancelled resets it to null.
	 */
	LoadAlertList taskLoadAlertList = null;
	LogOutTask objLogOutTask;
	/**
	 * Holds the most recently started status change; the row switch listener overwrites it on each
	 * toggle.
	 */
	public ChangeStatusHalt objChangeStatus;
	private View btnBack;
	View mProgressView, btnRefresh;
	LinearLayout noHaltDeviceLayout, listHaltAlerts;
	ListView deviceListView;

	/**
	 * Created lazily on the first non-empty load; later loads only call notifyDataSetChanged on
	 * it.
	 */
	ArrayAdapter<HaltNoConnectionDevice> adapter = null;
	/**
	 * Backing list handed to the adapter; loads replace its contents in place rather than
	 * assigning a new list, so the adapter keeps showing this same object.
	 */
	ArrayList<HaltNoConnectionDevice> ArrList = new ArrayList<HaltNoConnectionDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.halt_alert_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		session = new UserSessionManager(getApplicationContext());

		navDrawer = findViewById(R.id.nav_drawer_layout);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
				navDrawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawerToggle.syncState();
		// The toggle is synced and registered as a drawer listener, but with its indicator
		// disabled the toolbar shows no drawer icon.
		drawerToggle.setDrawerIndicatorEnabled(false);

		navigationView = findViewById(R.id.nav_view);
		navDrawer.addDrawerListener(drawerToggle);
		navigationView.setNavigationItemSelectedListener(this);
		userNameDrawer = findViewById(R.id.nav_drawer_layout)
				.findViewById(R.id.userNameDrawer);
		userNameDrawer.setText(session.getKeyName());
		// Highlights the create-alerts entry as the current drawer section.
		navigationView.setCheckedItem(R.id.nav_create_alerts);

		// The SOS entry is shown only when the session's SOS flag is set.
		if (session.getKeySosCheck()) {
			navigationView.getMenu().findItem(R.id.nav_sos)
					.setVisible(true);
		} else {
			navigationView.getMenu().findItem(R.id.nav_sos)
					.setVisible(false);
		}

		btnBack = findViewById(R.id.backButton);

		// Cancelling all three tasks before leaving makes each run its onCancelled cleanup instead
		// of onPostExecute, so no reload or logout follows the move to another screen.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				// Start alert List Page
				Intent i = new Intent(HaltAlertActivity.this,
						CreateAlertsActivity.class);
				// With CLEAR_TOP, an existing CreateAlertsActivity in the stack has the activities
				// above it removed, and finish() removes this one in any case.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();

			}
		});

		mProgressView = findViewById(R.id.progressBar);

		btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(getBaseContext(),
						"Refreshing The Halt Alert List.", Toast.LENGTH_SHORT)
						.show();

				// The toast shows on every tap, but LoadList returns at once while a load is still
				// running, so only one request is in flight.
				LoadList();
			}
		});

		noHaltDeviceLayout = findViewById(R.id.noHaltDeviceLayout);
		listHaltAlerts = findViewById(R.id.listHaltAlerts);
		deviceListView = findViewById(R.id.deviceListView);

		// When offline at start, no load runs and both list layouts keep whatever visibility the
		// layout file gives them.
		if (isOnline()) {
			LoadList();
		} else {
			Toast.makeText(getBaseContext(), "No Connectivity!!!",
					Toast.LENGTH_SHORT).show();
		}

	}

	// Load the list of Halt Alert Device
	private void LoadList() {
		// Guard that keeps at most one LoadAlertList alive; the field is reset in the task's
		// completion and cancel callbacks.
		if (taskLoadAlertList != null) {
			return;
		}
		taskLoadAlertList = new LoadAlertList();
		// The thread-pool executor lets this load run alongside a ChangeStatusHalt or LogOutTask
		// instead of waiting behind them on the serial default executor.
		taskLoadAlertList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Get Halt Device Object
	public HaltNoConnectionDevice getDevice(List<HaltNoConnectionDevice> devices, String deviceId) {
		// Linear scan that returns the first entry whose id equals deviceId, or null for a null or
		// empty list or when nothing matches. For example, ids [A, B] with deviceId B return the
		// second entry.
		if (devices != null && !devices.isEmpty()) {
			for (final HaltNoConnectionDevice obj : devices) {
				if (obj.getdeviceId().equals(deviceId)) {
					return obj;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	// Handle back button press based on drawer open/close status
	@Override
	public void onBackPressed() {
		// The first back press only closes an open drawer; otherwise default back handling
		// applies.
		if (navDrawer.isDrawerOpen(GravityCompat.START))
			navDrawer.closeDrawer(GravityCompat.START);
		else {
			super.onBackPressed();
		}
	}

	// Open selected page accordingly on clicking nav drawer items
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// Offline, no branch runs: the drawer stays open, a toast is shown, and true is still
		// returned.
		if (isOnline()) {
			int id = item.getItemId();
			// Each navigation branch below follows the same order: cancel all three tasks, start
			// the target screen with CLEAR_TOP and NEW_TASK, then finish this activity.
			if (id == R.id.nav_dash) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						DashboardActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

				finish();
			} else if (id == R.id.nav_logged_devices) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						LoggedDevicesActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (id == R.id.nav_licenses) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						LicensesActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();

			} else if (id == R.id.nav_profile) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						MyProfileActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (id == R.id.nav_settings) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						SettingsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (id == R.id.nav_maps) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						MapActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();

			} else if (id == R.id.nav_list) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						ListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (id == R.id.nav_replay) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						ReplayActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (R.id.nav_share == id) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				// Start share page
				Intent i = new Intent(HaltAlertActivity.this,
						ShareActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (R.id.nav_images == id) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				// Start Images page
				Intent i = new Intent(HaltAlertActivity.this,
						ImagesActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (R.id.nav_create_alerts == id) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				// Start Create Alerts page
				Intent i = new Intent(HaltAlertActivity.this,
						CreateAlertsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (id == R.id.nav_notifications) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				Intent i = new Intent(HaltAlertActivity.this,
						NotificationActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (id == R.id.nav_sos) {

				// The SOS and help entries only open popups, so this activity and any running task
				// keep going.
				UtilityFunctions objUtilityFunctions = new UtilityFunctions();

				objUtilityFunctions.showPopUpSOS(HaltAlertActivity.this);

			} else if (R.id.nav_sos_manage == id) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				// Start SOS manage page
				Intent i = new Intent(HaltAlertActivity.this,
						SOSManageActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else if (R.id.nav_help == id) {

				UtilityFunctions objUtilityFunctions = new UtilityFunctions();

				objUtilityFunctions.showPopUpInfo(HaltAlertActivity.this);

			} else if (R.id.nav_logout == id) {
				if (objChangeStatus != null) {
					objChangeStatus.cancel(true);
					objChangeStatus = null;
				}
				if (taskLoadAlertList != null) {
					taskLoadAlertList.cancel(true);
					taskLoadAlertList = null;
				}
				if (objLogOutTask != null) {
					objLogOutTask.cancel(true);
					objLogOutTask = null;
				}
				// The tasks are cancelled first so a running load cannot finish after the logout
				// starts.
				LogOut();
			}

			// Reached for every online selection, including the popup entries, so the drawer
			// always closes.
			navDrawer.closeDrawer(GravityCompat.START);
		} else {
			Toast.makeText(getBaseContext(), "No Connectivity!!!",
					Toast.LENGTH_SHORT).show();
		}
		// Returning true marks the selected item as handled.
		return true;
	}

	// To check whether device is connected to internet or not
	protected boolean isOnline() {
		// A network that is still connecting counts as online; no active network means offline.
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		if (activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	// Process the onclick operation of hardcoded back click of phone
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		// The hardware back key closes an open drawer; otherwise it cancels running tasks and leads
		// to the create-alerts page rather than the previous screen. Returning true consumes the key.
		case KeyEvent.KEYCODE_BACK:
			if (navDrawer.isDrawerOpen(GravityCompat.START)) {
				navDrawer.closeDrawer(GravityCompat.START);
				return true;
			}
			if (objChangeStatus != null) {
				objChangeStatus.cancel(true);
				objChangeStatus = null;
			}
			if (taskLoadAlertList != null) {
				taskLoadAlertList.cancel(true);
				taskLoadAlertList = null;
			}
			if (objLogOutTask != null) {
				objLogOutTask.cancel(true);
				objLogOutTask = null;
			}
			
			// Start alert List Page
			Intent i = new Intent(HaltAlertActivity.this,
					CreateAlertsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			return true;
		}
		// Keys other than back go to the default handling.
		return super.onKeyUp(keyCode, event);
	}

	// Logout the user from server and close the application
	private void LogOut() {
		try {
			// Both services are stopped and the upload flag cleared before the server logout
			// request starts. The foreground service uses stopService, while the background one
			// goes through UtilityFunctions.stopProcess.
			if (UtilityFunctions.isServiceRunning(ForegroundService.class,
					getBaseContext()))
				stopService(new Intent(getBaseContext(), ForegroundService.class));

			if (UtilityFunctions.isServiceRunning(BackgroundService.class,
					getBaseContext())) {
				UtilityFunctions.stopProcess(BackgroundService.class,
						getBaseContext());
			}
			session.setUploadToServerFore(false);

			objLogOutTask = new LogOutTask();
			objLogOutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			// If the setup above throws, the same cleanup is repeated and the user is logged out
			// locally without any server call.
			e.printStackTrace();
			if (UtilityFunctions.isServiceRunning(ForegroundService.class,
					getBaseContext()))
				stopService(new Intent(getBaseContext(), ForegroundService.class));

			if (UtilityFunctions.isServiceRunning(BackgroundService.class,
					getBaseContext())) {
				UtilityFunctions.stopProcess(BackgroundService.class,
						getBaseContext());
			}
			session.setUploadToServerFore(false);
			Toast.makeText(getBaseContext(), "Error In Server Logout!!!",
					Toast.LENGTH_LONG).show();
			session.logoutUser();
			finish();
		}

	}

	// Show hide loader of the page
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Visibility is set at once and the alpha fade then runs; each end listener applies
			// the same final visibility again. While the spinner shows, the refresh button is
			// hidden, and the reverse when it hides.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
			btnRefresh.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							btnRefresh.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			// Every task calls this with false when it completes or is cancelled. ChangeStatusHalt
			// calls it just before LoadList shows the spinner again.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
		}

	}

	// List adapter for Device Halt Alert List
	class alertArrayAdapter extends ArrayAdapter<HaltNoConnectionDevice> {

		/**
		 * Position passed to the latest getView call; overwritten on every call.
		 */
		int pos;
		/**
		 * Shadows the activity's ArrList but refers to the list given to the constructor, which
		 * LoadAlertList passes as the activity's ArrList.
		 */
		private List<HaltNoConnectionDevice> ArrList;
		private Context context;

		public alertArrayAdapter(Context context, int resourceId,
				ArrayList<HaltNoConnectionDevice> rowItemArrayList) {
			super(context, resourceId, rowItemArrayList);
			this.context = context;
			ArrList = rowItemArrayList;
		}

		/**
		 * A fresh row is inflated on every call and convertView is ignored, so widgets and
		 * listeners are rebuilt each time a row is drawn.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			pos = position;

			final HaltNoConnectionDevice vehicle = ArrList.get(pos);
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View row = mInflater.inflate(
					R.layout.hault_connection_alert_list_value, null);

			TextView deviceNameTextView = (TextView) row
					.findViewById(R.id.deviceNameTextView);
			TextView deviceIdTextView = (TextView) row
					.findViewById(R.id.deviceIdTextView);

			final TextView ValueText = (TextView) row
					.findViewById(R.id.ValueText);
			// All three value widgets start hidden, and the device's status decides which of them
			// become visible below.
			ValueText.setVisibility(View.GONE);

			final EditText ValueEdit = (EditText) row
					.findViewById(R.id.ValueEdit);
			ValueEdit.setVisibility(View.GONE);
			// Number input class, so the keyboard offers digits for the alert time.
			ValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

			final SwitchCompat statusButton = (SwitchCompat) row
					.findViewById(R.id.statusButton);
			statusButton.setVisibility(View.GONE);

			// Alternating row colours: positions 0, 2, 4 get colorListV and 1, 3, 5 get
			// colorListV2.
			if (pos % 2 == 0) {
				row.setBackgroundResource(R.color.colorListV);
			} else {
				row.setBackgroundResource(R.color.colorListV2);
			}

			deviceNameTextView.setText(String
					.valueOf(vehicle.getdeviceName()));

			deviceIdTextView.setText(String.valueOf(vehicle.getdeviceId()));

			// An active alert shows its stored time as read-only text; an inactive one shows the
			// field where a new time is typed.
			if (vehicle.getStatus()) {
				ValueText.setText(vehicle.getTime());
				ValueText.setVisibility(View.VISIBLE);
			} else {
				ValueEdit.setVisibility(View.VISIBLE);
			}

			// The checked state is set before the listener is attached, so drawing a row never
			// starts a request.
			statusButton.setChecked(vehicle.getStatus());
			statusButton.setVisibility(View.VISIBLE);
			statusButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							if (isOnline()) {
								// After any toggle the switch is disabled for 2000 ms and then
								// re-enabled by the posted runnable.
								statusButton.setEnabled(false);
								statusButton.postDelayed(new Runnable() {
									@Override
									public void run() {
										statusButton.setEnabled(true);
									}
								}, 2000);
								if (isChecked) {

									ValueEdit.setError(null);

									String value = ValueEdit.getText()
											.toString();

									// Input is validated before enabling. Empty input, or a value
									// of 5 or less such as "5", is rejected and "6" is accepted.
									// Unchecking the switch here re-enters this listener with
									// isChecked false, which runs the branch that starts the
									// disabling request.
									if (TextUtils.isEmpty(value)) {
										statusButton.setChecked(false);
										ValueEdit
												.setError("Enter Valid Time!!!");
										ValueEdit.requestFocus();
									} else if (Double.parseDouble(value) <= 5) {
										statusButton.setChecked(false);
										ValueEdit
												.setError("Enter Time Greater Than 5 Min!!!");
										ValueEdit.requestFocus();
									} else {

										// The request carries only the device id and the typed
										// time. The boolean only selects the success message in
										// onPostExecute.
										objChangeStatus = new ChangeStatusHalt(
												pos, vehicle.getdeviceId(),
												value, true);
										objChangeStatus
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								} else {
									// Disabling sends the device's stored time with false.
									objChangeStatus = new ChangeStatusHalt(pos,
											vehicle.getdeviceId(),
											vehicle.getTime(), false);
									objChangeStatus
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							} else {
								// Offline, nothing is sent and the switch keeps its new position
								// until the list is redrawn.
								Toast.makeText(getContext(),
										"No Connectivity!", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
			return row;
		}
	}

	// Load the Device List With Halt Alert info
	private class LoadAlertList extends
			AsyncTask<Void, Void, ArrayList<HaltNoConnectionDevice>> {

		/**
		 * Each task builds its own session and API helper when it is constructed on the UI thread,
		 * and drops them when it ends.
		 */
		UserSessionManager session = new UserSessionManager(
				getApplicationContext());
		CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(
				getApplicationContext());

		JSONObject json = null;
		JSONArray jsonArray = null;
		/**
		 * Starts as a copy of the current list holding the same device objects, so matched entries
		 * are updated in place. Devices missing from the new response stay in the list.
		 */
		ArrayList<HaltNoConnectionDevice> rows = new ArrayList<HaltNoConnectionDevice>(
				ArrList);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the request, hiding the refresh button while the
			// spinner shows.
			showProgress(true);
		}

		@Override
		protected ArrayList<HaltNoConnectionDevice> doInBackground(
				Void... params) {

			try {
				// A status of "0" is treated as an expired token: services are stopped, the
				// session is logged out and the activity finishes. jsonArray stays null, so the
				// copied rows are returned unchanged.
				json = objCOAPIFunction.getHaltList();

				if (json != null) {
					if (json.getString("status").equalsIgnoreCase("0")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(),
										"Token Is Expired!!!",
										Toast.LENGTH_SHORT).show();
							}
						});
						if (UtilityFunctions.isServiceRunning(
								ForegroundService.class, getBaseContext()))
							stopService(new Intent(getBaseContext(),
									ForegroundService.class));

						if (UtilityFunctions.isServiceRunning(
								BackgroundService.class, getBaseContext())) {
							UtilityFunctions.stopProcess(
									BackgroundService.class, getBaseContext());
						}
						session.setUploadToServerFore(false);
						session.logoutUser();

						finish();
					} else {
						// Any other status reads the "data" array; a null response leaves nothing
						// to merge.
						jsonArray = json.getJSONArray("data");
					}
				} else {
					jsonArray = null;
				}

				if (jsonArray != null) {

					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.getJSONObject(i);
						// Objects with fewer than two keys are skipped.
						if (json != null && json.length() > 1) {
							// Each item has its own try, so a missing key such as deviceId or
							// vehicleName skips only that item and the loop goes on.
							try {
								if (json.getString("deviceId") != null
										&& !json.getString("deviceId")
												.equalsIgnoreCase("")) {

									// Matches by deviceId against rows, so a device listed twice
									// in one response updates a single entry.
									HaltNoConnectionDevice obj = getDevice(rows, json
											.getString("deviceId"));

									if (obj == null) {
										// An alert counts as set when alertValue is neither empty
										// nor the text "null", which getString yields for a JSON
										// null. For example "30" gives status true and time "30",
										// while "" gives status false and time null.
										if (json.getString("alertValue") != null
												&& !json.getString("alertValue")
														.equalsIgnoreCase("")
												&& !json.getString("alertValue")
														.equalsIgnoreCase("null")) {
											rows.add(new HaltNoConnectionDevice(
													json.getString("deviceId"),
													json.getString("vehicleName"),
													json.getString("alertValue"),
													true));
										} else {
											rows.add(new HaltNoConnectionDevice(
													json.getString("deviceId"),
													json.getString("vehicleName"),
													null, false));
										}
									} else {
										if (json.getString("alertValue") != null
												&& !json.getString("alertValue")
														.equalsIgnoreCase("")
												&& !json.getString("alertValue")
														.equalsIgnoreCase("null")) {
											// Existing entries are changed in place, and these
											// objects are the ones the adapter shows.
											obj.setStatus(true);
											obj.setTime(json
													.getString("alertValue"));
										} else {
											obj.setStatus(false);
											obj.setTime(null);
										}
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// The new list is returned even after an error, so rows read before the failure
				// are still shown.
				return rows;

			} catch (Exception e) {
				e.printStackTrace();
				return rows;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<HaltNoConnectionDevice> result) {
			super.onPostExecute(result);

			// Cleared first so a later LoadList, for example from ChangeStatusHalt, can start a
			// new load.
			taskLoadAlertList = null;

			// Contents are swapped inside the same list object so the adapter already bound to it
			// sees the new rows.
			ArrList.clear();
			ArrList.addAll(result);

			if (!ArrList.isEmpty()) {
				try {
					if (adapter == null) {

						// Resource id 0 is passed because getView inflates its own row layout.
						adapter = new alertArrayAdapter(getBaseContext(), 0,
								ArrList);
						deviceListView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}

					listHaltAlerts.setVisibility(View.VISIBLE);
					noHaltDeviceLayout.setVisibility(View.GONE);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Empty only when no load has produced rows yet, since each load starts from a
				// copy of the current list.
				listHaltAlerts.setVisibility(View.GONE);
				noHaltDeviceLayout.setVisibility(View.VISIBLE);
			}

			showProgress(false);

			session = null;
			objCOAPIFunction = null;
		}

		/**
		 * Both cancel callbacks do the same cleanup and leave ArrList as it was.
		 * super.onCancelled(result) calls onCancelled(), so after a cancellation this cleanup runs
		 * twice, and repeating it changes nothing.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			taskLoadAlertList = null;

			showProgress(false);

			session = null;
			objCOAPIFunction = null;
		}

		@Override
		protected void onCancelled(
				ArrayList<HaltNoConnectionDevice> result) {
			super.onCancelled(result);

			taskLoadAlertList = null;

			showProgress(false);
			session = null;
			objCOAPIFunction = null;
		}

	}

	// Create a new Halt alert or disable the existing Halt Alert of Device
	private class ChangeStatusHalt extends AsyncTask<Void, Void, Integer> {

		int rowId;
		
		String id, time;
		/**
		 * True when enabling an alert and false when disabling it; it only selects the success
		 * message.
		 */
		boolean value;
		JSONObject json = null;
		CommonAPIFunctions objCOAPIFunction;
		UserSessionManager session;

		ChangeStatusHalt(int rowId, String id, String time, boolean value) {
			this.rowId = rowId;
			this.id = id;
			this.time = time;
			this.value = value;
			json = null;
			objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());
			session = new UserSessionManager(getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgress(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Result codes: the server's status on a response, -1 for a null response or any
				// exception, and -2 when offline.
				if (isOnline()) {
					json = objCOAPIFunction.createHaltAlert(id, time);
					if (json != null) {
						return json.getInt("status");
					} else {
						return -1;
					}
				} else {
					return -2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			// Cleared before LoadList so a new toggle can store its task here.
			objChangeStatus = null;

			showProgress(false);

			// 0 means an expired token and logs out like LoadAlertList does. -1 and -2 reload the
			// list so the switches match the server again, then show an error. 1 reloads and shows
			// the success message. Any other code only hides the spinner.
			if (result == 0) {
				Toast.makeText(getBaseContext(), "Token Is Expired!!!",
						Toast.LENGTH_SHORT).show();

				if (UtilityFunctions.isServiceRunning(ForegroundService.class,
						getBaseContext()))
					stopService(new Intent(getBaseContext(),
							ForegroundService.class));

				if (UtilityFunctions.isServiceRunning(BackgroundService.class,
						getBaseContext())) {
					UtilityFunctions.stopProcess(BackgroundService.class,
							getBaseContext());
				}
				session.setUploadToServerFore(false);

				session.logoutUser();
				finish();
			} else if (result == -1) {
				LoadList();
				Toast.makeText(getBaseContext(),
						"Error Occured. Please Try Again Later!!!",
						Toast.LENGTH_SHORT).show();
			} else if (result == -2) {
				LoadList();
				Toast.makeText(getBaseContext(), "No Connectivity!!!",
						Toast.LENGTH_SHORT).show();
			} else if (result == 1) {
				LoadList();
				if (value)
					Toast.makeText(getBaseContext(),
							"Alert Created Successfully.", Toast.LENGTH_SHORT)
							.show();
				else
					Toast.makeText(getBaseContext(),
							"Alert Removed Successfully.", Toast.LENGTH_SHORT)
							.show();
			}
			session = null;
			objCOAPIFunction = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			objChangeStatus = null;

			showProgress(false);

			session = null;
			objCOAPIFunction = null;
		}

		/**
		 * super.onCancelled(result) also calls onCancelled(), so this cleanup runs twice.
		 */
		@Override
		protected void onCancelled(Integer result) {
			super.onCancelled(result);

			objChangeStatus = null;

			showProgress(false);

			session = null;
			objCOAPIFunction = null;
		}
	}

	// Logout the user from Server
	private class LogOutTask extends AsyncTask<Void, Void, Void> {

		UserSessionManager session = new UserSessionManager(
				getApplicationContext());
		CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(
				getApplicationContext());

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Whatever the server returns, and after an exception too, the session is logged
				// out locally and the activity finishes; only the toast differs. Toasts go through
				// runOnUiThread because this method runs off the UI thread.
				if (objCOAPIFunction.LogOut()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(),
									"Logout Successfully.", Toast.LENGTH_LONG)
									.show();
						}
					});
					session.logoutUser();
					finish();

				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(),
									"Error In Server Logout!!!",
									Toast.LENGTH_LONG).show();
						}
					});
					session.logoutUser();
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();

				// The message is wrapped in String.valueOf because getLocalizedMessage may return
				// null.
				Log.d("FMT PROFILE", String.valueOf(e.getLocalizedMessage()));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(),
								"Error In Server Logout!!!", Toast.LENGTH_LONG)
								.show();
					}
				});
				session.logoutUser();
				finish();
			}
			
			// Reached on every path, so the task's helpers are always dropped before it returns.
			session = null;
			objCOAPIFunction = null;
			return null;
		}
	}

}
