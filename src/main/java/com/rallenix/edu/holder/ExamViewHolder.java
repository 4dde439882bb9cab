/*
 * Holds one exam row for a RecyclerView, looking up its title, date-time and status text views and
 * its container layout once so an adapter can refill them on reuse.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class ExamViewHolder extends RecyclerView.ViewHolder {

    public TextView texViewExamTitle;

    public TextView texViewExamDateTime;

    public TextView texViewExamStatus;

    public LinearLayout linearLayoutExam;

    /**
     * itemView must be inflated from a layout holding these ids, or the fields are null.
     */
    public ExamViewHolder(View itemView) {
        super(itemView);

        texViewExamTitle = itemView.findViewById(R.id.texViewExamTitle);

        texViewExamDateTime = itemView.findViewById(R.id.texViewExamDateTime);

        texViewExamStatus = itemView.findViewById(R.id.texViewExamStatus);

        linearLayoutExam = itemView.findViewById(R.id.linearLayoutExam);

    }
}
