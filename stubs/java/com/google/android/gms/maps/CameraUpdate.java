/*
 * Stand-in for the Google Maps host (play-services-maps), which needs Google Play services and so
 * never runs under Robolectric. On the test class path ahead of the real class; it draws nothing
 * and only keeps state. A device uses the real library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the real opaque class, this one holds fields that the stub GoogleMap reads.
 */
public final class CameraUpdate {

    final LatLngBounds bounds;
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLngBounds bounds, LatLng target, Float zoom) {
        this.bounds = bounds;
        this.target = target;
        this.zoom = zoom;
    }
}
