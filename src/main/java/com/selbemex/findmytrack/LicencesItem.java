/*
 * Read-only holder for one licence row: its name, its start and end values as strings, and an int
 * expired flag, all set once in the constructor.
 */
package com.selbemex.findmytrack;

public class LicencesItem {
    private String name;
    private String start;
    private String end;
    private int expired;

    public LicencesItem(String name, String start, String end, int expired) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.expired = expired;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public int getExpired() {
        return expired;
    }
}
