/*
 * Stand-in for the Google Maps host (play-services-maps), which needs Google Play services and so
 * never runs under Robolectric. On the test class path ahead of the real class; it draws nothing
 * and only keeps state. A device uses the real library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * This works without the maps initialization that the real factory requires before use.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** The padding only matters for drawing, so it is not kept. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, null, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(null, latLng, zoom);
    }
}
