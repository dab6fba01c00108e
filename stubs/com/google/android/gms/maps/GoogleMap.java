// Stand-in for the Google Maps SDK: nothing is drawn; markers and polylines are kept for reading.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    /**
     * The SDK also defines MAP_TYPE_NONE as 0, but this stub lacks it.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;
    private float cameraZoom;

    GoogleMap() {}

    public synchronized Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker);
        markers.add(marker);
        return marker;
    }

    public synchronized Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public synchronized void moveCamera(CameraUpdate update) {
        cameraTarget = update.getTarget();
        cameraZoom = update.getZoom();
    }

    /**
     * Moves the camera at once, unlike the SDK, which animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public synchronized int getMapType() { return mapType; }

    public synchronized void setMapType(int type) { mapType = type; }

    public UiSettings getUiSettings() { return uiSettings; }

    /** The markers added and not removed, in the order they were added. */
    public synchronized List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The polylines added, in order. */
    public synchronized List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** The target of the last moveCamera/animateCamera, or null if the camera was never moved. */
    public synchronized LatLng getCameraTarget() { return cameraTarget; }

    /** The zoom of the last moveCamera/animateCamera, or 0 if the camera was never moved. */
    public synchronized float getCameraZoom() { return cameraZoom; }

    private synchronized void removeMarker(Marker marker) {
        markers.remove(marker);
    }
}
