// Stand-in for Firebase Cloud Functions: computes getDirections locally (straight legs), no server.
package com.google.firebase.functions;

import java.util.List;

/** Encoded Polyline Algorithm Format: 1e5 precision, zig-zag deltas, 5-bit chunks + 63. */
final class PolylineEncoder {
    private PolylineEncoder() {}

    /** Each point is {lat, lng} in degrees. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            writeValue(out, lat - prevLat);
            writeValue(out, lng - prevLng);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void writeValue(StringBuilder out, long delta) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
