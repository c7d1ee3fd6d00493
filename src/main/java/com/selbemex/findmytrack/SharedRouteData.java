/*
 * Holds one contact row for route sharing as five strings: id, name, mobile, email and status. The
 * constructor stores them exactly as given, with no format checks, so the status is whatever text
 * the caller passes. The id only has a getter and stays fixed, while the name, mobile, email and
 * status can each be replaced through their setters.
 */
package com.selbemex.findmytrack;

public class SharedRouteData {
    private String id;
    private String name;
    private String mobile;
    private String email;
    private String status;

    public SharedRouteData(String id, String name, String mobile, String email, String status) {
        this.id = id;
        this.name = name;
        this.mobile = mobile;
        this.email = email;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
