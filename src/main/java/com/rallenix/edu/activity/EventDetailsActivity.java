/*
 * Shows one event of the default student's batch and keeps it updated. First, a one-time read of
 * the student's short profile gives the batch. Then a lasting listener on that batch's event node
 * fills the text fields, the attachment rows, a YouTube thumbnail and a horizontal image list each
 * time the event changes. Attachments are fetched with DownloadManager; a broadcast receiver
 * catches completion, saves the local URI in LocalDB under the attachment URL and opens the file
 * with a viewer intent. The event listener, image adapter, thumbnail loaders and receiver are kept
 * in fields so onDestroy can release them.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.EventModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("Convert2Lambda")
public class EventDetailsActivity extends AppCompatActivity {
	
	public RelativeLayout relativeLayoutYoutubeThumbnailContainer;
	public LinearLayout linearLayoutAttachment;
	public YouTubeThumbnailView youTubeThumbnailView;
	public ImageButton ImageButtonYoutubePlay;
	public RecyclerView recyclerViewImage;
	
	
	private Context context;
	private ProgressDialog progressDialog;
	
	private LocalDB localDB;
	
	private TextView textViewEventTitle;
	private TextView textViewEventDate;
	private TextView textViewEventTime;
	private TextView textViewEventAddress;
	private TextView textViewEventDescription;
	
	/**
	 * Maps each DownloadManager id enqueued here to its source URL, so the completion handler can
	 * store the downloaded file's local URI under that URL. Entries are only added, so a non-empty
	 * map means downloadFile has run at least once.
	 */
	private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
	
	private String eventKey;
	
	/** The live event read and the image adapter, each released when replaced or in onDestroy. */
	private DatabaseReference databaseReferenceEvent;
	private ValueEventListener eventListener;
	private FirebaseRecyclerAdapter<String, ImageViewHolder> imageAdapter;
	
	private YouTubeThumbnailLoader youTubeThumbnailLoader;
	/**
	 * Keyed by thumbnail view, so a repeated initialization for the same view can release the
	 * loader it replaces; onDestroy releases every value.
	 */
	private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
	
	/**
	 * Registered by downloadFile. On completion it passes the id (0 if the extra is absent) to
	 * openDownloadedAttachment, which looks that id up in DownloadManager.
	 */
	BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				openDownloadedAttachment(context, downloadId);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_event_details);
		
		//Enable the up button in the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// init must run before readEvent, because readEvent uses localDB and its callbacks use the
		// views and dialog that init creates.
		init();
		readEvent();
		
		eventKey = getIntent().getStringExtra("key");
		
	}
	
	/**
	 * Creates LocalDB, shows a cancelable loading dialog that the event callbacks dismiss, binds
	 * the views and makes the image list scroll horizontally.
	 */
	private void init() {
		context = EventDetailsActivity.this;
		localDB = new LocalDB(context);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		textViewEventTitle = findViewById(R.id.textViewEventTitle);
		textViewEventDate = findViewById(R.id.textViewEventDate);
		textViewEventTime = findViewById(R.id.textViewEventTime);
		textViewEventAddress = findViewById(R.id.textViewEventAddress);
		textViewEventDescription = findViewById(R.id.textViewEventDescription);
		
		relativeLayoutYoutubeThumbnailContainer = findViewById(R.id.relativeLayoutYoutubeThumbnailContainer);
		youTubeThumbnailView = findViewById(R.id.youTubeThumbnailView);
		ImageButtonYoutubePlay = findViewById(R.id.ImageButtonYoutubePlay);
		
		linearLayoutAttachment = findViewById(R.id.linearLayoutAttachment);
		
		recyclerViewImage = findViewById(R.id.recyclerViewImage);
		recyclerViewImage.setHasFixedSize(true);
		recyclerViewImage.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
		
		//It is required in order to hold a reference to the thumbnail loader and release them
		mThumbnailViewToLoaderMap = new HashMap<>();
		
	}
	
	/**
	 * Two-step load: the student's short profile is read once to learn its batch. Only then is a
	 * lasting listener attached to center/<center>/batch/event/<batch>/<eventKey>. keepSynced on
	 * both references keeps them in the local cache.
	 */
	private void readEvent() {
		DatabaseReference databaseReferenceStudentShort = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
			.child("center")
			.child(localDB.getDefaultStudentCenter())
			.child("student")
			.child("profile_short")
			.child(localDB.getDefaultStudent());
		databaseReferenceStudentShort.keepSynced(true);
		databaseReferenceStudentShort.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshotStudentShort) {
				// A screen closed before this read returns attaches no event listener.
				if (isDestroyed()) return;
				// With no profile there is no batch, so no event is read and the toast is the only
				// result.
				if (dataSnapshotStudentShort.exists()) {
					StudentShortModel studentShortModel = dataSnapshotStudentShort.getValue(StudentShortModel.class);
					
					DatabaseReference databaseReferenceSingleEvent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
							.child("center")
							.child(localDB.getDefaultStudentCenter())
							.child("batch")
							.child("event")
							.child(studentShortModel.getBatch())
							.child(eventKey);
					databaseReferenceSingleEvent.keepSynced(true);
					MyUtils.logThis("databaseReferenceSingleEvent=" + databaseReferenceSingleEvent.getRef().toString());
					// Stored together with its listener so onDestroy can detach exactly this
					// registration.
					databaseReferenceEvent = databaseReferenceSingleEvent;
					eventListener = databaseReferenceSingleEvent.addValueEventListener(new ValueEventListener() {
						// Runs on the first load and again on each change to the event, so every
						// part below rebuilds its views instead of adding to them.
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							progressDialog.hide();
							progressDialog.dismiss();
							
							EventModel model = dataSnapshot.getValue(EventModel.class);
							// A missing or deleted event leaves the screen as it is.
							if (model == null) {
								Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
								return;
							}
							textViewEventTitle.setText(model.getTitle());
							String buffer = MyUtils.getSimpleDate(model.getStartDate()) + " - " + MyUtils.getSimpleDate(model.getEndDate());
							textViewEventDate.setText(buffer);
							
							buffer = MyUtils.getFormattedTime(model.getStartTime()) + " - " + MyUtils.getFormattedTime(model.getEndTime());
							textViewEventTime.setText(buffer);
							
							textViewEventAddress.setText(model.getPlace());
							textViewEventDescription.setText(model.getDescription());
							
							// Clearing first stops rows from an earlier snapshot from piling up.
							// The block stays hidden unless the files map has at least one entry.
							linearLayoutAttachment.removeAllViews();
							linearLayoutAttachment.setVisibility(View.GONE);
							Map<String, String> map = model.getFiles();
							if (map != null && map.size() > 0) {
								linearLayoutAttachment.setVisibility(View.VISIBLE);
								// Only the values are used; each is an attachment URL, and the key
								// just drives the loop.
								Iterator iterator = map.keySet().iterator();
								while (iterator.hasNext()) {
									String key = iterator.next().toString();
									final String attachmentUrl = map.get(key);
									final Uri attachmentUri = Uri.parse(attachmentUrl);
									LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View view = inflater.inflate(R.layout.row_attachment, linearLayoutAttachment, false);
									TextView textView = view.findViewById(R.id.textViewAttachment);
									textView.setText(MyUtils.getFileName(context, attachmentUri));
									ImageView imageView = view.findViewById(R.id.imageButtonDownloadAttachment);
									imageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Downloads need storage permission. Without it, a tap
											// only requests the permission, and the user must tap
											// again afterwards.
											if (!MyUtils.hasStoragePermission(context)) {
												Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
												MyUtils.requestStoragePermission(context);
												return;
											}
											// LocalDB maps an attachment URL to the local URI
											// saved when its download finished. A saved path whose
											// file still exists is opened directly. No record, no
											// path, or a deleted file starts a fresh download.
											if (localDB.getString(attachmentUrl) != null) {
												Uri path = Uri.parse(localDB.getString(attachmentUrl));
												if (path.getPath() == null) {
													downloadFile(attachmentUrl);
												} else {
													File file = new File(path.getPath());
													if (file.exists()) {
														String mimeType = MyUtils.getMimeType(attachmentUri.toString());
														openDownloadedAttachment(context, path, mimeType);
													} else {
														downloadFile(attachmentUrl);
													}
												}
											} else {
												downloadFile(attachmentUrl);
											}
										}
									});
									linearLayoutAttachment.addView(view);
								}
							}
							
							if (model.getVideo() != null) {
								// A video value of one character or less counts as no video and
								// hides the thumbnail block.
								if (model.getVideo().length() > 1) {
									relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
									youTubeThumbnailView.setTag(model.getVideo());
									youTubeThumbnailView.
											initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
										@Override
										public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
											EventDetailsActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
											// initialize runs again on every snapshot. put returns
											// the loader this view held before, which is released
											// so only the newest one stays active.
											YouTubeThumbnailLoader previous = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, EventDetailsActivity.this.youTubeThumbnailLoader);
											if (previous != null) previous.release();
											EventDetailsActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());
										}
										
										@Override
										public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
										}
									});
									
									ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(context, ActivityVideo.class);
											intent.putExtra("videoId", model.getVideo());
											intent.putExtra("videoTitle", model.getTitle());
											startActivity(intent);
										}
									});
								} else {
									relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
								}
							} else {
								relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
							}
							
							// Without an images map the callback stops here and leaves the image
							// list as it was.
							Map<String, String> imageMap = model.getImages();
							if (imageMap == null) return;
							DatabaseReference databaseReferenceImages = databaseReferenceSingleEvent.child("images");
							databaseReferenceImages.keepSynced(true);
							// The path of the images node is passed to ImageDetailsActivity along
							// with the tapped image URL.
							final String imageDbRef = databaseReferenceImages.getRef().toString();
							
							
							Query queryfirebaseRecyclerImage = databaseReferenceSingleEvent.child("images")
									.orderByKey();
							queryfirebaseRecyclerImage.keepSynced(true);
							
							recyclerViewImage.setVisibility(View.VISIBLE);
							// Each child of the images node, ordered by key, binds as a String URL
							// that is loaded into a thumbnail.
							FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
									.setQuery(queryfirebaseRecyclerImage, String.class)
									.build();
							FirebaseRecyclerAdapter<String, ImageViewHolder> adapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
								@NonNull
								@Override
								public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
									LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
									View view = layoutInflater.inflate(R.layout.row_image, parent, false);
									return new ImageViewHolder(view);
								}
								
								@Override
								protected void onBindViewHolder(@NonNull ImageViewHolder imageViewHolder, int position, final String model) {
									MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, model);
									imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(context, ImageDetailsActivity.class);
											intent.putExtra("url", imageDbRef);
											intent.putExtra("imageUrl", model);
											startActivity(intent);
										}
									});
								}
							};
							recyclerViewImage.setAdapter(adapter);
							// The new adapter starts before the previous one stops. The field then
							// holds only the newest adapter, so onDestroy stops the one in use.
							adapter.startListening();
							if (imageAdapter != null) imageAdapter.stopListening();
							imageAdapter = adapter;
						}
						
						@Override
						public void onCancelled(DatabaseError databaseError) {
							progressDialog.dismiss();
							Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {
				progressDialog.dismiss();
				Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	/**
	 * Enqueues url with DownloadManager into the public Downloads folder and records id to url, so
	 * the completion handler can link the file to its URL.
	 */
	private void downloadFile(String url) {
		Uri uri = Uri.parse(url);
		String mimetype = MyUtils.getMimeType(uri.toString());
		// getName keeps the text after the last slash, query included. For
		// ".../report.pdf?alt=media" it gives "report.pdf?alt=media"; the last dot yields
		// ".pdf?alt=media", and cutting at "?" leaves ".pdf".
		String urlWithoutQueryParameter = new File(url).getName();
		
		String postFix = "";
		int dotIndex = urlWithoutQueryParameter.lastIndexOf(".");
		// dotIndex > 0 skips a name with no dot, or one that starts with its only dot, and leaves
		// postFix empty.
		if (dotIndex > 0) {
			postFix = urlWithoutQueryParameter.substring(dotIndex);
		}
		if (postFix.contains("?")) {
			postFix = postFix.substring(0, postFix.indexOf("?"));
		}
		
		// construct file name with extension
		String destinationFileName = MyUtils.getFileName(context, uri);
		// A null or empty name from getFileName falls back to a time-stamped name, such as "file
		// <millis>.pdf" in the example above.
		if (destinationFileName == null) {
			destinationFileName = "file " + System.currentTimeMillis() + postFix;
		} else if (destinationFileName.length() < 1) {
			destinationFileName = "file " + System.currentTimeMillis() + postFix;
		}
		// The receiver is registered on every call, before enqueueing, so it is listening by the
		// time the download can finish. onDestroy unregisters it once the id map is non-empty.
		context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription(getResources().getString(R.string.downloading));
		request.setTitle(destinationFileName);
		request.allowScanningByMediaScanner();
		request.setMimeType(mimetype);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationFileName);
		
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadId = downloadManager.enqueue(request);
		
		// Filled once enqueue returns the id; the completion handler reads this entry to tie the
		// local file to this URL.
		downloadIdUrlMap.put(downloadId, url);
		
		Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
	}
	
	//Method to open dowloaded attachment
	private void openDownloadedAttachment(final Context context, final long downloadId) {
		// Queries DownloadManager for this id. When a row exists, the local URI is saved in
		// LocalDB under the recorded URL whatever the status. The file opens only if the download
		// succeeded and has a local URI. An id missing from downloadIdUrlMap saves nothing but can
		// still open.
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);
		if (cursor.moveToFirst()) {
			int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			String downloadUrl = downloadIdUrlMap.get(downloadId);
			if (downloadUrl != null && downloadUrl.length() > 1) {
				localDB.setString(downloadUrl, downloadLocalUri);
			}
			String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
			if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
				openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
			}
		}
		cursor.close();
	}
	
	private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
		if (attachmentUri != null) {
			// Get Content Uri.
			if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
				// FileUri - Convert it to contentUri.
				File file = new File(attachmentUri.getPath());
				attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
			}
			
			Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
			openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
			openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(openAttachmentIntent);
			} catch (ActivityNotFoundException e) {
				//No app can open this file type
				Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//onclick event of toolbar back button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button returns to EventsActivity with CLEAR_TOP, so this screen is not stacked
		// again. true is returned for every item, handled or not.
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent goBackIntent = new Intent(getApplicationContext(), EventsActivity.class);
				goBackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goBackIntent);
				finish();
				break;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Clears Glide's memory cache, then releases each resource this screen holds open.
		Glide.get(this).clearMemory();
		
		//Release every thumbnail loader that was kept
		for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
			loader.release();
		}
		
		if (youTubeThumbnailLoader != null) {
			youTubeThumbnailLoader.release();
		}
		// Set only after the batch lookup succeeded, so a screen closed before that has no
		// listener to remove.
		if (eventListener != null) {
			databaseReferenceEvent.removeEventListener(eventListener);
		}
		if (imageAdapter != null) {
			imageAdapter.stopListening();
		}
		// Registered by the first download, which also filled the id map.
		if (!downloadIdUrlMap.isEmpty()) {
			unregisterReceiver(attachmentDownloadCompleteReceive);
		}
		super.onDestroy();
	}
}
