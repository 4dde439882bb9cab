/*
 * Drives AdmissionActivity under Robolectric against the test database through the TestData
 * helpers read, write and idle. setUp gives each test a fresh center for the admission note,
 * clears the admissions list and seeds one course under the center_code center. Each test then
 * fills the form, clicks submit and calls idle so that asynchronous reads, uploads and writes
 * finish before the assertions run. Together the tests cover a saved admission, an image uploaded
 * before the record, a rejected empty name, the note listener dropped after destroy, and the
 * no-course case.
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

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.rallenix.edu.activity.AdmissionActivity;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

/** Job 4: the admission form. Courses and admissions live under the center_code center. */
@RunWith(RobolectricTestRunner.class)
public class AdmissionTest {

    /**
     * Fields the form requires. fill writes into each one the part of its resource entry name
     * after the 8-character "editText" prefix, so editTextStudentName gets "StudentName",
     * editTextFather gets "Father" and editTextZip gets "Zip", which is what the assertions later
     * expect.
     */
    private static final int[] REQUIRED = {R.id.editTextStudentName, R.id.editTextContact, R.id.editTextFather,
            R.id.editTextMother, R.id.editTextAddressLine1, R.id.editTextCity, R.id.editTextState,
            R.id.editTextCountry, R.id.editTextZip, R.id.editTextInstitute, R.id.editTextPercentage};

    /**
     * Path of the admissions list under the center_code center; the note path uses the per-test
     * center instead.
     */
    private String admissions;
    private String center;

    @Before
    public void setUp() {
        center = TestData.newCenter();
        String code = context().getString(R.string.center_code);
        admissions = "center/" + code + "/student/admissions";
        // Clearing the list lets stored() find exactly this test's record and lets the empty-name
        // test expect a null value.
        write(admissions, null);
        // One course, so the form has something to submit; noCoursesToastsOopsAndDisablesSubmit
        // overwrites it with null before starting.
        write("center/" + code + "/course/details", Map.of("co1", Map.of("name", "Science")));
        // The activity shows this text after a "NOTE# " prefix.
        write("center/" + center + "/info/admission", "Forms close in May");
    }

    /**
     * setup runs create, start and resume; idle then delivers the pending database reads so the
     * note and the course list are in place before any test clicks.
     */
    private AdmissionActivity start() {
        AdmissionActivity activity = Robolectric.buildActivity(AdmissionActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void fill(Activity activity) {
        for (int id : REQUIRED) {
            ((EditText) activity.findViewById(id)).setText(activity.getResources().getResourceEntryName(id).substring(8));
        }
        // The date field opens a DatePickerDialog. Months there are zero-based, so (2010, 4, 6)
        // means 6 May 2010 and the field shows "06-05-2010".
        activity.findViewById(R.id.editTextStudentDOB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2010, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The one stored admission. */
    private DataSnapshot stored() {
        // If no admission was stored, next() throws and the test fails; the assertFalse fails if
        // more than one was stored.
        Iterator<DataSnapshot> children = read(admissions).getChildren().iterator();
        DataSnapshot admission = children.next();
        assertFalse(children.hasNext());
        return admission;
    }

    /**
     * Happy path: the note is shown, the form saves one record with derived fields, then toasts
     * and finishes.
     */
    @Test
    public void filledFormIsStoredUnderAdmissionsAndCloses() {
        // Clearing the log first makes the FirebaseAnalytics count at the end cover only this
        // test.
        ShadowLog.clear();
        AdmissionActivity activity = start();
        assertEquals("NOTE# Forms close in May", ((TextView) activity.findViewById(R.id.textViewAdmissionNote)).getText().toString());
        fill(activity);
        assertEquals("06-05-2010", ((EditText) activity.findViewById(R.id.editTextStudentDOB)).getText().toString());

        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();

        StudentModel student = stored().getValue(StudentModel.class);
        assertEquals("StudentName", student.getName());
        // The stored birth date must equal the millis that MyUtils.getLongDate gives for the shown
        // text.
        assertEquals(MyUtils.getLongDate("06-05-2010"), student.getDob());
        assertEquals("Science", student.getCourseName());
        // The gender field is never touched, so "Male" is the form's default choice.
        assertEquals("Male", student.getGender());
        assertEquals("Father", student.getFather().getRelation());
        assertEquals("Father", student.getFather().getName());
        assertEquals("Zip", student.getPermanentAddress().getZip());
        // Confirms the address is written as a nested child node and not flattened into one value.
        assertTrue(stored().child("permanentAddress").child("zip").exists());
        assertEquals(context().getString(R.string.received), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Exactly two lines are logged under the FirebaseAnalytics tag during this flow.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void attachedImageIsUploadedFirstAndItsUrlStored() throws Exception {
        // A three-byte file in the cache stands in for the picked image, so its upload can be
        // checked by size afterwards.
        File photo = new File(context().getCacheDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        AdmissionActivity activity = start();
        fill(activity);
        // The attach button starts a picker for a result; the test answers it with the file's URI,
        // as a gallery would.
        activity.findViewById(R.id.buttonAttach).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();

        // The first upload is stored under index "0" in files.
        String url = stored().child("files").child("0").getValue(String.class);
        assertTrue(url.startsWith("file:") && url.endsWith("/admissions/photo.png"));
        // The URL's path points at a local copy that holds all three bytes, so the upload finished
        // before the record was written.
        assertEquals(3, Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()).length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNameSetsItsErrorAndStoresNothing() {
        AdmissionActivity activity = start();
        fill(activity);
        EditText name = activity.findViewById(R.id.editTextStudentName);
        // Only the name is cleared after filling, so the name is the single field that can fail
        // validation.
        name.setText("");

        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();

        // A failed check sets the required-field error on the view, moves focus to it, writes
        // nothing and keeps the activity open.
        assertEquals(context().getString(R.string.error_field_required), name.getError().toString());
        assertTrue(name.hasFocus());
        assertNull(read(admissions).getValue());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closedFormNoLongerFollowsTheNote() {
        ActivityController<AdmissionActivity> controller = Robolectric.buildActivity(AdmissionActivity.class).setup();
        idle();
        // The activity is destroyed before the note changes, so any live listener should already
        // be removed.
        controller.pause().stop().destroy();

        write("center/" + center + "/info/admission", "Forms close in June");

        // The note is checked right after the write with no idle; if the listener were still
        // attached, the text would read "NOTE# Forms close in June".
        assertEquals("NOTE# Forms close in May", ((TextView) controller.get().findViewById(R.id.textViewAdmissionNote)).getText().toString());
    }

    @Test
    public void noCoursesToastsOopsAndDisablesSubmit() {
        // Removes the seeded course before the activity starts, so its first course read finds
        // nothing.
        write("center/" + context().getString(R.string.center_code) + "/course/details", null);
        AdmissionActivity activity = start();

        // With no course to choose, the form toasts oops and disables submit instead of allowing
        // an admission without a course.
        assertEquals(context().getString(R.string.oops), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.buttonSubmit).isEnabled());
    }
}
