// Stand-in for the Google Maps SDK: nothing is drawn; markers and polylines are kept for reading.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move to a target and zoom level. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * The SDK's CameraUpdate is opaque, whereas this stub exposes its target and zoom.
     */
    public LatLng getTarget() { return target; }

    public float getZoom() { return zoom; }

    @Override
    public String toString() { return "CameraUpdate{target=" + target + ", zoom=" + zoom + "}"; }
}
