// Stand-in for the Firebase Realtime Database client: in-memory, one JSON-like tree per database URL.
package com.google.firebase.database;

import java.util.List;

/** The transaction's private copy of the data at its location; child() views share that copy. */
public class MutableData {
    /** Holder of the whole copy (shared by child views) and this view's path inside it. */
    private final Object[] root;
    private final List<String> path;

    MutableData(Object value) {
        this(new Object[] {value}, List.of());
    }

    private MutableData(Object[] root, List<String> path) {
        this.root = root; this.path = path;
    }

    public MutableData child(String path) {
        return new MutableData(root, Repo.append(this.path, path));
    }

    public Object getValue() {
        return Repo.toPlain(Repo.valueAt(root[0], path));
    }

    public <T> T getValue(Class<T> valueType) {
        return Repo.convert(Repo.valueAt(root[0], path), valueType);
    }

    /**
     * Only strings, booleans, numbers, maps and lists are accepted, while the real client also
     * maps plain Java objects by their fields.
     */
    public void setValue(Object value) {
        root[0] = Repo.setAt(root[0], path, 0, Repo.normalize(value));
    }

    /** The whole copy, as written back when the transaction succeeds. */
    Object rootValue() {
        return root[0];
    }
}
