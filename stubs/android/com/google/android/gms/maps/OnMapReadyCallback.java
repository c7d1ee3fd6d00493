// Stand-in for the Google Maps Android API (not the real library): callback handed the GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
