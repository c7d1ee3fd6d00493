/*
 * Holds one device row for the halt and no-connection alert lists: an id, a display name, a time
 * string and an on/off status, all changeable through setters.
 */
package com.selbemex.findmytrack;

public class HaltNoConnectionDevice {
    private String deviceId;
    private String deviceName;
    private boolean status;
    private String time;


    /**
     * The name falls back to the id when it is the text "null" in any letter case. The Boolean
     * status is unboxed into a primitive field, so passing a Java null here or to setStatus
     * throws.
     */
    public HaltNoConnectionDevice(String deviceId, String deviceName,String time, Boolean status) {
        this.deviceId = deviceId;
        if (!deviceName.equalsIgnoreCase("null")) {
            this.deviceName = deviceName;
        }
        else {
            this.deviceName = deviceId;
        }
        this.status = status;
        this.time = time;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }
    public void setdeviceId(String deviceId){this.deviceId = deviceId;}
    public void setdeviceName(String deviceName){this.deviceName = deviceName;}
    public void setTime(String time) {
        this.time = time;
    }
    public boolean getStatus(){return status;}
    public String getdeviceId(){return deviceId;}
    public String getdeviceName(){return deviceName;}
    public String getTime(){return time;}
}
