/*
 * Runs an admission form screen that loads course names and an admission note from Firebase
 * Realtime Database, checks the entered fields, optionally uploads one picked image to Firebase
 * Storage, and pushes the result as a new admission record. onCreate calls init first because the
 * click handlers and both database reads use the views, adapters, LocalDB and dialog it sets up.
 * On submit, form values are copied into fields, so the path that uploads the image can build the
 * record later, from its callback, through saveAdmissionForm. A single progress dialog is shown at
 * start and on submit, and hidden when each async step ends or when the screen stops.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AddressModel;
import com.rallenix.edu.model.GuardianModel;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AdmissionActivity extends AppCompatActivity {
    /**
     * Request code sent with the image picker intent; onActivityResult only accepts a result that
     * carries it.
     */
    private static final int FILE_INTENT = 1;

    private Context context;
    private ProgressDialog progressDialog;
    private EditText editTextStudentName, editTextStudentDOB, editTextContact, editTextEmail, editTextFather, editTextMother;
    private EditText editTextReligion, editTextCaste, editTextAddressLine1, editTextAddressLine2, editTextCity;
    private EditText editTextState, editTextCountry, editTextZip, editTextInstitute, editTextPercentage;
    private Button buttonSubmit, buttonAttach;
    private Spinner spinnerCourse, spinnerGender;
    private StorageReference storageReference;
    private DatabaseReference refAdmission;
    /**
     * Starts at the current date, so the first date picker opens on today; after a pick it holds
     * the chosen date, and the next picker reopens there.
     */
    private Calendar calendarDOB = Calendar.getInstance();
    private ArrayAdapter<String> courseSpinnerAdapter;
    private List<String> courseCategories;
    private TextView textViewAdmissionNote;
    /**
     * Snapshot of the form taken on each submit click; saveAdmissionForm reads these fields,
     * possibly after an upload has finished, rather than the live views.
     */
    private String name, dob, contact, email, gender, father, mother, religion, caste, course, al1, al2, city, state, country, zip, institute, percentage;
    /**
     * uri is the last image picked and stays set across submits until another pick replaces it;
     * downloadUri is set only after a successful upload.
     */
    private Uri uri, downloadUri;
    private LocalDB localDB;
    private FirebaseAnalytics mFirebaseAnalytics;
    private DatabaseReference refAdmissionNote;
    private ValueEventListener admissionNoteListener;
    /**
     * Raw map of uploaded file URLs keyed by a counter; uploadFiles resets it and count before
     * each upload, so the one uploaded file is stored under key "0".
     */
    private HashMap filesMap = new HashMap();
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission);
        // init must run first: the listeners and both reads below dereference the views, localDB
        // and progressDialog it assigns.
        init();
        setOnClickListeners();
        readAdmissionNote();
        readCourses();
    }

    /**
     * Single read of the course names. It also hides the progress dialog that init() showed, so
     * loading ends when this read returns data or fails.
     */
    private void readCourses() {
        DatabaseReference reference = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(getString(R.string.center_code))
                .child("course")
                .child("details");
        // keepSynced keeps this location cached and synced locally, so the single read can answer
        // from the cache when offline.
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty or missing node disables submit, since the course spinner then never
                // gets an adapter.
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
                    buttonSubmit.setEnabled(false);
                } else {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Appends into the same list courseSpinnerAdapter wraps, so setting the
                        // adapter afterwards shows every name at once.
                        courseCategories.add(snapshot.child("name").getValue(String.class));
                    }
                    spinnerCourse.setAdapter(courseSpinnerAdapter);
                }
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
                buttonSubmit.setEnabled(false);
                MyUtils.hideProgress(context, progressDialog);
            }
        });
    }

    private void readAdmissionNote() {
        // The note comes from the center stored in LocalDB, while courses and admissions use the
        // center_code string resource.
        DatabaseReference reference = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("info")
                .child("admission");
        reference.keepSynced(true);
        // Kept in a field so onDestroy can detach the same listener from the same reference.
        refAdmissionNote = reference;
        // Removed in onDestroy, so the note stops updating a closed screen.
        admissionNoteListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // When the node is absent the note text keeps whatever the layout or an earlier
                // update set.
                if (snapshot.exists()) {
                    // Any stored value is shown through toString and prefixed with "NOTE# ", so a
                    // number or map is also displayed.
                    String s = snapshot.getValue().toString();
                    textViewAdmissionNote.setText("NOTE# " + s);
                }
            }

            // Read errors are ignored; the note simply stays unchanged.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    private void init() {
        context = this;
        // localDB must exist before readAdmissionNote runs, because that read takes its center
        // from it.
        localDB = new LocalDB(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The same dialog instance is reused for the initial load and for every submit.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Stays up until readCourses gets data or fails, or until onStop hides it.
        MyUtils.showProgress(context, progressDialog);

        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerGender = findViewById(R.id.spinnerGender);
        courseCategories = new ArrayList<>();

        textViewAdmissionNote = findViewById(R.id.textViewAdmissionNote);
        editTextStudentName = findViewById(R.id.editTextStudentName);
        editTextStudentDOB = findViewById(R.id.editTextStudentDOB);
        editTextContact = findViewById(R.id.editTextContact);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextFather = findViewById(R.id.editTextFather);
        editTextMother = findViewById(R.id.editTextMother);
        editTextReligion = findViewById(R.id.editTextReligion);
        editTextCaste = findViewById(R.id.editTextCaste);
        editTextAddressLine1 = findViewById(R.id.editTextAddressLine1);
        editTextAddressLine2 = findViewById(R.id.editTextAddressLine2);
        editTextCity = findViewById(R.id.editTextCity);
        editTextState = findViewById(R.id.editTextState);
        editTextCountry = findViewById(R.id.editTextCountry);
        editTextZip = findViewById(R.id.editTextZip);
        editTextInstitute = findViewById(R.id.editTextInstitute);
        editTextPercentage = findViewById(R.id.editTextPercentage);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        buttonAttach = findViewById(R.id.buttonAttach);

        // Gender choices are fixed in code; the submitted value is the selected label as written
        // here.
        List<String> listGender = new ArrayList<>();
        listGender.add("Male");
        listGender.add("Female");

        ArrayAdapter<String> genderSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listGender);
        genderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderSpinnerAdapter);
        // Built now but attached only in readCourses after names arrive, so the spinner stays
        // empty until then.
        courseSpinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, courseCategories);
        courseSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Root of the default Storage bucket; uploadFiles adds the center and "admissions" folders
        // below it.
        storageReference = FirebaseStorage.getInstance().getReference();
        // Every submitted form is pushed under center/<center_code>/student/admissions.
        refAdmission = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(getString(R.string.center_code))
                .child("student")
                .child("admissions");
    }

    private void setOnClickListeners() {
        editTextStudentDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker passes a zero-based month, which Calendar.set also expects, so the
                // value is stored without adjustment; the text field then shows the MyUtils
                // formatted form of that date.
                new DatePickerDialog(context, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendarDOB.set(year, month, dayOfMonth);
                        editTextStudentDOB.setText(MyUtils.getSimpleDate(calendarDOB.getTimeInMillis()));
                    }
                }, calendarDOB.get(Calendar.YEAR), calendarDOB.get(Calendar.MONTH), calendarDOB.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        buttonAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, FILE_INTENT);
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All values are read as entered, without trimming, so a field holding only spaces
                // passes the empty checks below.
                name = editTextStudentName.getText().toString();
                dob = editTextStudentDOB.getText().toString();
                contact = editTextContact.getText().toString();
                email = editTextEmail.getText().toString();
                father = editTextFather.getText().toString();
                mother = editTextMother.getText().toString();
                religion = editTextReligion.getText().toString();
                caste = editTextCaste.getText().toString();
                // Course and gender come from the spinners' current selections rather than typed
                // text.
                course = spinnerCourse.getSelectedItem().toString();
                gender = spinnerGender.getSelectedItem().toString();
                al1 = editTextAddressLine1.getText().toString();
                al2 = editTextAddressLine2.getText().toString();
                city = editTextCity.getText().toString();
                state = editTextState.getText().toString();
                country = editTextCountry.getText().toString();
                zip = editTextZip.getText().toString();
                institute = editTextInstitute.getText().toString();
                percentage = editTextPercentage.getText().toString();

                // Checked bottom-up so focus ends on the topmost empty field
                boolean cancel = false;
                View focusView = editTextStudentName;
                if (TextUtils.isEmpty(percentage)) {
                    editTextPercentage.setError(getString(R.string.error_field_required));
                    focusView = editTextPercentage;
                    cancel = true;
                }
                if (TextUtils.isEmpty(institute)) {
                    editTextInstitute.setError(getString(R.string.error_field_required));
                    focusView = editTextInstitute;
                    cancel = true;
                }
                if (TextUtils.isEmpty(zip)) {
                    editTextZip.setError(getString(R.string.error_field_required));
                    focusView = editTextZip;
                    cancel = true;
                }
                if (TextUtils.isEmpty(country)) {
                    editTextCountry.setError(getString(R.string.error_field_required));
                    focusView = editTextCountry;
                    cancel = true;
                }
                if (TextUtils.isEmpty(state)) {
                    editTextState.setError(getString(R.string.error_field_required));
                    focusView = editTextState;
                    cancel = true;
                }
                if (TextUtils.isEmpty(city)) {
                    editTextCity.setError(getString(R.string.error_field_required));
                    focusView = editTextCity;
                    cancel = true;
                }
                if (TextUtils.isEmpty(al1)) {
                    editTextAddressLine1.setError(getString(R.string.error_field_required));
                    focusView = editTextAddressLine1;
                    cancel = true;
                }
                // Father is checked before mother, so when both are empty focus ends on the mother
                // field; for example, with only zip and city empty, city wins because it is
                // checked later.
                if (TextUtils.isEmpty(father)) {
                    editTextFather.setError(getString(R.string.error_field_required));
                    focusView = editTextFather;
                    cancel = true;
                }
                if (TextUtils.isEmpty(mother)) {
                    editTextMother.setError(getString(R.string.error_field_required));
                    focusView = editTextMother;
                    cancel = true;
                }
                if (TextUtils.isEmpty(contact)) {
                    editTextContact.setError(getString(R.string.error_field_required));
                    focusView = editTextContact;
                    cancel = true;
                }
                if (TextUtils.isEmpty(dob)) {
                    editTextStudentDOB.setError(getString(R.string.error_field_required));
                    focusView = editTextStudentDOB;
                    cancel = true;
                }
                if (TextUtils.isEmpty(name)) {
                    editTextStudentName.setError(getString(R.string.error_field_required));
                    focusView = editTextStudentName;
                    cancel = true;
                }

                // Any failed check stops submission; errors stay shown on every empty field, not
                // just the focused one.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The dialog stays up until the save callbacks or a failed upload hide it.
                    MyUtils.showProgress(context, progressDialog);
                    // With a picked image the record is saved only after its upload finishes;
                    // without one it is saved at once with an empty files map.
                    if (uri != null) {
                        MyUtils.logThis("has files");
                        uploadFiles();
                    } else {
                        MyUtils.logThis("no files");
                        saveAdmissionForm();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves any earlier uri in place, so the previously chosen image is
        // still uploaded.
        if (resultCode == RESULT_OK && requestCode == FILE_INTENT) {
            uri = data.getData();
        }
    }

    private void uploadFiles() {
        // The stored object is named after the last segment of the picked content URI, under the
        // center folder taken from LocalDB.
        StorageReference filePath = storageReference.child(localDB.getDefaultStudentCenter()).child("admissions").child(uri.getLastPathSegment());
        final Task task = filePath.putFile(uri);
        filesMap = new HashMap();
        count = 0;
        task.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing makes the chained task fail with the upload's exception, so
                // onComplete below sees the failure instead of asking for a download URL.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                MyUtils.logThis("continue " + filePath.getDownloadUrl().toString());
                // Fetching the download URL is a second async step; its result is what onComplete
                // receives.
                return filePath.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    downloadUri = task.getResult();
                    MyUtils.logThis("onComplete " + downloadUri.toString());
                    // count++ uses 0 as the key and then advances count, and the URL string is
                    // stored so the record links to the uploaded image.
                    filesMap.put(String.valueOf(count++), downloadUri.toString());
                    // Saving happens here, inside the callback, so the record always includes the
                    // URL of a successful upload.
                    saveAdmissionForm();
                } else {
                    // A failed upload or URL lookup ends the submit here, without saving any
                    // record.
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, R.string.oops, Toast.LENGTH_LONG).show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(context, R.string.oops, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveAdmissionForm() {
        // Builds the record from the fields set in the submit handler, not from the views, so it
        // holds the values as they were at submit time.
        StudentModel model = new StudentModel();
        model.setName(name);
        // filesMap is empty when no image was picked, and holds the single URL after an upload.
        model.setFiles(filesMap);
        // The displayed date string is turned back into a long through MyUtils before storing.
        model.setDob(MyUtils.getLongDate(dob));
        model.setContact(contact);
        model.setGender(gender);
        model.setEmail(email);
        // Each parent is stored as a guardian entry with a fixed relation label, with no further
        // details.
        GuardianModel fatherModel = new GuardianModel();
        fatherModel.setRelation("Father");
        fatherModel.setName(father);
        GuardianModel motherModel = new GuardianModel();
        motherModel.setRelation("Mother");
        motherModel.setName(mother);
        model.setFather(fatherModel);
        model.setMother(motherModel);
        model.setReligion(religion);
        model.setCaste(caste);
        model.setCourseName(course);
        AddressModel addressModel = new AddressModel();
        addressModel.setAddressLine1(al1);
        addressModel.setAddressLine2(al2);
        addressModel.setCity(city);
        addressModel.setState(state);
        addressModel.setCountry(country);
        addressModel.setzip(zip);
        model.setPermanentAddress(addressModel);
        model.setInstitute(institute);
        model.setPercentage(percentage);
        // Timestamp in milliseconds from the device clock at save time.
        model.setCreatedOn(System.currentTimeMillis());

        Bundle bundle = new Bundle();
        // The same bundle is logged under two analytics events, so each submit counts once as a
        // content selection and once as a lead.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Admission Enquiry");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Lead");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.GENERATE_LEAD, bundle);

        // push() creates a new child key for each call, so resubmitting creates another record
        // instead of overwriting the first.
        refAdmission.push().setValue(model).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, getResources().getString(R.string.received), Toast.LENGTH_LONG).show();
                // Closing the screen after success ends the flow; a later visit starts with an
                // empty form.
                AdmissionActivity.this.finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the screen stays open with the form filled in, so the user can submit
                // again.
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.logThis(e.getMessage());
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onStop() {
        // Hides the dialog when the screen leaves view so it does not remain showing once the
        // screen stops.
        MyUtils.hideProgress(context, progressDialog);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaches the note listener from readAdmissionNote.
        refAdmissionNote.removeEventListener(admissionNoteListener);
        super.onDestroy();
    }
}
