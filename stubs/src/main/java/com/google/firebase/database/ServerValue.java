// Stands in for the Firebase Realtime Database client and server (in-memory): the placeholder
// that a write replaces with the time of the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /** Written as System.currentTimeMillis() (a Long) wherever it appears in a value. */
    public static final Map<String, String> TIMESTAMP =
            Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
