/*
 * Pairs a group's id and name with the vehicles in it. The list is kept by reference, so changes
 * made through getVehicles affect this object.
 */
package com.selbemex.findmytrack;

import java.util.ArrayList;

public class GroupVehicles {
    private String id;
    private String name;
    private ArrayList<Vehicle> vehicles;

    public GroupVehicles(String id, String name, ArrayList<Vehicle> vehicles) {
        this.id = id;
        this.name = name;
        this.vehicles = vehicles;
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

    public ArrayList<Vehicle> getVehicles() {
        return vehicles;
    }

    public void setVehicles(ArrayList<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
