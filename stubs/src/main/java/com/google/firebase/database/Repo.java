// Stands in for the Firebase Realtime Database client and server (in-memory): the tree of one
// database URL with its listeners, plus the ordering and value-conversion rules.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Stored values are immutable: null (absent), String, Long, Double, Boolean, or an unmodifiable
 * HashMap of non-null children that is never empty. A write copies the maps along its path, so
 * snapshots can share the tree.
 */
final class Repo {

    /** One listener added to one query. */
    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        /** Cleared on removal; events still queued for it then do nothing. */
        volatile boolean active = true;
        /** The children as the child listener has been told of them, in query order. */
        List<Map.Entry<String, Object>> children = List.of();

        Registration(Query query, ValueEventListener valueListener,
                ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    /** In ASCII order, so push keys compare as strings the way their numbers do. */
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Comparator<Map.Entry<String, Object>> BY_KEY =
            (a, b) -> compareKeys(a.getKey(), b.getKey());
    private static long lastPushTime;
    private static long pushCount;

    final String baseUrl;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    Repo(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Every callback goes through here: later, on the main looper. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- listeners ----

    synchronized void register(Registration reg) {
        registrations.add(reg);
        Object current = valueAt(root, reg.query.path);
        if (reg.childListener == null) {
            post(valueEvent(reg, current));
            return;
        }
        reg.children = sortedChildren(current, reg.query.orderBy);
        String previous = null;
        for (Map.Entry<String, Object> child : reg.children) {
            post(childEvent(reg, 'a', child, previous));
            previous = child.getKey();
        }
    }

    synchronized void unregister(List<String> path, ValueEventListener listener) {
        remove(path, listener, false);
    }

    synchronized void unregister(List<String> path, ChildEventListener listener) {
        remove(path, listener, true);
    }

    private void remove(List<String> path, Object listener, boolean child) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            Object registered = child ? reg.childListener : reg.valueListener;
            if (registered == listener && reg.query.path.equals(path)) {
                reg.active = false;
                it.remove();
            }
        }
    }

    private Runnable valueEvent(Registration reg, Object value) {
        DataSnapshot snapshot = new DataSnapshot(reg.query.getRef(), value, reg.query.orderBy);
        return () -> {
            if (!reg.active) {
                return;
            }
            if (reg.once) {
                synchronized (this) {
                    reg.active = false;
                    registrations.remove(reg);
                }
            }
            reg.valueListener.onDataChange(snapshot);
        };
    }

    /** kind: 'a'dded, 'c'hanged, 'm'oved or 'r'emoved. */
    private Runnable childEvent(Registration reg, char kind, Map.Entry<String, Object> child,
            String previous) {
        DataSnapshot snapshot =
                new DataSnapshot(reg.query.getRef().child(child.getKey()), child.getValue(), null);
        return () -> {
            if (!reg.active) {
                return;
            }
            ChildEventListener listener = reg.childListener;
            switch (kind) {
                case 'a' -> listener.onChildAdded(snapshot, previous);
                case 'c' -> listener.onChildChanged(snapshot, previous);
                case 'm' -> listener.onChildMoved(snapshot, previous);
                default -> listener.onChildRemoved(snapshot);
            }
        };
    }

    // ---- writes ----

    /** Stores value (already in stored form) at path and queues the events it causes. */
    void write(List<String> path, Object value) {
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        synchronized (this) {
            Object oldRoot = root;
            root = setAt(root, path, 0, value);
            for (Registration reg : new ArrayList<>(registrations)) {
                if (!reg.active || reg.once) {
                    continue;
                }
                Object after = valueAt(root, reg.query.path);
                if (Objects.equals(valueAt(oldRoot, reg.query.path), after)) {
                    continue;
                }
                if (reg.childListener != null) {
                    diffChildren(reg, after, childEvents);
                } else {
                    valueEvents.add(valueEvent(reg, after));
                }
            }
        }
        childEvents.forEach(Repo::post);
        valueEvents.forEach(Repo::post);
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy =
                node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        String key = path.get(index);
        Object child = setAt(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    /**
     * Queues removed events, then added / moved / changed events in the new order, each with
     * the key of the child before it. Replays them on a copy of the key list the listener holds,
     * so that every event applies cleanly to a list built from the earlier ones.
     */
    private void diffChildren(Registration reg, Object after, List<Runnable> out) {
        List<String> orderBy = reg.query.orderBy;
        List<Map.Entry<String, Object>> now = sortedChildren(after, orderBy);
        Map<String, Object> oldValues = new HashMap<>();
        List<String> shown = new ArrayList<>();
        for (Map.Entry<String, Object> child : reg.children) {
            oldValues.put(child.getKey(), child.getValue());
            shown.add(child.getKey());
        }
        Map<String, Object> newValues = new HashMap<>();
        now.forEach(child -> newValues.put(child.getKey(), child.getValue()));
        for (Map.Entry<String, Object> child : reg.children) {
            if (!newValues.containsKey(child.getKey())) {
                out.add(childEvent(reg, 'r', child, null));
                shown.remove(child.getKey());
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : now) {
            String key = child.getKey();
            if (!oldValues.containsKey(key)) {
                shown.add(previous == null ? 0 : shown.indexOf(previous) + 1, key);
                out.add(childEvent(reg, 'a', child, previous));
            } else if (!Objects.equals(oldValues.get(key), child.getValue())) {
                // Only a child whose order value changed can have changed place.
                if (orderBy != null && !Objects.equals(valueAt(oldValues.get(key), orderBy),
                        valueAt(child.getValue(), orderBy))) {
                    int at = shown.indexOf(key);
                    int target = previous == null ? 0 : shown.indexOf(previous) + 1;
                    if (at != target) {
                        shown.remove(at);
                        shown.add(previous == null ? 0 : shown.indexOf(previous) + 1, key);
                        out.add(childEvent(reg, 'm', child, previous));
                    }
                }
                out.add(childEvent(reg, 'c', child, previous));
            }
            previous = key;
        }
        reg.children = now;
    }

    // ---- paths, keys and order ----

    static List<String> split(String path) {
        // Unlike Firebase, which throws a DatabaseException for a path holding '.', '#', '$', '['
        // or ']', this split refuses no character. Every key in the path is kept as given.
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /** 8 characters of the time in ms, then 12 of a count within that ms. */
    static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        // Unlike Firebase, whose push keys end in 12 random characters (incremented within the
        // same millisecond), the last 12 characters here are a plain count that restarts at zero
        // each new millisecond, so different processes can make the same key.
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        return encode(now, 8) + encode(pushCount, 12);
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number & 63));
            number >>>= 6;
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** By key, or by the value at orderBy (missing, booleans, numbers, strings, maps), then key. */
    @SuppressWarnings("unchecked")
    static List<Map.Entry<String, Object>> sortedChildren(Object node, List<String> orderBy) {
        if (!(node instanceof Map)) {
            return List.of();
        }
        List<Map.Entry<String, Object>> children =
                new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy == null) {
            children.sort(BY_KEY);
        } else {
            children.sort(Comparator.<Map.Entry<String, Object>, Object>comparing(
                    child -> valueAt(child.getValue(), orderBy), Repo::compareValues)
                    .thenComparing(BY_KEY));
        }
        return children;
    }

    /** Keys that are 32-bit integers come first, in numeric order; then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return Integer.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches() || key.equals("-0")) {
            return null;
        }
        long number = Long.parseLong(key);
        return number == (int) number ? (int) number : null;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }

    private static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0 || a == null) {
            return byRank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    // ---- value conversion (bean mapping is Jackson's) ----

    /** Any value a caller may write, in stored form. */
    static Object toStored(Object value) {
        if (value == null) {
            return null;
        }
        JsonNode tree;
        try {
            tree = MAPPER.valueToTree(value);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value of type "
                    + value.getClass().getName(), e);
        }
        return fromTree(tree);
    }

    private static Object fromTree(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            double number = node.doubleValue();
            boolean integral = number == Math.rint(number) && Math.abs(number) < 9.2e18;
            return integral ? (Object) (long) number : (Object) number;
        }
        Map<String, Object> map = new HashMap<>();
        if (node.isObject()) {
            // The placeholder becomes this device's clock at the moment of the write, where
            // Firebase fills in the server's time.
            if (node.size() == 1 && node.has(".sv")) {
                // ServerValue.TIMESTAMP
                return System.currentTimeMillis();
            }
            for (Map.Entry<String, JsonNode> field : node.properties()) {
                Object child = fromTree(field.getValue());
                if (child != null) {
                    map.put(field.getKey(), child);
                }
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                Object child = fromTree(node.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
        } else {
            return node.asText();
        }
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    /** A fresh, caller-owned copy, maps in key order. */
    static Object toPlain(Object stored) {
        if (!(stored instanceof Map)) {
            return stored;
        }
        // Always gives a Map for a node with children. Firebase instead gives a List when the keys
        // look like array indices, that is integers from 0 with more than half of the slots
        // filled.
        Map<String, Object> map = new LinkedHashMap<>();
        sortedChildren(stored, null).forEach(child -> map.put(child.getKey(), toPlain(child.getValue())));
        return map;
    }

    static <T> T convert(Object plain, Class<T> type) {
        if (plain == null) {
            return null;
        }
        try {
            return MAPPER.convertValue(plain, type);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value of type "
                    + plain.getClass().getName() + " to " + type.getName(), e);
        }
    }
}
