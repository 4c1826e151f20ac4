/*
 * Lists every audio track in the media store by title and, on a tap, appends that track to the
 * shared selectedPlayList and passes it to ImageVideoFragment.playOnTV, which serves it to the
 * TV's renderer. One cursor fills titles and tracks side by side, so a row's position indexes both
 * lists.
 */
package com.milatia.core.dlna;

import android.app.Fragment;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.milatia.core.main.MediaActivity;

import java.util.ArrayList;

/**
 * Lists the phone's audio. A tapped track joins the play list and plays on the TV.
 */
public class MusicPlayerFragment extends Fragment {

	/** The tracks played on the TV while the media screen is open. */
	public static ArrayList<Uri> selectedPlayList = new ArrayList<Uri>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ArrayList<String> titles = new ArrayList<String>();
		// Parallel to titles: the uri at index i belongs to the row at position i, which the click
		// listener relies on.
		final ArrayList<Uri> tracks = new ArrayList<Uri>();
		// Sorted by title; a null cursor leaves both lists empty, so the screen shows an empty
		// list.
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID }, null, null, MediaStore.Audio.Media.TITLE);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				titles.add(cursor.getString(0));
				// The content uri is built from the row's _ID, column 1 of the projection.
				tracks.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(1)));
			}
			cursor.close();
		}
		ListView trackList = new ListView(getActivity());
		// Covers the buttons until Back.
		trackList.setBackgroundColor(Color.WHITE);
		trackList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap appends, so a track tapped twice is in the play list twice.
				selectedPlayList.add(tracks.get(position));
				ImageVideoFragment.playOnTV((MediaActivity) getActivity(), tracks.get(position));
			}
		});
		return trackList;
	}
}
