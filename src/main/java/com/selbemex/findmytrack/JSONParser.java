/*
 * Performs one blocking HTTP request with HttpURLConnection and parses the whole response body as
 * one JSON object. Any failure is printed and returned as null, so callers must check for null.
 * Failures include a bad URL, a timeout, an error status that makes getInputStream throw, or a
 * body that is not a JSON object. The connection is disconnected in finally whenever it was
 * opened. Android forbids network calls like this on the main thread, so callers run it in the
 * background.
 */
package com.selbemex.findmytrack;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONParser {

    public JSONParser() {
    }

    // Parameters are already in the url; a POST also sends the query as its form body.
    public JSONObject makeHttpRequest(String url, String method) {
        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            // Waits at most 15 seconds to connect and 30 seconds for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (method.equalsIgnoreCase("POST")) {
                String query = requestUrl.getQuery();
                byte[] body = (query == null ? "" : query).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Declaring the exact length lets the body stream without being buffered first.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so a newline is added back; JSON treats it as
                // whitespace.
                sb.append(line).append("\n");
            }
            reader.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e("JSONParser", "Request failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
