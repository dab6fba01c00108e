// Stand-in for the Firebase Realtime Database client: in-memory, one JSON-like tree per database URL.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The tree of one database plus its listener registrations. Stored nodes are immutable once in
 * the tree: a write copies the maps along its path (copy-on-write), so snapshots can share them.
 * Leaves are Long, Double, String or Boolean; inner nodes are HashMap<String, Object>; an empty
 * node is null. All tree access holds the monitor of this object; events are queued under it and
 * delivered in order on the main looper.
 */
final class Repo {
    private static final String TAG = "FirebaseDatabaseStub";

    /**
     * The tree lives only in this process's memory, with no server sync or disk persistence as in
     * the real client, so every write is lost when the process ends.
     */
    private Object root;
    private final List<Reg> regs = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();

    /** What a query currently shows: its value (the window map for limited queries) and child order. */
    private record View(Object value, List<String> keys) {}

    private static final class Reg {
        final Query query;
        final Object listener;
        final boolean child;
        final boolean once;
        volatile boolean active = true;
        View last;

        Reg(Query query, Object listener, boolean child, boolean once) {
            this.query = query; this.listener = listener; this.child = child; this.once = once;
        }
    }

    // ---- listeners -------------------------------------------------------------------------

    void addValueListener(Query q, ValueEventListener l, boolean once) {
        synchronized (this) {
            Reg r = new Reg(q, l, false, once);
            r.last = view(q);
            regs.add(r);
            DataSnapshot s = snapshot(q, r.last);
            events.add(() -> {
                if (!r.active) return;
                if (once) remove(r);
                l.onDataChange(s);
            });
        }
        post();
    }

    void addChildListener(Query q, ChildEventListener l) {
        synchronized (this) {
            Reg r = new Reg(q, l, true, false);
            r.last = view(q);
            regs.add(r);
            diffChildren(r, l, new View(null, List.of()), r.last);
        }
        post();
    }

    synchronized void removeListener(Query q, Object l) {
        for (Reg r : new ArrayList<>(regs)) if (r.listener == l && r.query.sameSpec(q)) remove(r);
    }

    private synchronized void remove(Reg r) {
        r.active = false;
        regs.remove(r);
    }

    // ---- reads and writes ------------------------------------------------------------------

    synchronized DataSnapshot snapshot(Query q) {
        return snapshot(q, view(q));
    }

    /** Writes already-normalised values at absolute paths, in order, then tells the listeners. */
    void write(List<List<String>> paths, List<Object> values) {
        synchronized (this) {
            writeLocked(paths, values);
        }
        post();
    }

    private void writeLocked(List<List<String>> paths, List<Object> values) {
        for (int i = 0; i < paths.size(); i++) root = setAt(root, paths.get(i), 0, values.get(i));
        for (Reg r : new ArrayList<>(regs)) {
            if (r.once || !r.active || paths.stream().noneMatch(p -> related(p, r.query.path))) continue;
            View now = view(r.query);
            if (r.child) {
                View old = r.last;
                r.last = now;
                diffChildren(r, (ChildEventListener) r.listener, old, now);
            } else if (!Objects.equals(now.value, r.last.value)) {
                r.last = now;
                DataSnapshot s = snapshot(r.query, now);
                enqueue(r, () -> ((ValueEventListener) r.listener).onDataChange(s));
            }
        }
    }

    void transaction(List<String> path, Transaction.Handler h) {
        synchronized (this) {
            DatabaseError error = null;
            boolean committed = false;
            try {
                MutableData data = new MutableData(valueAt(root, path));
                // doTransaction runs exactly once, on the caller's thread while the lock is held,
                // with the stored value. The real client runs it on a background thread and may
                // run it again when the server's value differs from the one it guessed. Because
                // there is no retry here, a handler that returns abort for an unexpected value is
                // never given a second chance.
                Transaction.Result result = h.doTransaction(data);
                if (result.success) {
                    writeLocked(List.of(path), Collections.singletonList(result.data.rootValue()));
                    committed = true;
                }
            } catch (Exception e) {
                error = new DatabaseError("User code threw an exception in doTransaction: " + e, e);
            }
            DataSnapshot s = new DataSnapshot(lastKey(path), valueAt(root, path), null);
            DatabaseError err = error;
            boolean done = committed;
            events.add(() -> h.onComplete(err, done, s));
        }
        post();
    }

    // ---- event generation and delivery -----------------------------------------------------

    /** Child events turning {@code old} into {@code now}: removals first, then adds/changes/moves in the new order. */
    private void diffChildren(Reg r, ChildEventListener l, View old, View now) {
        Map<String, Object> a = children(old.value), b = children(now.value);
        for (String k : old.keys) {
            if (b.containsKey(k)) continue;
            DataSnapshot s = new DataSnapshot(k, a.get(k), null);
            enqueue(r, () -> l.onChildRemoved(s));
        }
        Map<String, String> oldPrev = new HashMap<>();
        for (int i = 0; i < old.keys.size(); i++) oldPrev.put(old.keys.get(i), i == 0 ? null : old.keys.get(i - 1));
        List<String> orderBy = r.query.orderBy;
        String prev = null;
        for (String k : now.keys) {
            String p = prev;
            DataSnapshot s = new DataSnapshot(k, b.get(k), null);
            if (!a.containsKey(k)) {
                enqueue(r, () -> l.onChildAdded(s, p));
            } else if (!Objects.equals(a.get(k), b.get(k))) {
                enqueue(r, () -> l.onChildChanged(s, p));
                if (orderBy != null && !Objects.equals(oldPrev.get(k), p)
                        && !Objects.equals(valueAt(a.get(k), orderBy), valueAt(b.get(k), orderBy))) {
                    enqueue(r, () -> l.onChildMoved(s, p));
                }
            }
            prev = k;
        }
    }

    private void enqueue(Reg r, Runnable event) {
        events.add(() -> { if (r.active) event.run(); });
    }

    private void post() {
        new Handler(Looper.getMainLooper()).post(this::drain);
    }

    private void drain() {
        try {
            Runnable e;
            while ((e = events.poll()) != null) {
                try {
                    e.run();
                } catch (RuntimeException ex) {
                    Log.e(TAG, "A database listener threw", ex);
                }
            }
        } finally {
            if (!events.isEmpty()) post();
        }
    }

    // ---- queries ---------------------------------------------------------------------------

    private View view(Query q) {
        Object v = valueAt(root, q.path);
        if (!(v instanceof Map)) return new View(v, List.of());
        Map<String, Object> map = children(v);
        List<String> keys = new ArrayList<>(map.keySet());
        Comparator<String> byKey = Repo::compareKeys;
        keys.sort(q.orderBy == null ? byKey
                : Comparator.<String, Object>comparing(k -> valueAt(map.get(k), q.orderBy), Repo::compareValues)
                        .thenComparing(byKey));
        if (q.limit > 0 && keys.size() > q.limit) {
            keys = new ArrayList<>(keys.subList(keys.size() - q.limit, keys.size()));
            Map<String, Object> window = new HashMap<>();
            for (String k : keys) window.put(k, map.get(k));
            v = window;
        }
        return new View(v, List.copyOf(keys));
    }

    private static DataSnapshot snapshot(Query q, View v) {
        return new DataSnapshot(lastKey(q.path), v.value, v.keys);
    }

    /** Default child order: keys that are 32-bit integers first (numerically), then other keys as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null || ib != null) return ia != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})") || k.equals("-0")) return null;
        long n = Long.parseLong(k);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }

    /** orderByChild order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean x) return Boolean.compare(x, (Boolean) b);
        if (a instanceof Long x && b instanceof Long y) return Long.compare(x, y);
        if (a instanceof Number x) return Double.compare(x.doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String x) return x.compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean b) return b ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    // ---- tree helpers ----------------------------------------------------------------------

    static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Map.of();
    }

    static Object valueAt(Object node, List<String> path) {
        for (String k : path) {
            if (!(node instanceof Map)) return null;
            node = children(node).get(k);
        }
        return node;
    }

    /** Copy-on-write set; returns the new node. Empty maps collapse to null, so empty parents vanish. */
    static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m = new HashMap<>(children(node));
        Object child = setAt(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i)); else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    /** {@code base} extended by the '/'-separated segments of {@code path} (empty segments ignored). */
    static List<String> append(List<String> base, String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString'");
        List<String> out = new ArrayList<>(base);
        for (String seg : path.split("/")) if (!seg.isEmpty()) out.add(checkKey(seg, path));
        return List.copyOf(out);
    }

    static String checkKey(String key, String context) {
        boolean bad = key.isEmpty();
        for (char c : key.toCharArray()) bad |= c < 32 || c == 127 || ".#$[]/".indexOf(c) >= 0;
        if (bad) throw new DatabaseException("Invalid key or path '" + context
                + "'. Keys must be non-empty and must not contain '/', '.', '#', '$', '[', or ']'");
        return key;
    }

    /** Converts an app value to the stored form; throws DatabaseException for unsupported types. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new DatabaseException("Invalid number: " + d);
            return d == Math.rint(d) && d >= -0x1p63 && d < 0x1p63 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> m = new HashMap<>();
        if (v instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // A ServerValue placeholder such as ServerValue.TIMESTAMP is a map keyed ".sv", so
                // it fails this key check and throws. The real client accepts it and fills in the
                // value on the server.
                String k = checkKey(String.valueOf(e.getKey()), String.valueOf(e.getKey()));
                Object c = normalize(e.getValue());
                if (c != null) m.put(k, c);
            }
        } else if (v instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                Object c = normalize(list.get(i));
                if (c != null) m.put(String.valueOf(i), c);
            }
        } else {
            // Plain Java objects are rejected here, while the real client converts them by reading
            // their public fields and getters.
            throw new DatabaseException("Failed to convert value of type " + v.getClass().getName()
                    + " (supported: String, Boolean, numbers, Map, List)");
        }
        return m.isEmpty() ? null : m;
    }

    /** A deep, mutable copy of a stored node as the app sees it from getValue(). */
    static Object toPlain(Object v) {
        // Stored lists come back as maps keyed "0", "1" and so on. The real client returns a List
        // when the keys look like array indexes.
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new HashMap<>();
        children(v).forEach((k, c) -> out.put(k, toPlain(c)));
        return out;
    }

    /** getValue(Class) conversion; primitive classes give the boxed value. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> c) {
        if (v == null) return null;
        Object out;
        if (c == String.class) out = v instanceof String ? v : null;
        else if (c == Boolean.class || c == boolean.class) out = v instanceof Boolean ? v : null;
        else if (c == Long.class || c == long.class) out = v instanceof Number n ? toLong(n) : null;
        else if (c == Integer.class || c == int.class) out = v instanceof Number n ? toInt(n) : null;
        else if (c == Double.class || c == double.class) out = v instanceof Number n ? n.doubleValue() : null;
        else {
            // A custom class is matched only by isInstance on the plain map, so asking for an app
            // model class throws. The real client builds such an object from the fields of the
            // data.
            Object plain = toPlain(v);
            out = c.isInstance(plain) ? plain : null;
        }
        if (out == null) {
            throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
        }
        return (T) out;
    }

    private static long toLong(Number n) {
        if (n instanceof Long l) return l;
        double d = n.doubleValue();
        if (!(d >= -0x1p63 && d < 0x1p63)) throw new DatabaseException("Numeric value out of 64-bit long range: " + d);
        return (long) d; // a fractional Double is truncated toward zero
    }

    private static int toInt(Number n) {
        long l = toLong(n);
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new DatabaseException("Numeric value out of 32-bit integer range: " + n
                    + ". Did you mean to use a long or double instead of an int?");
        }
        return (int) l;
    }
}
