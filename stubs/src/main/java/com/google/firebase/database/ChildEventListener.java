// Stands in for the Firebase Realtime Database client and server (in-memory): the listener for
// the children of a location, told in query order.
package com.google.firebase.database;

public interface ChildEventListener {

    /** previousChildName is the key of the child now just before this one, null for the first. */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
