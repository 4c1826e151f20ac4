/*
 * Lists the TVs found by the shared communicator's discovery, lets the user pick one and then
 * opens CoreMainActivity with that TV set on the communicator. Discovery starts in onResume and
 * stops in onPause, when a TV is picked, and when the saved TV is found again; the detection
 * callbacks fill the adapter built over tvList. A TV saved earlier is shown at the top and, with
 * the auto-connection preference on, opened as soon as discovery reports its MAC address.
 * isAutoConnectionOn, previousTV and savedTV are shared by the lifecycle methods, the click
 * listeners and the detection callbacks.
 */
package com.milatia.core.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.milatia.core.ui.TVListAdapter;
import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.DemoTV;
import com.vestel.supertvcommunicator.TV;
import com.vestel.supertvcommunicator.TVDetectionListener;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import java.util.ArrayList;
import java.util.Locale;

public class SearchActivity extends Activity implements TVDetectionListener 
{   
	protected TV selectedTV;
	protected Intent intent;
	private TVListAdapter myAdapter;
	private ProgressBar refreshProgressBar;
	private AlertDialog.Builder builder;
	private ListView tvListView;
	private final String TAG = "SearchActivity";
	private AlertDialog wifiConnectionAlertDialog;
	/**
	 * Read from autoconnection_pref (default true), turned off by a refresh and, in onResume, once
	 * a TV has been picked, so the saved TV is then neither pre-listed nor auto-opened.
	 */
	private boolean isAutoConnectionOn;

	private	ArrayList<TV> tvList = new ArrayList<TV>();
	/**
	 * The TV last picked or auto-connected; when discovery finds it again it is marked selected.
	 */
	protected TV previousTV = null;
	protected TV savedTV = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		System.out.println("SearchActivity onCreate");
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_search_with_demo);
		refreshProgressBar = findViewById(R.id.refreshProgressBar);
		
		tvListView = findViewById(R.id.tvSearchList);
		tvListView.setOnItemClickListener(listViewClickListener);

		myAdapter = new TVListAdapter(tvList, this);		
		tvListView.setAdapter(myAdapter);

		findViewById(R.id.refreshButton).setOnClickListener(this.buttonListener);
		findViewById(R.id.demoButton).setOnClickListener(this.buttonListener);

		// This no-TV dialog is built once and shown only by onTvDetectionStopped after a timeout
		// with an empty list.
		builder = new AlertDialog.Builder(this);
		builder.setMessage(SearchActivity.this.getString(R.string.no_tv))
		.setCancelable(false)
		
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// Called during onCreate, so the demo button and its side bars leave the layout at once;
		// later calls find no views and return early.
		removeDemoButton();

		if (!VSSuperTVCommunicator.getInstance().checkReachability()) {
			showAlertDialog(R.string.message_wifiError,R.string.connectionProblem);
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("SearchActivity onResume");
		checkSystemPreference();
		// After a TV has been picked in this activity, auto-connection stays off on return, so the
		// saved TV is not re-listed or reopened.
		if (previousTV != null)
			isAutoConnectionOn = false;
		if (VSSuperTVCommunicator.getSavedTV(this)!=null && isAutoConnectionOn){
			displaySavedTV();
		}
		VSSuperTVCommunicator.getInstance().init(this);
		VSSuperTVCommunicator.getInstance().setTVDetectionListener(this);
		VSSuperTVCommunicator.getInstance().startDetectTVs();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("SearchActivity onPause");
		// Detection stops whenever the screen leaves the foreground and is restarted by onResume.
		VSSuperTVCommunicator.getInstance().stopDetectTvs(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("SearchActivity onDestroy");
	}
	
		
	private void displaySavedTV() {
		savedTV = VSSuperTVCommunicator.getSavedTV(this);
		// The saved TV takes slot 0, which is why onTVFound inserts the previous TV at slot 1 in
		// that case.
		myAdapter.addAtPosition(savedTV, 0);
		myAdapter.notifyDataSetChanged();
		removeDemoButton();
		
	}
	
	private void removeDemoButton() {
		View demoButton = findViewById(R.id.demoButton);
		View refreshBarLeft = findViewById(R.id.refreshBarLeft);
		View refreshBarRight = findViewById(R.id.refreshBarRight);
		LinearLayout refreshBar = findViewById(R.id.refreshBar);
		// If any of the four views is missing, nothing is removed.
		if (demoButton == null || refreshBarLeft == null || refreshBarRight == null || refreshBar == null)
			return;

		((ViewGroup) demoButton.getParent()).removeView(demoButton);
		((ViewGroup) refreshBarLeft.getParent()).removeView(refreshBarLeft);
		((ViewGroup) refreshBarRight.getParent()).removeView(refreshBarRight);

		refreshBar.setBackgroundResource(R.drawable.tv_select_refresh_bar);
		refreshBar.setGravity(Gravity.CENTER);
	}

	private ListView.OnItemClickListener listViewClickListener = new ListView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {			
			// Every TV in tvList is deselected before the new pick is marked.
			for (TV tv : tvList) {
				tv.setSelected(false);			
			}
			// Without reachability the pick is not recorded; only the Wi-Fi dialog is shown.
			if (!VSSuperTVCommunicator.getInstance().checkReachability()) {
				showAlertDialog(R.string.message_wifiError, R.string.connectionProblem);
				return;
			}
			selectedTV=(TV) myAdapter.getItem(position);
			selectedTV.setSelected(true);
			previousTV=(TV) myAdapter.getItem(position);
			myAdapter.notifyDataSetChanged();
			VSSuperTVCommunicator.getInstance().stopDetectTvs(false);
			
			final Intent intent = new Intent(SearchActivity.this, CoreMainActivity.class);

			// An incompatible TV only gets an information dialog; nothing is set on the
			// communicator and no screen opens.
			if (!(selectedTV.isMilaTiaCompatible())) {
				new AlertDialog.Builder(SearchActivity.this)
				.setMessage(R.string.select_not_compatible_tv)
				.setCancelable(false)
				.setTitle(R.string.select_not_compatible_tv_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
			}
			// TV is milaTiaCompatible
			else {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
				isAutoConnectionOn = preferences.getBoolean("autoconnection_pref", true);

				// With auto-connection on, the user chooses whether to save the TV; both answers
				// set it on the communicator and open CoreMainActivity, but only Yes stores it for
				// later auto-connection.
				if (VSSuperTVCommunicator.getInstance().checkReachability() && isAutoConnectionOn) {
					AlertDialog myDialog = new AlertDialog.Builder(SearchActivity.this).create();
					myDialog.setTitle(R.string.connect_to_tv);
					myDialog.setMessage(SearchActivity.this.getString(R.string.alert_same_tv));
					myDialog.setButton(SearchActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							selectedTV.saveTV(SearchActivity.this);
							VSSuperTVCommunicator.getInstance().setTV(selectedTV);
							startActivityForResult(intent, 0);
						}
					});  			  
					myDialog.setButton2(SearchActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							VSSuperTVCommunicator.getInstance().setTV(selectedTV);
							startActivityForResult(intent, 0);
						}
					});		
					myDialog.show();
				} else {
					VSSuperTVCommunicator.getInstance().setTV(selectedTV);
					// Without the dialog the main screen opens when the network is reachable or
					// the TV is not marked online; otherwise the TV is set but nothing opens.
					if (VSSuperTVCommunicator.getInstance().checkReachability() || !selectedTV.isOnline()) {
						startActivityForResult(intent, 0);
					}
				}
			}			
		} 
	};

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = v.getId();
			// Demo mode uses a DemoTV and starts the main screen without asking for a result.
			if (i == R.id.demoButton) {
				VSSuperTVCommunicator.getInstance().stopDetectTvs(false);
				selectedTV = new DemoTV();
				VSSuperTVCommunicator.getInstance().setTV(selectedTV);
				final Intent demoModeIntent = new Intent(SearchActivity.this, CoreMainActivity.class);
				startActivity(demoModeIntent);

			} else if (i == R.id.refreshButton) {
				// A refresh turns auto-connection off for the rest of this visit and restarts
				// discovery from scratch.
				isAutoConnectionOn = false;
				VSSuperTVCommunicator.getInstance().stopDetectTvs(false);
				VSSuperTVCommunicator.getInstance().startDetectTVs();
				if (!VSSuperTVCommunicator.getInstance().checkReachability()) {
					showAlertDialog(R.string.message_wifiError, R.string.connectionProblem);
				}

			}
		}};

		@Override
		public void onTvDetectionStopped(boolean hasTimedOut) {
			refreshProgressBar.setVisibility(RelativeLayout.INVISIBLE);
			// The no-TV dialog appears only when discovery timed out and tvList is empty; any
			// other stop just hides the spinner.
			if (hasTimedOut && tvList.size() == 0) {
				builder.show();
			}
		}

		@Override
		public void onTvDetectionStarted() {
			// Each detection run starts from an empty list, re-adding the saved TV at the top when
			// auto-connection is on.
			myAdapter.clearItemList();
			if (VSSuperTVCommunicator.getSavedTV(this)!=null && isAutoConnectionOn) {								
				displaySavedTV();	
			}
			refreshProgressBar.setVisibility(RelativeLayout.VISIBLE);
		}

		@Override
		public int onTVFound(TV tv) {	
			// The first two comparisons are between fixed strings, so whether a TV is listed rests
			// on its name containing the literal, compared in upper case with the English locale.
			if ("polaroid".equalsIgnoreCase("vestel") || "polaroid".equalsIgnoreCase("generic") ||
							tv.getName().toUpperCase(Locale.ENGLISH).contains("polaroid".toUpperCase(Locale.ENGLISH))
							) {
				String macAddress = tv.getMacAddress();
				
					int position = 0;
					// A rediscovered previous pick is marked selected and inserted at slot 0, or
					// at slot 1 when the saved TV already holds slot 0.
					if (previousTV != null && previousTV.getMacAddress().equalsIgnoreCase(macAddress)) {
						tv.setSelected(true);
						if (savedTV != null && isAutoConnectionOn)
							position = 1;
						myAdapter.addAtPosition(tv, position);

					}
					// A TV whose MAC exactly matches the saved one refreshes the saved entry and
					// is stored again as online with auto-connect; since auto-connection is on in
					// this branch, it then stops discovery and opens the main screen directly.
					if (savedTV != null && macAddress != null && savedTV.getMacAddress().equals(macAddress) && isAutoConnectionOn) {
						myAdapter.updateSavedTV(tv);
						tv.setOnline(true);
						tv.setAutoConnect(true);
						tv.saveTV(SearchActivity.this);
						savedTV = VSSuperTVCommunicator.getSavedTV(this);
						if (isAutoConnectionOn) {
							previousTV = tv;
							previousTV.setSelected(true);
							VSSuperTVCommunicator.getInstance().stopDetectTvs(false);								
							VSSuperTVCommunicator.getInstance().setTV(tv);
							final Intent intent = new Intent(SearchActivity.this, CoreMainActivity.class);
							startActivity(intent);
						}
					}
					// Every TV that passes the name filter is also appended to the adapter.
					myAdapter.add(tv);
					myAdapter.notifyDataSetChanged();
			}
			return 0;
		}

		public void checkSystemPreference() {
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The preference defaults to true when it has never been set.
			isAutoConnectionOn = preferences.getBoolean("autoconnection_pref", true);
		}
		
		/**
		 * Posted to the UI thread and built only once, so later calls show the message and title
		 * from the first call; every call here passes the same pair. It cannot be cancelled, is
		 * not shown again while visible, and its second button opens the Wi-Fi settings.
		 */
		private void showAlertDialog(final int message, final int messageTitle) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (wifiConnectionAlertDialog == null) {
						wifiConnectionAlertDialog = new AlertDialog.Builder(SearchActivity.this)
								.setMessage(message)
								.setCancelable(false)
								.setTitle(messageTitle)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								})
								.setNegativeButton(R.string.openWifi, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
									}
								})
								.create();
					}
					if (!wifiConnectionAlertDialog.isShowing())
						wifiConnectionAlertDialog.show();
				}});
		}
}
