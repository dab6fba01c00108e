// Stand-in for Firebase Cloud Functions: computes getDirections locally (straight legs), no server.
package com.google.firebase.functions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseFunctions {
    private static final Map<String, FirebaseFunctions> INSTANCES = new HashMap<>();

    /** One daemon thread shared by all regions runs the calls. */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-functions-stand-in");
        t.setDaemon(true);
        return t;
    });

    private final String region;

    private FirebaseFunctions(String region) {
        this.region = region;
    }

    /**
     * No FirebaseApp is needed here, unlike the real getInstance.
     */
    public static synchronized FirebaseFunctions getInstance(String region) {
        if (region == null) throw new NullPointerException("region");
        return INSTANCES.computeIfAbsent(region, FirebaseFunctions::new);
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        if (name == null) throw new NullPointerException("name");
        return new HttpsCallableReference(name);
    }

    public String getRegion() { return region; }
}
