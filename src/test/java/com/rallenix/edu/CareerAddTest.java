/*
 * Tests CareerAddActivity for staff1, who is signed in before each test and granted career rights
 * at a fresh center. The tests post with an image and check the post, notification and log entries
 * it creates. They also retry after a failed file upload, reject a bad video link, save while
 * offline, and show the staff drawer hiding and showing the career item as the authorization node
 * changes. Every test must call start, because tearDown dereferences controller. tearDown destroys
 * the activity if the test has not already done so, then signs out and idles so no listener or
 * sign-in carries over to the next test.
 */
package com.rallenix.edu;

import static com.rallenix.edu.TestData.context;
import static com.rallenix.edu.TestData.idle;
import static com.rallenix.edu.TestData.read;
import static com.rallenix.edu.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.rallenix.edu.activity.CareerAddActivity;
import com.rallenix.edu.activity.EventsActivity;
import com.rallenix.edu.activity.OutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Job 5: a signed-in staff member posts a career announcement; the staff drawer follows the authorization. */
@RunWith(RobolectricTestRunner.class)
public class CareerAddTest {

    /**
     * Fresh per test, so the announcements, notification and log nodes start empty and
     * iterator().next() returns this test's entry.
     */
    private String center;
    /**
     * Kept so tearDown and the drawer test can drive the lifecycle of the same activity.
     */
    private ActivityController<CareerAddActivity> controller;

    @Before
    public void setUp() {
        center = TestData.newCenter();
        // The user is signed in before any activity starts, so the screen reads
        // user/staff1/authorization/<center> for its drawer.
        FirebaseAuth.getInstance().signIn("staff1");
        // Grants career rights, which the drawer test then flips to false and back.
        write("user/staff1/authorization/" + center, Map.of("career", true));
    }

    @After
    public void tearDown() {
        // The drawer test destroys the activity itself, so tearDown destroys only one that is
        // still alive.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Sign-out plus idle lets the resulting callbacks run now rather than during the next
        // test.
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    /**
     * Stores the controller in the field for tearDown; idle delivers the authorization read before
     * the test clicks anything.
     */
    private CareerAddActivity start() {
        controller = Robolectric.buildActivity(CareerAddActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Fills the three text fields the submit reads; pass "" for no video link.
     */
    private static void type(Activity activity, String title, String description, String video) {
        ((EditText) activity.findViewById(R.id.editTextTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.editTextDescription)).setText(description);
        ((EditText) activity.findViewById(R.id.editTextVideo)).setText(video);
    }

    /**
     * Full online post: image upload, stored post, notification, log entry, then the done dialog
     * closes the screen.
     */
    @Test
    public void postWithAnImageLandsWithTimestampVideoIdAndNotification() throws Exception {
        File photo = new File(context().getCacheDir(), "fair.png");
        Files.write(photo.toPath(), new byte[]{7, 7});
        // Only the tests that attach files grant storage write access; the invalid-link, offline
        // and drawer tests never grant it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CareerAddActivity activity = start();
        activity.findViewById(R.id.buttonAddImages).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The stored video is only the v parameter of this link, "abcDEF12345", not the whole URL.
        type(activity, "Job fair", "Bring your CV", "https://www.youtube.com/watch?v=abcDEF12345");
        // Taken just before submit, so a date at or after it shows the post is stamped with the
        // device clock at submit time.
        long before = System.currentTimeMillis();

        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();

        DataSnapshot post = read("center/" + center + "/announcements/career").getChildren().iterator().next();
        assertEquals("Job fair", post.child("title").getValue());
        assertEquals("abcDEF12345", post.child("video").getValue());
        assertTrue((Long) post.child("date").getValue() >= before);
        String imageUrl = (String) post.child("images").getChildren().iterator().next().getValue();
        // The image URL contains the post's own key, so the key is picked before the upload and
        // used in the storage path career/<key>/.
        assertTrue(imageUrl.endsWith("/career/" + post.getKey() + "/fair.png"));
        // The notification points back to the post through its key and type "career" and carries
        // the post's description.
        DataSnapshot notification = read("center/" + center + "/notification").getChildren().iterator().next();
        assertEquals(post.getKey(), notification.child("key").getValue());
        assertEquals("career", notification.child("type").getValue());
        assertEquals("Bring your CV", notification.child("description").getValue());
        // Each post adds a log entry naming the signed-in uid.
        DataSnapshot log = read("center/" + center + "/log").getChildren().iterator().next();
        assertEquals("staff1", log.child("uid").getValue());

        // The done dialog appears after all writes; its positive button finishes the activity.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Two files are picked and the second upload fails; resubmitting after the file exists must
     * not add the first attempt's upload again.
     */
    @Test
    public void submitRetriedAfterAFailedUploadStoresOnlyThatSubmitsFiles() throws Exception {
        File brochure = new File(context().getCacheDir(), "brochure.pdf");
        Files.write(brochure.toPath(), new byte[]{1});
        File late = new File(context().getCacheDir(), "late.pdf");
        // Deleting late.pdf first makes its upload fail on the first submit.
        late.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CareerAddActivity activity = start();
        activity.findViewById(R.id.buttonAddFiles).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Both URIs go into ClipData, the form a multi-select picker returns; the empty label is
        // only the clip's label.
        ClipData files = ClipData.newRawUri("", Uri.fromFile(brochure));
        files.addItem(new ClipData.Item(Uri.fromFile(late)));
        Intent picked = new Intent();
        picked.setClipData(files);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        type(activity, "Job fair", "Bring your CV", "");
        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();
        // The failed upload ends in the oops toast.
        assertEquals(context().getString(R.string.oops), ShadowToast.getTextOfLatestToast());

        // The missing file now exists, so the second submit can upload both.
        Files.write(late.toPath(), new byte[]{2});
        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();

        DataSnapshot post = read("center/" + center + "/announcements/career").getChildren().iterator().next();
        // Two entries, not three: files from the failed first submit are not kept beside the
        // second submit's, and each URL sits under this post's key.
        assertEquals(2, ((Map<?, ?>) post.child("files").getValue()).size());
        for (DataSnapshot file : post.child("files").getChildren()) {
            assertTrue(((String) file.getValue()).contains("/career/" + post.getKey() + "/"));
        }
    }

    @Test
    public void invalidVideoLinkSetsItsErrorAndStoresNothing() {
        CareerAddActivity activity = start();
        // The link has a v parameter but is not a YouTube link, so it must be rejected.
        type(activity, "Job fair", "Bring your CV", "https://example.com/watch?v=abc");

        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();

        // The video field shows "Invalid", a missing_field toast appears, and nothing is written.
        assertEquals("Invalid", ((EditText) activity.findViewById(R.id.editTextVideo)).getError().toString());
        assertEquals(context().getString(R.string.missing_field), ShadowToast.getTextOfLatestToast());
        assertNull(read("center/" + center + "/announcements/career").getValue());
    }

    @Test
    public void offlinePostSaysSoAndIsKeptForLater() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity treats the device as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        CareerAddActivity activity = start();
        type(activity, "Job fair", "Bring your CV", "");

        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();

        // The first dialog shown says the post was saved offline rather than confirming a sent
        // post.
        TextView message = ShadowDialog.getShownDialogs().get(0).findViewById(android.R.id.message);
        assertEquals("Career saved Offline", message.getText().toString());
        // The post is still written to the local database, and an empty link is stored as ""
        // rather than left out.
        assertEquals("", read("center/" + center + "/announcements/career").getChildren().iterator().next().child("video").getValue());
    }

    /**
     * The drawer's career item follows live authorization changes, menu items start activities,
     * and sign-out leaves the screen.
     */
    @Test
    public void staffDrawerFollowsAuthorizationAndSignOutLeaves() {
        // Cleared so that the first analytics line after this point is the one from the nav_events
        // tap.
        ShadowLog.clear();
        CareerAddActivity activity = start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        assertTrue(menu.findItem(R.id.nav_career).isVisible());
        // The item hides as soon as the node changes, without restarting the activity.
        write("user/staff1/authorization/" + center, Map.of("career", false));
        assertFalse(menu.findItem(R.id.nav_career).isVisible());

        // Choosing events starts EventsActivity and logs an analytics line naming nav_events.
        menu.performIdentifierAction(R.id.nav_events, 0);
        assertEquals(EventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("nav_events"));

        // Sign-out starts OutActivity and finishes this screen.
        menu.performIdentifierAction(R.id.nav_sign_out, 0);
        idle();
        assertEquals(OutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // After destroy, granting career again must leave the item hidden, showing that the
        // authorization listener was removed.
        controller.pause().stop().destroy();
        write("user/staff1/authorization/" + center, Map.of("career", true));
        assertFalse(menu.findItem(R.id.nav_career).isVisible());
    }
}
