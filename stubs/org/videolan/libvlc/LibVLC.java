/*
 * Plain stand-in for the VLC player library: its native code can't run here. It decodes nothing;
 * it logs the options it is given.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class LibVLC {

    static final String TAG = "LibVLC";

    public LibVLC(Context context, ArrayList<String> options) {
        Log.d(TAG, "options: " + options);
    }

    public void release() {
        Log.d(TAG, "released");
    }
}
