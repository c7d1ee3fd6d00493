// Stand-in for the tracking server the app talks to (not the real server): sign-in by OTP, sign-up details,
// contact verification, profile, signed-in phones, server details and licences (which always refuse).
package trackserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class AccountApi {

    static void register(TrackServer server) {
        final State state = server.state();

        // used=register: anyone (sign-in or sign-up); used=verify: a signed-in caller checking a contact
        server.on("sendOTP", p -> {
            if ("verify".equalsIgnoreCase(p.get("used")) && state.session(p) == null) {
                return TrackServer.status("0");
            }
            state.newOtp(p.get("login"));
            return TrackServer.status("1");
        });

        server.on("checkOTP", p -> TrackServer.status(state.otpMatches(p.get("login"), p.get("OTP")) ? "1" : "0"));

        server.on("registerViaOTP", p -> {
            String login = p.get("login");
            if (!state.takeOtp(login, p.get("OTP"))) {
                return TrackServer.status("-4");
            }
            JSONObject user = state.userByLogin(login);
            if (user == null) {
                user = state.addUser(login);
            }
            user.put(login.contains("@") ? "verifiedEmail" : "verifiedMobile", true);
            State.Session session = state.signIn(user, p);
            JSONObject details = new JSONObject();
            details.put("firstName", value(user, "firstName"));
            details.put("email", value(user, "email"));
            details.put("isVerifiedEmail", user.optBoolean("verifiedEmail") ? 1 : 0);
            details.put("phone", value(user, "mobile"));
            details.put("isVerified", user.optBoolean("verifiedMobile") ? 1 : 0);
            JSONObject answer = TrackServer.status("1");
            answer.put("id", session.userId);
            answer.put("registerId", session.regId);
            answer.put("token", session.token);
            answer.put("user", details);
            return answer;
        });

        // RegisterActivity's details; a changed mobile or email is no longer verified
        server.onAuth("register", (p, session) -> {
            JSONObject user = state.user(session.userId);
            if (!p.get("mobileNo").equals(user.optString("mobile"))) {
                user.put("mobile", p.get("mobileNo"));
                user.put("verifiedMobile", false);
            }
            if (!p.get("email").equals(user.optString("email"))) {
                user.put("email", p.get("email"));
                user.put("verifiedEmail", false);
            }
            user.put("firstName", p.get("firstName"));
            user.put("lastName", p.get("lastName"));
            user.put("country", p.get("country"));
            user.put("state", p.get("state"));
            user.put("countryCode", p.get("countryCode"));
            return TrackServer.status("1");
        });

        server.onAuth("verifyViaOTP", (p, session) -> {
            if (!state.takeOtp(p.get("login"), p.get("OTP"))) {
                return TrackServer.status("-4");
            }
            JSONObject user = state.user(session.userId);
            if ("mobile".equalsIgnoreCase(p.get("type"))) {
                user.put("mobile", p.get("login"));
                user.put("verifiedMobile", true);
            } else {
                user.put("email", p.get("login"));
                user.put("verifiedEmail", true);
            }
            return TrackServer.status("1");
        });

        server.onAuth("logout", (p, session) -> {
            state.sessions.remove(session);
            return TrackServer.status("1");
        });

        server.onAuth("myProfile", (p, session) -> {
            JSONObject user = state.user(session.userId);
            JSONObject data = new JSONObject();
            data.put("image", user.optString("image"));
            data.put("firstName", value(user, "firstName"));
            data.put("lastName", value(user, "lastName"));
            data.put("username", value(user, "username"));
            data.put("email", value(user, "email"));
            data.put("phone", value(user, "mobile"));
            data.put("companyName", value(user, "companyName"));
            data.put("address", value(user, "address"));
            data.put("country", value(user, "country"));
            data.put("created", value(user, "joined"));
            data.put("isVerified", user.optBoolean("verifiedMobile") ? 1 : 0);
            data.put("isVerifiedEmail", user.optBoolean("verifiedEmail") ? 1 : 0);
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // the account's licences, none of them active
        server.onAuth("deviceLicenceDetails", (p, session) -> {
            JSONObject data = new JSONObject();
            List<JSONObject> licences = state.where("licences", "userId", session.userId);
            if (!licences.isEmpty()) {
                JSONArray paid = new JSONArray();
                for (JSONObject licence : licences) {
                    JSONObject item = new JSONObject();
                    item.put("licenceType", licence.getString("licenceType"));
                    item.put("startDate", licence.getString("startDate"));
                    item.put("endDate", licence.getString("endDate"));
                    item.put("expired", 1);
                    paid.put(item);
                }
                data.put("paid", paid);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // a demo licence is always refused ("Licence Already Used!!!")
        server.onAuth("demoLog", (p, session) -> TrackServer.status("-2"));

        server.on("getServerDetails", p -> {
            JSONObject answer = new JSONObject();
            answer.put("ipAddress", server.host());
            answer.put("portNo", String.valueOf(server.port()));
            return answer;
        });

        // the account's signed-in phones
        server.onAuth("LoginDevices", (p, session) -> {
            JSONArray devices = new JSONArray();
            for (State.Session s : state.sessions) {
                if (s.userId.equals(session.userId)) {
                    JSONObject device = new JSONObject();
                    device.put("id", s.regId);
                    device.put("mobileOs", s.os);
                    device.put("mobileDetail", s.mobileDetail);
                    device.put("lastLogin", date(s.lastLogin));
                    device.put("packetDate", s.packetDate == 0 ? "" : date(s.packetDate));
                    device.put("latitude", s.latitude == null ? JSONObject.NULL : s.latitude);
                    device.put("longitude", s.longitude == null ? JSONObject.NULL : s.longitude);
                    device.put("status", "1");
                    device.put("batteryStatus", s.batteryStatus == null ? "0" : s.batteryStatus);
                    devices.put(device);
                }
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", devices);
            return answer;
        });

        server.onAuth("deleteLoginDevices", (p, session) -> {
            for (State.Session s : state.sessions) {
                if (s.userId.equals(session.userId) && s.regId.equals(p.get("registerId"))) {
                    state.sessions.remove(s);
                    return TrackServer.status("1");
                }
            }
            return TrackServer.status("-1");
        });
    }

    static Object value(JSONObject object, String key) {
        return object.has(key) ? object.opt(key) : JSONObject.NULL;
    }

    static JSONObject date(long millis) throws Exception {
        JSONObject date = new JSONObject();
        date.put("date", State.time(millis));
        return date;
    }
}
