// Stand-in for the Android networking library the app imports (package androidnetworking):
// the callback for a JSON object answer; not the real library.
package androidnetworking.interfaces;

import org.json.JSONObject;

import androidnetworking.error.ANError;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
