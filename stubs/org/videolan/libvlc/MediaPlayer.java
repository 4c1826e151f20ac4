/*
 * Plain stand-in for the VLC player library's MediaPlayer: its native code can't run here. It
 * plays nothing and logs what it is asked to play, so a run shows the stream that reached it.
 */
package org.videolan.libvlc;

import android.util.Log;
import android.view.SurfaceView;

public class MediaPlayer {

    private final IVLCVout vout = new IVLCVout() {
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        }

        public void detachViews() {
        }

        public void setWindowSize(int width, int height) {
            Log.d(LibVLC.TAG, "window size " + width + "x" + height);
        }
    };
    private Media media;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void play() {
        Log.d(LibVLC.TAG, "playing " + media.uri);
    }

    public void stop() {
        Log.d(LibVLC.TAG, "stopped");
    }

    public void release() {
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    /** Nothing is decoded, so there is no track. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }
}
