// Stand-in for the Google Maps Android API (not the real library): nothing to initialise; returns 0 (success).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
