/*
 * Changes two things in the inherited screen: the title text, and an API object whose list and
 * create calls go to the no-connection methods while all other calls keep the base behaviour.
 */
package com.selbemex.findmytrack;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The halt SOS screen over the no-network SOS endpoints (/noNetSosList, /noNetSos).
 */
public class SOSNoNetworkActivity extends SOSHaltActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the parent's layout, and with it titleText, exists before the title is
        // replaced.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.titleText)).setText("No Network SOS");
    }

    @Override
    protected CommonAPIFunctions apiFunctions() {
        return new CommonAPIFunctions(getApplicationContext()) {
            @Override
            public JSONObject getHaltSosList() {
                return getNoConnectionSosList();
            }

            @Override
            public JSONObject createHaltSos(String deviceId, String time) {
                return createNoConnectionSos(deviceId, time);
            }
        };
    }
}
