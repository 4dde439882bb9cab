package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.holder.ExamViewHolder;

import java.util.ArrayList;

/**
 * Shows one row per exam paper: "exam - paper", its date and time, and a status word taken from
 * the flags in the order a tap checks them (start, result, upcoming, missed).
 */
@SuppressWarnings("Convert2Lambda")
public class ExamRecyclerAdapter extends RecyclerView.Adapter<ExamViewHolder> {

    private final Context context;

    private final ArrayList<ExamUiModel> exams;

    private ClickListener clickListener;

    /**
     * Tells which row was tapped and the model behind it.
     */
    public interface ClickListener {
        void onItemClick(View v, ExamUiModel model, int position);
    }

    /**
     * The list is used as given, not copied.
     */
    public ExamRecyclerAdapter(Context context, ArrayList<ExamUiModel> exams) {
        this.context = context;
        this.exams = exams;
    }

    /**
     * Rows already bound pick the listener up too, since they read it at tap time.
     */
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ExamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_exam, parent, false);
        final ExamViewHolder holder = new ExamViewHolder(view);
        holder.linearLayoutExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (clickListener != null) {
                    clickListener.onItemClick(v, exams.get(position), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ExamViewHolder holder, int position) {
        ExamUiModel model = exams.get(position);
        holder.texViewExamTitle.setText(model.getExamName() + " - " + model.getPaperName());
        holder.texViewExamDateTime.setText(model.getPaperDate() + " " + model.getPaperTime());
        holder.texViewExamStatus.setText(getStatus(model));
    }

    @Override
    public int getItemCount() {
        return exams.size();
    }

    /**
     * Same order as the list's click routing: a startable paper starts even when answered.
     */
    private static String getStatus(ExamUiModel model) {
        if (model.isCanStart()) {
            return "start";
        } else if (model.isHasAnswers()) {
            return "result";
        } else if (model.isUpcoming()) {
            return "upcoming";
        }
        return "missed";
    }
}
