// Stand-in for the Google Maps Android API (not the real library): a circle kept in its GoogleMap until remove().
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final CircleOptions options;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }
    public int getStrokeColor() { return options.strokeColor; }
    public int getFillColor() { return options.fillColor; }
    public float getStrokeWidth() { return options.strokeWidth; }
    public float getZIndex() { return options.zIndex; }
    public void remove() { map.removeShape(this); }
}
