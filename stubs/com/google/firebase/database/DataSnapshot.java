// Stand-in for the Firebase Realtime Database client: in-memory, one JSON-like tree per database URL.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/** An immutable view of the data at a location (or of a query's result) when it was read. */
public class DataSnapshot {
    /**
     * This stub has no getRef, hasChild or getChildrenCount, unlike the SDK's DataSnapshot.
     */
    private final String key;
    private final Object value;
    /** Child order of a query result, or null for key order. */
    private final List<String> order;

    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key; this.value = value; this.order = order;
    }

    public String getKey() {
        return key;
    }

    /** The snapshot at a relative path; a missing child gives a snapshot whose exists() is false. */
    public DataSnapshot child(String path) {
        List<String> p = Repo.append(List.of(), path);
        return p.isEmpty() ? this : new DataSnapshot(Repo.lastKey(p), Repo.valueAt(value, p), null);
    }

    public boolean exists() {
        return value != null;
    }

    /** Map&lt;String, Object&gt; (a fresh copy), Long, Double, String, Boolean or null. */
    public Object getValue() {
        return Repo.toPlain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Repo.convert(value, valueType);
    }

    /** Children in the query's order (key order by default). */
    public Iterable<DataSnapshot> getChildren() {
        List<String> keys = order;
        if (keys == null) {
            keys = new ArrayList<>(Repo.children(value).keySet());
            keys.sort(Repo::compareKeys);
        }
        List<DataSnapshot> out = new ArrayList<>();
        for (String k : keys) out.add(new DataSnapshot(k, Repo.children(value).get(k), null));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
