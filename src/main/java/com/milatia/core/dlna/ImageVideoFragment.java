package com.milatia.core.dlna;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.milatia.core.main.MediaActivity;
import com.vestel.http.MediaServerServiceImpl;
import com.vestel.milatia.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the image or video picked in MediaActivity and has the TV's renderer play it.
 */
public class ImageVideoFragment extends Fragment {

	private static final String TAG = ImageVideoFragment.class.getSimpleName();
	/** "image" or "video": what MediaActivity picks next. */
	public static String galleryMimeType = "image";
	/** Serves the items in the order they are chosen, so the TV plays each in turn. */
	private static final ExecutorService serving = Executors.newSingleThreadExecutor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MediaActivity mediaActivity = (MediaActivity) getActivity();
		Uri uri = mediaActivity.getData().getData();
		View view;
		if ("video".equals(galleryMimeType)) {
			VideoView videoView = new VideoView(mediaActivity);
			videoView.setVideoURI(uri);
			view = videoView;
		} else {
			ImageView imageView = new ImageView(mediaActivity);
			try (InputStream image = mediaActivity.getContentResolver().openInputStream(uri)) {
				imageView.setImageBitmap(BitmapFactory.decodeStream(image));
			} catch (IOException e) {
				Log.d(TAG, "image not shown: " + e);
			}
			view = imageView;
		}
		// Covers the buttons until Back.
		view.setBackgroundColor(Color.BLACK);
		view.setClickable(true);
		playOnTV(mediaActivity, uri);
		return view;
	}

	/**
	 * Has the TV's renderer play uri, served by MediaServerServiceImpl. With no renderer found it
	 * tells the user and searches again.
	 */
	public static void playOnTV(final MediaActivity mediaActivity, final Uri uri) {
		if (MediaActivity.selectedDevice == null) {
			mediaActivity.showAlertDialogWithoutBackPressed(mediaActivity, mediaActivity.getString(R.string.no_renderer_title),
					mediaActivity.getString(R.string.no_renderer));
			mediaActivity.refresh();
			return;
		}
		final String tvAddress = mediaActivity.tvCommunicator.getTV().getIpAddress();
		serving.execute(new Runnable() {
			public void run() {
				try {
					String url = MediaServerServiceImpl.serve(mediaActivity, uri, tvAddress);
					Log.d(TAG, "playing " + url + " on the TV");
					MediaActivity.rendererController.setAVTransportURI(url);
					MediaActivity.rendererController.play();
				} catch (IOException e) {
					Log.d(TAG, "not served: " + e);
				}
			}
		});
	}
}
