/*
 * Holds one device row for the engine and power alert lists: an id, a display name, and three
 * status strings that the setters can change after construction while the id and name stay fixed.
 */
package com.selbemex.findmytrack;

public class EnginePowerAlertListDevice {
    private String deviceId;
    private String deviceName;
    private String checkApplicable;
    private String statusOn;
    private String statusOff;


    public EnginePowerAlertListDevice(String deviceId, String deviceName,String checkApplicable, String statusOn,String statusOff) {
        this.deviceId = deviceId;
        // The name falls back to the id when the server sent the literal text "null" in any letter
        // case; for example, ("D7", "NULL", …) stores "D7" as the name. The name argument must not
        // be a Java null, because equalsIgnoreCase is called on it.
        if (!deviceName.equalsIgnoreCase("null")) {
            this.deviceName = deviceName;
        }
        else {
            this.deviceName = deviceId;
        }
        this.checkApplicable = checkApplicable;
        this.statusOff = statusOff;
        this.statusOn = statusOn;
    }

    public void setCheckApplicable(String checkApplicable) {
        this.checkApplicable = checkApplicable;
    }

    public void setStatusOn(String statusOn) {
        this.statusOn = statusOn;
    }
    public void setStatusOff(String statusOff) {
        this.statusOff = statusOff;
    }

    public String getdeviceId(){return deviceId;}
    public String getdeviceName(){return deviceName;}
    public String getCheckApplicable(){return checkApplicable;}
    public String getStatusOn(){return statusOn;}
    public String getStatusOff(){return statusOff;}
}
