/*
 * Plays a live stream sent by the TV inside this fragment, using LibVLC on a SurfaceView. A tap on
 * the start button, or the auto_follow_tv preference when the TV is online, sends a
 * StartFollowTVCommand. Its response carries a stream URL; when that URL holds '|'-separated
 * parts, followTVURLSplitted cuts it down to the path and derives a 16-byte key from the other
 * four. playVideo builds the player with options that depend on that key, and onNewVideoLayout
 * with updateVideoSurfaces sizes the surface to the window. onPause, onDestroyView and
 * onFollowMeTVStopped release the player and send a StopFollowTVCommand, while the flags
 * isFollowTVActive, activityOnPause and activityClosed tie the button, dialogs and lifecycle
 * together.
 */
package com.milatia.core.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;

import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.slidingdrawer.SlidingDrawerHandle;
import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.BaseCommand;
import com.vestel.supertvcommunicator.MB100TV;
import com.vestel.supertvcommunicator.StartFollowTVCommand;
import com.vestel.supertvcommunicator.StatusListener;
import com.vestel.supertvcommunicator.StopFollowTVCommand;
import com.vestel.supertvcommunicator.TV;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class FollowmeTVFragment extends BaseFragment implements StatusListener, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Set by onPause so that onResume knows to show the start button again, since pausing ends
     * playback.
     */
    private boolean activityOnPause = false;
    /**
     * True between onPause and onResume; both showAlertDialog overloads check it so no dialog is
     * built for a paused screen.
     */
    public boolean activityClosed = false;
    /**
     * True once a start was requested or streaming runs; onPause only sends the stop command to
     * the TV when it is set.
     */
    public boolean isFollowTVActive = false;
    private boolean isAutoStartFollowTV;
    private Button startFollowTVButton;
    private View invisibleView;
    private View view;
    private SlidingDrawerHandle remoteHandle;
    /**
     * 16 key bytes filled by followTVURLSplitted and turned back into 32 hex characters by
     * playVideo, which splits them into two 16-character halves.
     */
    private byte[] key;
    private FrameLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface;
    private SurfaceView mSubtitlesSurface = null;
    private TextureView mVideoTexture = null;
    private View mVideoView;
    /**
     * Media location handed to LibVLC; holds only the first '|' part when the stream URL carries
     * key parts.
     */
    private String path = "";
    /**
     * Set from whether the stream URL contains '|'; chooses between the key options and
     * --grayscale in playVideo.
     */
    private boolean channelEncrypted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for TV status callbacks such as onFollowMeTVStopped.
        tvCommunicator.addStatusListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("FollowmeTVFragment onCreateView");
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        view = inflater.inflate(R.layout.fragment_follow_me, container, false);
        startFollowTVButton = view.findViewById(R.id.startfollowtv);
        invisibleView = view.findViewById(R.id.invisible);
        invisibleView.setOnClickListener(invisibleLayoutListener);
        startFollowTVButton.setOnClickListener(startFollowTVListener);
        remoteHandle = activity.getSlidingDrawerHandle();
        mVideoSurfaceFrame = view.findViewById(R.id.video_surface_frame);
        ViewStub stub = view.findViewById(R.id.surface_stub);
        // The stub is replaced by a SurfaceView, and mVideoView points to it so
        // updateVideoSurfaces can resize it.
        mVideoSurface = (SurfaceView) stub.inflate();
        mVideoView = mVideoSurface;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Auto-start is only read from preferences when the TV is online; offline it is forced off
        // so no command is sent.
        if (!tvCommunicator.getTV().isOnline()) {
            isAutoStartFollowTV = false;
        } else {
            isAutoStartFollowTV = preferences.getBoolean("auto_follow_tv", false);
        }

        // With auto-start the button is hidden and the start command goes out at once; otherwise
        // the button is left visible for a manual start. isShown reads the current visibility,
        // while followTVButtonShow changes it later on the UI thread.
        if (isAutoStartFollowTV) {
            activityOnPause = false;
            if (startFollowTVButton.isShown()) {
                followTVButtonShow(false);
                isFollowTVActive = true;
            }
            configureStartFollowTV();
        } else {
            if (!startFollowTVButton.isShown()) {
                followTVButtonShow(true);
                isFollowTVActive = false;
            }
        }
        currFragment = this;
        return view;
    }

    /**
     * Handling app life cycle.
     **/
    @Override
    public void onResume() {
        super.onResume();
        activityClosed = false;
        // Pausing stopped playback, so the button comes back for a new start.
        if (activityOnPause) {
            followTVButtonShow(true);
            activityOnPause = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The TV is only told to stop when a start was requested; the player is released in any
        // case.
        if (isFollowTVActive) {
            stopFollowTVOnTV();
        }
        stopPlayer();
        isFollowTVActive = false;
        activityOnPause = true;
        activityClosed = true;
        // playVideo disables the sliding drawer handle while video plays; it is enabled again here
        // so the drawer works after returning.
        if (!remoteHandle.isEnabled()) {
            remoteHandle.setEnable();
        }
    }

    @Override
    public void onDestroyView() {
        // Sends the stop command whether or not a stream was active, and releases the player
        // before the views go.
        stopFollowTVOnTV();
        stopPlayer();
        super.onDestroyView();
    }

    /**
     * key hex to int convert to bit wise.
     **/
    public String bitwiseOperations(String keyPart) {

        // Rotates a 32-bit key part written in hex right by 2 bits and returns it as 8 lower-case
        // hex digits. The input is expected to have an even number of hex digits, at most 8; they
        // fill the bytes from the first, and ByteBuffer.getInt reads them big-endian. Example:
        // "00000007" gives 7, shifted right by 2 it is 1, the low bits 3 move to the top as
        // 0xC0000000, so the result is "c0000001".
        byte[] keyArray = new byte[4];
        String subString = "";
        for (int j = 0; j < keyPart.length(); j += 2) {
            subString = keyPart.substring(j, j + 2);
            keyArray[j / 2] = (byte) Integer.parseInt(subString, 16);
        }
        ByteBuffer bb = ByteBuffer.wrap(keyArray);
        int keyInt = bb.getInt();
        // rotate the 32-bit value right by 2 bits
        int changedKey = keyInt >> 2 & 0x3FFFFFFF | (keyInt & 3) << 30;
        // toHexString drops leading zeros, so the switch pads to exactly 8 digits; e.g. 0x00ABCDEF
        // gives "abcdef" and becomes "00abcdef". Keeping 8 digits per part is what lets the four
        // parts join to 32 digits in followTVURLSplitted.
        String changedString = Integer.toHexString(changedKey);
        switch (changedString.length()) {
            case 0:
                changedString = "00000000";
                break;
            case 1:
                changedString = "0000000" + changedString;
                break;
            case 2:
                changedString = "000000" + changedString;
                break;
            case 3:
                changedString = "00000" + changedString;
                break;
            case 4:
                changedString = "0000" + changedString;
                break;
            case 5:
                changedString = "000" + changedString;
                break;
            case 6:
                changedString = "00" + changedString;
                break;
            case 7:
                changedString = "0" + changedString;
                break;
        }
        return changedString;
    }

    /**
     * streamUrl splitting.
     **/
    public void followTVURLSplitted(String url) {
        // Expects url as path|p1|p2|p3|p4. The key is the rotated parts in the order p4, p2, p3,
        // p1, giving 32 hex digits that are read two at a time into the 16 key bytes. With any
        // other number of parts only path is set and key is left as newly allocated.
        key = new byte[16];
        String[] followTVParts;
        followTVParts = url.split("\\|");
        // path keeps only the text before the first '|', which playVideo hands to LibVLC.
        path = followTVParts[0];
        String subString = "";
        if (followTVParts.length == 5) {
            String bitwiseKey = bitwiseOperations(followTVParts[4]) + bitwiseOperations(followTVParts[2]) + bitwiseOperations(followTVParts[3])
                    + bitwiseOperations(followTVParts[1]);
            for (int j = 0; j < bitwiseKey.length(); j += 2) {
                subString = bitwiseKey.substring(j, j + 2);
                key[j / 2] = (byte) Integer.parseInt(subString, 16);
            }
        }
    }

    /**
     * @param bytes bytes converted to an upper-case hex string
     **/
    public String toHex(byte[] bytes) {
        // Each byte becomes two upper-case digits, so 16 key bytes give the 32 characters
        // playVideo splits in halves; for a byte the format adds 256 to negative values, so (byte)
        // 0xC0 prints as "C0".
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append(String.format("%02X", b));
        }
        return stringBuilder.toString();
    }

    /**************
     ======================================== start FollowMeTV ========================================
     *******************/

    /**
     * Configure StartFollowTV.
     **/
    public void configureStartFollowTV() {
        // Sends the start request; the anonymous command handles its reply or a transport failure.
        System.out.println("configureStartFollowTV");
        StartFollowTVCommand startFollowTVCommand = new StartFollowTVCommand() {
            @Override
            protected void onResponseReady(StartFollowTVResponse response) {
                // Three outcomes: a stream URL starts playback, a response without a URL maps its
                // errorStatus to a message, and no response shows the generic start error.
                if (response != null) {
                    path = response.streamUrl;
                    if (path != null) {
                        // A '|' in the URL marks key parts; channelEncrypted must be set before
                        // playVideo, which reads it to pick the decryption options.
                        channelEncrypted = path.contains("|");
                        if (channelEncrypted) {
                            followTVURLSplitted(path);
                        }
                        playVideo();
                        // A player that failed to start is released by playVideo, which shows the
                        // error and keeps the button.
                        if (mMediaPlayer != null && startFollowTVButton.isShown()) {
                            followTVButtonShow(false);
                            isFollowTVActive = true;
                        }
                    } else {
                        followTVStatusHandle(response.errorStatus);
                    }
                } else {
                    errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error, false);
                }
            }

            // A transport failure shows the generic start error, like a null response.
            @Override
            public void onFailure(BaseCommand.StatusCode statusCode) {
                errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error, false);
            }
        };
        startFollowTVCommand.sendToTV();
    }

    /**
     * Stop FollowMeTV commands are sent to TV.
     **/
    public void stopFollowTVOnTV() {
        // Failures of the stop request are ignored; callers carry on as if it was sent.
        StopFollowTVCommand stopFollowTVCommand = new StopFollowTVCommand() {
            @Override
            public void onFailure(BaseCommand.StatusCode statusCode) {

            }
        };
        stopFollowTVCommand.sendToTV();
    }

    /************************************ end FollowMeTV ************************************************/

    /**
     * Sets visibility start FollowMeTV button.
     **/
    public void followTVButtonShow(final boolean isShown) {
        // Posted to the UI thread so callers on any thread can use it; the change takes effect
        // only when the runnable runs.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The background is reset on every call, for hiding as well as showing.
                startFollowTVButton.setBackgroundResource(R.drawable.start_follow_tv_on);
                if (isShown == true) {
                    startFollowTVButton.setClickable(true);
                    startFollowTVButton.setVisibility(View.VISIBLE);
                } else {
                    startFollowTVButton.setVisibility(View.INVISIBLE);
                    startFollowTVButton.setClickable(false);
                }
            }
        });
    }

    /**
     * Error scripts when lets FollowTV to fail to start with some reason.
     **/
    public void errorScripts(int title, int messageId, boolean stopFollowTV) {
        // stopFollowTV is true only when the TV side must also be told to stop: only playVideo,
        // after the TV started streaming, passes true. The button is made clickable again for a retry.
        showAlertDialog(title, messageId, 1);
        // Cleared so onPause does not send another stop for this failed start.
        isFollowTVActive = false;
        if (stopFollowTV) {
            stopFollowTVOnTV();
        }
        // If the button is still visible only its clickability is restored, as the start listener
        // turned it off.
        if (!startFollowTVButton.isShown()) {
            followTVButtonShow(true);
        } else {
            startFollowTVButton.setClickable(true);
        }
    }

    /**
     * Shows alert dialog for error.
     **/
    private void showAlertDialog(final int titleId, final int messageId, final int action) {
        // activityClosed is checked again inside the runnable because onPause may run between
        // posting and running it. Action 0 would make OK also go back; every caller in this class
        // passes 1, so OK only closes the dialog.
        if (activityClosed == false) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId)
                            .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (action == 0) {
                                        activity.onBackPressed();
                                    }
                                }
                            });
                    if (activityClosed == false)
                        dialogBuilder.show();
                }
            });
        }
    }

    /**
     * Shows alert dialog for error.
     **/
    private void showAlertDialog(final int titleId, final String message, final int action) {
        // Same as the resource-id overload, but for a message already formatted, as the
        // custom-channel warning needs.
        if (activityClosed == false) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity).setTitle(titleId).setMessage(message)
                            .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (action == 0) {
                                        activity.onBackPressed();
                                    }
                                }
                            });
                    if (activityClosed == false)
                        dialogBuilder.show();
                }
            });
        }
    }

    /**
     * Created per playback by playVideo and released by stopPlayer; a non-null mMediaPlayer is how
     * the rest of the class tells that playback is running.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Buffer size, visible size and sample aspect ratio reported by onNewVideoLayout; they stay 0
     * until the first report, which makes updateVideoSurfaces fall back to
     * changeMediaPlayerLayout.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    private static final boolean USE_SURFACE_VIEW = true;
    private static final boolean ENABLE_SUBTITLES = true;

    private static final String TAG = "JavaActivity";

    /**
     * Placement modes read by changeMediaPlayerLayout and updateVideoSurfaces.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Not reassigned in this class, so the video is placed by the SURFACE_BEST_FIT branches.
     */
    private static int CURRENT_SIZE = SURFACE_BEST_FIT;


    private static final String SAMPLE_URL = "http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v";
    /**
     * Handler bound to the thread that creates the fragment, used to run surface updates after
     * layout passes.
     */
    private final Handler mHandler = new Handler();

    /**
     * FollowMeTV start by clicking the start button.
     **/
    private View.OnClickListener startFollowTVListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Checks run in order: demo mode, a satellite channel list on a TV without RTSP over
            // HTTP, then offline; only when all pass is a start sent. The button is made
            // unclickable so a second tap cannot send another start before the reply; errorScripts
            // or onFollowMeTVStopped make it clickable again.
            if (tvCommunicator.getTV().isInDemoMode()) {
                showAlertDialog(R.string.start_followtv_error, R.string.not_start_follow_tv_demo_mode, 1);
            } else if (ChannelSourceHandler.usingSatelliteChannels && (!tvCommunicator.getTV().isRtspOverHttp())) // Check the channel list are customized or not
            {
                // The message format takes three strings naming the settings path the user is
                // pointed to.
                String message = String.format(getString(R.string.follow_me_tv_disabled_custom_channels),
                        getString(R.string.label_settings), getString(R.string.channel_source_menu_title),
                        getString(R.string.channel_source_tv));
                showAlertDialog(R.string.start_followtv_error, message, 1);
            } else if (!tvCommunicator.getTV().isOnline()) {
                showAlertDialog(R.string.start_followtv_error, R.string.start_followtv_offline_mode_error, 1);
            } else {
                isFollowTVActive = true;
                startFollowTVButton.setClickable(false);
                configureStartFollowTV();
            }
        }
    };

    /**
     * Clicking the middle of the screen closes the sliding menu or toggles it enabled/disabled.
     **/
    private View.OnClickListener invisibleLayoutListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Taps during the drawer animation are ignored; otherwise an open drawer is closed,
            // and a closed one has its handle toggled between enabled and disabled.
            if (remoteHandle.isAnimating()) {
                return;
            }
            if (remoteHandle.isOpen()) {
                remoteHandle.closeSlider();
            } else {
                if (remoteHandle.isEnabled()) {
                    remoteHandle.setDisable();
                } else {
                    remoteHandle.setEnable();
                }
            }
        }
    };
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;

    private void playVideo() {
        // Any earlier player is released first so only one LibVLC instance and player exist at a
        // time.
        stopPlayer();
        try {
            final ArrayList<String> args = new ArrayList<String>();
            args.add("-vvv");
            args.add("--aout=opensles");
            args.add("--rtsp-tcp");
            // RTSP runs over TCP on the port the TV reports.
            args.add("--rtsp-port=" + String.valueOf(VSSuperTVCommunicator.getInstance().getTV().getRtspPort()));
            // The 32 hex key digits are split: the first 16 go to --ts-csa2-ck, and the second 16
            // to --ts-csa-ck, except on an MB100TV, where that option gets "/decrypt" instead.
            // Streams without key parts get --grayscale.
            if (channelEncrypted) {
                String keyString = toHex(key);
                args.add("--ts-csa2-ck=" + keyString.subSequence(0, 16));
                if (VSSuperTVCommunicator.getInstance().getTV() instanceof MB100TV) {
                    args.add("--ts-csa-ck=/decrypt");
                } else {
                    args.add("--ts-csa-ck=" + keyString.subSequence(16, 32));
                }
            } else {
                args.add("--grayscale");
            }
            mLibVLC = new LibVLC(getActivity(), args);

            mMediaPlayer = new MediaPlayer(mLibVLC);

            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mVideoSurface);
            // Attaching with this fragment as listener routes video size changes to
            // onNewVideoLayout.
            vlcVout.attachViews(this);

            Media m = new Media(mLibVLC, Uri.parse(path));
            mMediaPlayer.setMedia(m);
            m.release();
            mMediaPlayer.play();

            // Layout changes of the frame post updateVideoSurfaces; removing a pending run first
            // collapses a burst of changes into one update. The listener is made once here and
            // removed and cleared again by stopPlayer.
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                    private final Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            updateVideoSurfaces();
                        }
                    };

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    }
                };
            }
            mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
            // The drawer handle stays disabled while video plays; onPause and onFollowMeTVStopped
            // enable it again.
            remoteHandle.setDisable();
        } catch (Exception e) {
            e.printStackTrace();
            // Partial setup is released, and errorScripts is told to stop the TV as well, since it
            // had already begun streaming; mMediaPlayer is then null, which configureStartFollowTV
            // reads as a failed start.
            stopPlayer();
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error, true);
        }
    }

    private void stopPlayer() {
        // The layout listener is removed first so no surface update runs for a player being torn
        // down; views are detached before release, and LibVLC is released last, after the player
        // built on it. With nothing playing the call does nothing.
        if (mMediaPlayer != null) {
            if (mOnLayoutChangeListener != null) {
                mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mLibVLC != null) {
            mLibVLC.release();
            mLibVLC = null;
        }
    }

    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using MediaPlayer API */
        if (mMediaPlayer == null) {
            return;
        }
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                if (vtrack == null) {
                    return;
                }
                // Video rotated by 90 degrees has its width and height swapped before fitting.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    // Example for fit screen: a 720x576 track with sar 16:15 is 768 wide; on
                    // 1920x1080 the display ratio 1.78 is at least 1.33, so the scale is 1920 /
                    // 768 = 2.5 and the video fills the width, overflowing the height.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    float ar = videoW / (float) videoH;
                    float dh = displayH;
                    float dw = displayW;
                    float dar = dw / dh;

                    float scale;
                    if (dar >= ar)
                        scale = dw / videoW; /* horizontal */
                    else
                        scale = dh / videoH; /* vertical */
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    mMediaPlayer.setScale(0);
                    // Fill stretches to the display's own ratio, written as "width:height", with
                    // the sides swapped for rotated video.
                    mMediaPlayer.setAspectRatio(!videoSwapped ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }
                break;
            }
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Resizes the video view and its frame to the window size according to CURRENT_SIZE.
     */
    private void updateVideoSurfaces() {
        if (mMediaPlayer == null)
            return;

        // The decor view size stands for the window; it is zero before the first layout, when
        // nothing can be placed.
        final int sw = getActivity().getWindow().getDecorView().getWidth();
        final int sh = getActivity().getWindow().getDecorView().getHeight();

        if (sw * sh == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoView.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        }

        // When the view still fills its parent, the player's own scaling is reset so the sizes set
        // below are not applied twice.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double dw = sw, dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // If the decor size disagrees with the reported orientation, width and height are swapped
        // so dw and dh follow the orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // Calculate the new surface size
        double vw, vh;
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            vh = mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
            vh = mVideoVisibleHeight;
        }

        final double ar = vw / vh;
        final double dar = dw / dh;

        // Example for best fit on a 1920x1080 window with a 640x480 visible picture and sar 1:1:
        // ar is 1.33 and dar 1.78, so the height stays 1080 and the width becomes 1440.
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
                if (dar >= ar)
                    dh = dw / ar; /* horizontal */
                else
                    dw = dh * ar; /* vertical */
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                if (dar < 16.0 / 9.0)
                    dh = dw / (16.0 / 9.0);
                else
                    dw = dh * (16.0 / 9.0);
                break;
            case SURFACE_4_3:
                if (dar < 4.0 / 3.0)
                    dh = dw / (4.0 / 3.0);
                else
                    dw = dh * (4.0 / 3.0);
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // Set display size
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mVideoView.setLayoutParams(lp);

        if (mSubtitlesSurface != null)
            mSubtitlesSurface.setLayoutParams(lp);

        // Set frame size (crop if necessary)
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mVideoView.invalidate();
        if (mSubtitlesSurface != null)
            mSubtitlesSurface.invalidate();
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Stores what the vout reports and places the surface again at once; updateVideoSurfaces
        // reads all six fields.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    @Override
    public void onFollowMeTVStopped() {
        // Runs when the TV reports the stream ended: playback is released, the stop command is
        // still sent, and the button and drawer handle come back for another start.
        stopPlayer();
        isFollowTVActive = false;
        stopFollowTVOnTV();
        if (!startFollowTVButton.isShown()) {
            followTVButtonShow(true);
        } else {
            startFollowTVButton.setClickable(true);
        }
        remoteHandle.setEnable();
    }

    /**
     * Error handlings.
     **/
    public void followTVStatusHandle(StartFollowTVCommand.StartFollowTVErrorStatus errorStatus) {
        // FOLLOWTV_STOPPED only releases the player, with no dialog; each other status listed here
        // shows its message without sending a stop, and a status not listed does nothing.
        // CHANNEL_HD and FOLLOW_TV_RTSP_HD_CONTENT share one message.
        if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.FOLLOWTV_STOPPED) {
            stopPlayer();
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.WEB_BROWSER_RUNNING) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_web, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.NO_USB_CONNECTED) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_no_usb, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.DVR_MODULE_ERROR) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_dvr_module, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.FOLLOWTV_DISABLED) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_follow_tv_disabled, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.DLNA_DISABLED) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_dlna_disabled, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.CHANNEL_ENCRYPTED) {
            errorScripts(R.string.follow_tv_error_title, R.string.not_start_encription, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.CHANNEL_HD) {
            errorScripts(R.string.follow_tv_error_title, R.string.not_support_HD_content, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.NO_USB_SPACE) {
            errorScripts(R.string.follow_tv_error_title, R.string.usb_no_space_error, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.USB_NEEDS_FORMAT) {
            errorScripts(R.string.follow_tv_error_title, R.string.usb_need_format_error, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.DUAL_VIEW_ACTIVE) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_dual_view, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.START_FAILED) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.ACTION_NOT_ALLOWED) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_action_not_allowed, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.RECORDING_ENCRYPTED) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_recording_encrypted, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.MEDIA_PLAYER_RUNNING) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_media_player_running, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.UNSUPPORTED_SOURCE) {
            errorScripts(R.string.follow_tv_error_title, R.string.start_follow_tv_error_unsupported_source, false);
        } else if (errorStatus == StartFollowTVCommand.StartFollowTVErrorStatus.FOLLOW_TV_RTSP_HD_CONTENT) {
            errorScripts(R.string.follow_tv_error_title, R.string.not_support_HD_content, false);
        }
    }

    /**
     * The remaining StatusListener callbacks are not needed by this screen and do nothing.
     */
    @Override
    public void onRecordingListChanged() {

    }

    @Override
    public void onOpenBrowserStateChanged(boolean browserOpen) {

    }

    @Override
    public void onTVShutDown() {

    }

    @Override
    public void onKeyboardStatusReceived(TV.KeyboardState state) {

    }

    @Override
    public void onReminderListChanged() {

    }

    @Override
    public void onChannelListChanged() {

    }

    @Override
    public void onPortalStateChanged(boolean portalInFront) {

    }
}
