// Stand-in for the Firebase Realtime Database client: in-memory, one JSON-like tree per database URL.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A location in the tree. Writes apply at once; the returned tasks are already successful. */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastPushTail = new int[12];

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(repo, Repo.append(this.path, path));
    }

    /** A new child whose key sorts (as a string) after every key pushed before it. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return Repo.lastKey(path);
    }

    public Task<Void> setValue(Object value) {
        repo.write(List.of(path), Collections.singletonList(Repo.normalize(value)));
        return done();
    }

    /** Multi-location update: each key is a path relative to this location; other children stay. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> p = Repo.append(path, e.getKey());
            for (List<String> q : paths) {
                if (Repo.related(p, q)) throw new DatabaseException("Path '" + e.getKey() + "' overlaps another path in this update");
            }
            paths.add(p);
            values.add(Repo.normalize(e.getValue()));
        }
        if (!paths.isEmpty()) repo.write(paths, values);
        return done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Only this overload exists; the SDK also has runTransaction(handler, fireLocalEvents).
     */
    public void runTransaction(Transaction.Handler handler) {
        repo.transaction(path, handler);
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The SDK's write tasks complete only after the server acknowledges the write.
        source.setResult(null);
        return source.getTask();
    }

    /** 8 characters of milliseconds then 12 characters that are random, or the previous ones plus one within the same millisecond. */
    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        boolean same = now == lastPushTime;
        if (same) {
            int i = lastPushTail.length - 1;
            while (i >= 0 && lastPushTail[i] == 63) lastPushTail[i--] = 0;
            if (i < 0) { now++; same = false; } else lastPushTail[i]++;
        }
        if (!same) for (int i = 0; i < lastPushTail.length; i++) lastPushTail[i] = RANDOM.nextInt(64);
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushTail[i]);
        return new String(key);
    }
}
