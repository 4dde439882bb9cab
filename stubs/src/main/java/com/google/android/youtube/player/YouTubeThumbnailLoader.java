// Stand-in for the YouTube Android Player API thumbnail loader: setVideo only records the id on
// its view.
package com.google.android.youtube.player;

public class YouTubeThumbnailLoader {

    private final YouTubeThumbnailView view;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setVideo(String videoId) {
        if (released) {
            throw new IllegalStateException("This loader has been released");
        }
        view.setVideoId(videoId);
    }

    /** May be called more than once. */
    public void release() {
        released = true;
    }
}
