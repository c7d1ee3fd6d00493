// Stand-in for the tracking server the app talks to (not the real server): sharing: share links, vehicles shared with users, routes.
// Share links are kept in "shareLinks" (id, userId, deviceId, code, expiry in epoch ms) and are served at
// baseUrl()+"/track?code=<code>" until they expire; "shares" hold vehicles shared with accounts (id, deviceId,
// fromUserId, toUserId, created in epoch ms); route allocations are kept in each route's "allocations".
package trackserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;

public class ShareApi {

    private static final SecureRandom random = new SecureRandom();

    static void register(TrackServer server) {
        final State state = server.state();

        server.onAuth("shareLocationListing", (p, session) -> {
            JSONArray data = new JSONArray();
            long now = System.currentTimeMillis();
            for (JSONObject link : state.where("shareLinks", "userId", session.userId)) {
                long expiry = link.getLong("expiry");
                JSONObject expiryTime = new JSONObject();
                expiryTime.put("date", State.time(expiry));
                expiryTime.put("stringago", expiry > now ? "in " + (expiry - now) / 60000 + " minutes" : State.ago(expiry));
                JSONObject item = new JSONObject();
                item.put("id", link.getString("id"));
                item.put("deviceName", vehicle(state, link.getString("deviceId")).getString("name"));
                item.put("link", server.baseUrl() + "/track?code=" + link.getString("code"));
                item.put("expiryTime", expiryTime);
                data.put(item);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // "hour" holds the minutes the link lasts
        server.onAuth("generateShareLink", (p, session) -> {
            JSONObject vehicle = vehicle(state, p.get("deviceId"));
            if (vehicle == null || !session.userId.equals(vehicle.getString("userId"))) {
                return error("Vehicle Not Found");
            }
            long minutes = Long.parseLong(p.get("hour"));
            byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            StringBuilder code = new StringBuilder();
            for (byte b : bytes) {
                code.append(String.format("%02x", b));
            }
            JSONObject link = new JSONObject();
            link.put("id", state.nextId());
            link.put("userId", session.userId);
            link.put("deviceId", vehicle.getString("deviceId"));
            link.put("code", code.toString());
            link.put("expiry", System.currentTimeMillis() + minutes * 60000L);
            state.list("shareLinks").put(link);
            return TrackServer.status("1");
        });

        server.onAuth("deleteShareLink", (p, session) ->
                TrackServer.status(remove(state, "shareLinks", p.get("sharelink_id"), "userId", session.userId) ? "1" : "-1"));

        // the page a share link opens: the vehicle's latest position while the link lasts
        server.on("track", p -> {
            List<JSONObject> links = state.where("shareLinks", "code", String.valueOf(p.get("code")));
            if (links.isEmpty()) {
                return error("Link Not Found");
            }
            if (links.get(0).getLong("expiry") <= System.currentTimeMillis()) {
                return error("Link Expired");
            }
            JSONObject vehicle = vehicle(state, links.get(0).getString("deviceId"));
            JSONArray points = vehicle.getJSONArray("points");
            JSONObject last = points.getJSONObject(points.length() - 1);
            JSONObject data = new JSONObject();
            data.put("deviceName", vehicle.getString("name"));
            data.put("latitude", last.getString("latitude"));
            data.put("longitude", last.getString("longitude"));
            data.put("speed", last.getString("speed") + " km/h");
            data.put("date", State.time(last.getLong("time")));
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // userName: the other account's username, email or mobile number
        server.onAuth("mapUser", (p, session) -> {
            JSONObject vehicle = vehicle(state, p.get("deviceId"));
            if (vehicle == null || !session.userId.equals(vehicle.getString("userId"))) {
                return TrackServer.status("-1");
            }
            JSONObject user = userByName(state, p.get("userName"));
            if (user == null) {
                return TrackServer.status("-3");
            }
            String toUserId = user.getString("id");
            if (toUserId.equals(session.userId)) {
                return TrackServer.status("-5");
            }
            for (JSONObject share : state.where("shares", "deviceId", vehicle.getString("deviceId"))) {
                if (toUserId.equals(share.optString("toUserId"))) {
                    return TrackServer.status("-2");
                }
            }
            JSONObject share = new JSONObject();
            share.put("id", state.nextId());
            share.put("deviceId", vehicle.getString("deviceId"));
            share.put("fromUserId", session.userId);
            share.put("toUserId", toUserId);
            share.put("created", System.currentTimeMillis());
            state.list("shares").put(share);
            return TrackServer.status("1");
        });

        server.onAuth("deviceUserList", (p, session) -> {
            JSONArray data = new JSONArray();
            for (JSONObject share : state.where("shares", "fromUserId", session.userId)) {
                if (share.getString("deviceId").equals(p.get("deviceId"))) {
                    JSONObject item = new JSONObject();
                    item.put("id", share.getString("id"));
                    item.put("deviceName", vehicle(state, share.getString("deviceId")).getString("name"));
                    item.put("userName", userName(state.user(share.getString("toUserId"))));
                    item.put("created", new JSONObject().put("date", State.time(share.getLong("created"))));
                    data.put(item);
                }
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        server.onAuth("removeUserShareList", (p, session) ->
                TrackServer.status(remove(state, "shares", p.get("id"), "fromUserId", session.userId) ? "1" : "-1"));

        // shared to me: userName is the owner; shared by me: userName is the one shared with
        server.onAuth("shareToMeList", (p, session) -> sharedList(state, "toUserId", "fromUserId", session.userId));

        server.onAuth("shareDeviceList", (p, session) -> sharedList(state, "fromUserId", "toUserId", session.userId));

        server.onAuth("shareDeviceListDelete", (p, session) ->
                TrackServer.status(remove(state, "shares", p.get("id"), "toUserId", session.userId) ? "1" : "-1"));

        server.onAuth("shareUserDeviceListDelete", (p, session) ->
                TrackServer.status(remove(state, "shares", p.get("id"), "fromUserId", session.userId) ? "1" : "-1"));

        server.onAuth("routeWay", (p, session) -> {
            String today = State.time(System.currentTimeMillis()).substring(0, 10);
            JSONArray data = new JSONArray();
            for (JSONObject route : state.where("routes", "userId", session.userId)) {
                JSONArray stops = new JSONArray();
                JSONArray seedStops = route.getJSONArray("stops");
                for (int i = 0; i < seedStops.length(); i++) {
                    JSONObject stop = seedStops.getJSONObject(i);
                    JSONObject item = new JSONObject();
                    item.put("id", stop.getString("id"));
                    item.put("route_id", route.getString("id"));
                    item.put("stopName", stop.getString("stopName"));
                    item.put("pickTime", new JSONObject().put("date", today + " " + stop.getString("pickTime")));
                    item.put("dropTime", new JSONObject().put("date", today + " " + stop.getString("dropTime")));
                    stops.put(item);
                }
                JSONObject item = new JSONObject();
                item.put("id", route.getString("id"));
                item.put("routeNo", route.getString("routeNo"));
                item.put("routeName", route.getString("routeName"));
                item.put("driverName", route.getString("driverName"));
                item.put("routePickDrop", stops);
                data.put(item);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        server.onAuth("allocatedList", (p, session) -> {
            JSONObject route = route(state, p.get("routeId"), session.userId);
            if (route == null) {
                return TrackServer.status("-1");
            }
            JSONArray data = new JSONArray();
            JSONArray allocations = route.getJSONArray("allocations");
            for (int i = 0; i < allocations.length(); i++) {
                JSONObject allocation = allocations.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("id", allocation.getString("id"));
                item.put("prntGard", allocation.getString("parent"));
                item.put("mobileNo", allocation.getString("mobileNo"));
                item.put("email", allocation.getString("email"));
                item.put("status", allocation.getString("status"));
                data.put(item);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // a mobile number or email already allocated the route gives "-2"; routeWayPoint is one of its stops or ""
        server.onAuth("allocateRoute", (p, session) -> {
            JSONObject route = route(state, p.get("routeId"), session.userId);
            String stopId = p.get("routeWayPoint");
            if (route == null || !(stopId.isEmpty() || hasStop(route, stopId))) {
                return TrackServer.status("-1");
            }
            JSONArray allocations = route.getJSONArray("allocations");
            for (int i = 0; i < allocations.length(); i++) {
                JSONObject allocation = allocations.getJSONObject(i);
                if ((!p.get("mobileNo").isEmpty() && p.get("mobileNo").equals(allocation.getString("mobileNo")))
                        || (!p.get("email").isEmpty() && p.get("email").equalsIgnoreCase(allocation.getString("email")))) {
                    return TrackServer.status("-2");
                }
            }
            JSONObject allocation = new JSONObject();
            allocation.put("id", state.nextId());
            allocation.put("parent", p.get("parent"));
            allocation.put("mobileNo", p.get("mobileNo"));
            allocation.put("email", p.get("email"));
            allocation.put("stopId", stopId);
            allocation.put("status", "1");
            allocations.put(allocation);
            return TrackServer.status("1");
        });

        server.onAuth("enableRoute", (p, session) -> {
            for (JSONObject route : state.where("routes", "userId", session.userId)) {
                JSONArray allocations = route.getJSONArray("allocations");
                for (int i = 0; i < allocations.length(); i++) {
                    if (allocations.getJSONObject(i).getString("id").equals(p.get("id"))) {
                        allocations.getJSONObject(i).put("status", p.get("status"));
                        return TrackServer.status("1");
                    }
                }
            }
            return TrackServer.status("-1");
        });
    }

    private static JSONObject error(String text) throws Exception {
        JSONObject answer = TrackServer.status("-1");
        answer.put("data", text);
        return answer;
    }

    private static JSONObject vehicle(State state, String deviceId) {
        List<JSONObject> found = state.where("vehicles", "deviceId", String.valueOf(deviceId));
        return found.isEmpty() ? null : found.get(0);
    }

    private static JSONObject route(State state, String routeId, String userId) {
        for (JSONObject route : state.where("routes", "id", String.valueOf(routeId))) {
            if (userId.equals(route.optString("userId"))) {
                return route;
            }
        }
        return null;
    }

    private static boolean hasStop(JSONObject route, String stopId) throws Exception {
        JSONArray stops = route.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            if (stops.getJSONObject(i).getString("id").equals(stopId)) {
                return true;
            }
        }
        return false;
    }

    // an account by its username (ignoring case), else by its email or mobile number
    private static JSONObject userByName(State state, String name) {
        JSONArray users = state.list("users");
        for (int i = 0; i < users.length(); i++) {
            if (name.trim().equalsIgnoreCase(users.optJSONObject(i).optString("username"))) {
                return users.optJSONObject(i);
            }
        }
        return state.userByLogin(name.trim());
    }

    private static String userName(JSONObject user) {
        return user.optString("username", user.optString("email", user.optString("mobile")));
    }

    private static JSONObject sharedList(State state, String mine, String other, String userId) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject share : state.where("shares", mine, userId)) {
            JSONObject item = new JSONObject();
            item.put("id", share.getString("id"));
            item.put("device", vehicle(state, share.getString("deviceId")).getString("name"));
            item.put("userName", userName(state.user(share.getString(other))));
            item.put("created", new JSONObject().put("date", State.time(share.getLong("created"))));
            data.put(item);
        }
        JSONObject answer = TrackServer.status("1");
        answer.put("data", data);
        return answer;
    }

    // removes the section's entry with this id whose owner key is the caller
    private static boolean remove(State state, String section, String id, String ownerKey, String userId) {
        JSONArray list = state.list(section);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item.optString("id").equals(id) && userId.equals(item.optString(ownerKey))) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
}
