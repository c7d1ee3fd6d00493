/*
 * Holds one shared-user row as four strings (id, device name, user name and date), set together by
 * the constructor and stored as given with no checks. The id has only a getter, so it stays fixed,
 * while the device name, user name and date each have a setter and can change afterwards.
 */
package com.selbemex.findmytrack;

public class ShareUserItem {
    private String id;
    private String deviceName;
    private String userName;
    private String date;

    public ShareUserItem(String id, String deviceName, String userName, String date) {
        this.id = id;
        this.deviceName = deviceName;
        this.userName = userName;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
