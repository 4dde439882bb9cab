/*
 * Builds one batch exam whose five papers are dated around the current time. It then opens the
 * student exam list and checks each row's status label and what a tap on that row does: open the
 * exam, open the result, or show a toast. setUp writes the profile, course, paper names, exam
 * structure and one answer under a fresh center. Individual tests may overwrite parts of that data
 * before building the activity. Rows are found by title after a forced layout, and a pull-down is
 * simulated by calling the refresh listener directly.
 */
package com.rallenix.edu;

import static com.rallenix.edu.TestData.idle;
import static com.rallenix.edu.TestData.layout;
import static com.rallenix.edu.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.UserExamListActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.activity.UserExaminationResultActivity;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.ExamViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Job 6: each paper is classified, listed and routed on a tap; pulling down reloads. */
@RunWith(RobolectricTestRunner.class)
public class UserExamListTest {

    /**
     * 86,400,000 ms; paper dates are placed at whole-day offsets from now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private String center;
    private ActivityController<UserExamListActivity> controller;

    @Before
    public void setUp() {
        center = TestData.newCenter();
        FirebaseAuth.getInstance().signIn("u1");
        // The profile's batch b1 picks the exam structure, and course co1 leads to subject sub1,
        // whose names label the papers.
        write("center/" + center + "/student/profile_short/s1", Map.of("batch", "b1", "course", "co1"));
        write("center/" + center + "/course/details/co1", Map.of("name", "Science", "subject", "sub1"));
        Map<String, Object> names = new HashMap<>();
        for (String paper : new String[]{"p1", "p2", "p3", "p4", "p5", "p6"}) {
            names.put(paper, Map.of("name", "Paper " + paper));
        }
        // p6 gets a name here but has no paper until the last test adds one.
        write("center/" + center + "/subjectStructure/sub1/subjects", names);
        Map<String, Object> papers = new HashMap<>();
        // Dates relative to now keep each paper's status the same whenever the tests run.
        long now = System.currentTimeMillis();
        // The expected rows are as follows. p1 is open and published, so it shows start with
        // "anytime". p2 is today and unpublished, so it shows start but only toasts on a tap. p3
        // is two days ahead, so it shows upcoming. p4 is two days past with an answer, so it shows
        // result. p5 is three days past with no answer, so it shows missed.
        papers.put("p1", paper(now - 9 * DAY, "09:00", "10:00", true, true));
        papers.put("p2", paper(now, "00:00", "23:59", false, false));
        papers.put("p3", paper(now + 2 * DAY, "09:00", "10:00", false, true));
        papers.put("p4", paper(now - 2 * DAY, "09:00", "10:00", false, true));
        papers.put("p5", paper(now - 3 * DAY, "09:00", "10:00", false, true));
        write("center/" + center + "/exam/structure/b1/e1", Map.of("name", "Term", "min", 10, "weight", 100, "subjects", papers));
        // This answer by s1 is the only difference between p4 (result) and p5 (missed).
        write("center/" + center + "/exam/answer/e1/p4/s1", Map.of("q1", "a"));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    private static Map<String, Object> paper(long date, String start, String end, boolean open, boolean published) {
        // Start and end are stored as getLongTime offsets, the date as raw milliseconds.
        return Map.of("date", date, "start", MyUtils.getLongTime(start), "end", MyUtils.getLongTime(end),
                "open", open, "published", published);
    }

    /** Each paper's row by paper name, laid out as the screen shows it. */
    private static Map<String, ExamViewHolder> rows(RecyclerView recyclerView) {
        // Without a measure and layout the list creates no holders, and
        // findViewHolderForAdapterPosition returns null.
        layout(recyclerView);
        Map<String, ExamViewHolder> rows = new HashMap<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            ExamViewHolder holder = (ExamViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            // A title such as "Term - Paper p1" keys its row as "p1"; two rows with the same paper
            // name would overwrite each other.
            rows.put(holder.texViewExamTitle.getText().toString().substring("Term - Paper ".length()), holder);
        }
        return rows;
    }

    private static String status(Map<String, ExamViewHolder> rows, String paper) {
        return rows.get(paper).texViewExamStatus.getText().toString();
    }

    private Intent tap(Map<String, ExamViewHolder> rows, String paper) {
        rows.get(paper).linearLayoutExam.performClick();
        // Returns null when the tap only showed a toast and started nothing.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Pulls the list down, as a finger would. */
    private SwipeRefreshLayout pullDown() throws Exception {
        SwipeRefreshLayout swipeRefreshLayout = controller.get().findViewById(R.id.swipeRefreshLayout);
        // The spinner is switched on first so the test can check that the refresh handler turns it
        // off.
        swipeRefreshLayout.setRefreshing(true);
        // The listener is a private field, reached by reflection; if it were renamed,
        // getDeclaredField would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
        idle();
        return swipeRefreshLayout;
    }

    private void assertLoadingEndsWithNothingToShow() {
        assertEquals(TestData.context().getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
        // The loading dialog must be dismissed, not left showing, once nothing is found.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingProfileEndsLoadingAndPullingDownStopsTheSpinner() throws Exception {
        // Writing null deletes the profile, so no batch or course can be looked up.
        write("center/" + center + "/student/profile_short/s1", null);
        controller = Robolectric.buildActivity(UserExamListActivity.class).setup();
        idle();
        assertLoadingEndsWithNothingToShow();

        assertFalse(pullDown().isRefreshing());
    }

    @Test
    public void examsWithoutPapersEndLoadingWithNothingToShow() {
        // Removing subjects leaves the exam with no papers to list.
        write("center/" + center + "/exam/structure/b1/e1/subjects", null);
        controller = Robolectric.buildActivity(UserExamListActivity.class).setup();
        idle();

        assertLoadingEndsWithNothingToShow();
    }

    @Test
    public void papersAreClassifiedAndEachTapRoutesAsTheListSays() throws Exception {
        controller = Robolectric.buildActivity(UserExamListActivity.class).setup();
        idle();
        RecyclerView recyclerView = controller.get().findViewById(R.id.recyclerView);
        Map<String, ExamViewHolder> rows = rows(recyclerView);

        // Five rows, because p6 has no paper yet.
        assertEquals(5, rows.size());
        assertEquals("start", status(rows, "p1"));
        assertEquals("anytime ", rows.get("p1").texViewExamDateTime.getText().toString());
        assertEquals("start", status(rows, "p2"));
        assertEquals("upcoming", status(rows, "p3"));
        assertEquals("result", status(rows, "p4"));
        assertEquals("missed", status(rows, "p5"));

        Intent exam = tap(rows, "p1");
        assertEquals(UserExaminationActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("Term - Paper p1", exam.getStringExtra("name"));
        assertEquals("e1", exam.getStringExtra("key"));
        assertEquals("p1", exam.getStringExtra("key2"));
        // Building the exam screen from the tap's intent checks that its title comes from the name
        // extra.
        assertEquals("Term - Paper p1", Robolectric.buildActivity(UserExaminationActivity.class, exam).setup().get().getTitle().toString());
        assertNull(tap(rows, "p2"));
        assertEquals("question paper is not available", ShadowToast.getTextOfLatestToast());
        assertNull(tap(rows, "p3"));
        // The toast reuses the row's date-time text with its first space turned into " at ".
        assertEquals("exam will be available on " + rows.get("p3").texViewExamDateTime.getText().toString().replaceFirst(" ", " at "),
                ShadowToast.getTextOfLatestToast());
        Intent result = tap(rows, "p4");
        assertEquals(UserExaminationResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("p4", result.getStringExtra("key2"));
        assertEquals("Term - Paper p4", Robolectric.buildActivity(UserExaminationResultActivity.class, result).setup().get().getTitle().toString());
        assertNull(tap(rows, "p5"));
        assertEquals("you have missed this paper", ShadowToast.getTextOfLatestToast());

        // Adds p6 as a past paper that is open and published, so a reload should list it as a
        // sixth row.
        write("center/" + center + "/exam/structure/b1/e1/subjects/p6",
                paper(System.currentTimeMillis() - 9 * DAY, "09:00", "10:00", true, true));
        assertFalse(pullDown().isRefreshing());
        // The rows are rebuilt after the refresh because the earlier holders may be rebound.
        assertEquals(6, rows(recyclerView).size());
    }
}
