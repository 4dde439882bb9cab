package com.rallenix.edu.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.bumptech.glide.Glide;

/**
 * Shows one event image full size. Opened from the event's image strip with the extras "url" (the
 * database path of the event's images node) and "imageUrl" (the tapped image).
 */
public class ImageDetailsActivity extends AppCompatActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);

        String url = getIntent().getStringExtra("url");
        String imageUrl = getIntent().getStringExtra("imageUrl");
        MyUtils.logThis("image " + imageUrl + " from " + url);

        imageView = findViewById(R.id.imageViewDetails);
        Glide.with(this).load(imageUrl).into(imageView);
    }
}
