package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Caches one image row's view so rebinding skips repeated findViewById lookups.
 */
public class ImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageViewSingleRecyclerImage;

    /**
     * If itemView lacks this id, the field stays null.
     */
    public ImageViewHolder(View itemView) {
        super(itemView);

        imageViewSingleRecyclerImage = itemView.findViewById(R.id.imageViewSingleRecyclerImage);

    }
}
