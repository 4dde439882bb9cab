// Stand-in for the YouTube Android Player API initialization result. The stand-in view never
// fails, so nothing is ever handed out and no values are needed.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
