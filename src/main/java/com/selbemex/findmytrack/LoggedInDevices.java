/*
 * Holds one logged-in device record as plain strings: id, OS, device detail, coordinates, last
 * login, status, battery and packet date, with one getter and one setter for each. Values are
 * stored exactly as given, with no parsing or checks, so null or empty strings pass straight
 * through.
 */
package com.selbemex.findmytrack;

public class LoggedInDevices {
    /**
     * Coordinates, battery level and dates are all kept as strings, so any conversion to numbers
     * or dates is left to whoever reads them.
     */
    private String id;
    private String mobileOs;
    private String mobileDetail;
    private String latitude;
    private String longitude;
    private String lastLogin;
    private String status;
    private String batteryStatus;
    private String packetDate;

    /**
     * The argument order differs from the field order: lastLogin and status come before latitude
     * and longitude, so callers must pass them in that order. Battery status and packet date end
     * the list.
     */
    public LoggedInDevices(String id, String mobileOs, String mobileDetail, String lastLogin, String status, String latitude, String longitude,
                           String batteryStatus, String packetDate) {
        this.id = id;
        this.mobileOs = mobileOs;
        this.mobileDetail = mobileDetail;
        this.latitude = latitude;
        this.longitude = longitude;
        this.lastLogin = lastLogin;
        this.status = status;
        this.batteryStatus = batteryStatus;
        this.packetDate = packetDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMobileOs(String mobileOs) {
        this.mobileOs = mobileOs;
    }

    public void setMobileDetail(String mobileDetail) {
        this.mobileDetail = mobileDetail;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setPacketDate(String packetDate) {
        this.packetDate = packetDate;
    }

    public String getId() {
        return id;
    }

    public String getMobileOs() {
        return mobileOs;
    }

    public String getMobileDetail() {
        return mobileDetail;
    }

    public String getPacketDate() {
        return packetDate;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public String getStatus() {
        return status;
    }
}
