// Stand-in for the Google Maps Android API (not the real library): records the resource id or default-marker hue it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** 0 for a default marker. */
    public int getResourceId() { return resourceId; }

    /** -1 for a resource icon. */
    public float getHue() { return hue; }
}
