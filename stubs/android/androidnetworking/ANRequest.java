// Stand-in for the Android networking library the app imports (package androidnetworking):
// one form POST whose JSON object answer reaches the listener on the main thread; not the real library.
package androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

public class ANRequest {

    final Object tag;
    Call call;
    private final Request request;

    private ANRequest(PostRequestBuilder builder) {
        tag = builder.tag;
        request = new Request.Builder().url(builder.url).post(builder.form.build()).build();
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        call = AndroidNetworking.client.newCall(request);
        AndroidNetworking.started(this);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliver(listener, null, new ANError(e.toString()));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    deliver(listener, null, new ANError("HTTP " + response.code() + ": " + body));
                    return;
                }
                try {
                    deliver(listener, new JSONObject(body), null);
                } catch (JSONException e) {
                    deliver(listener, null, new ANError(e + ": " + body));
                }
            }
        });
    }

    private void deliver(final JSONObjectRequestListener listener, final JSONObject response, final ANError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!AndroidNetworking.finished(ANRequest.this)) {
                    return;
                }
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onResponse(response);
                }
            }
        });
    }

    public static class PostRequestBuilder {

        private final String url;
        private final FormEncodingBuilder form = new FormEncodingBuilder();
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        // A null value goes as the text "null", as the app's other requests send it.
        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, String.valueOf(value));
            return this;
        }

        /**
         * This stub ignores the call, while the real library's doNotCacheResponse makes the
         * request bypass the response cache.
         */
        public PostRequestBuilder doNotCacheResponse() {
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * This stub drops the priority, while the real library uses it to order requests in its
         * executor.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
