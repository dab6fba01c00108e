// Stand-in for the Firebase Realtime Database client: in-memory, one JSON-like tree per database URL.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Objects;

/** A location plus an optional child ordering and limitToLast window. */
public class Query {
    final Repo repo;
    final List<String> path;
    /** Path of the child to order by, or null for key order. */
    final List<String> orderBy;
    /** limitToLast count, or 0 for no limit. */
    final int limit;

    Query(Repo repo, List<String> path, List<String> orderBy, int limit) {
        this.repo = repo; this.path = path; this.orderBy = orderBy; this.limit = limit;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addValueListener(this, Objects.requireNonNull(listener, "listener"), false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.addValueListener(this, Objects.requireNonNull(listener, "listener"), true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addChildListener(this, Objects.requireNonNull(listener, "listener"));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removeListener(this, Objects.requireNonNull(listener, "listener"));
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeListener(this, Objects.requireNonNull(listener, "listener"));
    }

    /**
     * The real Query's limitToFirst, startAt, endAt, equalTo, orderByKey and orderByValue are
     * absent here.
     */
    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        if (this.limit > 0) throw new IllegalArgumentException("Can't call limitToLast on query with previously set limit!");
        return new Query(repo, path, orderBy, limit);
    }

    public Query orderByChild(String path) {
        if (orderBy != null) throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        List<String> child = Repo.append(List.of(), path);
        if (child.isEmpty()) throw new IllegalArgumentException("Can't use empty path, use orderByValue() instead!");
        return new Query(repo, this.path, child, limit);
    }

    /** A task already completed with this query's current snapshot. */
    public Task<DataSnapshot> get() {
        // The real get() may fetch from the server and complete later, but here the result is
        // ready at once and reflects only this process's tree.
        return Tasks.forResult(repo.snapshot(this));
    }

    boolean sameSpec(Query other) {
        return repo == other.repo && path.equals(other.path) && Objects.equals(orderBy, other.orderBy)
                && limit == other.limit;
    }
}
