// Stands in for the Firebase Realtime Database client and server (in-memory): a location plus
// the order its children are reported in (by key unless orderByChild was called).
package com.google.firebase.database;

import java.util.List;

public class Query {

    final Repo repo;
    final List<String> path;
    /** Path of the child value the children are ordered by; null orders them by key. */
    final List<String> orderBy;

    Query(Repo repo, List<String> path, List<String> orderBy) {
        this.repo = repo;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(repo, this.path, Repo.split(path));
    }

    public Query orderByKey() {
        return new Query(repo, path, null);
    }

    /** Nothing to do: all data is local. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Called once, later on the main looper, with the data as it is now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.register(new Repo.Registration(this, listener, null, true));
    }

    /** Called later on the main looper with the data now, then again after each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.register(new Repo.Registration(this, listener, null, false));
        return listener;
    }

    /** onChildAdded for each existing child in order, later on the main looper, then changes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.register(new Repo.Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.unregister(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }
}
