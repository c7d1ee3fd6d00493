// Stand-in for the tracking server the app talks to (not the real server): the server's data, kept in memory.
// It is loaded at start from the class-path resource trackserver/seed.json, a JSON object with one array per area:
// "users" (id, username, firstName, lastName, email, mobile with country code, countryCode, verifiedMobile,
// verifiedEmail, companyName, address, country, state, image, joined), "groups" (id, userId, name), "vehicles"
// (deviceId, name, vehicleType, userId, groupId or none, batteryStatus, gsmStrength, startDate, expiryDate, "points"
// oldest first: latitude, longitude, speed, direction, accStatus), "licences" (userId, licenceType, startDate,
// endDate), "shares" (id, deviceId, fromUserId, toUserId), "shareLinks", "routes" (with "stops"), "cameras" (with "images"),
// "alerts", "notifications", "sosContacts". Any object holding "minutesAgo" gets "time" (epoch ms, that many
// minutes before the load) instead. Times in answers are UTC "yyyy-MM-dd HH:mm:ss".
package trackserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class State {

    public static class Session {
        public String userId, regId, token, udid, os, fcmId, mobileDetail;
        public long lastLogin;
        // the phone's last reported position, none until it reports one
        public String latitude, longitude, batteryStatus;
        public long packetDate;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public final JSONObject data;
    public final List<Session> sessions = new ArrayList<>();
    final Map<String, String> otps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    State(JSONObject seed, long now) throws Exception {
        data = seed;
        stamp(data, now);
    }

    static State load() {
        try (InputStream in = State.class.getResourceAsStream("/trackserver/seed.json")) {
            return new State(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void stamp(Object node, long now) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has("minutesAgo")) {
                object.put("time", now - object.getLong("minutesAgo") * 60000L);
                object.remove("minutesAgo");
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                stamp(object.get(keys.next()), now);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                stamp(array.get(i), now);
            }
        }
    }

    public JSONArray list(String section) {
        return data.optJSONArray(section);
    }

    // the entries of a section whose key equals value
    public List<JSONObject> where(String section, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray array = list(section);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (value.equals(item.optString(key, null))) {
                found.add(item);
            }
        }
        return found;
    }

    public JSONObject user(String id) {
        List<JSONObject> found = where("users", "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    // an email matches ignoring case; a mobile number matches on its digits, with or without the country code
    public JSONObject userByLogin(String login) {
        JSONArray users = list("users");
        String digits = login.replaceAll("[^0-9]", "");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (login.contains("@")) {
                if (login.equalsIgnoreCase(user.optString("email"))) {
                    return user;
                }
            } else {
                String mobile = user.optString("mobile").replaceAll("[^0-9]", "");
                if (digits.length() >= 10 && mobile.endsWith(digits)) {
                    return user;
                }
            }
        }
        return null;
    }

    // a new account signed up by OTP: only the login is known
    public JSONObject addUser(String login) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", nextId());
        user.put("username", login);
        user.put(login.contains("@") ? "email" : "mobile", login);
        user.put("verifiedMobile", false);
        user.put("verifiedEmail", false);
        user.put("image", "");
        user.put("joined", time(System.currentTimeMillis()));
        list("users").put(user);
        return user;
    }

    public String nextId() {
        return String.valueOf(nextId++);
    }

    public String newOtp(String login) {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(login, otp);
        System.out.println("OTP for " + login + ": " + otp);
        return otp;
    }

    public boolean otpMatches(String login, String otp) {
        return otp != null && otp.equals(otps.get(login));
    }

    // checks and uses up the OTP
    public boolean takeOtp(String login, String otp) {
        if (!otpMatches(login, otp)) {
            return false;
        }
        otps.remove(login);
        return true;
    }

    // a phone signs in: a new session, replacing the account's earlier one from the same phone
    public Session signIn(JSONObject user, Map<String, String> p) {
        Session session = new Session();
        session.userId = user.optString("id");
        session.regId = nextId();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        session.token = token.toString();
        session.udid = p.get("udid");
        session.os = p.get("os");
        session.fcmId = p.get("fcmid");
        session.mobileDetail = p.get("mobileDetail");
        session.lastLogin = System.currentTimeMillis();
        sessions.removeIf(s -> s.userId.equals(session.userId) && Objects.equals(s.udid, session.udid));
        sessions.add(session);
        return session;
    }

    // the caller's session, from userId (or user_id), regId and token; null for anything else
    public Session session(Map<String, String> p) {
        String userId = p.containsKey("userId") ? p.get("userId") : p.get("user_id");
        for (Session s : sessions) {
            if (s.userId.equals(userId) && s.regId.equals(p.get("regId")) && s.token.equals(p.get("token"))) {
                return s;
            }
        }
        return null;
    }

    public static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    public static String ago(long millis) {
        long seconds = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        if (seconds < 60) {
            return seconds + " seconds ago";
        } else if (seconds < 3600) {
            return seconds / 60 + " minutes ago";
        } else if (seconds < 86400) {
            return seconds / 3600 + " hours ago";
        }
        return seconds / 86400 + " days ago";
    }
}
