// Stand-in for the Google Maps Android API (not the real library): the map's gesture and control flags, kept for reading back.
package com.google.android.gms.maps;

/**
 * Flags are only stored for reading back; in the Maps API they switch the map's gestures and
 * controls.
 */
public final class UiSettings {
    private boolean mapToolbar = true, zoomGestures = true, rotateGestures = true, compass = true, scrollGestures = true, myLocationButton = true;

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public boolean isMapToolbarEnabled() { return mapToolbar; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
