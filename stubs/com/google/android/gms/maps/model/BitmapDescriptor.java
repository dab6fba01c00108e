// Stand-in for the Google Maps SDK: nothing is drawn; markers and polylines are kept for reading.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: either a bitmap or a default marker of a given hue. */
public final class BitmapDescriptor {
    /**
     * The SDK's BitmapDescriptor is opaque, but this stub keeps the bitmap and hue for reading.
     */
    private final Bitmap bitmap;
    private final Float hue;

    BitmapDescriptor(Bitmap bitmap, Float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The bitmap, or null for a default marker. */
    public Bitmap getBitmap() { return bitmap; }

    /** The default marker hue, or null for a bitmap icon. */
    public Float getHue() { return hue; }
}
