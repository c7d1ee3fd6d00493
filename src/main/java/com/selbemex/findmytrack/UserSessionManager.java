/*
 * Keeps the signed-in user's account details, app settings, licence state, SOS alert choices and a
 * pending one-time-password verification in one private SharedPreferences file, and keeps a
 * contacts map in a separate serialized file in app-private storage. Setters write through one
 * shared editor and commit before returning, while getters read straight from the preferences
 * object with a default chosen per key. logoutUser removes most stored keys, deletes the profile
 * image file and the contacts file, and then starts LoginActivity in a new task. getSavedContacts
 * can only return a map after saveContacts has written the file, and the SAVED_CONTACTS flag
 * records that write.
 */
package com.selbemex.findmytrack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each instance opens the same named preferences file, so values written through one instance are
 * seen by any other instance created from the same app; each instance still holds its own editor.
 */
public class UserSessionManager {
	
	// Shared Preferences reference
	SharedPreferences pref;
	// Editor reference for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Sharedpref file name
	public static final String PREFER_NAME = "FindMyTrackSession";

	// All Shared Preferences Keys
	public static final String IS_USER_LOGIN = "IS_USER_LOGIN"; // Main login
																// boolean

	// User main info keys
	public static final String KEY_NAME = "KEY_NAME"; // user name
	public static final String KEY_ID = "KEY_ID"; // user id
	public static final String KEY_REG_ID = "KEY_REG_ID"; // user registration
															// ID
	public static final String KEY_EMAIL = "KEY_EMAIL"; // user email
	public static final String KEY_MOBILE = "KEY_MOBILE"; // mobile number
	public static final String KEY_UDID = "KEY_UDID"; // UDID Key
	public static final String KEY_TOKEN = "KEY_TOKEN"; // Token

	/**
	 * Boolean set through setKeyCheckRegisterDetails; logoutUser removes it, so it reads false
	 * again after logout.
	 */
	public static final String KEY_CHECK_REGISTER_DETAILS = "KEY_CHECK_REGISTER_DETAILS"; // check if I registered
																							// info

	// All Shared Preferences Keys
	public static final String KEY_VERIFIED_EMAIL = "KEY_VERIFIED_EMAIL"; // Verified
																			// Email
	public static final String KEY_VERIFIED_MOBILE = "KEY_VERIFIED_MOBILE"; // Verified
																				// Mobile
	public static final String KEY_COUNTRY = "KEY_COUNTRY"; // Country Key

	/**
	 * Holds a JSON string; RemoveProfilePic reads its "profileImage" field as a file path.
	 */
	public static final String KEY_PROFILE_DATA = "KEY_PROFILE_DATA"; // user profile data

	public static final String KEY_VEHICLE_LIST = "KEY_VEHICLE_LIST";// Vehicle list key
	public static final String KEY_CHECKED_VEHICLES = "KEY_CHECKED_VEHICLES";
	/**
	 * logoutUser does not remove this key, so the stored string stays after logout.
	 */
	public static final String KEY_TAILED_VEHICLES = "KEY_TAILED_VEHICLES";
	
	public static final String KEY_VEHICLE_LIST_UPDATE = "KEY_VEHICLE_LIST_UPDATE";

	/**
	 * Integer counter stored with putInt; it reads 0 when unset.
	 */
	public static final String COUNT_NOTIFY = "COUNT_NOTIFY";// Notification
																// key

	public static final String KEY_POSITION_MAP = "KEY_POSITION_MAP";// Settings
	public static final String KEY_REFRESH_RATE = "KEY_REFRESH_RATE";
	public static final String KEY_HISTORY_RATE = "KEY_HISTORY_RATE";
	public static final String KEY_UPLOAD_TO_SERVER_FORE = "KEY_UPLOAD_TO_SERVER_FORE";
	public static final String KEY_UPLOAD_TO_SERVER_BACK = "KEY_UPLOAD_TO_SERVER_BACK";
	/**
	 * Backing key for setUploadToServerForeRate and getUploadToServerForeRate, despite the
	 * different wording.
	 */
	public static final String KEY_LOCATION_FORE_RATE = "KEY_LOCATION_FORE_RATE";
	/**
	 * Backing key for setUploadToServerBackRate and getUploadToServerBackRate.
	 */
	public static final String KEY_LOCATION_BACK_RATE = "KEY_LOCATION_BACK_RATE";

	public static final String KEY_DEMO_LICENCE = "KEY_DEMO_LICENCE";
	public static final String KEY_LICENCE_TYPE = "KEY_LICENCE_TYPE";
	public static final String KEY_LICENCE_END = "KEY_LICENCE_END";
	public static final String KEY_LICENCE = "KEY_LICENCE";

	public static final String KEY_SOS_CHECK = "KEY_SOS_CHECK";
	public static final String KEY_SOS_SMS_CHECK = "KEY_SOS_SMS_CHECK";
	public static final String KEY_SOS_SMS_LIST = "KEY_SOS_SMS_LIST";
	public static final String KEY_SOS_SMS_MESSAGE = "KEY_SOS_SMS_MESSAGE";

	public static final String KEY_SOS_EMAIL_CHECK = "KEY_SOS_EMAIL_CHECK";
	public static final String KEY_SOS_EMAIL_LIST = "KEY_SOS_EMAIL_LIST";
	public static final String KEY_SOS_EMAIL_MESSAGE = "KEY_SOS_EMAIL_MESSAGE";

	public static final String KEY_SOS_SOCIAL_CHECK = "KEY_SOS_SOCIAL_CHECK";
	public static final String KEY_SOS_SOCIAL_LIST = "KEY_SOS_SOCIAL_LIST";
	public static final String KEY_SOS_SOCIAL_MESSAGE = "KEY_SOS_SOCIAL_MESSAGE";

	public static final String KEY_SHOW_TRAFFIC = "KEY_SHOW_TRAFFIC";
	/**
	 * Only a flag; the contacts themselves live in the "contacts" file written by saveContacts.
	 */
	public static final String SAVED_CONTACTS = "SAVED_CONTACTS";

	public static final String KEY_RINGTONE = "KEY_RINGTONE";

	public static final String SERVER_IP = "SERVER_IP";
	/**
	 * Stored as an int, unlike SERVER_IP, which is stored as a string.
	 */
	public static final String SERVER_PORT = "SERVER_PORT";

	/**
	 * Reads true while a verification is pending; setValueOTP sets it together with the four keys
	 * below, and clearDetailOTP removes all five.
	 */
	public static final String KEY_VERIFY_OTP = "KEY_VERIFY_OTP";
	public static final String KEY_VERIFY_VALUE = "KEY_VERIFY_VALUE";
	public static final String KEY_VERIFY_TYPE = "KEY_VERIFY_TYPE";
	public static final String KEY_VERIFY_ACTIVITY = "KEY_VERIFY_ACTIVITY";
	public static final String KEY_VERIFY_COUNTRY = "KEY_VERIFY_COUNTRY";
	
	/**
	 * Integer zoom level; logoutUser does not remove it, so it stays after logout.
	 */
	public static final String KEY_DEFAULT_ZOOM = "KEY_DEFAULT_ZOOM";
	// Constructor
	public UserSessionManager(Context context) {
		this._context = context;
		// A mode of 0 equals Context.MODE_PRIVATE, so only this app can read the file.
		pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
		// This single editor is reused by every setter; changes queued on it by one method are
		// written by whichever method commits next.
		editor = pref.edit();
	}

	//#################### BOOLEAN FUNCTIONS ####################//

	public void setIsUserLogin(Boolean chk) {
		editor.putBoolean(IS_USER_LOGIN, chk);
		// commit writes to disk before returning; its boolean result is ignored here and in every
		// other setter.
		editor.commit();
	}

	public Boolean getIsUserMainLogin() {
		// Defaults to false, so a fresh install or a logged-out state reads as not logged in.
		return pref.getBoolean(IS_USER_LOGIN, false);
	}

	public void setKeyVerifiedMobile(Boolean chk) {
		editor.putBoolean(KEY_VERIFIED_MOBILE, chk);
		editor.commit();
	}

	public Boolean getKeyVerifiedMobile() {
		return pref.getBoolean(KEY_VERIFIED_MOBILE, false);
	}

	public void setKeyCountry(String chk) {
		editor.putString(KEY_COUNTRY, chk);
		editor.commit();
	}

	public String getKeyCountry() {
		// Returns null when no country has been stored.
		return pref.getString(KEY_COUNTRY, null);
	}

	public void setKeyVerifiedEmail(Boolean chk) {
		editor.putBoolean(KEY_VERIFIED_EMAIL, chk);
		editor.commit();
	}

	public Boolean getKeyVerifiedEmail() {
		return pref.getBoolean(KEY_VERIFIED_EMAIL, false);
	}

	// #################### STRING FUNCTIONS ####################///

	public void setKeyName(String chk) {
		editor.putString(KEY_NAME, chk);
		editor.commit();
	}

	public String getKeyName() {
		// Like the other string getters, returns null when the key was never set or was removed at
		// logout.
		return pref.getString(KEY_NAME, null);
	}

	public void setKeyId(String chk) {
		editor.putString(KEY_ID, chk);
		editor.commit();
	}

	public String getKeyId() {
		return pref.getString(KEY_ID, null);
	}

	public void setKeyRegId(String chk) {
		editor.putString(KEY_REG_ID, chk);
		editor.commit();
	}

	public String getKeyRegId() {
		return pref.getString(KEY_REG_ID, null);
	}

	public void setKeyEmail(String chk) {
		editor.putString(KEY_EMAIL, chk);
		editor.commit();
	}

	public String getKeyEmail() {
		return pref.getString(KEY_EMAIL, null);
	}

	public void setKeyMobile(String chk) {
		editor.putString(KEY_MOBILE, chk);
		editor.commit();
	}

	public String getKeyMobile() {
		return pref.getString(KEY_MOBILE, null);
	}

	public void setKeyUdid(String chk) {
		editor.putString(KEY_UDID, chk);
		editor.commit();
	}

	public String getKeyUdid() {
		return pref.getString(KEY_UDID, null);
	}

	public void setKeyToken(String chk) {
		editor.putString(KEY_TOKEN, chk);
		editor.commit();
	}

	public String getKeyToken() {
		return pref.getString(KEY_TOKEN, null);
	}

	/**
	 * KEY_REG_ID, KEY_COUNTRY, KEY_TAILED_VEHICLES and KEY_DEFAULT_ZOOM are not removed here, so
	 * they stay stored after logout.
	 */
	public void logoutUser() {
		// clearDetailOTP commits on its own, so the OTP keys are written out before the removals
		// below are queued.
		clearDetailOTP();
		editor.remove(KEY_CHECK_REGISTER_DETAILS);
		editor.remove(IS_USER_LOGIN);
		editor.remove(KEY_ID);
		editor.remove(KEY_TOKEN);
		editor.remove(KEY_NAME);
		editor.remove(KEY_UDID);
		editor.remove(KEY_EMAIL);
		editor.remove(KEY_MOBILE);
		editor.remove(KEY_VERIFIED_EMAIL);
		editor.remove(KEY_VERIFIED_MOBILE);
		// This must run before RemoveContacts, because it reads the image path through pref, and
		// pref still holds the profile JSON only until RemoveContacts commits the queued removals.
		RemoveProfilePic();
		editor.remove(KEY_PROFILE_DATA);
		editor.remove(KEY_VEHICLE_LIST);
		editor.remove(KEY_VEHICLE_LIST_UPDATE);
		editor.remove(KEY_CHECKED_VEHICLES);
		editor.remove(COUNT_NOTIFY);
		editor.remove(KEY_POSITION_MAP);
		editor.remove(KEY_UPLOAD_TO_SERVER_FORE);
		editor.remove(KEY_UPLOAD_TO_SERVER_BACK);
		editor.remove(KEY_REFRESH_RATE);
		editor.remove(KEY_LOCATION_FORE_RATE);
		editor.remove(KEY_LOCATION_BACK_RATE);
		editor.remove(KEY_HISTORY_RATE);
		editor.remove(KEY_LICENCE);
		editor.remove(KEY_DEMO_LICENCE);
		editor.remove(KEY_LICENCE_TYPE);
		editor.remove(KEY_LICENCE_END);
		editor.remove(KEY_SOS_CHECK);
		editor.remove(KEY_SOS_SMS_CHECK);
		editor.remove(KEY_SOS_SMS_LIST);
		editor.remove(KEY_SOS_SMS_MESSAGE);
		editor.remove(KEY_SOS_EMAIL_MESSAGE);
		editor.remove(KEY_SOS_EMAIL_CHECK);
		editor.remove(KEY_SOS_EMAIL_LIST);
		editor.remove(KEY_SOS_SOCIAL_MESSAGE);
		editor.remove(KEY_SOS_SOCIAL_CHECK);
		editor.remove(KEY_SOS_SOCIAL_LIST);
		editor.remove(KEY_SHOW_TRAFFIC);
		editor.remove(KEY_PROFILE_DATA);
		editor.remove(KEY_RINGTONE);
		editor.remove(SERVER_IP);
		editor.remove(SERVER_PORT);
		// RemoveContacts commits the shared editor, so every removal queued above is written here
		// along with its own.
		RemoveContacts();

		editor.commit();
		editor.apply();
		editor.clear();
		// A new editor replaces the old one, so later setters start with no queued changes.
		editor = pref.edit();
		// After logout redirect user to Login Activity
		Intent i = new Intent(_context, LoginActivity.class);
		// Closing all the Activities
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Add new Flag to start new Activity
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Staring Login Activity
		_context.startActivity(i);
	}

	/**
	 * Tries to delete the file named by "profileImage" in the stored profile JSON in up to three
	 * ways: by the path as stored, by its canonical path, and finally by bare file name through
	 * deleteFile. Any exception, such as unparsable profile data, is printed and otherwise
	 * ignored.
	 */
	private void RemoveProfilePic() {
		try {
			JSONObject profile = new JSONObject(getProfileData());

			if (profile.has("profileImage")) {
				File file = new File(profile.getString("profileImage"));
				file.delete();
				// Each fallback runs only if the file still exists after the previous attempt.
				if (file.exists()) {
					file.getCanonicalFile().delete();
					if (file.exists()) {
						// deleteFile looks only in the app's private files directory, so this step
						// can only remove an image stored there.
						_context.deleteFile(file.getName());
					}
				}
			}

		} catch (Exception e) {
			// The error is not rethrown, so logoutUser goes on even when the image cannot be
			// removed.
			e.printStackTrace();
		}
	}

	public void setProfileData(String chk) {
		editor.putString(KEY_PROFILE_DATA, chk);
		editor.commit();
	}

	public String getProfileData() {
		// Returns null when no profile has been stored; RemoveProfilePic then fails inside its try
		// block and deletes nothing.
		return pref.getString(KEY_PROFILE_DATA, null);
	}

	// Vehicles local settings
	public void setVehicleList(String list) {
		editor.putString(KEY_VEHICLE_LIST, list);
		editor.commit();
	}

	public String getVehicleList() {
		return pref.getString(KEY_VEHICLE_LIST, null);
	}
	
	public void setVehicleCheckedList(String list) {
		editor.putString(KEY_CHECKED_VEHICLES, list);
		editor.commit();
	}
	
	public String getVehicleCheckedList() {
		return pref.getString(KEY_CHECKED_VEHICLES, null);
	}
	
	public void setKeyTailedVehicles(String list) {
		editor.putString(KEY_TAILED_VEHICLES, list);
		editor.commit();
	}
	
	public String getKeyTailedVehicles() {
		return pref.getString(KEY_TAILED_VEHICLES, null);
	}

	// Checkbox local settings

	public void setMyPostionToggle(Boolean chk) {
		editor.putBoolean(KEY_POSITION_MAP, chk);
		editor.commit();
	}

	public Boolean getMyPositionToogle() {
		// Defaults to true, so the user's own position counts as on until it is switched off.
		return pref.getBoolean(KEY_POSITION_MAP, true);
	}

	public void setRefreshrate(String chk) {
		editor.putString(KEY_REFRESH_RATE, chk);
		editor.commit();
	}

	public String getRefreshrate() {
		// The rate is stored as text and returns null when unset; no parsing is done here.
		return pref.getString(KEY_REFRESH_RATE, null);
	}

	public void setHistoryRate(String chk) {
		editor.putString(KEY_HISTORY_RATE, chk);
		editor.commit();
	}

	public String getHistoryRate() {
		return pref.getString(KEY_HISTORY_RATE, null);
	}

	public void setUploadToServerFore(boolean isOn) {
		editor.putBoolean(KEY_UPLOAD_TO_SERVER_FORE, isOn);
		editor.commit();
	}

	public boolean getUploadToServerFore() {
		// Both upload switches default to false, so uploads count as off until a setter stores
		// true.
		return pref.getBoolean(KEY_UPLOAD_TO_SERVER_FORE, false);
	}

	public void setUploadToServerBack(boolean isOn) {
		editor.putBoolean(KEY_UPLOAD_TO_SERVER_BACK, isOn);
		editor.commit();
	}

	public boolean getUploadToServerBack() {
		return pref.getBoolean(KEY_UPLOAD_TO_SERVER_BACK, false);
	}

	public void setUploadToServerForeRate(String chk) {
		editor.putString(KEY_LOCATION_FORE_RATE, chk);
		editor.commit();
	}

	public String getUploadToServerForeRate() {
		return pref.getString(KEY_LOCATION_FORE_RATE, null);
	}

	public void setUploadToServerBackRate(String chk) {
		editor.putString(KEY_LOCATION_BACK_RATE, chk);
		editor.commit();
	}

	public String getUploadToServerBackRate() {
		return pref.getString(KEY_LOCATION_BACK_RATE, null);
	}

	public void setKeyShowTraffic(Boolean chk) {
		editor.putBoolean(KEY_SHOW_TRAFFIC, chk);
		editor.commit();
	}

	public Boolean getKeyShowTraffic() {
		// Defaults to true, so traffic counts as shown until it is switched off.
		return pref.getBoolean(KEY_SHOW_TRAFFIC, true);
	}

	// ############## LICENCES
	// ######################################################//

	public void setDemoUse(boolean isUsed) {
		editor.putBoolean(KEY_DEMO_LICENCE, isUsed);
		editor.commit();
	}

	public Boolean getDemoLicence() {
		// Defaults to false, so a new install reads as not having used the demo licence.
		return pref.getBoolean(KEY_DEMO_LICENCE, false);
	}

	public void setKeyLicenceType(String chk) {
		editor.putString(KEY_LICENCE_TYPE, chk);
		editor.commit();
	}

	public String getKeyLicenceType() {
		return pref.getString(KEY_LICENCE_TYPE, null);
	}

	public void setKeyLicenceEnd(String chk) {
		editor.putString(KEY_LICENCE_END, chk);
		editor.commit();
	}

	public String getKeyLicenceEnd() {
		return pref.getString(KEY_LICENCE_END, null);
	}

	public void setLicence(Boolean chk) {
		editor.putBoolean(KEY_LICENCE, chk);
		editor.commit();
	}

	public Boolean getLicence() {
		return pref.getBoolean(KEY_LICENCE, false);
	}
	
	public void setKeyDefaultZoom(int zoom) {
		editor.putInt(KEY_DEFAULT_ZOOM, zoom);
		editor.commit();
	}
	
	public int getDefaultZoom() {
		// Returns 15 when no zoom level has been saved.
		return pref.getInt(KEY_DEFAULT_ZOOM, 15);
	}

	// ############## NOTIFICATION SOS
	// ######################################################////

	public void setKeySosCheck(Boolean chk) {
		editor.putBoolean(KEY_SOS_CHECK, chk);
		editor.commit();
	}

	public Boolean getKeySosCheck() {
		// Every SOS switch defaults to false, so alerts stay off until enabled.
		return pref.getBoolean(KEY_SOS_CHECK, false);
	}

	public void setKeySosSmsCheck(Boolean chk) {
		editor.putBoolean(KEY_SOS_SMS_CHECK, chk);
		editor.commit();
	}

	public Boolean getKeySosSmsCheck() {
		return pref.getBoolean(KEY_SOS_SMS_CHECK, false);
	}

	public void setKeySosEmailCheck(Boolean chk) {
		editor.putBoolean(KEY_SOS_EMAIL_CHECK, chk);
		editor.commit();
	}

	public Boolean getKeySosEmailCheck() {
		return pref.getBoolean(KEY_SOS_EMAIL_CHECK, false);
	}

	public void setKeySosSocialCheck(Boolean chk) {
		editor.putBoolean(KEY_SOS_SOCIAL_CHECK, chk);
		editor.commit();
	}

	public Boolean getKeySosSocialCheck() {
		return pref.getBoolean(KEY_SOS_SOCIAL_CHECK, false);
	}

	public void setKeySosSmsList(String chk) {
		editor.putString(KEY_SOS_SMS_LIST, chk);
		editor.commit();
	}

	public String getKeySosSmsList() {
		// Each SOS recipient list is stored as one string and returns null when unset.
		return pref.getString(KEY_SOS_SMS_LIST, null);
	}

	public void setKeySosEmailList(String chk) {
		editor.putString(KEY_SOS_EMAIL_LIST, chk);
		editor.commit();
	}

	public String getKeySosEmailList() {
		return pref.getString(KEY_SOS_EMAIL_LIST, null);
	}

	public void setKeySosSocialList(String chk) {
		editor.putString(KEY_SOS_SOCIAL_LIST, chk);
		editor.commit();
	}

	public String getKeySosSocialList() {
		return pref.getString(KEY_SOS_SOCIAL_LIST, null);
	}

	public void setKeySosSmsMessage(String chk) {
		editor.putString(KEY_SOS_SMS_MESSAGE, chk);
		editor.commit();
	}

	public String getKeySosSmsMessage() {
		// The default message from FindMyTrack.getDefaultSOSMessage() is computed on every call,
		// even when a stored message will be returned instead.
		return pref.getString(KEY_SOS_SMS_MESSAGE,FindMyTrack.getDefaultSOSMessage());
	}

	public void setKeySosEmailMessage(String chk) {
		editor.putString(KEY_SOS_EMAIL_MESSAGE, chk);
		editor.commit();
	}

	public String getKeySosEmailMessage() {
		return pref.getString(KEY_SOS_EMAIL_MESSAGE, FindMyTrack.getDefaultSOSMessage());
	}

	public void setKeySosSocialMessage(String chk) {
		editor.putString(KEY_SOS_SOCIAL_MESSAGE, chk);
		editor.commit();
	}

	public String getKeySosSocialMessage() {
		return pref.getString(KEY_SOS_SOCIAL_MESSAGE, FindMyTrack.getDefaultSOSMessage());
	}

	// ### SAVED_CONTACTS ####
	@SuppressWarnings("resource")
	public void saveContacts(HashMap<String, HashMap<String, ArrayList<String>>> map) {
		try {
			// getDir returns a private directory, creating it if needed, and the same path is
			// rebuilt in getSavedContacts and RemoveContacts.
			File file = new File(_context.getDir("data", Context.MODE_PRIVATE), "contacts");

			FileOutputStream fos = new FileOutputStream(file);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);

				// The whole nested map is written with Java serialization, which HashMap,
				// ArrayList and String all support, and it replaces any earlier file.
				oos.writeObject(map);
				oos.flush();
				oos.close();
			} finally {
				// The stream is closed in finally, so the file handle is released even when
				// writing throws.
				fos.close();
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			// Returning here leaves SAVED_CONTACTS as it was, so the flag is set only after a
			// write completes.
			return;
		}
		editor.putBoolean(SAVED_CONTACTS, true);
		editor.commit();
	}

	public boolean getSavedContactsCheck() {
		// Returns true once saveContacts has succeeded, and false again after RemoveContacts.
		return pref.getBoolean(SAVED_CONTACTS, false);
	}

	/**
	 * Reads back the map stored by saveContacts. A missing file, a stream error or an unexpected
	 * stored class is caught, and the method returns null.
	 */
	public HashMap<String, HashMap<String, ArrayList<String>>> getSavedContacts() {
		
			try {
			File file = new File(_context.getDir("data", Context.MODE_PRIVATE), "contacts");
			FileInputStream fis = new FileInputStream(file);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The cast is unchecked: a stored object of another HashMap type would only fail
				// later, when its entries are used.
				@SuppressWarnings("unchecked")
				HashMap<String, HashMap<String, ArrayList<String>>> list = (HashMap<String, HashMap<String, ArrayList<String>>>) ois
						.readObject();
				ois.close();
				return list;
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get null, not an empty map, whenever reading fails.
			return null;
		}
	}

	/**
	 * The result of file.delete() is ignored, and commit also writes any other changes queued on
	 * the shared editor, which logoutUser depends on.
	 */
	public void RemoveContacts() {
		File file = new File(_context.getDir("data", Context.MODE_PRIVATE), "contacts");
		file.delete();
		editor.remove(SAVED_CONTACTS);
		editor.commit();
	}

	public void setServerIp(String chk) {
		editor.putString(SERVER_IP, chk);
		editor.commit();
	}

	public String getServerIp() {
		return pref.getString(SERVER_IP, null);
	}

	public void setServerPort(int chk) {
		editor.putInt(SERVER_PORT, chk);
		editor.commit();
	}

	public int getServerPort() {
		// Returns -1 when no port has been saved.
		return pref.getInt(SERVER_PORT, -1);
	}

	public void setCountNotify(int chk) {
		editor.putInt(COUNT_NOTIFY, chk);
		editor.commit();
	}

	public int getCountNotify() {
		// Returns 0 when no count has been stored.
		return pref.getInt(COUNT_NOTIFY, 0);
	}
	
	
	public void setKeyCheckRegisterDetails(boolean chk) {
		editor.putBoolean(KEY_CHECK_REGISTER_DETAILS, chk);
		editor.commit();
	}

	public boolean getKeyCheckRegisterDetails() {
		return pref.getBoolean(KEY_CHECK_REGISTER_DETAILS, false);
	}

	/**
	 * All five values are queued on the editor and written by one commit, so readers see either
	 * the whole pending verification or none of it.
	 */
	public void setValueOTP(String Country,String value,String type, String activity) {
		editor.putBoolean(KEY_VERIFY_OTP, true);
		editor.putString(KEY_VERIFY_COUNTRY, Country);
		editor.putString(KEY_VERIFY_VALUE, value);
		editor.putString(KEY_VERIFY_TYPE, type);
		editor.putString(KEY_VERIFY_ACTIVITY, activity);
		editor.commit();
	}

	public boolean getKeyVerifyOtp() {
		// Returns false when nothing is pending; the four getters below return null in that case.
		return pref.getBoolean(KEY_VERIFY_OTP, false);
	}

	public String getKeyVerifyValue() {
		return pref.getString(KEY_VERIFY_VALUE, null);
	}

	public String getKeyVerifyType() {
		return pref.getString(KEY_VERIFY_TYPE, null);
	}

	public String getKeyVerifyActivity() {
		return pref.getString(KEY_VERIFY_ACTIVITY, null);
	}
	
	public String getKeyVerifyCountry() {
		return pref.getString(KEY_VERIFY_COUNTRY, null);
	}

	
	/**
	 * Removes all five verification keys in one commit; logoutUser calls this before its other
	 * removals.
	 */
	public void clearDetailOTP() {
		
		editor.remove(KEY_VERIFY_VALUE);
		editor.remove(KEY_VERIFY_COUNTRY);
		editor.remove(KEY_VERIFY_OTP);
		
		editor.remove(KEY_VERIFY_TYPE);
		editor.remove(KEY_VERIFY_ACTIVITY);
		editor.commit();
		editor.apply();
	}
	
	public void setKeyVehicleListUpdate(String list) {
		editor.putString(KEY_VEHICLE_LIST_UPDATE, list);
		editor.commit();
	}

	public String getKeyVehicleListUpdate() {
		// Returns null when unset; logoutUser removes this key.
		return pref.getString(KEY_VEHICLE_LIST_UPDATE, null);
	}
}
