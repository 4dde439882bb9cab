/*
 * Shows a signed-in student's exam papers as a list, built by a chain of single Realtime Database
 * reads: the student's short profile, the course's subject key, the subject structure, the batch's
 * exam structure, and then one answer read per paper. Each answer reply turns its paper into an
 * ExamUiModel marked open, running, upcoming or over by comparing the paper's date and times with
 * the current moment. Two counters decide when every paper has replied, and then the adapter is
 * rebuilt. Pull-to-refresh reruns the chain from the subject structure. An auth listener attached
 * in onStart and removed in onStop leaves the screen on sign-out.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ExamRecyclerAdapter;
import com.rallenix.edu.adapter.ExamUiModel;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.ExamPaperModel;
import com.rallenix.edu.model.StudentShortModel;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import static com.rallenix.edu.helper.MyUtils.hideProgress;
import static com.rallenix.edu.helper.MyUtils.logThis;
import static com.rallenix.edu.helper.MyUtils.navigateStudent;

public class UserExamListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    //data
    private Boolean authFlag = false;
    /**
     * Loaded once by readStudent; its course and batch pick the subject and exam nodes, and a null
     * value makes refresh a no-op.
     */
    private StudentShortModel student;
    /**
     * Stays null until the exam structure reply of the current pass arrives; dataReady reads null
     * as "the number of papers is not known yet".
     */
    private DataSnapshot snapExamStructure;
    /**
     * Replaced by a new list on each pass, and the reference itself identifies the pass, so answer
     * replies from an older pass can recognise themselves and be dropped.
     */
    private ArrayList<ExamUiModel> arrayAvailableExams;
    /**
     * Incremented once per paper while the exam structure is walked, so it is final before
     * dataReady can compare it.
     */
    private int papersToReadCount;
    /**
     * Incremented once per answer reply, on success or cancellation; the list is shown when this
     * equals papersToReadCount.
     */
    private int papersReadCount;
    /**
     * Today's date and the current time are computed together in readAllData, so every paper in
     * one pass is compared against the same moment.
     */
    private long longDateToday;
    private String stringDateToday;
    private long longTimeNow;
    private String stringTimeNow;
    /**
     * Holds the subject names looked up by paper key when each row is built.
     */
    private DataSnapshot snapSubjectStructure;
    //widgets
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private Context context;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private ExamRecyclerAdapter examsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    //util
    private LocalDB localDB;
    //firebase
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_exam_list);
        // init must run first because the later steps use context, localDB, the progress dialog
        // and the swipe layout it sets up.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        // Starts the read chain; the progress dialog shown in init stays up until one of the
        // chain's end points hides it.
        readStudent();
        Toast.makeText(context, "scroll down to refresh", Toast.LENGTH_LONG).show();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown immediately and hidden by hideProgress on every end path of the read chain: empty
        // data, cancellation, or the final showExamsCard.
        progressDialog.show();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout places item 0 at the bottom, and stack-from-end anchors the list there,
        // so papers added later appear higher up.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        arrayAvailableExams = new ArrayList<>();
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down repeats the whole chain from the subject structure onward, using
                // the student already loaded; before one has loaded there is nothing to repeat.
                if (student == null) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                readAllData();
            }
        });
    }

    private void readStudent() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile_short").child(localDB.getDefaultStudent());
        // keepSynced keeps this location mirrored locally, so this single read and later ones can
        // be answered from the offline cache.
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing profile ends the chain here; without a student, refresh stays a no-op.
                if (snapshot.exists()) {
                    student = snapshot.getValue(StudentShortModel.class);
                    readAllData();
                } else {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    hideProgress(context, progressDialog);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On cancellation the list from init is still empty, so showExamsCard only shows
                // the empty toast and closes the progress dialog.
                showExamsCard();
            }
        });
    }

    private void readAllData() {
        long longMillisNow = System.currentTimeMillis();
        stringDateToday = MyUtils.getFormattedDate(longMillisNow);
        longDateToday = MyUtils.getLongDate(stringDateToday);
        // The same 19800000 is added to the paper date and times in readExamAnswers, which keeps
        // both sides of every comparison on one scale.
        longDateToday = longDateToday + 19800000;
        stringTimeNow = MyUtils.get24Time(longMillisNow);
        longTimeNow = MyUtils.getLongTime(stringTimeNow);
        longTimeNow = longTimeNow + 19800000;
        //reset
        arrayAvailableExams = new ArrayList<>();
        // This reattaches the last built adapter, which still holds the previous pass's list, so
        // the old rows stay visible until showExamsCard builds a new adapter; on the first pass
        // examsAdapter is null.
        recyclerView.setAdapter(examsAdapter);
        papersToReadCount = 0;
        papersReadCount = 0;
        // Clearing the snapshots and zeroing the counters here makes dataReady wait for this
        // pass's exam structure instead of matching counts left over from the last pass.
        snapExamStructure = null;
        snapSubjectStructure = null;
        readSubjectStructure();
    }

    private void readSubjectStructure() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("course").child("details").child(student.getCourse());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The course details hold the key of a subject structure node, which is read next.
                String key = snapshot.child("subject").getValue(String.class);
                if (key == null) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    hideProgress(context, progressDialog);
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                //read database
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter()).child("subjectStructure").child(key);
                databaseReference.keepSynced(true);
                databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot2) {
                        snapSubjectStructure = snapshot2;
                        // Without a subject structure there are no paper names, so the chain stops
                        // before any exam is read.
                        if (!snapSubjectStructure.exists()) {
                            hideProgress(context, progressDialog);
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(context, "no exams available", Toast.LENGTH_LONG).show();
                            return;
                        }
                        readExamStructure();
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        showExamsCard();
                    }
                });
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showExamsCard();
            }
        });
    }

    private void readExamStructure() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("structure").child(student.getBatch());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                snapExamStructure = snapshot;
                if (!snapExamStructure.exists()) {
                    hideProgress(context, progressDialog);
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, "no exams available", Toast.LENGTH_LONG).show();
                    return;
                }
                //READ EXAMS
                for (DataSnapshot snapExam : snapExamStructure.getChildren()) {
                    String examKey = snapExam.getKey();
                    String examName = snapExam.child("name").getValue(String.class);
                    // Both "min" and "weight" must exist on every exam; a missing child gives
                    // null, and unboxing null to int throws.
                    int examMinMark = snapExam.child("min").getValue(Integer.class);
                    int examWeightageMark = snapExam.child("weight").getValue(Integer.class);
                    logThis("examName=" + examName + " reading examKey " + examKey);
                    //subjects
                    for (DataSnapshot snapPaper : snapExam.child("subjects").getChildren()) {
                        String paperKey = snapPaper.getKey();
                        logThis("paperKey=" + paperKey + " reading examKey " + examKey);
                        // The count is raised before the read is queued, so the total covers every
                        // paper before any answer reply can be counted.
                        papersToReadCount++;
                        ExamPaperModel examSubjectsModel = snapPaper.getValue(ExamPaperModel.class);
                        //READ ANSWER
                        readExamAnswers(examName, examKey, paperKey, examSubjectsModel);
                    }
                }
                // Exams without papers queue no answer read, so the empty list is shown here.
                dataReady();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showExamsCard();
            }
        });
    }

    private void readExamAnswers(String examName, String examKey, String paperKey, ExamPaperModel examSubject) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("answer").child(examKey).child(paperKey).child(localDB.getDefaultStudent());
        databaseReference.keepSynced(true);
        // Each pass has its own list; a reply to an earlier pass is dropped.
        final ArrayList<ExamUiModel> passExams = arrayAvailableExams;
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (passExams != arrayAvailableExams) return;
                // Start and end are formatted and parsed back to get a value for get12Time; the
                // displayed range uses the 12-hour form.
                String paperDate = MyUtils.getFormattedDate(examSubject.getDate());
                String paperStart = MyUtils.get24Time(examSubject.getStart());
                String paperEnd = MyUtils.get24Time(examSubject.getEnd());
                long longStart = MyUtils.getLongTime(paperStart);
                long longEnd = MyUtils.getLongTime(paperEnd);
                String displayStart = MyUtils.get12Time(longStart);
                String displayEnd = MyUtils.get12Time(longEnd);
                // The name is looked up by paper key in the subject structure; it is null when
                // that subject lists no such paper.
                String paperName = snapSubjectStructure.child("subjects").child(paperKey).child("name").getValue(String.class);

                ExamUiModel examUiModel = new ExamUiModel();
                //check exam status
                if (examSubject.isOpen()) {
                    logThis("exam is open " + examKey);
                    //can start exam or view result
                    examUiModel.setExamKey(examKey);
                    examUiModel.setExamName(examName);
                    examUiModel.setCanStart(true);
                    examUiModel.setPublished(examSubject.isPublished());
                    examUiModel.setPaperKey(paperKey);
                    examUiModel.setPaperName(paperName);
                    examUiModel.setPaperDate("anytime");
                    examUiModel.setPaperTime("");
                } else if (stringDateToday.equals(paperDate)) {
                    logThis("exam is today " + examKey);
                    // Both bounds are inclusive. With start S and end E, a current time of exactly
                    // E + 19800000 still counts as running, and one millisecond later it counts as
                    // over.
                    if (longTimeNow >= examSubject.getStart() + 19800000 && longTimeNow <= examSubject.getEnd() + 19800000) {
                        //can start exam or view result
                        examUiModel.setExamKey(examKey);
                        examUiModel.setExamName(examName);
                        examUiModel.setCanStart(true);
                        examUiModel.setPaperKey(paperKey);
                        examUiModel.setPaperName(paperName);
                        examUiModel.setPaperDate(paperDate);
                        examUiModel.setPaperTime(displayStart + " - " + displayEnd);
                    } else if (longTimeNow < examSubject.getStart() + 19800000) {
                        //exam is upcoming
                        examUiModel.setExamKey(examKey);
                        examUiModel.setExamName(examName);
                        examUiModel.setCanStart(false);
                        examUiModel.setUpcoming(true);
                        examUiModel.setPaperKey(paperKey);
                        examUiModel.setPaperName(paperName);
                        examUiModel.setPaperDate(paperDate);
                        examUiModel.setPaperTime(displayStart + " - " + displayEnd);
                    } else {
                        //exam is over, can view result
                        examUiModel.setExamKey(examKey);
                        examUiModel.setExamName(examName);
                        examUiModel.setCanStart(false);
                        examUiModel.setUpcoming(false);
                        examUiModel.setPaperKey(paperKey);
                        examUiModel.setPaperName(paperName);
                        examUiModel.setPaperDate(paperDate);
                        examUiModel.setPaperTime(displayStart + " - " + displayEnd);
                    }
                } else if (longDateToday > examSubject.getDate() + 19800000) {
                    //exam is finished, can view result
                    logThis("exam finished " + examKey);
                    examUiModel.setExamKey(examKey);
                    examUiModel.setExamName(examName);
                    examUiModel.setCanStart(false);
                    examUiModel.setUpcoming(false);
                    examUiModel.setPaperKey(paperKey);
                    examUiModel.setPaperName(paperName);
                    examUiModel.setPaperDate(paperDate);
                    examUiModel.setPaperTime(displayStart + " - " + displayEnd);
                } else {
                    //exam is upcoming
                    logThis("exam upcoming " + examKey);
                    examUiModel.setExamKey(examKey);
                    examUiModel.setExamName(examName);
                    examUiModel.setCanStart(false);
                    examUiModel.setUpcoming(true);
                    examUiModel.setPaperKey(paperKey);
                    examUiModel.setPaperName(paperName);
                    examUiModel.setPaperDate(paperDate);
                    examUiModel.setPaperTime(displayStart + " - " + displayEnd);
                }
                // Any answer node for this student marks the paper as attempted; the click handler
                // uses this to open results instead of showing a "missed" or "upcoming" toast.
                if (snapshot.exists()) {
                    examUiModel.setHasAnswers(true);
                }
                // Applied after every branch, so the flag is set for running, upcoming and
                // finished papers too, not only open ones.
                examUiModel.setPublished(examSubject.isPublished());
                // Rows are added in reply order, so the list order follows the order of the
                // network replies rather than the order of the exam structure.
                arrayAvailableExams.add(examUiModel);
                papersReadCount++;
                dataReady();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (passExams != arrayAvailableExams) return;
                // Counted as read, so the other papers are still listed.
                papersReadCount++;
                dataReady();
            }
        });
    }

    private void dataReady() {
        // An answer reply may call this before the exam structure reply has set the snapshot;
        // waiting avoids showing a partial list against an unfinished count.
        if (snapExamStructure == null) {
            return;
        }
        // For example, with three papers the third reply lifts papersReadCount to 3 and the list
        // is shown. With zero papers both counts are 0, so the call at the end of
        // readExamStructure shows the empty list.
        if (papersToReadCount == papersReadCount) {
            showExamsCard();
        }
    }

    /**
     * Also reached from every onCancelled in the chain, which shows whatever has been collected so
     * far, possibly nothing.
     */
    private void showExamsCard() {
        swipeRefreshLayout.setRefreshing(false);
        if (arrayAvailableExams.isEmpty()) {
            Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
            hideProgress(context, progressDialog);
        }
        // A new adapter is built each time around the current pass's list, replacing the one
        // reattached in readAllData.
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerView.setAdapter(examsAdapter);
        examsAdapter.setOnClickListener(new ExamRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(View v, ExamUiModel examUiModel, int position) {
                // canStart is checked first, so an open or running paper goes to the examination
                // screen even when answers already exist; the result screen is only reachable once
                // the paper can no longer be started.
                if (examUiModel.isCanStart()) {
                    if (examUiModel.isPublished()) {
                        Intent i = new Intent(context, UserExaminationActivity.class);
                        // Both target screens receive the same three extras: a display title, the
                        // exam key as "key" and the paper key as "key2".
                        i.putExtra("name", examUiModel.getExamName() + " - " + examUiModel.getPaperName());
                        i.putExtra("key", examUiModel.getExamKey());
                        i.putExtra("key2", examUiModel.getPaperKey());
                        startActivity(i);
                    } else {
                        Toast.makeText(context, "question paper is not available", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (examUiModel.isHasAnswers()) {
                        Intent i = new Intent(context, UserExaminationResultActivity.class);
                        i.putExtra("name", examUiModel.getExamName() + " - " + examUiModel.getPaperName());
                        i.putExtra("key", examUiModel.getExamKey());
                        i.putExtra("key2", examUiModel.getPaperKey());
                        startActivity(i);
                    } else {
                        if (examUiModel.isUpcoming()) {
                            // The date and time text shown here are the display strings set on the
                            // row in readExamAnswers.
                            Toast.makeText(context, "exam will be available on " + examUiModel.getPaperDate() + " at " + examUiModel.getPaperTime(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "you have missed this paper", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        hideProgress(context, progressDialog);
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A null user means the session has ended; CLEAR_TOP together with finish removes
                // this screen before the sign-out screen takes over.
                if (firebaseAuth.getCurrentUser() == null) {
                    hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // The user is read again from the shared instance; only a non-null user sets
                    // the flag.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                        }
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar so that the action bar starts with it.
        toolbar.setTitle(getResources().getString(R.string.exams));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        // Tying the toggle to the toolbar gives the toolbar a button that opens the drawer;
        // syncState matches its icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        // The drawer is closed after every selection, and returning true marks the item as
        // handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // firebaseAuth and the listener are created in onCreate, which always runs before onStart,
        // so both exist here.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed in onStop, so the sign-out redirect fires only while the screen
        // is started.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press; only when it is closed does back leave the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


}
