// Stand-in for the tracking server the app talks to (not the real server): SOS contacts, halt and no-network SOS.
package trackserver;

public class SosApi {

    static void register(TrackServer server) {
        final State state = server.state();
    }
}
