// Stand-in for the Firebase Realtime Database client: in-memory, one JSON-like tree per database URL.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One in-memory database per URL; the same URL always gives the same instance and tree. */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final Repo repo = new Repo();

    private FirebaseDatabase() {}

    /**
     * Unlike the real client, any string works here: there is no URL check and no FirebaseApp is
     * needed.
     */
    public static synchronized FirebaseDatabase getInstance(String url) {
        if (url == null) throw new NullPointerException("url");
        String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return INSTANCES.computeIfAbsent(key, k -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, List.of());
    }
}
