// Stand-in for the Google Maps SDK: nothing is drawn; markers and polylines are kept for reading.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Only the zoom-controls flag exists here, unlike the SDK's many UI settings.
     */
    private boolean zoomControlsEnabled;

    UiSettings() {}

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
}
