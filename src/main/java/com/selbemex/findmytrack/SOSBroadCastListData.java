/*
 * Read-only holder of four strings (an id, a country code, a value and its type), fixed by the
 * constructor and exposed only through getters.
 */
package com.selbemex.findmytrack;

public class SOSBroadCastListData {
    private String id;
    private String countryCode;
    private String value;
    private String type;

    public SOSBroadCastListData(String id, String countryCode, String value, String type) {
        this.id = id;
        this.countryCode = countryCode;
        this.value = value;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
