// Stand-in for the Android networking library the app imports (package androidnetworking):
// the error handed to onError, carrying its detail as the message; not the real library.
package androidnetworking.error;

public class ANError extends Exception {

    public ANError(String errorDetail) {
        super(errorDetail);
    }
}
