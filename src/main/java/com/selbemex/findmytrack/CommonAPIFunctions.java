/*
 * Wraps the app's server endpoints, one method each. Each method reads the user id, token and
 * registration id stored by UserSessionManager. It appends them and its encoded arguments to a URL
 * on the server address captured at construction, posts that URL through JSONParser, and returns
 * the parsed reply or a boolean. Most authenticated methods first test the stored registration id;
 * when it is null they answer {"status":0} without any request, and an exception caught inside
 * their try is printed and turned into null or false. registerViaOTP fills the session with id,
 * udid, registration id and token, so the other authenticated calls depend on it having succeeded.
 * getcurrentLocationAll also caches the vehicle list in the session, and getServerDetails stores
 * the server ip and port there.
 */
package com.selbemex.findmytrack;

import android.content.Context;
import android.util.Log;

import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// common API calling functions
public class CommonAPIFunctions {
	
	/**
	 * Context handed to the UserSessionManager built in the constructor; no method below reads it
	 * directly.
	 */
	Context Appcontext;

	// Session Manager Class
	UserSessionManager session;

	// Server url
	String ApiServerv6;
	
	/**
	 * Every request in this class goes through this parser's makeHttpRequest with method "POST",
	 * and all parameters travel in the URL query string.
	 */
	JSONParser jsonParser ;
	JSONArrayParser jsonArrayParser;
	
	public CommonAPIFunctions(Context cont){
		this.Appcontext=cont;
		// The session is both the source of the credentials for each authenticated URL and the
		// place where registerViaOTP, getcurrentLocationAll and getServerDetails write results
		// back.
		session = new UserSessionManager(Appcontext);
		jsonParser = new JSONParser();
		jsonArrayParser = new JSONArrayParser();
		// The server address is read once here and every URL is built from this field, so a later
		// change made through FindMyTrack does not reach an existing instance.
		ApiServerv6 = FindMyTrack.getServerAddress();
	}

	// encodes a single query parameter value
	private static String encodeParam(String value) {
		// A null argument becomes the literal text null, the same text plain concatenation gives
		// for a null session value, so the parameter is still sent rather than dropped.
		if (value == null) {
			return "null";
		}
		try {
			// Form encoding turns "a b&c" into "a+b%26c", so a caller-supplied ampersand or equals
			// sign stays inside its own parameter value.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; wrapping it unchecked spares each caller a catch clause.
			throw new IllegalStateException(e);
		}
	}
	
	//'=================== common functions===================
	// currentLocationAll
	public JSONObject getcurrentLocationAll(boolean polling) {
		
		// The three session values are read and the URL is built before the null check, so null
		// values are concatenated as the text null even though that URL is then unused.
		String regId = session.getKeyRegId();
		String key_id = session.getKeyId();
		String token = session.getKeyToken();
		String url = ApiServerv6+"/currentLocationAll?token="+token+"&userId="+key_id+"&regId="+regId;
		JSONObject json = new JSONObject();
		try {
			// Without a registration id the method answers {"status":0} locally and makes no
			// request; most authenticated methods below repeat this guard and reply.
			if (regId==null){
				json.put("status",0);
				return json;
			}
			else{
				Log.d("request", "starting");
				// polling true goes to the server every time; false prefers the vehicle list
				// cached in the session and falls back to the server only when nothing is cached
				// yet.
				if (polling){ // if the boolean variable setted as 1 then only use the server, otheriwse show from shared preference
					
					
					JSONObject json_parent = jsonParser.makeHttpRequest(
							url, "POST");
					// The cache is refreshed only for status "1" with a non-empty data string. A
					// null response makes getString throw, and the catch turns that into a null
					// return.
					if (json_parent.getString("status").equalsIgnoreCase("1") && json_parent.getString("data").length()>0){
						session.setVehicleList(json_parent.getString("data") );
					}
					return json_parent;
					
				} else {
					String listArrayResponse = session.getVehicleList();
					if (listArrayResponse == null){
						
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");
						if (json_parent.getString("status").equalsIgnoreCase("1") && json_parent.getString("data").length()>0){
							session.setVehicleList(json_parent.getString("data") );
						}
						return json_parent;
					} else {
						//converting the session response string as json
						json.put("status", 1);
						json.put("data", new JSONObject(listArrayResponse));
						
						return json;
						
					}
				}
				
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception was caught and printed, so callers must handle null as
		// well as a status 0 reply.
		return null;

	}

	public JSONObject getcurrentLocationByDeviceId(String deviceId) {
		// Single-device form of the location call: the same registration guard, then the server
		// reply is returned unchanged, null included when makeHttpRequest yields null.
		String key_id = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		String url = ApiServerv6+"/currentLocation?token="+token+"&userId="+key_id+"&deviceId="+encodeParam(deviceId)+"&regId="+regId;
		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}
			else{
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");
			return json_parent;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	// history
	public JSONObject getHistory(String deviceId, String startDateStr,
			String startTime, String endDateStr, String endTime) {
		
		String key_id = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// Date and time are joined with one space, converted by UtilityFunctions.convertISTtoGMT
		// and split on spaces; index 0 is used as the date and index 1 as the time. This runs
		// outside the try, so a result with no space throws ArrayIndexOutOfBoundsException to the
		// caller instead of producing null.
		String[] startDateTimeGMT = UtilityFunctions.convertISTtoGMT(startDateStr+" "+startTime).split(" ");
		String startDate = startDateTimeGMT[0];
		 // The time parameters are overwritten with their converted values, so both ends of the
		 // range are sent in converted form.
		 startTime = startDateTimeGMT[1];
		
		String[] endDateTimeGMT = UtilityFunctions.convertISTtoGMT(endDateStr+" "+endTime).split(" ");
		String endDate = endDateTimeGMT[0];
		 endTime = endDateTimeGMT[1];
				
		String url = ApiServerv6+"/lastHour?token="+token+"&userId="+key_id+"&deviceId="+encodeParam(deviceId)+"&startDate="+encodeParam(startDate)+"&startTime="+encodeParam(startTime)+"&endDate="+encodeParam(endDate)+"&endTime="+encodeParam(endTime)+"&regId="+regId ;
		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}
			else {
			Log.d("request", "starting");
			JSONObject json_parent = jsonParser.makeHttpRequest(url, "POST");
			return json_parent;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	// logout 
	public boolean LogOut() {
		// There is no registration guard here: the logout request is sent even when nothing is
		// stored, with null values written as the text null.
		try {
			String keyId = session.getKeyId();
			String keyUdid = session.getKeyUdid();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			
			String url = ApiServerv6+"/logout?userId="+keyId+"&token="+token+"&udid="+keyUdid+"&regId="+regId;
			
			Log.d("request", "starting");
			JSONObject json = jsonParser.makeHttpRequest(
					url, "POST");

			// Returns true only for a status that compares equal to "1" ignoring case. A null
			// response, any other status or a caught exception all give false, and no session
			// value is changed here.
			if (json != null) {
				Log.d("JSON result", json.toString());
				// check for logout response
				if (json.getString("status").equalsIgnoreCase("1")) { // 1 for correct and 0 for incorrect
					return true;
				} else {
					return false;
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	
	//================================ Fence functions=====================
	// fenceListing
	public JSONObject getFastFences(String deviceId) {
		// This group of endpoints names the user parameter user_id, while the location, history
		// and last-location calls use userId; each method keeps the spelling its endpoint has.
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		String url = ApiServerv6+"/fenceListing?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&regId="+regId;

		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}
				else{
			
			
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");

			return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	// fastGeoFence
	public JSONObject createFastFenceFor(String deviceId) {
		
		// Asks the server to create a fence for deviceId and returns the reply as-is, so reading
		// its status is left to the caller.
		String keyId = session.getKeyId();
		String regId = session.getKeyRegId();
		String token = session.getKeyToken();
		
		String url = ApiServerv6+"/fastGeoFence?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&regId="+regId;

		try {

			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}
				else{
			
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");
			return json_parent;
				}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return null;

	}

	// removeFence
	public JSONObject removeFenceFor(JSONArray selectedFenceId) {
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		String fenceID1;
		String fenceID2;
		try {
			// The array needs at least two entries: index 0 and 1 become fence_id1 and fence_id2,
			// and further ids are ignored. A shorter array throws JSONException before the
			// registration check is reached, so the result is null rather than status 0.
			fenceID1 = selectedFenceId.getString(0);
			fenceID2 = selectedFenceId.getString(1);
			String url = ApiServerv6+"/removeFence?token="+token+"&user_id="+keyId+
					"&fence_id1="+encodeParam(fenceID1)+"&fence_id2="+encodeParam(fenceID2)+"&regId="+regId;

			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
					JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	// shareLocationListing
	public JSONObject getShareLinkList() {
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		// Lists the share links without any caller argument; only the session credentials are
		// sent.
		String url = ApiServerv6+"/shareLocationListing?token="+token+"&user_id="+keyId+"&regId="+regId;
		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
					JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// generateShareLink
	public JSONObject generateShareLink(String deviceId, String hours) {
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// hours is passed through as text and only encoded; no numeric check happens before the
		// request.
		String url = ApiServerv6+"/generateShareLink?token="+token+"&user_id="+keyId+
				"&deviceId="+encodeParam(deviceId)+"&hour="+encodeParam(hours)+"&regId="+regId;

		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
					
					JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");
					
					return json_parent;
					}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// deleteShareLink
	public JSONObject deleteShareLink(String selectedShareLinkId) {
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// The link id is the only caller-supplied value; the guard and pass-through match the
		// other share-link calls.
		String url = ApiServerv6+"/deleteShareLink?token="+token+"&user_id="+keyId+
				"&sharelink_id="+encodeParam(selectedShareLinkId)+"&regId="+regId;

		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
					JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// =========== speed alert functions=====================
	// overAlertList
	public JSONObject getAllOverSpeedAlertDevice() {
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// Over-speed alert list; like the other list calls it takes no argument and returns the
		// server reply unchanged.
		String url = ApiServerv6+"/overAlertList?token="+token+"&user_id="+keyId+"&regId="+regId;
		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
			Log.d("request", "starting");
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");

			return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// overSpeedAlert
	public JSONObject createOverSpeedAlert(String deviceId, String speed) {
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// speed, like hours above, is sent as encoded text without validation in this method.
		String url = ApiServerv6+"/overSpeedAlert?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&speed="+encodeParam(speed)+"&regId="+regId;

		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
		 
		Log.d("request", "starting");
		JSONObject json_parent = jsonParser.makeHttpRequest(
				url, "POST");

		return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	// =================splash and login functions=====================
	// sendOTP
	public JSONObject sendOTP(String type,String login,String used,String countryCode) {

		String url="";
		// used selects the mode. "register" sends only login and type without session values, and
		// countryCode is ignored. "verify" adds token, user id, registration id and countryCode.
		// Any other value returns null before a request, and a null used throws
		// NullPointerException to the caller, since this check is outside the try.
		if(used.equalsIgnoreCase("register")){
			url = ApiServerv6+"/sendOTP?login="+encodeParam(login)+"&type="+encodeParam(type)+"&used=register";	
		}else if(used.equalsIgnoreCase("verify")){
			String key_id = session.getKeyId();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			url = ApiServerv6+"/sendOTP?login="+encodeParam(login)+"&type="+encodeParam(type)+"&used=verify&token="+token+"&userId="+key_id+"&regId="+regId+"&countryCode="+encodeParam(countryCode);
					
		}else{
			return null;
		}
		
		try {

			Log.d("request", "starting");
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");
			
			// A null response and a caught exception both yield null, the same result as an
			// unknown mode, so the return value alone does not tell these cases apart.
			if(json_parent != null){
				
				return json_parent;
			}else{
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	// checkOTP
	public boolean checkOTP(String login,String OTP) {
		// Unauthenticated check: only login and OTP are sent, and the session is neither read nor
		// written.
		String url = ApiServerv6+"/checkOTP?login="+encodeParam(login)+"&OTP="+encodeParam(OTP);
		
		try {

			Log.d("request", "starting");
			JSONObject json = jsonParser.makeHttpRequest(
					url, "POST");

			if(json != null){
			Log.d("JSON result", json.toString());
			
			// status is read with getInt here rather than getString. A value that cannot be read
			// as an int throws and ends in false, as does a null response.
			if(json.getInt("status") == 1){
				return true;
			}else{
				return false;
			}
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// registerViaOTP
	public boolean registerViaOTP(String login,String OTP,String udid,String fcmId,String mobileDetail,String type) {
		// device id is basically the uuid 
		String url = ApiServerv6+"/registerViaOTP?login="+encodeParam(login)+"&OTP="+encodeParam(OTP)+"&udid="+encodeParam(udid)+"&os=ANDR&fcmid="+encodeParam(fcmId)+
				"&mobileDetail="+encodeParam(mobileDetail)+"&type="+encodeParam(type);
		
		try {

			// The os parameter is fixed to ANDR; udid and fcmId come from the caller.
			Log.d("request", "starting");
			JSONObject json = jsonParser.makeHttpRequest(
					url, "POST");

			if(json != null){
			// the response carries the session token, so only the status is logged
			Log.d("JSON result", json.optString("status"));
			
			// On status "1" the user is first marked as logged in, then the profile fields are
			// copied, then the four credentials are stored that every authenticated method later
			// reads.
			if(json.getString("status").equalsIgnoreCase("1")){
				session.setIsUserLogin(true);
				// optJSONObject gives null when "user" is missing or not an object, and the whole
				// profile block is then skipped without error.
				JSONObject userDetailedJson = json.optJSONObject("user");
				if(userDetailedJson!=null){
					// Name, email and phone are copied only when present and not JSON null; the
					// two verification flags below are read unconditionally.
					if(userDetailedJson.isNull("firstName")==false){
					 session.setKeyName(userDetailedJson.getString("firstName"));
					}
					if(userDetailedJson.isNull("email")==false){
					 session.setKeyEmail(userDetailedJson.getString("email"));
					}
					// A flag of 1 maps to true and any other int to false. A missing flag throws,
					// and the catch returns false before id, registration id and token are stored.
					session.setKeyVerifiedEmail( userDetailedJson.getInt("isVerifiedEmail")==1? true : false);
					if(userDetailedJson.isNull("phone")==false){
					session.setKeyMobile(userDetailedJson.getString("phone"));
					}
					session.setKeyVerifiedMobile( userDetailedJson.getInt("isVerified")==1? true : false);
					
					
				}
				
				// registerId becomes the regId tested by the null guards elsewhere; while it is
				// null, those methods answer status 0 without calling the server.
				session.setKeyId(json.getString("id"));
				session.setKeyUdid(udid);
				session.setKeyRegId(json.getString("registerId"));
				session.setKeyToken(json.getString("token"));
				
				
				return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// ==== mapping functions=======
	// mapUser
	public JSONObject createMappingDevice(String deviceId, String userName) {
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// Both deviceId and userName are encoded before they join the URL.
		String url = ApiServerv6+"/mapUser?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&userName="+encodeParam(userName)+"&regId="+regId;

	

		try {

			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
			
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");

			return json_parent;
				}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return null;
	}

	// deviceUserList
	public JSONObject getShareMapList(String deviceId) {
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// Lists the users attached to one device; the device id is appended last, after the
		// registration id.
		String url = ApiServerv6+"/deviceUserList?token="+token+"&user_id="+keyId+"&regId="+regId+"&deviceId="+encodeParam(deviceId);

		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");
			return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// removeUserShareList
	public JSONObject deleteMapping(String id) {
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId = session.getKeyRegId();
		
		// id is the only caller-supplied value and is encoded; the reply is passed through without
		// inspection.
		String url = ApiServerv6+"/removeUserShareList?token="+token+"&user_id="+keyId+"&regId="+regId+"&id="+encodeParam(id);

		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");
			return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//====================== halt alert functions============
	// haltAlertList 
	public JSONObject getHaltList(){
		
		String keyId = session.getKeyId();
		String token = session.getKeyToken();
		String regId =  session.getKeyRegId();
		
		// Halt alert list with no caller arguments; the guard and pass-through match the other
		// list methods.
		String url = ApiServerv6+"/haltAlertList?token="+token+"&user_id="+keyId+"&regId="+regId;
	
		try {
			if (regId==null){
				JSONObject json = new JSONObject();
				 json.put("status",0);
				return json;
			}// if condition for registration key as null ends here
				else{
			Log.d("request", "starting");
			JSONObject json_parent = jsonParser.makeHttpRequest(
					url, "POST");

			return json_parent;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	// haltAlert
		public JSONObject createHaltAlert(String deviceId,String time){
			
			String keyId = session.getKeyId();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			
			// time is sent as encoded text, unvalidated here, in the same way as the no-connection
			// and SOS variants below.
			String url = ApiServerv6+"/haltAlert?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&time="+encodeParam(time)+"&regId="+regId;

			try {

				if (regId==null){
					JSONObject json = new JSONObject();
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
				Log.d("request", "starting");
				JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
					}

			} catch (Exception e) {

				e.printStackTrace();

			}

			return null;
		}
		
		//============= no connection alert functions===========
		// noNetAlertList
		public JSONObject getNoConnectionList(){
			
			String keyId = session.getKeyId();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			// No-connection alert list; same guard-then-post sequence as the halt list.
			String url = ApiServerv6+"/noNetAlertList?token="+token+"&user_id="+keyId+"&regId="+regId;

			try {
				if (regId==null){
					JSONObject json = new JSONObject();
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
				Log.d("request", "starting");
				JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
					}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		// noNetAlert 
		public JSONObject createNoConnection(String deviceId,String time){
			
			String keyId = session.getKeyId();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			
			// Same parameter set as createHaltAlert, posted to the no-connection endpoint.
			String url = ApiServerv6+"/noNetAlert?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&time="+encodeParam(time)+"&regId="+regId;

			try {

				if (regId==null){
					JSONObject json = new JSONObject();
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
				Log.d("request", "starting");
				JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
					}

			} catch (Exception e) {

				e.printStackTrace();

			}

			return null;
		}
		
		// deviceLastLocations
		public JSONObject getLastFiveLocations(String deviceId){
			
			String keyId = session.getKeyId();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			
			// Uses userId rather than user_id, matching the location and history calls.
			String url = ApiServerv6+"/deviceLastLocations?token="+token+"&userId="+keyId+"&regId="+regId+"&deviceId="+encodeParam(deviceId);

		

			try {
				if (regId==null){
					JSONObject json = new JSONObject();
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
				Log.d("request", "starting");
				JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
					}

			} catch (Exception e) {

				e.printStackTrace();

			}

			return null;
			
		}
		
		
		//=================== more menu significant functions=====================
		
		// LoginDevices
		public JSONObject getLoginDevices(){
			
			String keyId = session.getKeyId();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			
			// Lists the devices logged in to the account; no caller arguments are sent.
			String url = ApiServerv6+"/LoginDevices?token="+token+"&user_id="+keyId+"&regId="+regId;

			try {
				if (regId==null){
					JSONObject json = new JSONObject();
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
				Log.d("request", "starting");
				JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;
					}

			} catch (Exception e) {

				e.printStackTrace();

			}

			return null;
		}
		
		// deleteLoginDevices
		public JSONObject deleteLoginDevices(String selectedRegisterId){
			
			String keyId = session.getKeyId();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			
			// selectedRegisterId is sent as registerId next to the caller's own regId; they are
			// separate parameters, so a device can be named that is not the current one.
			String url = ApiServerv6+"/deleteLoginDevices?token="+token+"&user_id="+keyId+"&regId="+regId+"&registerId="+encodeParam(selectedRegisterId);

			try {
				if (regId==null){
					JSONObject json = new JSONObject();
					 json.put("status",0);
					return json;
					}// if condition for registration key as null ends here
						else{
					Log.d("request", "starting");
					JSONObject json_parent = jsonParser.makeHttpRequest(
							url, "POST");

					return json_parent;
					}

			} catch (Exception e) {

				e.printStackTrace();

			}

			return null;
			}
		
		// demoLog
		public JSONObject AddDemoLicenseFor(String deviceName) {
			
			String keyId = session.getKeyId();
			String keyUdid = session.getKeyUdid();
			String keyMobile = session.getKeyMobile();
			String token = session.getKeyToken();
			String regId = session.getKeyRegId();
			
			// Besides the encoded deviceName, the URL takes udid and mobile from the session and
			// the demo duration and licence type from FindMyTrack's static getters, with the OS
			// fixed to ANDR.
			String url = ApiServerv6+"/demoLog?token="+token+"&user_id="+keyId+"&regId="+regId+"&udid="+keyUdid+"&mobile="+keyMobile+
					"&mobileOs=ANDR&mobileDetail="+encodeParam(deviceName)+"&duration="+FindMyTrack.getDemoLicenceDuration()+"&licenceType="+FindMyTrack.getDemoLicenceType();

			try {
				if (regId==null){
					JSONObject json = new JSONObject();
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
				Log.d("request", "starting");
				JSONObject json_parent = jsonParser.makeHttpRequest(
						url, "POST");

				return json_parent;

					}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		
		// deviceLicenceDetails
		public JSONObject getLicencesList() {
			
			String regId = session.getKeyRegId();
			String key_id = session.getKeyId();
			// The stored mobile number is sent as the deviceId parameter; this method takes no
			// argument.
			String deviceId=session.getKeyMobile();
			String token = session.getKeyToken();
			String url = ApiServerv6+"/deviceLicenceDetails?token="+token+"&userId="+key_id+"&regId="+regId+"&deviceId="+deviceId;
			JSONObject json = new JSONObject();
			try {
				if (regId==null){
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");

						return json_parent;
						}
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}

			return null;

		}
		
		// getServerDetails
		public void getServerDetails() {
			// No registration guard and no credentials: the request carries only the path. Nothing
			// is returned; the effect is the server ip and port written to the session.
			String url = ApiServerv6+"/getServerDetails";
			
			try {

				JSONObject json = jsonParser.makeHttpRequest(
						url, "POST");

				if(json != null){
					
					// getString throws for a missing key, and the catch absorbs it. Because the ip
					// is stored before the port is parsed, a bad portNo can leave a new ip paired
					// with the old port.
					if (json.getString("ipAddress")!=null){
						session.setServerIp(json.getString("ipAddress") );
					}
					
					if (json.getString("portNo")!=null){
						// Integer.parseInt needs a decimal string: "8080" stores 8080, while "80a"
						// throws NumberFormatException and the port is not updated.
						session.setServerPort(Integer.parseInt(json.getString("portNo")) );
					}
					
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
		}
		
		// register 
		public JSONObject FillDetailsRegister(String userName, String firstName, String lastName, String password, String mobile, String email, String country, String state, String countryCode) {
			
			// Registration details are sent only for an existing session; without a stored regId
			// the method answers status 0 locally.
			String regId = session.getKeyRegId();
			String keyId = session.getKeyId();
			String keyUdid = session.getKeyUdid();
			String keyToken = session.getKeyToken();

			
			String url = ApiServerv6+"/register?token="+keyToken+"&userId="+keyId+"&regId="+regId
					+"&udid="+keyUdid+"&userName="+encodeParam(userName)+"&firstName="+encodeParam(firstName)+"&lastName="+encodeParam(lastName)+"&password="+encodeParam(password)
					+"&country="+encodeParam(country)+"&country="+encodeParam(country)+"&state="+encodeParam(state)+"&mobileNo="+encodeParam(mobile)+"&countryCode="+encodeParam(countryCode)+"&email="+encodeParam(email);
					

			JSONObject json = new JSONObject();
			try {
				if (regId==null){
					 json.put("status",0);
					return json;
				}// if condition for registration key as null ends here
					else{
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");

						return json_parent;
						}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}
		
		//==========================split register functions=======
		// verifyViaOTP
				public JSONObject verifyContactDetail(String login,String type,String OTP) {
		
					String regId = session.getKeyRegId();
					String key_id = session.getKeyId();
					String token = session.getKeyToken();
					// No registration guard here: the request is sent even when session values are
					// null, written as the text null, and the reply is returned unchanged.
					String url = ApiServerv6+"/verifyViaOTP?login="+encodeParam(login)+"&OTP="+encodeParam(OTP)+"&type="+encodeParam(type)+"&token="+token+"&userId="+key_id+
							"&regId="+regId;
					
					try {
		
						Log.d("request", "starting");
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");
						return json_parent;
		
					} catch (Exception e) {
						e.printStackTrace();
					}
		
					return null;
		
				}
				
				// notificationUnreadTotal
				public JSONObject notificationUnreadTotal() {
				
					
					String regId = session.getKeyRegId();
					String key_id = session.getKeyId();
					
					String token = session.getKeyToken();
					// Unread notification total; the same guard as the other authenticated calls
					// decides between a local status 0 and a request.
					String url = ApiServerv6+"/notificationUnreadTotal?token="+token+"&userId="+key_id+"&regId="+regId;
					JSONObject json = new JSONObject();
					try {
						if (regId==null){
							 json.put("status",0);
							return json;
						}// if condition for registration key as null ends here
							else{
								JSONObject json_parent = jsonParser.makeHttpRequest(
										url, "POST");
								return json_parent;
								}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
					
				}
				
				// haltSosList
				public JSONObject getHaltSosList(){
					
					String keyId = session.getKeyId();
					String token = session.getKeyToken();
					String regId = session.getKeyRegId();
					// SOS halt list without caller arguments, following the shared guard-then-post
					// pattern.
					String url = ApiServerv6+"/haltSosList?token="+token+"&user_id="+keyId+"&regId="+regId;

					try {
						if (regId==null){
							JSONObject json = new JSONObject();
							 json.put("status",0);
							return json;
						}// if condition for registration key as null ends here
							else{
						Log.d("request", "starting");
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");

						return json_parent;
							}

					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
				
				// haltSos
				public JSONObject createHaltSos(String deviceId,String time){
					
					String keyId = session.getKeyId();
					String token = session.getKeyToken();
					String regId = session.getKeyRegId();
					// deviceId and time are encoded; the endpoint differs from createHaltAlert
					// only in its path.
					String url = ApiServerv6+"/haltSos?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&time="+encodeParam(time)+"&regId="+regId;

					try {

						if (regId==null){
							JSONObject json = new JSONObject();
							 json.put("status",0);
							return json;
						}// if condition for registration key as null ends here
							else{
						Log.d("request", "starting");
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");

						return json_parent;
							}

					} catch (Exception e) {

						e.printStackTrace();

					}

					return null;
				}
				
				
				//============= no connection alert functions===========
				// noNetSosList
				public JSONObject getNoConnectionSosList(){
					
					String keyId = session.getKeyId();
					String token = session.getKeyToken();
					String regId = session.getKeyRegId();
					// SOS no-connection list; same guard and pass-through as the other list calls.
					String url = ApiServerv6+"/noNetSosList?token="+token+"&user_id="+keyId+"&regId="+regId;

					try {
						if (regId==null){
							JSONObject json = new JSONObject();
							 json.put("status",0);
							return json;
						}// if condition for registration key as null ends here
							else{
						Log.d("request", "starting");
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");

						return json_parent;
							}

					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
				
				// noNetSos
				public JSONObject createNoConnectionSos(String deviceId,String time){
					
					String keyId = session.getKeyId();
					String token = session.getKeyToken();
					String regId = session.getKeyRegId();
					
					// Same parameters as createNoConnection, posted to the SOS endpoint, with the
					// reply returned as received.
					String url = ApiServerv6+"/noNetSos?token="+token+"&user_id="+keyId+"&deviceId="+encodeParam(deviceId)+"&time="+encodeParam(time)+"&regId="+regId;

					try {

						if (regId==null){
							JSONObject json = new JSONObject();
							 json.put("status",0);
							return json;
						}// if condition for registration key as null ends here
							else{
						Log.d("request", "starting");
						JSONObject json_parent = jsonParser.makeHttpRequest(
								url, "POST");

						return json_parent;
							}

					} catch (Exception e) {

						e.printStackTrace();

					}

					return null;
				}
	
}
