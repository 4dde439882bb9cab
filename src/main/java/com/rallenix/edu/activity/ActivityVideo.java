package com.rallenix.edu.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenix.edu.R;

/**
 * Plays the event's YouTube video, given by the extras "videoId" and "videoTitle", in a WebView
 * that loads the video's embed page.
 */
public class ActivityVideo extends AppCompatActivity {
    public static final String EMBED_URL = "https://www.youtube.com/embed/";

    private WebView webViewVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        String videoId = getIntent().getStringExtra("videoId");
        setTitle(getIntent().getStringExtra("videoTitle"));

        webViewVideo = findViewById(R.id.webViewVideo);
        // The embed page runs its player in JavaScript.
        webViewVideo.getSettings().setJavaScriptEnabled(true);
        // Keeps pages the player opens inside this WebView instead of an outside browser.
        webViewVideo.setWebViewClient(new WebViewClient());
        webViewVideo.loadUrl(EMBED_URL + videoId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webViewVideo.onResume();
    }

    @Override
    protected void onPause() {
        webViewVideo.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        webViewVideo.destroy();
        super.onDestroy();
    }
}
