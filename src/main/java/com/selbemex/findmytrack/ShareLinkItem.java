/*
 * Holds one shared-link row as five strings; the id is fixed at construction, while the device
 * name, link, expiry and time-ago text can each be replaced through a setter.
 */
package com.selbemex.findmytrack;

public class ShareLinkItem {
    private String id;
    private String deviceName;
    private String link;
    private String expiry;
    private String timeAgo;

    /**
     * Stores the values as given, with no parsing or checks.
     */
    public ShareLinkItem(String id, String deviceName, String link, String expiry, String timeAgo) {
        this.id = id;
        this.deviceName = deviceName;
        this.link = link;
        this.expiry = expiry;
        this.timeAgo = timeAgo;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }
}
