package com.selbemex.findmytrack.service;

import com.selbemex.findmytrack.FindMyTrack;

// Sends the phone's location to the server every KEY_LOCATION_BACK_RATE seconds while running, the way
// ForegroundService does, to its own endpoint.
public class BackgroundService extends ForegroundService {

    @Override
    int getRate() {
        try {
            return Integer.parseInt(session.getUploadToServerBackRate());
        } catch (Exception e) {
            return 300;
        }
    }

    @Override
    String getUrl() {
        return FindMyTrack.getSendLocationDetailsToServer();
    }

    @Override
    String getTag() {
        return "sendLocationDetails";
    }
}
