// Stand-in for the Firebase Auth client: keeps one signed-in user in memory and tells the
// registered AuthStateListeners about it on the main looper. No network.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** One per addAuthStateListener call; removing it stops the notices still queued for it. */
    private static final class Registration {
        final AuthStateListener listener;
        volatile boolean active = true;

        Registration(AuthStateListener listener) {
            this.listener = listener;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        Registration registration = new Registration(listener);
        registrations.add(registration);
        post(registration);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        for (int i = 0; i < registrations.size(); i++) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener) {
                registration.active = false;
                registrations.remove(i);
                return;
            }
        }
    }

    /**
     * Signs the given uid in. Not part of the real client: this app has no sign-in screen, so only
     * tests and the README's start command call it.
     */
    public synchronized void signIn(String uid) {
        currentUser = new FirebaseUser(uid);
        notifyListeners();
    }

    public synchronized void signOut() {
        currentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (Registration registration : registrations) {
            post(registration);
        }
    }

    private void post(Registration registration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.active) {
                registration.listener.onAuthStateChanged(this);
            }
        });
    }
}
