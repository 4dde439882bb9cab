/*
 * Lets a signed-in user write a career announcement for the current center, with a title, a
 * description, an optional YouTube link and any number of picked images and files, and then
 * publish it. Picked items come back through onActivityResult and stay in the URI lists until
 * submit. On submit the form is checked, every picked item is uploaded to Cloud Storage at the
 * same time, and one counter tracks all of them; when the counter reaches the total, a single
 * record is written under the career node and a notification record is pushed. An auth listener,
 * attached in onStart and removed in onStop, sends signed-out users away. For a signed-in user it
 * starts, once, a live read of the user node that shapes the drawer menu.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.NotificationModel;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CareerAddActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

  private Context context;
  private DrawerLayout drawer;
  private Toolbar toolbar;

  private FirebaseAnalytics firebaseAnalytics;
  private FirebaseAuth firebaseAuth;
  private FirebaseAuth.AuthStateListener authStateListener;
  private FirebaseUser firebaseUser;
  /**
   * Points at center/<center>/announcements/career; it gives both the post key and the
   * per-attachment map keys.
   */
  private DatabaseReference refCareer;
  private DatabaseReference refNotification;
  private DatabaseReference refUser;
  private ValueEventListener userListener;
  private StorageReference storageReference;
  private LocalDB localDB;

  private Menu navMenu;
  /**
   * Set on the first auth callback that has a user, so readUser attaches its listener only once
   * even though the auth listener is added again on every onStart.
   */
  private Boolean authFlag = false;
  /**
   * Holds the picks for the images chooser; a new pick replaces the whole list instead of adding
   * to it.
   */
  private List<Uri> imageUriList;
  private List<Uri> fileUriList;
  /**
   * Receives download URLs in the order uploads finish, not the order they were picked, so with
   * parallel uploads the saved order can differ from the chooser's.
   */
  private List<String> listImageUrl;
  private List<String> listFileUrl;
  /**
   * Taken fresh on every submit click, even one that fails validation; the storage folder and the
   * database record of that submit both use it.
   */
  private String newPostKey;
  /**
   * The image count plus the file count, fixed at submit; savePost runs from an upload callback
   * only when uploadedCount equals it.
   */
  private int totalFiles;
  /**
   * Shared by uploadImages and uploadFiles, so a mix of both kinds still reaches totalFiles
   * exactly once: with 2 images and 1 file, three callbacks move it 0→1→2→3 and only the third
   * calls savePost.
   */
  private int uploadedCount;
  private TextView textViewCountImages;
  private TextView textViewCountFiles;
  private EditText editTextTitle;
  private EditText editTextDescription;
  private EditText editTextVideo;
  private Button buttonAddImages;
  private Button buttonAddFiles;
  private Button buttonSubmit;
  private String title;
  private String description;
  /**
   * After a valid submit this holds the extracted video ID, not the URL that was typed; it stays
   * empty when no link was given.
   */
  private String video;

  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_career);
    init();
    setupNavigationDrawer();
    setupAuthStateListener();
    setOnClickListeners();
    // Starts connectivity tracking; the submit handler later reads MyUtils.isConnected before it
    // uploads.
    MyUtils.internetStateListener(context);
  }

  private void init() {
    toolbar = findViewById(R.id.toolbar);
    context = CareerAddActivity.this;
    localDB = new LocalDB(context);
    firebaseAuth = FirebaseAuth.getInstance();
    firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    storageReference = FirebaseStorage.getInstance().getReference();
    editTextTitle = findViewById(R.id.editTextTitle);
    editTextDescription = findViewById(R.id.editTextDescription);
    editTextVideo = findViewById(R.id.editTextVideo);
    buttonAddImages = findViewById(R.id.buttonAddImages);
    buttonAddFiles = findViewById(R.id.buttonAddFiles);
    buttonSubmit = findViewById(R.id.buttonSubmit);
    textViewCountImages = findViewById(R.id.textViewCountImages);
    textViewCountFiles = findViewById(R.id.textViewCountFiles);
    listImageUrl = new ArrayList<>();
    listFileUrl = new ArrayList<>();
    imageUriList = new ArrayList<>();
    fileUriList = new ArrayList<>();
    // The center segment comes from LocalDB at creation time, so a post is filed under the center
    // that was stored when this screen opened.
    refCareer =
            FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(getString(R.string.database_url))
                    .child("center")
                    .child(localDB.getCenter())
                    .child("announcements")
                    .child("career");
    refNotification =
            FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(getString(R.string.database_url))
                    .child("center")
                    .child(localDB.getCenter())
                    .child("notification");

    // Back can cancel the dialog, but a tap outside cannot; the dialog is shared by the user read,
    // the uploads and the save.
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.setCancelable(true);
    progressDialog.setCanceledOnTouchOutside(false);
  }

  private void setupNavigationDrawer() {
    drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle =
            new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    // Syncs the hamburger icon with the drawer's current open or closed state after the toggle is
    // attached.
    toggle.syncState();
    NavigationView navigationView = findViewById(R.id.navigationView);
    navigationView.setNavigationItemSelectedListener(this);
    // Kept so readUser can show or hide drawer items once the authorization data arrives.
    navMenu = navigationView.getMenu();
  }

  private void setupAuthStateListener() {
    authStateListener =
            new FirebaseAuth.AuthStateListener() {
              @Override
              public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A null user means signed out: clear any activities above the sign-out screen in
                // the back stack, open it and close this one.
                if (firebaseAuth.getCurrentUser() == null) {
                  MyUtils.logThis("user not logged in");
                  Intent outActivity = new Intent(context, OutActivity.class);
                  outActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivity(outActivity);
                  finish();
                } else {
                  // Reads the current user again from the singleton instead of the callback
                  // argument; the null check below keeps readUser from running with no user.
                  firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                  if (firebaseUser != null && !authFlag) {
                    authFlag = true;
                    readUser();
                  }
                }
              }
            };
  }

  private void setOnClickListeners() {
    buttonAddImages.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Both pickers require storage permission; without it the request is raised and
                // the chooser is not opened, so the user has to tap again after granting it.
                if (!MyUtils.hasStoragePermission(context)) {
                  Toast.makeText(context, "Requires storage permission to proceed", Toast.LENGTH_SHORT)
                          .show();
                  MyUtils.requestStoragePermission(context);
                } else {
                  Intent intent = new Intent();
                  intent.setType("image/*");
                  intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                  intent.setAction(Intent.ACTION_GET_CONTENT);
                  // Request code 21 marks image picks and 22 marks file picks; onActivityResult
                  // uses the same numbers to choose which list to fill.
                  startActivityForResult(Intent.createChooser(intent, "Select Images"), 21);
                }
              }
            });
    buttonAddFiles.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if (!MyUtils.hasStoragePermission(context)) {
                  Toast.makeText(context, "Requires storage permission to proceed", Toast.LENGTH_SHORT)
                          .show();
                  MyUtils.requestStoragePermission(context);
                } else {
                  Intent intent = new Intent();
                  intent.setType("*/*");
                  intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                  intent.setAction(Intent.ACTION_GET_CONTENT);
                  startActivityForResult(Intent.createChooser(intent, "Select Files"), 22);
                }
              }
            });
    buttonSubmit.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Created before any check, so that uploads and the record written by savePost
                // share one key and its matching storage folder.
                newPostKey = refCareer.push().getKey();
                View focusView = null;
                boolean cancel = false;
                title = editTextTitle.getText().toString();
                description = editTextDescription.getText().toString();
                video = editTextVideo.getText().toString();

                // An empty link is allowed and saved as an empty string; a non-empty one must name
                // a YouTube host and yield a non-empty ID, otherwise the field is marked invalid.
                if (!video.equals("")) {
                  if (!video.contains("youtube.com") && !video.contains("youtu.be")) {
                    editTextVideo.setError("Invalid");
                    focusView = editTextVideo;
                    cancel = true;
                  } else {
                    String videoId = MyUtils.getYouTubeId(video);
                    if (videoId.length() < 1) {
                      editTextVideo.setError("Invalid");
                      focusView = editTextVideo;
                      cancel = true;
                    } else {
                      video = videoId;
                    }
                  }
                }

                // The checks run from the bottom field up, so when several fail, focusView ends on
                // the topmost one, the title.
                if (TextUtils.isEmpty(description)) {
                  editTextDescription.setError("Invalid");
                  focusView = editTextDescription;
                  cancel = true;
                }

                if (TextUtils.isEmpty(title)) {
                  editTextTitle.setError("Invalid");
                  focusView = editTextTitle;
                  cancel = true;
                }

                if (cancel) {
                  Toast.makeText(
                          context,
                          getResources().getString(R.string.missing_field),
                          Toast.LENGTH_LONG)
                          .show();
                  focusView.requestFocus();
                } else {
                  // The two upload methods may both start here and feed the same counter; with no
                  // attachments nothing is uploaded and the post is saved at once below.
                  totalFiles = imageUriList.size() + fileUriList.size();
                  uploadedCount = 0;
                  // Each submit starts empty: URLs of an earlier, failed one point into its own
                  // key's folder.
                  listImageUrl = new ArrayList<>();
                  listFileUrl = new ArrayList<>();
                  if (imageUriList.size() > 0) {
                    // When offline, the dialog explains why and that kind of attachment is not
                    // uploaded.
                    if (MyUtils.isConnected) {
                      uploadImages();
                    } else {
                      MyUtils.showSimpleDialog(context, "Action failed", "No Internet Connection\n\n" +
                              "Action performed requires an active internet connection. Try again when device has internet connectivity.");
                    }
                  }
                  if (fileUriList.size() > 0) {
                    if (MyUtils.isConnected) {
                      uploadFiles();
                    } else {
                      MyUtils.showSimpleDialog(context, "Action failed", "No Internet Connection\n\n" +
                              "Action performed requires an active internet connection. Try again when device has internet connectivity.");
                    }
                  }
                  if (totalFiles == 0) {
                    savePost();
                  }
                }
              }
            });
  }

  private void savePost() {
    // Builds the record from the fields set by the last valid submit and the URL lists filled by
    // the upload callbacks.
    HashMap<String, Object> careerMap = new HashMap<>();
    careerMap.put("title", title);
    careerMap.put("description", description);
    careerMap.put("video", video);
    // Filled in by the server at write time, so the date does not depend on the device clock.
    careerMap.put("date", ServerValue.TIMESTAMP);

    HashMap<String, String> imageMap = new HashMap<>();
    for (int i = 0; i < listImageUrl.size(); i++) {
      // Each image key is a new push key with the list index appended, for example key+"0" and
      // key+"1", so entries stay distinct within the map.
      imageMap.put(refCareer.push().getKey() + i, listImageUrl.get(i));
    }
    careerMap.put("images", imageMap);

    HashMap<String, String> fileMap = new HashMap<>();
    for (int i = 0; i < listFileUrl.size(); i++) {
      // File keys are bare push keys; each push call gives a distinct key, so two files never
      // share one.
      fileMap.put(refCareer.push().getKey(), listFileUrl.get(i));
    }
    careerMap.put("files", fileMap);

    progressDialog.setMessage(getString(R.string.processing));
    // The dialog is shown only when this returns true; setValue below runs either way, and the
    // Firebase client holds local writes until it can sync.
    boolean connected = MyUtils.handleOfflineTask(context,
            "Career saved Offline", null);
    if (connected) {
      progressDialog.show();
    }

    // Notification and logging happen only after the career record is stored, so a notification
    // never refers to a post that was not written.
    refCareer.child(newPostKey).setValue(careerMap)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
              @Override
              public void onSuccess(Void aVoid) {
                progressDialog.dismiss();

                String logContent = "career posted - " + title;
                // Records who posted what under the new key; it needs firebaseUser, which the auth
                // listener set before the form could be used.
                MyUtils.logAction(context, "add", firebaseUser.getUid(),
                        newPostKey, logContent, "career");
                //send notification
                NotificationModel notificationModel = new NotificationModel(localDB.getCenter(),
                        title, "career", description, newPostKey, "");

                refNotification.push().setValue(notificationModel)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                          @Override
                          public void onSuccess(Void aVoid) {
                            progressDialog.dismiss();
                            // finish runs from the dialog's done callback, so the screen closes
                            // after the user sees the result.
                            MyUtils.notifyTask(context, "Career posted",
                                    "Notifications sent", new GetUserCallback() {
                              @Override
                              public void done() {
                                finish();
                              }
                            });

                          }
                        }).addOnFailureListener(new OnFailureListener() {
                  @Override
                  public void onFailure(@NonNull Exception e) {
                    // The post itself is already stored at this point, which is why this branch
                    // still reports it as posted and closes the screen.
                    MyUtils.notifyTask(context, "Career posted",
                            "Notifications Error "+e.getMessage(), new GetUserCallback() {
                      @Override
                      public void done() {
                        finish();
                      }
                    });
                    progressDialog.dismiss();
                  }
                });
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(@NonNull Exception e) {
                // No callback is passed, so the activity stays open with its fields filled in for
                // another try.
                MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                progressDialog.dismiss();
              }
            });
  }

  private void uploadImages() {
    // The label shows the next item's 1-based number; the callbacks change it as uploads finish.
    progressDialog.setMessage("uploading files " + (uploadedCount + 1) + " of " + totalFiles);
    progressDialog.show();
    for (int i = 0; i < imageUriList.size(); i++) {
      Uri uploadUri = imageUriList.get(i);
      String fileName = MyUtils.getFileName(context, uploadUri);
      final StorageReference refFileToUpload = storageReference.child("center")
              .child(localDB.getCenter())
              .child("career")
              .child(newPostKey)
              .child(fileName);
      UploadTask uploadTask = refFileToUpload.putFile(uploadUri);
      // Chains the upload into a download-URL request; rethrowing the upload's exception makes the
      // chained task fail, so onComplete sees one success-or-failure result for both steps.
      Task<Uri> uriTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
        @Override
        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
          if (!task.isSuccessful()) {
            throw task.getException();
          }
          return refFileToUpload.getDownloadUrl();
        }
      });
      uriTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
        @Override
        public void onComplete(@NonNull Task<Uri> task) {
          // Firebase task listeners run on the main thread, so these increments and list adds
          // never interleave with the ones in uploadFiles.
          if (task.isSuccessful()) {
            Uri downloadUri = task.getResult();
            listImageUrl.add(downloadUri.toString());
            uploadedCount++;
            progressDialog.setMessage("uploading files " + (uploadedCount + 1) + " of " + totalFiles);

            if (uploadedCount == totalFiles) {
              savePost();
            }

          } else {
            // A failed item shows a toast and does not count toward totalFiles.
            Toast.makeText(context, getResources().getString(R.string.oops),
                    Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  private void uploadFiles() {
    // Uses the same counter and total as uploadImages, so when both run, the numbers in the label
    // cover images and files together.
    progressDialog.setMessage("uploading files " + (uploadedCount + 1) + " of " + totalFiles);
    progressDialog.show();
    for (int i = 0; i < fileUriList.size(); i++) {
      Uri uploadUri = fileUriList.get(i);
      String fileName = MyUtils.getFileName(context, uploadUri);
      // Files share the post's storage folder with its images.
      final StorageReference refFileToUpload = storageReference.child("center")
              .child(localDB.getCenter())
              .child("career")
              .child(newPostKey)
              .child(fileName);
      UploadTask uploadTask = refFileToUpload.putFile(uploadUri);
      Task<Uri> uriTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
        @Override
        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
          if (!task.isSuccessful()) {
            throw task.getException();
          }
          return refFileToUpload.getDownloadUrl();
        }
      });
      uriTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
        @Override
        public void onComplete(@NonNull Task<Uri> task) {
          if (task.isSuccessful()) {
            Uri downloadUri = task.getResult();
            // Writes the download URL to the log before it is added to the list.
            MyUtils.logThis(downloadUri.toString());
            listFileUrl.add(downloadUri.toString());
            uploadedCount++;
            progressDialog.setMessage("uploading files " + (uploadedCount + 1) + " of " + totalFiles);
            // Whichever upload, image or file, finishes last triggers the one savePost call.
            if (uploadedCount == totalFiles) {
              savePost();
            }
          } else {
            Toast.makeText(context, getResources().getString(R.string.oops),
                    Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  private void readUser() {
    // Reads the signed-in user's node by UID; it is called only after the auth listener has set
    // firebaseUser.
    refUser =
            FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(getString(R.string.database_url))
                    .child("user")
                    .child(firebaseUser.getUid());
    // Keeps this node cached and synced locally, so the drawer can still be built from cached data
    // when offline.
    refUser.keepSynced(true);
    // Removed in onDestroy, so a finished screen is not kept by it.
    userListener = refUser.addValueEventListener(
            new ValueEventListener() {
              @Override
              public void onDataChange(DataSnapshot dataSnapshot) {
                // Only authorization stored under the current center changes the drawer; without
                // it the menu stays as the layout defined it.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                  AuthorizationModel authorizationModel =
                          dataSnapshot
                                  .child("authorization")
                                  .child(localDB.getCenter())
                                  .getValue(AuthorizationModel.class);
                  MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }
                // This listener stays attached until onDestroy, so any later change to the user
                // node also dismisses the progress dialog.
                progressDialog.dismiss();
              }

              @Override
              public void onCancelled(DatabaseError databaseError) {
              }
            });
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Navigation is delegated with the shared analytics and auth objects; the drawer closes after
    // that whatever the target was.
    MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
    drawer.closeDrawer(GravityCompat.START);
    // Returning true marks the tapped item as handled.
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Adding the listener makes Firebase call it right away with the current state, which is what
    // starts the first readUser.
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
    if (userListener != null) {
      // Detaches the live user listener so its callbacks stop once the activity is gone.
      refUser.removeEventListener(userListener);
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer first; only with the drawer closed does it leave the screen.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Multi-select answers come as ClipData, a single pick as getData; both replace the previous
    // picks and update the count label.
    if (requestCode == 21 && resultCode == RESULT_OK) {
      imageUriList = new ArrayList<>();
      if (data.getClipData() != null) {
        int totalImageCount = data.getClipData().getItemCount();
        textViewCountImages.setText(totalImageCount + " Images");
        for (int i = 0; i < totalImageCount; i++) {
          Uri imageUri = data.getClipData().getItemAt(i).getUri();
          imageUriList.add(imageUri);
        }
      } else if (data.getData() != null) {
        textViewCountImages.setText("1 Image");
        Uri imageUri = data.getData();
        imageUriList.add(imageUri);
      }
    }

    // Same handling for the files chooser, which accepts any MIME type.
    if (requestCode == 22 && resultCode == RESULT_OK) {
      fileUriList = new ArrayList<>();
      if (data.getClipData() != null) {
        int totalFileCount = data.getClipData().getItemCount();
        textViewCountFiles.setText(totalFileCount + " Files");
        for (int i = 0; i < totalFileCount; i++) {
          Uri fileUri = data.getClipData().getItemAt(i).getUri();
          fileUriList.add(fileUri);
        }
      } else if (data.getData() != null) {
        textViewCountFiles.setText("1 Files");
        Uri fileUri = data.getData();
        fileUriList.add(fileUri);
      }
    }

  }
}
