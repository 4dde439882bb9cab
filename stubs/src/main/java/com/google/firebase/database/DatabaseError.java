// Stands in for the Firebase Realtime Database client and server (in-memory). Nothing here
// fails, so no listener ever receives one of these; it exists for onCancelled's signature.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
