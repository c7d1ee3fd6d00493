// Stand-in for the tracking server the app talks to (not the real server): SOS contacts, halt and no-network SOS.
package trackserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class SosApi {

    static void register(TrackServer server) {
        final State state = server.state();

        // the account's SOS contacts: type "1" a mobile number with its country code, type "2" an email (code "")
        server.onAuth("sosBroadCastList", (p, session) -> {
            JSONArray data = new JSONArray();
            for (JSONObject contact : state.where("sosContacts", "userId", session.userId)) {
                JSONObject item = new JSONObject();
                item.put("id", contact.getString("id"));
                item.put("value", contact.getString("value"));
                item.put("type", contact.getString("type"));
                item.put("country_code", contact.getString("countryCode"));
                data.put(item);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        // "-1" when the account already has the entry
        server.onAuth("saveSOSBroadCastList", (p, session) -> {
            for (JSONObject contact : state.where("sosContacts", "userId", session.userId)) {
                if (contact.getString("type").equals(p.get("type")) && contact.getString("countryCode").equals(p.get("countryCode"))
                        && contact.getString("value").equalsIgnoreCase(p.get("value"))) {
                    return TrackServer.status("-1");
                }
            }
            JSONObject contact = new JSONObject();
            contact.put("id", state.nextId());
            contact.put("userId", session.userId);
            contact.put("type", p.get("type"));
            contact.put("countryCode", p.get("countryCode"));
            contact.put("value", p.get("value"));
            state.list("sosContacts").put(contact);
            return TrackServer.status("1");
        });

        server.onAuth("sosBroadCastListDelete", (p, session) -> {
            JSONArray contacts = state.list("sosContacts");
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                if (contact.getString("id").equals(p.get("id")) && contact.getString("userId").equals(session.userId)) {
                    contacts.remove(i);
                    return TrackServer.status("1");
                }
            }
            return TrackServer.status("-1");
        });

        vehicleSos(server, "haltSos");
        vehicleSos(server, "noNetSos");
    }

    // name + "List": the account's vehicles, each with the minutes of this SOS ("" when it has none);
    // name: a request for a vehicle that has the SOS, or without a time ("null"), clears it; otherwise it sets it
    private static void vehicleSos(TrackServer server, final String name) {
        final State state = server.state();

        server.onAuth(name + "List", (p, session) -> {
            JSONArray data = new JSONArray();
            for (JSONObject vehicle : state.where("vehicles", "userId", session.userId)) {
                JSONObject item = new JSONObject();
                item.put("deviceId", vehicle.getString("deviceId"));
                item.put("vehicleName", vehicle.getString("name"));
                item.put("sosValue", vehicle.optString(name, ""));
                data.put(item);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        server.onAuth(name, (p, session) -> {
            for (JSONObject vehicle : state.where("vehicles", "userId", session.userId)) {
                if (vehicle.getString("deviceId").equals(p.get("deviceId"))) {
                    if (vehicle.has(name) || "null".equals(p.get("time"))) {
                        vehicle.remove(name);
                    } else {
                        vehicle.put(name, p.get("time"));
                    }
                    return TrackServer.status("1");
                }
            }
            return TrackServer.status("-1");
        });
    }
}
