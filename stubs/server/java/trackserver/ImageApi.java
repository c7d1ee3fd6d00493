// Stand-in for the tracking server the app talks to (not the real server): phone images, camera devices and their images, location upload.
package trackserver;

public class ImageApi {

    static void register(TrackServer server) {
        final State state = server.state();
    }
}
