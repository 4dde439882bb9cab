// Stand-in for the YouTube Android Player API thumbnail loader: setVideo only records the id on
// its view.
package com.google.android.youtube.player;

public class YouTubeThumbnailLoader {

    private final YouTubeThumbnailView view;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setVideo(String videoId) {
        view.setVideoId(videoId);
    }

    /** Nothing to free: the stand-in holds no player resources. */
    public void release() {
    }
}
