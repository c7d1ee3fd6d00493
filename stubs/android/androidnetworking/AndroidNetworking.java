// Stand-in for the Android networking library the app imports (package androidnetworking):
// form POSTs through OkHttp 2.7.5 with tags to check and cancel; not the real library.
package androidnetworking;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AndroidNetworking {

    static final OkHttpClient client = new OkHttpClient();
    private static final List<ANRequest> running = new ArrayList<>();

    public static void initialize(Context context) {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static synchronized boolean isRequestRunning(Object tag) {
        for (ANRequest request : running) {
            if (tag.equals(request.tag)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void cancel(Object tag) {
        Iterator<ANRequest> it = running.iterator();
        while (it.hasNext()) {
            ANRequest request = it.next();
            if (tag.equals(request.tag)) {
                it.remove();
                request.call.cancel();
            }
        }
    }

    // Screens call this in onDestroy, after the next screen has started its requests, so it leaves them alone.
    public static void shutDown() {
    }

    static synchronized void started(ANRequest request) {
        running.add(request);
    }

    // False when the request was cancelled: its callback must not be delivered.
    static synchronized boolean finished(ANRequest request) {
        return running.remove(request);
    }
}
