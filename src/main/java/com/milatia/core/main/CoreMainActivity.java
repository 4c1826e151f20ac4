package com.milatia.core.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milatia.core.fragment.FollowmeTVFragment;
import com.milatia.core.slidingdrawer.SlidingDrawerHandle;
import com.vestel.milatia.R;

/**
 * Main screen, opened once a TV is chosen: Follow TV under the sliding drawer, whose content
 * leads to the media screen.
 */
public class CoreMainActivity extends Activity {

	private SlidingDrawerHandle slidingDrawerHandle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_core_main);
		// Made before the fragment's view, which takes it in onCreateView.
		slidingDrawerHandle = new SlidingDrawerHandle(findViewById(R.id.slidingDrawer));
		findViewById(R.id.mediaShareButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CoreMainActivity.this, MediaActivity.class));
			}
		});
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.fragmentContainer, new FollowmeTVFragment()).commit();
		}
	}

	public SlidingDrawerHandle getSlidingDrawerHandle() {
		return slidingDrawerHandle;
	}
}
