// Stand-in for the Google Maps SDK: nothing is drawn; markers and polylines are kept for reading.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
