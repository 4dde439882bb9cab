/*
 * Builds the toolbar and drawer, then follows the Firebase sign-in state while the screen is
 * started: the auth listener is added in onStart and removed in onStop. A signed-out user is sent
 * to OutActivity and this screen finishes. The first signed-in callback subscribes to the user's
 * database node, and each change shows or hides the staff drawer items for the staff member's
 * center. onCreate builds the drawer before onStart can add the auth listener, so navMenu is set
 * before any user data arrives.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Launcher screen: a toolbar and the shared drawer, from which the student reaches the other
 * screens, and an authorized staff member also the career post. The events list's up button also returns here.
 */
public class UserDashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    //widgets
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private Context context;
    private Menu navMenu;
    private LocalDB localDB;
    /**
     * Stays true for the life of this activity object, across onStop and onStart, so only one
     * value listener is added to refUser.
     */
    private boolean authFlag = false;
    private DatabaseReference refUser;
    private ValueEventListener userListener;
    //firebase
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dashboard);
        context = this;
        localDB = new LocalDB(context);
        setupAuthStateListener();
        setupNavigationDrawer();
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    // If OutActivity is already in the task, the activities above it are cleared;
                    // finish() also drops this screen, so back does not return to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (!authFlag) {
                    // The listener fires again on every onStart; the user is read only once.
                    authFlag = true;
                    readUser(firebaseAuth.getCurrentUser().getUid());
                }
            }
        };
    }

    private void readUser(String uid) {
        // The user's node is user/<uid>, under the database URL kept in the string resources.
        refUser = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(uid);
        // Keeps a local copy of this node current, so the listener can be served from cache when
        // offline.
        refUser.keepSynced(true);
        // Removed in onDestroy, so a finished screen is not kept by it.
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only an authorization entry for the staff member's center re-renders the drawer.
                DataSnapshot authorization = dataSnapshot.child("authorization").child(localDB.getCenter());
                // Without an entry, the drawer keeps whatever visibility its items already have.
                if (authorization.exists()) {
                    MyUtils.renderDrawerUI(navMenu, authorization.getValue(AuthorizationModel.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toggle's icon to whether the drawer is open now.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // For sign-out this only signs out; the auth listener above then opens OutActivity.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        // userListener is still null when readUser never ran, for example when the user was signed
        // out from the start; refUser is null then as well, so this check guards both.
        if (userListener != null) {
            refUser.removeEventListener(userListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
