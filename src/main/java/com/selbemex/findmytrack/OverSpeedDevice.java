package com.selbemex.findmytrack;

/**
 * Holds over-speed settings for one device; speed and checkApplicable are kept as text exactly as
 * given, with no parsing or range check.
 */
public class OverSpeedDevice {
    private String deviceId,deviceName;
    private String checkApplicable,speed;
    private boolean status;
    /**
     * @return the status
     */
    public boolean getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setdeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @param deviceName the deviceName to set
     */
    public void setdeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * @param speed the speed to set
     */
    public void setspeed(String speed) {
        this.speed = speed;
    }

    /**
     * @param checkApplicable the checkApplicable to set
     */
    public void setCheckApplicable(String checkApplicable) {
        this.checkApplicable = checkApplicable;
    }

    /**
     * @return the deviceId
     */
    public String getdeviceId() {
        return deviceId;
    }

    /**
     * @return the deviceName
     */
    public String getdeviceName() {
        return deviceName;
    }

    /**
     * @return the speed
     */
    public String getspeed() {
        return speed;
    }

    /**
     * @return the checkApplicable
     */
    public String getCheckApplicable() {
        return checkApplicable;
    }

    /**
     * @param deviceName  device name; the text "null" falls back to deviceId
     */
    public OverSpeedDevice(String deviceId,String deviceName,String checkApplicable,String speed, Boolean status)
    {
        this.deviceId = deviceId;
        // The comparison ignores case, so "NULL" also falls back to deviceId; a null reference
        // throws NullPointerException here.
        if(!deviceName.equalsIgnoreCase("null")) {
            this.deviceName = deviceName;
        }else{
            this.deviceName = deviceId;
        }
        this.checkApplicable = checkApplicable;
        // Unboxing a null status throws NullPointerException, so callers must pass a non-null
        // Boolean.
        this.status = status;
        this.speed = speed;
    }
}
