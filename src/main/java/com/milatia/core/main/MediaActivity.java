/*
 * Shows the media-sharing menu for the TV held by the shared communicator and hands picked images,
 * videos or music to fragments that play them through a DLNA renderer. onCreate first makes sure a
 * TV exists, restoring one from saved state or falling back to the search screen, then builds the
 * buttons and starts a renderer controller whose device callbacks match renderers to the TV's IP
 * address. Image and video picks go through the storage permission check, the system picker and
 * onActivityResult, which sets a flag that onResume turns into a fragment transaction. The
 * selected device and the controller are static, so they are shared beyond this instance and reset
 * in onDestroy.
 */
package com.milatia.core.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatia.core.dlna.ImageVideoFragment;
import com.milatia.core.dlna.MusicPlayerFragment;
import com.vestel.http.MediaServerServiceImpl;
import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.DemoTV;
import com.vestel.supertvcommunicator.TV;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;
import com.vestel.vsdlna.VSDevice;
import com.vestel.vsdlna.VSRendererController;
import com.vestel.vsdlna.VSRendererControllerListener;
import com.vestel.vsdlna.VSRendererStatusListener;

import java.io.IOException;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;

public class MediaActivity extends Activity implements VSRendererControllerListener, VSRendererStatusListener {
	
	private static final String TAG = MediaActivity.class.getSimpleName();
    private static final int PERMISSION_STORAGE = 1;
    /**
     * Set by deviceAdded when a renderer's host equals the TV's IP, and cleared by deviceRemoved
     * or onDestroy; null means no matching renderer has been seen.
     */
    public static VSDevice selectedDevice;
    /**
     * Created in onCreate and recreated by refresh; onDestroy destroys it but the static reference
     * keeps its last value.
     */
    public static VSRendererController rendererController;
    public String macAdressTV = null;
    /**
     * Compared, ignoring case, with each renderer's descriptor host to decide whether that
     * renderer is the chosen TV.
     */
    protected String IPAddressTV = null;

	public VSSuperTVCommunicator tvCommunicator = VSSuperTVCommunicator.getInstance();

    private TextView milaTiaMediaShareTextView;
    private int milaTiaMediaShareTextViewRatio;
    private ImageView audiosButton;
    private ImageView videosButton;
    private ImageView imagesButton;
    private Intent data;
    /**
     * Lets the anonymous click listener pass this activity to requestPermissions.
     */
    private MediaActivity self = this;
    private FragmentTransaction fragmentTransaction;
    private MusicPlayerFragment musicsFragment;
    public ImageVideoFragment imageVideoFragment;
    /**
     * Set by onActivityResult after a successful pick and consumed once by onResume.
     */
    private boolean showImageVideoFragment = false;
    

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Text size is 8% of the display height scaled by 22/64, all in integer math; for a
        // 1920-pixel height this gives 8*1920/100 = 153, then 153*22/64 = 52 sp.
        milaTiaMediaShareTextViewRatio = 8*display.getHeight()/100;
        milaTiaMediaShareTextViewRatio = milaTiaMediaShareTextViewRatio*22/64;
        
        // With no TV in the shared communicator, one is rebuilt from the saved bundle before any
        // layout is set.
        if (this.tvCommunicator.getTV() == null) {
            Log.d("TAG","tv is null in MediaActivity");
        	TV tv = recoverTV(savedInstanceState);
			this.tvCommunicator.setTV(tv);
			this.tvCommunicator.init(this);
        	// recoverTV returns null only when rebuilding from the saved response throws, so the
        	// user is sent back to the search screen; returning here skips setContentView and the
        	// controller setup.
        	if (this.tvCommunicator.getTV() == null) {
        		Intent searchActivity = new Intent(this, SearchActivity.class);
        		searchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(searchActivity);	
        		finish();
        		return;
        	}
        }
        
        // Only a demo TV fills in the DLNA-format MAC address; for a real TV the field stays null.
        if (this.tvCommunicator.getTV() instanceof DemoTV) {
        	this.macAdressTV = this.tvCommunicator.getTV().getMacAddressDLNAFormat();
        }
        this.IPAddressTV = this.tvCommunicator.getTV().getIpAddress();
        
        setContentView(R.layout.activity_media);
        milaTiaMediaShareTextView = findViewById(R.id.milaTiaMediaShareTextView);
        milaTiaMediaShareTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, milaTiaMediaShareTextViewRatio);
        
        imagesButton = findViewById(R.id.images);
        imagesButton.setOnClickListener(mediaClickListener);
        videosButton = findViewById(R.id.videos);
        videosButton.setOnClickListener(mediaClickListener);
        audiosButton = findViewById(R.id.audios);
        audiosButton.setOnClickListener(mediaClickListener);
        
        musicsFragment = new MusicPlayerFragment();
        imageVideoFragment = new ImageVideoFragment();
        
        // The activity is registered for both device events and status callbacks before the
        // controller starts.
        rendererController = new VSRendererController(this);
        rendererController.setEventListener(this);
        rendererController.setStatusListener(this);
        rendererController.start();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The fragment is shown here rather than in onActivityResult, which runs before onResume;
    	// the flag is cleared first so it opens once per pick, and the back stack entry lets Back
    	// return to the menu.
    	if (showImageVideoFragment) {
    		showImageVideoFragment = false;
    		fragmentTransaction = getFragmentManager().beginTransaction();
    		fragmentTransaction.replace(R.id.mediaLayout, imageVideoFragment);
    		fragmentTransaction.addToBackStack(null);
    		fragmentTransaction.commit();
    	}
    }
    
    // Asks for storage access first; the button id is used as the request code
    private View.OnClickListener mediaClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			Log.d(TAG, "onClick");
			// Below Android 6.0 permissions are granted at install, so the click goes straight to
			// mediaButtonClick.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    			ActivityCompat.requestPermissions(self, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE }, v.getId());
			}
			else {
				mediaButtonClick(v);
			}
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {	
		// These two keys are the ones recoverTV reads back to rebuild the TV after the activity is
		// recreated.
		outState.putString("RAW_TV_INFO_STRING", tvCommunicator.getTV().getRawStringResponse());
		outState.putString("TV_IP_ADDRESS", tvCommunicator.getTV().getIpAddress());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds a TV from the saved raw response and IP when the bundle has them; with no bundle or
	 * no saved response it returns a DemoTV, and if building from the response throws IOException
	 * it returns null.
	 */
	private TV recoverTV(Bundle savedInstanceState) {
		TV tv = null;
		 try {
			 Log.d(TAG,"Creating tv from bundle");

			 if (savedInstanceState != null) {
				 if (savedInstanceState.getString("RAW_TV_INFO_STRING") != null) {
					 tv =  this.tvCommunicator.createTVFromResponse(savedInstanceState.getString("RAW_TV_INFO_STRING"), savedInstanceState.getString("TV_IP_ADDRESS"));

				 } else {
					 tv =  new DemoTV();
				 }
			 } else {
				 tv =  new DemoTV();
			 }
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "TV is old version. Could not get port.");
		}
		return tv;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// The request code is the id of the button that asked, so that button's action is replayed
    	// only when the first result is a grant; a denial or an empty result array does nothing.
    	if (requestCode == imagesButton.getId()) {
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mediaButtonClick(imagesButton);
    		}
        }
        else if (requestCode == audiosButton.getId()) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mediaButtonClick(audiosButton);
    		}
        }
        else if (requestCode == videosButton.getId()) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mediaButtonClick(videosButton);
    		}
        }
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult requestCode = " + requestCode);    	
        // data is stored for every result, including failures and other request codes, so getData
        // returns the latest result even when it is null.
        this.data = data;
        // Request code 1 is the one the image and video pickers use; only a successful pick that
        // carries data queues the fragment for onResume.
        if( requestCode==1 && resultCode==Activity.RESULT_OK){
        	if (data != null) {
        		showImageVideoFragment = true;
        		Log.d("AddViewInner", "MediaActivity onActivityResult");
        	}
        }
    }
    
    public Intent getData(){
    	return data;
    }
    
    public void setData(Intent _data){
    	data = _data;
    }
    
	public void mediaButtonClick(View v) {
		// Buttons are matched by identity, so only the three views from onCreate act; any other
		// view is ignored.
		if (v == imagesButton) {
			// The static mime type is read by ImageVideoFragment to know which kind was picked,
			// and the media server service is stopped before the picker opens.
			ImageVideoFragment.galleryMimeType = "image";
			stopService(new Intent(this, MediaServerServiceImpl.class));
			Intent intent = new Intent(Intent.ACTION_PICK, 
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
			intent.setType("image/*"); 
			startActivityForResult(intent, 1);
		} else if (v == audiosButton) {
			// Music needs no picker, so its fragment is shown at once and added to the back stack.
			fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.mediaLayout, musicsFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else if (v == videosButton) {
			ImageVideoFragment.galleryMimeType = "video";
			stopService(new Intent(this, MediaServerServiceImpl.class));
			Intent intent = new Intent(Intent.ACTION_PICK, 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
			intent.setType("video/*"); 
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * ctx must be an Activity, since it is cast for runOnUiThread and isFinishing; a null context
	 * only logs. The dialog is built on the UI thread and skipped while the activity is finishing,
	 * and its OK handler is empty, so pressing it only closes the dialog.
	 */
	public void showAlertDialogWithoutBackPressed(final Context ctx, final String title, final String explanation) {
		if (ctx == null) {
			Log.d(TAG, "Context is null. Alert not shown.");
		}
		else {
			((Activity)ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!((Activity) ctx).isFinishing())
					{
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(title)
					.setMessage(explanation)
					.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override		
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
				}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The playlist is static on MusicPlayerFragment, so it is cleared here or it would carry
		// over to the next visit.
		MusicPlayerFragment.selectedPlayList.clear();
		Log.d(TAG, "onDestroy");
		// The media server, the renderer controller and the selected device are torn down
		// together; rendererController itself is not set to null.
		stopService(new Intent(this, MediaServerServiceImpl.class));
		if (rendererController != null) {
			rendererController.destroy();
		}
		selectedDevice = null;
	}
	
	public void refresh() {
		Log.d(TAG, "refresh");
        // Expects the controller created in onCreate; the old one is destroyed before a new one is
        // built and registered the same way.
        rendererController.destroy();
        rendererController = new VSRendererController(this);
        rendererController.setEventListener(this);
        rendererController.setStatusListener(this);
        rendererController.start();
    }

	/**
	 * The volume, transport-action and status callbacks in this class are required by the listener
	 * interfaces and do nothing here.
	 */
	@Override
	public void volumeChanged() {
	}

	@Override
	public void deviceRemoved(final VSDevice device) {
		// The check is posted to the UI thread, where deviceAdded also changes the static
		// selectedDevice.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The identity is cast to RemoteDeviceIdentity to reach the descriptor URL, whose
				// host is compared with the TV's IP, ignoring case.
				RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) device.getDevice().getIdentity();
				String IPAddressDLNA = rdi.getDescriptorURL().getHost();              

				if (IPAddressDLNA == null) {
					Log.d(TAG, "IPAddressDLNA NULL");
					return;
				}
				
				if (IPAddressTV == null) {
					Log.d(TAG, "IPAddressTV NULL");
					return;
				}

				if (IPAddressTV.equalsIgnoreCase(IPAddressDLNA)) {
					// Only the renderer at the TV's address clears the selection; removing any
					// other device leaves it unchanged.
					MediaActivity.selectedDevice = null;
					Log.d(TAG,"removed DEVICE-IP:"+IPAddressDLNA);                 			
				}
			}});
	}

	@Override
	public void deviceAdded(final VSDevice device) {
		Log.d(TAG, "MAC A Device is added!");		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) device.getDevice().getIdentity();
				String IPAddressDLNA = rdi.getDescriptorURL().getHost();              

				if (IPAddressDLNA == null) {
					Log.d(TAG, "IPAddressDLNA NULL");
					return;
				}
				
				if (IPAddressTV == null) {
					Log.d(TAG, "IPAddressTV NULL");
					return;
				}
				// On a host match the device becomes the selected renderer and the controller is
				// pointed at it; with no controller the device is still stored but not configured.
				if (IPAddressTV.equalsIgnoreCase(IPAddressDLNA)) {
					MediaActivity.selectedDevice = device;

					if (MediaActivity.rendererController == null) {
						Log.d(TAG, "RENDERER CONTROLLER NULL");
					}
					if (MediaActivity.rendererController != null) {
						MediaActivity.rendererController.configureSelectedRenderer(MediaActivity.selectedDevice);
						Log.d(TAG,"DLNA conected to tv-IPAddressDLNA:"+IPAddressDLNA);
					}
				}
			}});
	}

	@Override
	public void setAVTransportActionPerformed() {
	}

	@Override
	public void playActionPerformed() {
	}

	@Override
	public void pauseActionPerformed() {
	}

	@Override
	public void stopActionPerformed() {
	}

	@Override
	public void muteActionPerformed() {
	}

	@Override
	public void seekActionPerformed() {
	}

	@Override
	public void getPositionInfoActionPerformed() {
		
	}

	@Override
	public void currentVolumeReceived(int volume) {
		
	}

	@Override
	public void actionFailed(ActionInvocation actionInvocation,
			UpnpResponse operation, String defaultMsg) {
		
	}

	@Override
	public void statusChanged(String message) {
		
	}

	@Override
	public void transitioningState() {
		
	}
	
}
