/*
 * Holds one geofence record: its id as a JSONArray, the device it belongs to, its name, radius,
 * centre latitude and longitude, and a creation value, all kept as strings exactly as given. Every
 * field except id has a setter, and id is fixed at construction. Nothing is parsed or checked, so
 * callers convert radius and coordinates themselves.
 */
package com.selbemex.findmytrack;

import org.json.JSONArray;

public class Fences {
    /**
     * Kept as the array passed to the constructor. getId returns that same array object, so
     * changes to it are seen by every holder.
     */
    private JSONArray id;
    private String deviceId;
    private String deviceName;
    private String fenceName;
    private String radius;
    private String latitude;
    private String longitude;
    private String created;

    public Fences(JSONArray id, String deviceId, String deviceName, String fenceName, String radius, String latitude, String longitude, String created) {
        this.id = id;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.fenceName = fenceName;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.created = created;
    }

    public JSONArray getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
