// Stands in for the Firebase Realtime Database client and server (in-memory): an immutable copy
// of the data at one location at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    /** Stored form: null, String, Long, Double, Boolean or an unmodifiable Map. */
    private final Object value;
    /** Order of getChildren(): a child path to order by, or null for key order. */
    private final List<String> orderBy;

    DataSnapshot(DatabaseReference ref, Object value, List<String> orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    /** In the query's order (see Repo.sortedChildren). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : Repo.sortedChildren(value, orderBy)) {
            children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue(), null));
        }
        return children;
    }

    /** The path may hold several '/'-separated segments; a missing child does not exist. */
    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object childValue = Repo.valueAt(value, childRef.path.subList(ref.path.size(),
                childRef.path.size()));
        return new DataSnapshot(childRef, childValue, null);
    }

    /**
     * A String, Long, Double or Boolean, or for a node with children a new Map (in key order);
     * null if none.
     */
    public Object getValue() {
        return Repo.toPlain(value);
    }

    /** The value mapped onto valueType (a POJO needs a no-arg constructor and setters). */
    public <T> T getValue(Class<T> valueType) {
        return Repo.convert(Repo.toPlain(value), valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
