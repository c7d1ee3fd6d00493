/*
 * Holds an image entry as three strings (name, path and time) set by the constructor. Name and
 * path have a getter and a setter each, while time has only a setter.
 */
package com.selbemex.findmytrack;

public class ViewImagesItem {
    private String name;
    private String path;
    private String time;

    public ViewImagesItem(String name, String path, String time) {
        this.name = name;
        this.path = path;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
