// Stand-in for the tracking server the app talks to (not the real server): alerts, fast geo-fences and notifications.
package trackserver;

public class AlertApi {

    static void register(TrackServer server) {
        final State state = server.state();
    }
}
