// Stand-in for the tracking server the app talks to (not the real server): an HTTP server on this machine that
// answers the app's endpoints from the in-memory State. Requests are dispatched on the last path segment.
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TrackServer {

    public interface Handler {
        JSONObject handle(Map<String, String> p) throws Exception;
    }

    public interface AuthHandler {
        JSONObject handle(Map<String, String> p, State.Session session) throws Exception;
    }

    public interface ImageHandler {
        byte[] handle(Map<String, String> p) throws Exception;
    }

    private final HttpServer http;
    private final State state;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, ImageHandler> images = new HashMap<>();

    private TrackServer(int port) throws IOException {
        state = State.load();
        AccountApi.register(this);
        VehicleApi.register(this);
        AlertApi.register(this);
        ShareApi.register(this);
        SosApi.register(this);
        ImageApi.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static TrackServer start(int port) {
        try {
            return new TrackServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        TrackServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    public String baseUrl() {
        return "http://" + host() + ":" + port() + "/corona/mobilev9";
    }

    public State state() {
        return state;
    }

    public String lastOtp(String login) {
        synchronized (state) {
            return state.otps.get(login);
        }
    }

    // an endpoint anyone may call
    public void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    // an endpoint's handler, for a caller that wraps it
    public Handler handler(String name) {
        return handlers.get(name);
    }

    // an endpoint for a signed-in caller: without a valid userId (or user_id) + regId + token it answers {"status":"0"}
    public void onAuth(String name, AuthHandler handler) {
        handlers.put(name, p -> {
            State.Session session = state.session(p);
            return session == null ? status("0") : handler.handle(p, session);
        });
    }

    // a public endpoint that answers a JPEG image (404 when the handler gives null)
    public void onImage(String name, ImageHandler handler) {
        images.put(name, handler);
    }

    public static JSONObject status(String status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Handler handler = handlers.get(name);
        ImageHandler image = images.get(name);
        if (handler == null && image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> p = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), p);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        byte[] body;
        try {
            synchronized (state) {
                body = handler != null ? handler.handle(p).toString().getBytes(StandardCharsets.UTF_8) : image.handle(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", handler != null ? "application/json" : "image/jpeg");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void readParams(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.putIfAbsent(key, value);
        }
    }
}
