/*
 * Holds one share entry as four strings (id, device, user and date), all given to the constructor
 * and stored without any checks. The id has no setter, so it stays fixed after construction, while
 * device, user and date can be replaced later.
 */
package com.selbemex.findmytrack;

public class ShareToMeItem {
    private String id;
    private String device;
    private String user;
    private String date;

    public ShareToMeItem(String id, String device, String user, String date) {
        this.id = id;
        this.device = device;
        this.user = user;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
