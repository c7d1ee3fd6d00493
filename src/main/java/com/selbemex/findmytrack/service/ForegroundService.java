/*
 * The first start reads the session, registers one listener with both the GPS and network location
 * providers, and posts a repeating task on the main looper. Each run of that task posts the
 * freshest fix with the session's credentials, then schedules itself again using the rate read at
 * that moment. Subclasses change the interval, the endpoint and the log tag by overriding getRate,
 * getUrl and getTag. onDestroy cancels the pending task and unregisters the listener.
 */
package com.selbemex.findmytrack.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.FindMyTrack;
import com.selbemex.findmytrack.UserSessionManager;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Sends the phone's location to the server every KEY_LOCATION_FORE_RATE seconds while running.
public class ForegroundService extends Service {

    /**
     * This is read on each send, so credentials or rates changed in the session take effect at the
     * next run. It is only set on the first start, and getRate falls back to its default until
     * then.
     */
    UserSessionManager session;
    private LocationManager locationManager;
    /**
     * Set by the listener on each fix and never cleared. Once a fix has arrived, sends use it
     * ahead of the providers' last known location.
     */
    private Location lastLocation;
    private Handler handler;

    /**
     * Its callbacks run on the main looper, which is passed to requestLocationUpdates, so
     * lastLocation is written on the same thread that reads it in SendLocation.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The next run is scheduled only after the send has been started, and with the rate as it is
     * now. For example, a rate of "20" gives a 20000 ms delay; if the rate is changed to "60", the
     * change applies from the following interval.
     */
    private final Runnable sendLocation = new Runnable() {
        @Override
        public void run() {
            SendLocation();
            handler.postDelayed(this, getRate() * 1000L);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The guard makes repeated start commands harmless: only the first one creates the
        // handler, so a second start does not register extra listeners or a second send loop.
        if (handler == null) {
            session = new UserSessionManager(getApplicationContext());
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            requestUpdates(LocationManager.GPS_PROVIDER);
            requestUpdates(LocationManager.NETWORK_PROVIDER);
            handler = new Handler(Looper.getMainLooper());
            // post runs the first send at once rather than after one interval.
            handler.post(sendLocation);
        }
        // START_STICKY asks the system to recreate the service after it is killed. Its handler
        // field then starts out null again, so the setup runs afresh.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The null checks cover a destroy that happens without onStartCommand ever having run.
        if (handler != null) {
            handler.removeCallbacks(sendLocation);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    private void requestUpdates(String provider) {
        try {
            // The minimum time between updates matches the send interval, and a distance of 0
            // means the service still gets updates while the phone is standing still. If one
            // provider throws (for example, a missing permission or a provider that does not
            // exist), the failure is logged and the other provider is still requested.
            locationManager.requestLocationUpdates(provider, getRate() * 1000L, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            Log.d(getTag(), provider + ": " + e);
        }
    }

    int getRate() {
        try {
            // If the stored rate is missing or not a number, the service falls back to 20 seconds.
            return Integer.parseInt(session.getUploadToServerForeRate());
        } catch (Exception e) {
            return 20;
        }
    }

    String getUrl() {
        return FindMyTrack.saveDeviceLocation();
    }

    String getTag() {
        return "saveDeviceLocation";
    }

    /**
     * The order of preference is the latest listener fix, then the GPS last known location, then
     * the network one. The result is null when none of these exist or the lookup throws.
     */
    private Location getLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (Exception e) {
            Log.d(getTag(), "last known location: " + e);
            return null;
        }
    }

    private void SendLocation() {
        Location location = getLocation();
        // With no location at all, this run sends nothing, but the task has already been scheduled
        // to run again, so the loop keeps going.
        if (location == null) {
            return;
        }
        // The fix time is sent in GMT, in the same pattern that UtilityFunctions.parseServerDate
        // reads. A fix at 10:00 on a GMT+5:30 phone is sent as 04:30.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The four session values identify the user, the registration and the device, and they are
        // read fresh on every send. Speed is in metres per second as Location reports it, and lat
        // and lon are plain decimal strings.
        AndroidNetworking.post(getUrl())
                .addBodyParameter("userId", session.getKeyId())
                .addBodyParameter("regId", session.getKeyRegId())
                .addBodyParameter("token", session.getKeyToken())
                .addBodyParameter("deviceId", session.getKeyMobile())
                .addBodyParameter("lat", "" + location.getLatitude())
                .addBodyParameter("lon", "" + location.getLongitude())
                .addBodyParameter("speed", "" + location.getSpeed())
                .addBodyParameter("time", format.format(new Date(location.getTime())))
                .setTag(getTag())
                .doNotCacheResponse()
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    // The reply is only logged: there is no retry, and a failed send is simply
                    // replaced by the next scheduled one.
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(getTag(), response.toString());
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(getTag(), "" + anError);
                    }
                });
    }
}
