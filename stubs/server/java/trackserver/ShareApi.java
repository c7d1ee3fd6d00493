// Stand-in for the tracking server the app talks to (not the real server): sharing: share links, vehicles shared with users, routes.
package trackserver;

public class ShareApi {

    static void register(TrackServer server) {
        final State state = server.state();
    }
}
