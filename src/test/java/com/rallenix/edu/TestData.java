package com.rallenix.edu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.helper.LocalDB;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Writes and reads the tests' data through the database stand-in and sets what sign-in would
 * store in LocalDB. The stand-ins live for the whole run, so each test takes a center of its own.
 */
public final class TestData {

    private static int centers;

    private TestData() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what the stand-ins and the screens posted to the main looper, frames included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(context().getString(R.string.database_url)).child(path);
    }

    public static void write(String path, Object value) {
        ref(path).setValue(value);
        idle();
    }

    public static DataSnapshot read(String path) {
        AtomicReference<DataSnapshot> result = new AtomicReference<>();
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result.set(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result.get();
    }

    /** A fresh center, set as the student's and the staff member's, with student s1. */
    public static String newCenter() {
        String center = "c" + (++centers);
        LocalDB localDB = new LocalDB(context());
        localDB.setString("defaultStudentCenter", center);
        localDB.setString("defaultStudent", "s1");
        localDB.setString("center", center);
        return center;
    }

    /** Lays the list out so its rows exist, as a drawn screen would. */
    public static void layout(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
    }
}
