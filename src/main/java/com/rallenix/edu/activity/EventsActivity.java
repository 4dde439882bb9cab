/*
 * Lists the entries under center/<center>/career ordered by their date child, with the last in
 * date order shown at the top. A one-time read of the same query first hides the loading dialog
 * and shows a toast if the result is empty. Only then is a FirebaseRecyclerAdapter built that
 * keeps the list updated. Tapping a row opens EventDetailsActivity with that row's key, and the
 * adapter is stopped in onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.EventModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

@SuppressWarnings("Convert2Lambda")
public class EventsActivity extends AppCompatActivity {
	
	private RecyclerView recyclerView;
	private Context context;
	private ProgressDialog progressDialog;
	
	/**
	 * Built only after the first read returns, so it can still be null in onDestroy.
	 */
	private FirebaseRecyclerAdapter adapter;
	private Query querySortedChild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_events);
		
		//Enable the up button in the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		context = this;
		final LocalDB localDB = new LocalDB(context);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		recyclerView = findViewById(R.id.recyclerViewAllEvents);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EventsActivity.this);
		// Reverse layout with stackFromEnd shows the query's last item, the latest date, at the
		// top.
		linearLayoutManager.setStackFromEnd(true);
		linearLayoutManager.setReverseLayout(true);
		recyclerView.setLayoutManager(linearLayoutManager);
		
		DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center")
				.child(localDB.getDefaultStudentCenter())
				.child("career");
		databaseReference.keepSynced(true);
		
		querySortedChild = databaseReference
				.orderByChild("date");
		querySortedChild.keepSynced(true);
		// This single read only decides the empty toast and hides the dialog; the adapter does the
		// lasting reads of the same query.
		querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				// A screen closed before this read returns gets no adapter, as onDestroy has run.
				if (isDestroyed()) return;
				progressDialog.hide();
				
				// An empty result still builds the adapter, so entries added later appear in the
				// list.
				if (!dataSnapshot.hasChildren()) {
					Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
				}
				setupFirebaseRecyclerAdapter();
			}
			
			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				// On failure no adapter is built, and the list stays empty.
				progressDialog.hide();
				Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	private void setupFirebaseRecyclerAdapter() {
		FirebaseRecyclerOptions<EventModel> options = new FirebaseRecyclerOptions.Builder<EventModel>()
				.setQuery(querySortedChild, EventModel.class)
				.build();
		adapter = new FirebaseRecyclerAdapter<EventModel, EventViewHolder>(options) {
			@NonNull
			@Override
			public EventViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
				LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
				View view = layoutInflater.inflate(R.layout.row_event, viewGroup, false);
				return new EventViewHolder(view);
			}
			
			@Override
			protected void onBindViewHolder(@NonNull EventViewHolder viewHolder, int position, EventModel model) {
				MyUtils.logThis("----------------------------------------------");
				MyUtils.logThis("Title : " + model.getTitle());
				MyUtils.logThis("Description : " + model.getDescription());
				
				viewHolder.textViewEventTitle.setText(model.getTitle());
				viewHolder.textViewEventDate.setText(MyUtils.getSimpleDate(model.getDate()));
				viewHolder.textViewEventDescription.setText(model.getDescription());
				
				viewHolder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, EventDetailsActivity.class);
						// EventDetailsActivity reads this value as its "key" extra to find the
						// event under the student's batch.
						intent.putExtra("key", model.getKey());
						startActivity(intent);
					}
				});
			}
		};
		recyclerView.setAdapter(adapter);
		adapter.startListening();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button returns to UserDashboardActivity with CLEAR_TOP and finishes this
				// screen. true is returned for every item.
				Intent goBack = new Intent(context, UserDashboardActivity.class);
				goBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goBack);
				finish();
				break;
		}
		
		return true;
	}
	
	@Override
	protected void onStop() {
		// Glide's memory cache is cleared each time the screen leaves view.
		Glide.get(this).clearMemory();
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here also covers a screen left before the first read returns.
		progressDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		// adapter is null when the screen closes before the first read returns.
		if (adapter != null) {
			adapter.stopListening();
		}
		super.onDestroy();
	}
	
	/**
	 * Keeps the row's root view and its three text views, so each bind does not search the layout
	 * again.
	 */
	public static class EventViewHolder extends RecyclerView.ViewHolder {
		
		View view;
		TextView textViewEventTitle;
		TextView textViewEventDate;
		TextView textViewEventDescription;
		
		public EventViewHolder(View itemView) {
			super(itemView);
			
			view = itemView;
			textViewEventTitle = view.findViewById(R.id.textViewEventTitle);
			textViewEventDate = view.findViewById(R.id.textViewEventDate);
			textViewEventDescription = view.findViewById(R.id.textViewEventDescription);
		}
	}
	
}
