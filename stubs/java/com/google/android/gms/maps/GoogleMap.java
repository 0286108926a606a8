/*
 * Stand-in for the Google Maps host (play-services-maps), which needs Google Play services and so
 * never runs under Robolectric. On the test class path ahead of the real class; it draws nothing
 * and only keeps state. A device uses the real library.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private float minZoom;
    private LatLng target = new LatLng(0, 0);
    private float zoom;

    GoogleMap() {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Only drawing uses the map type. */
    public final void setMapType(int type) {
    }

    /** Only drawing uses the location layer. */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        zoom = Math.max(zoom, minZoom);
    }

    /** Not kept: the stand-in's camera goes where each update sends it. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
    }

    /** Reports the map loaded, on the main thread. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // Null throws here, though the real map accepts null to unset the callback, and the call
        // fires without any rendering.
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    /** Only touch clicks a marker, and the stand-in has none. */
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /** Moves the camera at once: to the centre of the update's bounds or to its target. */
    public final void animateCamera(CameraUpdate update) {
        if (update.bounds != null) {
            target = update.bounds.getCenter();
        }
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(update.zoom, minZoom);
        }
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored and onFinish runs before this returns, never onCancel, whereas
        // the real map reports when its animation ends.
        animateCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public final CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom, 0, 0);
    }

    public final Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        // The real GoogleMap has no getMarkers; this returns the live list itself.
        return markers;
    }
}
