// Stand-in for the tracking server the app talks to (not the real server): phone images, camera devices and their
// images, location upload. "cameras" holds each camera (deviceId, deviceName, userId) with its "images" (id, time;
// a phone's photo also latitude, longitude and the Base64 "jpeg"); a seed image without "jpeg" is served as a small
// generated picture. Image days and the times of day in image names are this machine's local ones, as the phone's.
package trackserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageApi {

    private static final int PAGE_SIZE = 20;
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final DateTimeFormatter FIX_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(final TrackServer server) {
        final State state = server.state();

        server.onAuth("cameraDeviceList", (p, session) -> {
            JSONArray data = new JSONArray();
            for (JSONObject camera : state.where("cameras", "userId", session.userId)) {
                JSONObject device = new JSONObject();
                device.put("deviceId", camera.getString("deviceId"));
                device.put("deviceName", camera.getString("deviceName"));
                data.put(device);
            }
            JSONObject answer = TrackServer.status("1");
            answer.put("data", data);
            return answer;
        });

        server.onAuth("clickdeviceImages", (p, session) -> images(server, camera(state, session, p.get("deviceId")), null, p.get("page")));

        server.onAuth("deviceImages", (p, session) -> images(server, camera(state, session, p.get("deviceId")),
                LocalDate.of(Integer.parseInt(p.get("year")), Integer.parseInt(p.get("month")), Integer.parseInt(p.get("date"))), p.get("page")));

        // a photo taken with the phone: kept, with where and when, among the images of the phone's deviceId
        server.onAuth("saveMobileImage", (p, session) -> {
            JSONObject camera = camera(state, session, p.get("deviceId"));
            if (camera == null) {
                camera = new JSONObject();
                camera.put("deviceId", p.get("deviceId"));
                camera.put("deviceName", p.get("deviceId"));
                camera.put("userId", session.userId);
                camera.put("images", new JSONArray());
                state.list("cameras").put(camera);
            }
            JSONObject image = new JSONObject();
            image.put("id", state.nextId());
            image.put("time", System.currentTimeMillis());
            image.put("latitude", p.get("lat"));
            image.put("longitude", p.get("lon"));
            image.put("jpeg", p.get("image"));
            camera.getJSONArray("images").put(image);
            return TrackServer.status("1");
        });

        server.onAuth("saveDeviceLocation", (p, session) -> saveLocation(state, session, p));
        server.onAuth("registerSaveLocation", (p, session) -> saveLocation(state, session, p));

        server.onImage("cameraImage", p -> jpeg(state, p.get("id")));
    }

    private static JSONObject camera(State state, State.Session session, String deviceId) {
        for (JSONObject camera : state.where("cameras", "deviceId", deviceId)) {
            if (camera.optString("userId").equals(session.userId)) {
                return camera;
            }
        }
        return null;
    }

    // a camera's images, newest first, of one day or all (day null), one page of them
    private static JSONObject images(TrackServer server, JSONObject camera, LocalDate day, String page) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray images = camera == null ? new JSONArray() : camera.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (day == null || day.equals(local(image.getLong("time")).toLocalDate())) {
                found.add(image);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        JSONArray data = new JSONArray();
        int from = (Integer.parseInt(page) - 1) * PAGE_SIZE;
        for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, found.size()); i++) {
            long time = found.get(i).getLong("time");
            JSONObject item = new JSONObject();
            item.put("name", camera.getString("deviceId") + "_" + NAME.format(local(time)) + ".jpg");
            item.put("url", server.baseUrl() + "/cameraImage?id=" + found.get(i).getString("id"));
            item.put("time", State.time(time));
            data.put(item);
        }
        JSONObject answer = TrackServer.status("1");
        answer.put("totalPages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        answer.put("data", data);
        return answer;
    }

    private static LocalDateTime local(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    // the JPEG bytes of an image, null for an unknown id
    static byte[] jpeg(State state, String id) throws Exception {
        JSONArray cameras = state.list("cameras");
        for (int c = 0; c < cameras.length(); c++) {
            JSONArray images = cameras.getJSONObject(c).getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                if (image.getString("id").equals(id)) {
                    return image.has("jpeg") ? Base64.getDecoder().decode(image.getString("jpeg")) : picture();
                }
            }
        }
        return null;
    }

    private static byte[] picture() throws Exception {
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                picture.setRGB(x, y, (x * 255 / 160) << 16 | (y * 255 / 120) << 8 | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    // a fix from the phone: the session's position, and the newest point of the account's vehicle with the posted
    // deviceId (speed comes in m/s, points keep km/h)
    private static JSONObject saveLocation(State state, State.Session session, Map<String, String> p) throws Exception {
        long time = LocalDateTime.parse(p.get("time"), FIX_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
        session.latitude = p.get("lat");
        session.longitude = p.get("lon");
        session.packetDate = time;
        for (JSONObject vehicle : state.where("vehicles", "deviceId", p.get("deviceId"))) {
            if (vehicle.getString("userId").equals(session.userId)) {
                JSONObject point = new JSONObject();
                point.put("time", time);
                point.put("latitude", p.get("lat"));
                point.put("longitude", p.get("lon"));
                point.put("speed", String.valueOf(Double.parseDouble(p.get("speed")) * 3.6));
                point.put("direction", "0");
                point.put("accStatus", "0");
                vehicle.getJSONArray("points").put(point);
            }
        }
        return TrackServer.status("1");
    }
}
