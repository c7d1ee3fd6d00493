/*
 * Holds one route's id, number, name, driver name and pick points as plain strings; the
 * constructor sets all five, and setters replace any of them with no checks or parsing.
 */
package com.selbemex.findmytrack;

public class Route {

    /**
     * All fields are Strings, including the id and route number, so numeric ordering or comparison
     * is left to callers.
     */
    private String id, routeNo, routeName, driverName, pickPoints;

    public Route(String id, String routeNo, String routeName, String driverName, String pickPoints) {
        this.id = id;
        this.routeNo = routeNo;
        this.routeName = routeName;
        this.driverName = driverName;
        this.pickPoints = pickPoints;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRouteNo(String routeNo) {
        this.routeNo = routeNo;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setPickPoints(String pickPoints) {
        this.pickPoints = pickPoints;
    }

    public String getId() {
        return id;
    }

    public String getRouteNo() {
        return routeNo;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getPickPoints() {
        return pickPoints;
    }
}
