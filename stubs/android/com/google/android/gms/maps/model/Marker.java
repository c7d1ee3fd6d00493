// Stand-in for the Google Maps Android API (not the real library): a marker kept in its GoogleMap until remove().
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    /**
     * Fixed at true; in the Maps API it returns what setVisible last set, true by default.
     */
    public boolean isVisible() { return true; }
    public void showInfoWindow() { map.showInfoWindow(this); }
    public boolean isInfoWindowShown() { return map.getInfoWindowMarker() == this; }
    public void remove() { map.removeShape(this); }
}
