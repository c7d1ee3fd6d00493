// Stand-in for the tracking server the app talks to (not the real server): alerts, fast geo-fences and notifications.
// The "alerts" section holds one entry per device and alert type (userId, deviceId, type engine|power|overSpeed|halt|
// noNet, value) and the fences (type fence, id [two ids], fenceName, radius, latitude, longitude, time); the
// "notifications" section holds id, userId, title, message, time, status ("1" = resolved).
package trackserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class AlertApi {

    static void register(TrackServer server) {
        final State state = server.state();

        server.onAuth("accAlertList", (p, session) -> list(state, session, "engine", "accApplicable"));
        server.onAuth("engineAlert", (p, session) -> choose(state, session, "engine", p));
        server.onAuth("powerAlertList", (p, session) -> list(state, session, "power", "powApplicable"));
        server.onAuth("powerAlert", (p, session) -> choose(state, session, "power", p));
        server.onAuth("overAlertList", (p, session) -> list(state, session, "overSpeed", "speedApplicable"));
        server.onAuth("overSpeedAlert", (p, session) -> toggle(state, session, "overSpeed", p.get("deviceId"), p.get("speed")));
        server.onAuth("haltAlertList", (p, session) -> list(state, session, "halt", null));
        server.onAuth("haltAlert", (p, session) -> toggle(state, session, "halt", p.get("deviceId"), p.get("time")));
        server.onAuth("noNetAlertList", (p, session) -> list(state, session, "noNet", null));
        server.onAuth("noNetAlert", (p, session) -> toggle(state, session, "noNet", p.get("deviceId"), p.get("time")));

        // the fences of one of the account's vehicles
        server.onAuth("fenceListing", (p, session) -> {
            JSONObject vehicle = vehicle(state, session, p.get("deviceId"));
            JSONArray data = new JSONArray();
            if (vehicle != null) {
                for (JSONObject fence : alerts(state, session, "fence", vehicle.getString("deviceId"))) {
                    JSONObject item = new JSONObject();
                    item.put("id", fence.getJSONArray("id"));
                    item.put("deviceId", fence.getString("deviceId"));
                    item.put("deviceName", vehicle.getString("name"));
                    item.put("fenceName", fence.getString("fenceName"));
                    item.put("radius", fence.getString("radius"));
                    item.put("latitude", fence.getString("latitude"));
                    item.put("longitude", fence.getString("longitude"));
                    item.put("created", State.time(fence.getLong("time")));
                    data.put(item);
                }
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // a fence of 500 metres around the vehicle's latest position
        server.onAuth("fastGeoFence", (p, session) -> {
            JSONObject vehicle = vehicle(state, session, p.get("deviceId"));
            if (vehicle == null) {
                return TrackServer.status("-1");
            }
            JSONArray points = vehicle.getJSONArray("points");
            JSONObject last = points.getJSONObject(points.length() - 1);
            String id = state.nextId();
            JSONObject fence = alert(session, "fence", vehicle.getString("deviceId"), null);
            fence.put("id", new JSONArray().put(id).put(state.nextId()));
            fence.put("fenceName", "FAST FENCE " + id);
            fence.put("radius", "500");
            fence.put("latitude", last.getString("latitude"));
            fence.put("longitude", last.getString("longitude"));
            fence.put("time", System.currentTimeMillis());
            state.list("alerts").put(fence);
            return TrackServer.status("1");
        });

        server.onAuth("removeFence", (p, session) -> {
            JSONArray alerts = state.list("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject fence = alerts.getJSONObject(i);
                if ("fence".equals(fence.optString("type")) && session.userId.equals(fence.optString("userId"))
                        && fence.getJSONArray("id").getString(0).equals(p.get("fence_id1"))
                        && fence.getJSONArray("id").getString(1).equals(p.get("fence_id2"))) {
                    alerts.remove(i);
                    return TrackServer.status("1");
                }
            }
            return TrackServer.status("-1");
        });

        server.onAuth("getNotifications", (p, session) -> {
            JSONArray data = new JSONArray();
            for (JSONObject notification : state.where("notifications", "userId", session.userId)) {
                JSONObject item = new JSONObject();
                item.put("id", notification.getString("id"));
                item.put("title", notification.getString("title"));
                item.put("message", notification.getString("message"));
                item.put("date", State.time(notification.getLong("time")));
                item.put("status", notification.getString("status"));
                data.put(item);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        server.onAuth("modifyNotification", (p, session) -> {
            for (JSONObject notification : state.where("notifications", "userId", session.userId)) {
                if (notification.getString("id").equals(p.get("id"))) {
                    notification.put("status", "1");
                    return TrackServer.status("1");
                }
            }
            return TrackServer.status("-1");
        });

        server.onAuth("ResolvedAllNotification", (p, session) -> {
            for (JSONObject notification : state.where("notifications", "userId", session.userId)) {
                notification.put("status", "1");
            }
            return TrackServer.status("1");
        });

        server.onAuth("notificationUnreadTotal", (p, session) -> {
            int unread = 0;
            for (JSONObject notification : state.where("notifications", "userId", session.userId)) {
                if (!"1".equals(notification.getString("status"))) {
                    unread++;
                }
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", unread);
            return answer;
        });
    }

    // each of the account's vehicles with its setting of one alert type ("" for none)
    private static JSONObject list(State state, State.Session session, String type, String applicable) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject vehicle : state.where("vehicles", "userId", session.userId)) {
            List<JSONObject> set = alerts(state, session, type, vehicle.getString("deviceId"));
            JSONObject item = new JSONObject();
            item.put("deviceId", vehicle.getString("deviceId"));
            item.put("vehicleName", vehicle.getString("name"));
            if (applicable != null) {
                item.put(applicable, "1");
            }
            item.put("alertValue", set.isEmpty() ? "" : set.get(0).getString("value"));
            data.put(item);
        }
        JSONObject answer = TrackServer.status("1");
        answer.put("data", data);
        return answer;
    }

    // one request sets and clears: a device with the alert loses it, a request without a value ("null") sets nothing
    private static JSONObject toggle(State state, State.Session session, String type, String deviceId, String value) throws Exception {
        if (vehicle(state, session, deviceId) == null) {
            return TrackServer.status("-1");
        }
        if (!remove(state, session, type, deviceId) && value != null && !value.isEmpty() && !"null".equals(value)) {
            state.list("alerts").put(alert(session, type, deviceId, value));
        }
        return TrackServer.status("1");
    }

    // engine and power: "ON" or "OFF" sets that alert; the value the device already has clears it
    private static JSONObject choose(State state, State.Session session, String type, Map<String, String> p) throws Exception {
        String deviceId = p.get("deviceId");
        if (vehicle(state, session, deviceId) == null) {
            return TrackServer.status("-1");
        }
        String value = p.get("alertValue") == null ? "null" : p.get("alertValue").toLowerCase();
        List<JSONObject> set = alerts(state, session, type, deviceId);
        boolean same = !set.isEmpty() && set.get(0).getString("value").equals(value);
        remove(state, session, type, deviceId);
        if (!same && !value.isEmpty() && !"null".equals(value)) {
            state.list("alerts").put(alert(session, type, deviceId, value));
        }
        return TrackServer.status("1");
    }

    private static JSONObject alert(State.Session session, String type, String deviceId, String value) throws Exception {
        JSONObject alert = new JSONObject();
        alert.put("userId", session.userId);
        alert.put("deviceId", deviceId);
        alert.put("type", type);
        alert.put("value", value);
        return alert;
    }

    private static List<JSONObject> alerts(State state, State.Session session, String type, String deviceId) {
        List<JSONObject> found = state.where("alerts", "deviceId", deviceId);
        found.removeIf(a -> !type.equals(a.optString("type")) || !session.userId.equals(a.optString("userId")));
        return found;
    }

    private static boolean remove(State state, State.Session session, String type, String deviceId) {
        JSONArray alerts = state.list("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (type.equals(alert.optString("type")) && deviceId.equals(alert.optString("deviceId"))
                    && session.userId.equals(alert.optString("userId"))) {
                alerts.remove(i);
                return true;
            }
        }
        return false;
    }

    // one of the account's own vehicles, or null
    private static JSONObject vehicle(State state, State.Session session, String deviceId) {
        for (JSONObject vehicle : state.where("vehicles", "userId", session.userId)) {
            if (vehicle.optString("deviceId").equals(deviceId)) {
                return vehicle;
            }
        }
        return null;
    }
}
