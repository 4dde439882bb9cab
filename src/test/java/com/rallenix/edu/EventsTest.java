/*
 * Drives the events list and the event detail screen under Robolectric against the test database.
 * The list reads entries from center/<center>/career, shows the newest on top, and passes the
 * tapped entry's key to EventDetailsActivity. startDetails puts student s1 in batch b1 and stores
 * the event under batch/event/b1/e1 with a date range, time range, place, video id, one file and
 * one image. The detail tests check what is shown and where each tap leads, that updates are
 * followed until destroy, and that image lists are let go when replaced. They also cover the
 * storage permission, DownloadManager and LocalDB flow for attachments.
 */
package com.rallenix.edu;

import static com.rallenix.edu.TestData.context;
import static com.rallenix.edu.TestData.idle;
import static com.rallenix.edu.TestData.layout;
import static com.rallenix.edu.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubeThumbnailView;
import com.rallenix.edu.activity.ActivityVideo;
import com.rallenix.edu.activity.EventDetailsActivity;
import com.rallenix.edu.activity.EventsActivity;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Jobs 2 and 3: the events list and an event's details. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Its last path segment, "report.pdf", is both the name shown on the attachment row and the
     * name of the saved download.
     */
    private static final String REPORT_URL = "https://files.example.com/report.pdf";

    /**
     * A new center per test keeps list and detail data from leaking between tests.
     */
    private String center;

    @Before
    public void setUp() {
        center = TestData.newCenter();
    }

    /**
     * Builds only the fields the list row reads; the description is the title plus " text", so
     * "Sports day" gives "Sports day text".
     */
    private static Map<String, Object> event(String key, String title, long date) {
        Map<String, Object> event = new HashMap<>();
        event.put("key", key);
        event.put("title", title);
        event.put("description", title + " text");
        event.put("date", date);
        return event;
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions not laid out, so layout must run
     * before this is called.
     */
    private static View row(RecyclerView recyclerView, int position) {
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eventsComeLatestFirstAndATapOpensThatEventsDetails() {
        // Old is written first and New second, so New sits at adapter position 1.
        write("center/" + center + "/career/k1", event("k1", "Old", MyUtils.getLongDate("01-11-2026")));
        write("center/" + center + "/career/k2", event("k2", "New", MyUtils.getLongDate("20-11-2026")));
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        idle();
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerViewAllEvents);
        layout(recyclerView);

        // The adapter keeps the stored order, with the oldest at 0, while the list draws it
        // bottom-up so the newest row has the smaller top.
        View latest = row(recyclerView, 1);
        assertEquals("New", ((TextView) latest.findViewById(R.id.textViewEventTitle)).getText().toString());
        assertEquals("20-11-2026", ((TextView) latest.findViewById(R.id.textViewEventDate)).getText().toString());
        assertTrue(latest.getTop() < row(recyclerView, 0).getTop());

        latest.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Details receive the entry's key as the "key" extra.
        assertEquals("k2", details.getStringExtra("key"));

        // Up from the list goes to UserDashboardActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(UserDashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noEventsToastsNothingToShow() {
        // No career entries exist for this fresh center, so the first read finds none.
        Robolectric.buildActivity(EventsActivity.class).setup();
        idle();

        assertEquals(context().getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listClosedBeforeItsFirstReadStartsNoAdapter() {
        // The activity is destroyed before idle delivers its first read; if that read arrived
        // later, it must not attach an adapter.
        ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class).create();
        controller.destroy();
        idle();

        assertNull(((RecyclerView) controller.get().findViewById(R.id.recyclerViewAllEvents)).getAdapter());
    }

    private ActivityController<EventDetailsActivity> startDetails() {
        Map<String, Object> profile = new HashMap<>();
        profile.put("batch", "b1");
        profile.put("course", "co1");
        write("center/" + center + "/student/profile_short/s1", profile);
        // The single date is 0 here; the screen shows startDate and endDate instead.
        Map<String, Object> event = event("e1", "Sports day", 0);
        event.put("startDate", MyUtils.getLongDate("03-12-2026"));
        event.put("endDate", MyUtils.getLongDate("05-12-2026"));
        // Times are stored as what MyUtils.getLongTime gives for "HH:mm" text.
        event.put("startTime", MyUtils.getLongTime("10:00"));
        event.put("endTime", MyUtils.getLongTime("12:30"));
        event.put("place", "Main ground");
        event.put("video", "abcDEF12345");
        // Files and images are maps from a push-style key to a download URL, as EventModel
        // expects.
        event.put("files", Map.of("f1", REPORT_URL));
        event.put("images", Map.of("i1", "https://files.example.com/photo.png"));
        write("center/" + center + "/batch/event/b1/e1", event);
        // The key extra is the same one the list passes on a tap.
        Intent intent = new Intent(context(), EventDetailsActivity.class).putExtra("key", "e1");
        ActivityController<EventDetailsActivity> controller = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Scrolls the view into sight and touches the screen where it is drawn, as a finger would. */
    private static void tapCenterOf(EventDetailsActivity activity, View view) {
        ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).scrollToDescendant(view);
        // Scrolling first makes the window location match where the view is now drawn.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View screen = activity.getWindow().getDecorView();
        // The touch goes through the decor view, so whichever view the hit test finds at that
        // point handles it, which performClick would skip; down at time 0 and up at 10 at the same
        // point make it a tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String text(EventDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheEventItsAttachmentVideoAndImages() {
        EventDetailsActivity activity = startDetails().get();

        assertEquals("Sports day", text(activity, R.id.textViewEventTitle));
        // The range joins two dd-MM-yyyy dates with " - ".
        assertEquals("03-12-2026 - 05-12-2026", text(activity, R.id.textViewEventDate));
        // The expected times are built with the same MyUtils calls, so the check does not depend
        // on the time format.
        assertEquals(MyUtils.getFormattedTime(MyUtils.getLongTime("10:00")) + " - "
                + MyUtils.getFormattedTime(MyUtils.getLongTime("12:30")), text(activity, R.id.textViewEventTime));
        assertEquals("Main ground", text(activity, R.id.textViewEventAddress));
        assertEquals("Sports day text", text(activity, R.id.textViewEventDescription));
        LinearLayout attachments = activity.findViewById(R.id.linearLayoutAttachment);
        assertEquals(1, attachments.getChildCount());
        // The attachment row shows the file name from the URL, not the map key.
        assertEquals("report.pdf", ((TextView) attachments.getChildAt(0).findViewById(R.id.textViewAttachment)).getText().toString());
        assertEquals("abcDEF12345", ((YouTubeThumbnailView) activity.findViewById(R.id.youTubeThumbnailView)).getVideoId());

        // Play opens ActivityVideo, which takes the event title and loads the embed URL built from
        // the stored id.
        activity.findViewById(R.id.ImageButtonYoutubePlay).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityVideo.class.getName(), video.getComponent().getClassName());
        ActivityVideo player = Robolectric.buildActivity(ActivityVideo.class, video).setup().get();
        assertEquals("Sports day", player.getTitle().toString());
        assertEquals("https://www.youtube.com/embed/abcDEF12345",
                shadowOf((WebView) player.findViewById(R.id.webViewVideo)).getLastLoadedUrl());

        RecyclerView images = activity.findViewById(R.id.recyclerViewImage);
        layout(images);
        // An image tap passes its URL as the "imageUrl" extra.
        row(images, 0).findViewById(R.id.imageViewSingleRecyclerImage).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("https://files.example.com/photo.png", image.getStringExtra("imageUrl"));

        // Up from the details goes back to EventsActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(EventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsFollowTheEventUntilClosedAndLetGoOfReplacedImageLists() {
        ActivityController<EventDetailsActivity> controller = startDetails();
        EventDetailsActivity activity = controller.get();
        RecyclerView images = activity.findViewById(R.id.recyclerViewImage);
        RecyclerView.Adapter<?> first = images.getAdapter();

        // Changing only the title re-renders the screen and creates a new image adapter.
        write("center/" + center + "/batch/event/b1/e1/title", "Sports week");
        assertEquals("Sports week", text(activity, R.id.textViewEventTitle));
        // The replaced adapter is emptied, so the old image list is let go.
        assertEquals(0, first.getItemCount());
        RecyclerView.Adapter<?> second = images.getAdapter();

        // After destroy, writes no longer reach the screen, and the last adapter is emptied as
        // well.
        controller.pause().stop().destroy();
        write("center/" + center + "/batch/event/b1/e1/title", "Sports month");
        assertEquals("Sports week", text(activity, R.id.textViewEventTitle));
        assertEquals(0, second.getItemCount());
    }

    @Test
    public void deletedEventToastsNothingToShowAndKeepsTheScreen() {
        EventDetailsActivity activity = startDetails().get();

        // Deleting the event toasts nothing_to_show but keeps the last shown content on screen.
        write("center/" + center + "/batch/event/b1/e1", null);

        assertEquals(context().getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
        assertEquals("Sports day", text(activity, R.id.textViewEventTitle));
    }

    @Test
    public void attachmentAsksForStorageThenDownloadsThenOpensTheSavedFile() throws Exception {
        // Robolectric keeps the public folders apart from the external storage root; a device does not.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        EventDetailsActivity activity = startDetails().get();
        // The download button sits in the first attachment row, and the word beside it is the
        // second child of the same parent.
        View download = ((LinearLayout) activity.findViewById(R.id.linearLayoutAttachment))
                .getChildAt(0).findViewById(R.id.imageButtonDownloadAttachment);
        View word = ((ViewGroup) download.getParent()).getChildAt(1);
        assertTrue(download.getWidth() >= word.getWidth() && word.getWidth() > 0);

        // Tapping the word without permission toasts requires_storage_permission and asks for it,
        // and no download starts.
        tapCenterOf(activity, word);
        assertEquals(context().getString(R.string.requires_storage_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);

        // Once permission is granted, a click enqueues a DownloadManager request for the
        // attachment URL.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.performClick();
        assertEquals(context().getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        DownloadManager downloadManager = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(0);
        assertEquals(REPORT_URL, shadowOf(request).getUri().toString());

        // Creates the file the download would have produced, so the receiver finds it under
        // Downloads.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        // Marking the request successful lets the completion receiver treat it as finished.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Delivered with the registering activity as its context, as a device does.
        BroadcastReceiver receiver = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                .findFirst().get().broadcastReceiver;
        // The id sent is 0, the same index used to fetch the request above.
        receiver.onReceive(activity, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // On completion, LocalDB maps the attachment URL to the saved file's URI.
        assertEquals(saved.getPath(), android.net.Uri.parse(new LocalDB(context()).getString(REPORT_URL)).getPath());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The saved file is opened through the app's content provider, not a file URI.
        assertEquals("content://com.rallenix.edu.provider/downloads/report.pdf", open.getData().toString());

        // A second click reopens the same URI from LocalDB and enqueues no second download.
        download.performClick();
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals(open.getData(), reopen.getData());
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }
}
