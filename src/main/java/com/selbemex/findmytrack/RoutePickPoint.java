/*
 * Holds one stop as plain strings: its id, a route id, the stop name and the pick and drop times;
 * the constructor sets all five, and setters replace any of them with no checks.
 */
package com.selbemex.findmytrack;

public class RoutePickPoint {

    /**
     * The times are kept as text exactly as given, with no format check.
     */
    private String id, routeId, stopName, pickTime, dropTime;

    public RoutePickPoint(String id, String routeId, String stopName, String pickTime, String dropTime) {
        this.id = id;
        this.routeId = routeId;
        this.stopName = stopName;
        this.pickTime = pickTime;
        this.dropTime = dropTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public void setPickTime(String pickTime) {
        this.pickTime = pickTime;
    }

    public void setDropTime(String dropTime) {
        this.dropTime = dropTime;
    }

    public String getId() {
        return id;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getStopName() {
        return stopName;
    }

    public String getPickTime() {
        return pickTime;
    }

    public String getDropTime() {
        return dropTime;
    }
}
