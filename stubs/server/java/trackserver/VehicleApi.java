// Stand-in for the tracking server the app talks to (not the real server): the account's vehicles with their
// latest position, grouped as the map screens read them, and one vehicle's points for live tracking and replay.
// No vehicle ever has an active licence.
package trackserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class VehicleApi {

    static void register(TrackServer server) {
        final State state = server.state();

        // own vehicles in their groups and ungrouped (userMode "1"), vehicles shared to the account ungrouped (userMode "2")
        server.onAuth("currentLocationAll", (p, session) -> {
            JSONArray groups = new JSONArray();
            for (JSONObject group : state.where("groups", "userId", session.userId)) {
                JSONArray devices = new JSONArray();
                for (JSONObject vehicle : state.where("vehicles", "groupId", group.getString("id"))) {
                    devices.put(device(vehicle, "1"));
                }
                JSONObject item = new JSONObject();
                item.put("id", group.getString("id"));
                item.put("groupname", group.getString("name"));
                item.put("devices", devices);
                groups.put(item);
            }
            JSONArray ungrouped = new JSONArray();
            for (JSONObject vehicle : state.where("vehicles", "userId", session.userId)) {
                if (!vehicle.has("groupId")) {
                    ungrouped.put(device(vehicle, "1"));
                }
            }
            for (JSONObject share : state.where("shares", "toUserId", session.userId)) {
                ungrouped.put(device(state.where("vehicles", "deviceId", share.getString("deviceId")).get(0), "2"));
            }
            JSONObject noGroup = new JSONObject();
            noGroup.put("devices", ungrouped);
            JSONObject data = new JSONObject();
            data.put("group", groups);
            data.put("noGroup", new JSONArray().put(noGroup));
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // the latest point of one of the caller's vehicles (own or shared to the caller)
        server.onAuth("currentLocation", (p, session) -> {
            JSONObject vehicle = vehicle(state, session, p.get("deviceId"));
            if (vehicle == null) {
                return TrackServer.status("-1");
            }
            JSONArray points = vehicle.getJSONArray("points");
            JSONObject answer = TrackServer.status("1");
            answer.put("data", point(points.getJSONObject(points.length() - 1)));
            return answer;
        });

        // the last five points, oldest first
        server.onAuth("deviceLastLocations", (p, session) -> {
            JSONObject vehicle = vehicle(state, session, p.get("deviceId"));
            if (vehicle == null) {
                return TrackServer.status("-1");
            }
            JSONArray points = vehicle.getJSONArray("points");
            JSONArray data = new JSONArray();
            for (int i = Math.max(0, points.length() - 5); i < points.length(); i++) {
                data.put(point(points.getJSONObject(i)));
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // the points from startDate startTime to the end of the minute endDate endTime (UTC "yyyy-MM-dd", "HH:mm")
        server.onAuth("lastHour", (p, session) -> {
            JSONObject vehicle = vehicle(state, session, p.get("deviceId"));
            if (vehicle == null) {
                return TrackServer.status("-1");
            }
            long from = millis(p.get("startDate"), p.get("startTime"));
            long to = millis(p.get("endDate"), p.get("endTime")) + 60000L;
            JSONArray points = vehicle.getJSONArray("points");
            JSONArray data = new JSONArray();
            for (int i = 0; i < points.length(); i++) {
                long time = points.getJSONObject(i).getLong("time");
                if (time >= from && time < to) {
                    data.put(point(points.getJSONObject(i)));
                }
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });
    }

    private static JSONObject vehicle(State state, State.Session session, String deviceId) throws Exception {
        for (JSONObject vehicle : state.where("vehicles", "deviceId", String.valueOf(deviceId))) {
            if (session.userId.equals(vehicle.getString("userId"))) {
                return vehicle;
            }
            for (JSONObject share : state.where("shares", "deviceId", vehicle.getString("deviceId"))) {
                if (session.userId.equals(share.getString("toUserId"))) {
                    return vehicle;
                }
            }
        }
        return null;
    }

    private static long millis(String date, String time) {
        return LocalDateTime.parse(date + "T" + time).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static JSONObject point(JSONObject stored) throws Exception {
        JSONObject point = new JSONObject();
        point.put("latitude", stored.getString("latitude"));
        point.put("longitude", stored.getString("longitude"));
        point.put("speed", stored.getString("speed") + " km/h");
        point.put("accStatus", stored.getString("accStatus"));
        point.put("packetDate", State.time(stored.getLong("time")));
        return point;
    }

    // a vehicle at its latest point (the last of its points)
    public static JSONObject device(JSONObject vehicle, String userMode) throws Exception {
        JSONArray points = vehicle.getJSONArray("points");
        JSONObject last = points.getJSONObject(points.length() - 1);
        JSONObject packetDate = new JSONObject();
        packetDate.put("date", State.time(last.getLong("time")));
        packetDate.put("stringago", State.ago(last.getLong("time")));
        // halted since the first of the trailing points with speed 0
        Object howLong = JSONObject.NULL;
        for (int i = points.length() - 1; i >= 0 && points.getJSONObject(i).getDouble("speed") == 0; i--) {
            JSONObject since = new JSONObject();
            since.put("stringago", State.ago(points.getJSONObject(i).getLong("time")));
            since.put("date", State.time(points.getJSONObject(i).getLong("time")));
            howLong = since;
        }
        // metres travelled over the points of the last 24 hours
        double distance = 0;
        long from = System.currentTimeMillis() - 86400000L;
        for (int i = 1; i < points.length(); i++) {
            JSONObject a = points.getJSONObject(i - 1);
            JSONObject b = points.getJSONObject(i);
            if (a.getLong("time") >= from) {
                distance += metres(a.getDouble("latitude"), a.getDouble("longitude"), b.getDouble("latitude"), b.getDouble("longitude"));
            }
        }
        JSONObject device = new JSONObject();
        device.put("deviceId", vehicle.getString("deviceId"));
        device.put("deviceName", vehicle.getString("name"));
        device.put("vehicleType", vehicle.getString("vehicleType"));
        device.put("userMode", userMode);
        device.put("latitude", last.getString("latitude"));
        device.put("longitude", last.getString("longitude"));
        device.put("direction", last.getString("direction"));
        device.put("speed", last.getString("speed") + " km/h");
        device.put("accStatus", last.getString("accStatus"));
        device.put("packetDate", packetDate);
        device.put("howLong", howLong);
        device.put("batteryStatus", vehicle.getString("batteryStatus"));
        device.put("gsmStrength", vehicle.getString("gsmStrength"));
        device.put("distance", distance);
        device.put("licenceStatus", "0");
        device.put("startDate", vehicle.getString("startDate"));
        device.put("expiryDate", vehicle.getString("expiryDate"));
        return device;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
