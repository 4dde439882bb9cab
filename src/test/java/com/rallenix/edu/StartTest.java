/*
 * Starts whatever activity the manifest marks as launcher and checks where it lands for a
 * signed-in user, a signed-out user and an authorized staff member. It then drives the navigation
 * drawer's items. Each test gets a fresh center from TestData and begins and ends signed out. The
 * main looper is drained so that posted auth notices and database callbacks have run before any
 * assertion. Every test must call startLauncher, because tearDown uses the controller it sets.
 */
package com.rallenix.edu;

import static com.rallenix.edu.TestData.context;
import static com.rallenix.edu.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.AdmissionActivity;
import com.rallenix.edu.activity.CareerAddActivity;
import com.rallenix.edu.activity.EventsActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserExamListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * Jobs 1 and 7: the manifest's launcher starts the dashboard with its toolbar and drawer, and the
 * drawer opens each screen, the career post for an authorized staff member, and signs out. `mvn -B test -Dtest=StartTest` is the README's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set only by startLauncher; tearDown drives it to destroyed, so a test that never starts the
     * launcher fails there with a null.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The center that newCenter put in LocalDB; the staff authorization record is written under
     * it.
     */
    private String center;

    @Before
    public void setUp() {
        center = TestData.newCenter();
        FirebaseAuth.getInstance().signOut();
        // Signing out posts auth notices to the main looper; idle runs them before the test
        // begins.
        idle();
    }

    @After
    public void tearDown() {
        // Runs the activity's pause, stop and destroy callbacks in lifecycle order before the user
        // is signed out.
        controller.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    private Activity startLauncher() throws Exception {
        // The launcher is resolved from the merged manifest rather than named, so the test follows
        // whichever activity is declared as launcher.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Class.forName can throw ClassNotFoundException, which is why callers declare throws
        // Exception.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume; the idle after it delivers the posted auth and
        // database callbacks.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        idle();
        return controller.get();
    }

    @Test
    public void launcherStartsTheDashboardForASignedInUser() throws Exception {
        // Signing in before the start means the first auth notice already sees a user.
        FirebaseAuth.getInstance().signIn("u1");
        Activity activity = startLauncher();

        assertTrue(activity instanceof UserDashboardActivity);
        assertFalse(activity.isFinishing());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        // u1 has no authorization record, so the career item stays hidden.
        assertFalse(navigationView.getMenu().findItem(R.id.nav_career).isVisible());
    }

    @Test
    public void launcherDrawerLetsAnAuthorizedStaffMemberPostACareer() throws Exception {
        // A career flag set to true under user/<uid>/authorization/<center> is what makes the
        // career item visible for this test's center.
        TestData.write("user/staff1/authorization/" + center, Map.of("career", true));
        FirebaseAuth.getInstance().signIn("staff1");
        Activity activity = startLauncher();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();

        assertTrue(menu.findItem(R.id.nav_career).isVisible());
        // Runs the drawer's selection handler as a tap on the item would.
        menu.performIdentifierAction(R.id.nav_career, 0);
        assertEquals(CareerAddActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutLauncherMovesOnToOutActivity() throws Exception {
        // No signIn call here: setUp left the current user null.
        Activity activity = startLauncher();

        assertEquals(OutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndSignOutLeaves() throws Exception {
        FirebaseAuth.getInstance().signIn("u1");
        Activity activity = startLauncher();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        // The arrays are parallel: item i must open screens[i].
        int[] items = {R.id.nav_events, R.id.nav_exams, R.id.nav_admission, R.id.nav_dashboard};
        Class<?>[] screens = {EventsActivity.class, UserExamListActivity.class, AdmissionActivity.class, UserDashboardActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own item.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        menu.performIdentifierAction(R.id.nav_sign_out, 0);
        // The sign-out notice is posted, not delivered at once; idle lets the activity react
        // before the checks.
        idle();

        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(OutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
