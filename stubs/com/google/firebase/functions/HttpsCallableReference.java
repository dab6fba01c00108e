// Stand-in for Firebase Cloud Functions: computes getDirections locally (straight legs), no server.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** Runs the function on a background thread; a bad name or bad arguments fail the Task. */
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        // The data object reaches getDirections as the caller's own Java object, without the JSON
        // encoding the real client applies, so values that encoding would reject or change pass
        // through unchanged.
        FirebaseFunctions.EXECUTOR.execute(() -> {
            try {
                if (!"getDirections".equals(name)) {
                    throw new IllegalArgumentException("no such function: " + name);
                }
                source.setResult(new HttpsCallableResult(getDirections(data)));
            } catch (RuntimeException e) {
                // A failed Task holds an IllegalArgumentException here, not the
                // FirebaseFunctionsException with an error code that the real client gives, so
                // code that checks getCode() will not match.
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    private static Map<String, Object> getDirections(Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("getDirections needs a map of arguments");
        }
        Map<?, ?> args = (Map<?, ?>) data;
        List<double[]> points = new ArrayList<>();
        points.add(new double[] {
                number(args, "originLat", 90), number(args, "originLng", 180)});
        Object waypoint = args.get("waypoint");
        if (waypoint != null) points.add(parseWaypoint(waypoint));
        points.add(new double[] {
                number(args, "destLat", 90), number(args, "destLng", 180)});

        Map<String, Object> route = new HashMap<>();
        route.put("points", PolylineEncoder.encode(points));
        Map<String, Object> result = new HashMap<>();
        result.put("routes", Collections.singletonList(route));
        return result;
    }

    private static double number(Map<?, ?> args, String key, double limit) {
        Object v = args.get(key);
        if (!(v instanceof Number)) {
            throw new IllegalArgumentException("missing or non-numeric argument: " + key);
        }
        return checked(((Number) v).doubleValue(), key, limit);
    }

    private static double checked(double v, String what, double limit) {
        if (Double.isNaN(v) || v < -limit || v > limit) {
            throw new IllegalArgumentException("out of range " + what + ": " + v);
        }
        return v;
    }

    private static double[] parseWaypoint(Object waypoint) {
        if (!(waypoint instanceof String)) {
            throw new IllegalArgumentException("waypoint must be a \"lat,lng\" string");
        }
        String[] parts = ((String) waypoint).split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("waypoint must be \"lat,lng\": " + waypoint);
        }
        try {
            return new double[] {
                    checked(Double.parseDouble(parts[0].trim()), "waypoint latitude", 90),
                    checked(Double.parseDouble(parts[1].trim()), "waypoint longitude", 180)};
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("waypoint must be \"lat,lng\": " + waypoint, e);
        }
    }
}
