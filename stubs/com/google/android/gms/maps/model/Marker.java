// Stand-in for the Google Maps SDK: nothing is drawn; markers and polylines are kept for reading.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> onRemove;
    private volatile LatLng position;
    /**
     * Title and icon are fixed at creation here, while the SDK's Marker also has setTitle and
     * setIcon.
     */
    private final String title;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; onRemove takes the marker off its map. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.onRemove = onRemove;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }

    public BitmapDescriptor getIcon() { return icon; }

    /** Takes this marker off its map. Removing twice does nothing more. */
    public void remove() {
        if (onRemove != null) onRemove.accept(this);
    }
}
