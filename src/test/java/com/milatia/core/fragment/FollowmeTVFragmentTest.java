/*
 * Checks the Follow TV fragment of CoreMainActivity against TVs started by startTV. The start
 * button asks the TV to stream, and the player starts with options taken from the TV's RTSP port,
 * model and key. Refusals and failures show dialogs, and leaving the screen or the TV's stop event
 * ends playback. The player is observed through log lines under the tag LibVLC and the TV through
 * the lines it printed, both polled with waitFor. Each test goes through open before it touches
 * start, fragment or drawer.
 */
package com.milatia.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SlidingDrawer;

import com.milatia.core.StandInTVs;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.slidingdrawer.SlidingDrawerHandle;
import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.DemoTV;
import com.vestel.supertvcommunicator.StartFollowTVCommand.StartFollowTVErrorStatus;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FollowmeTVFragmentTest extends StandInTVs {

    private ActivityController<CoreMainActivity> controller;
    private FollowmeTVFragment fragment;
    private View start;
    private SlidingDrawerHandle drawer;

    /**
     * Sets all four fields from one built activity; a second call replaces them, so later clicks
     * reach the new screen.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(CoreMainActivity.class, intent).setup();
        fragment = (FollowmeTVFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragmentContainer);
        start = controller.get().findViewById(R.id.startfollowtv);
        drawer = controller.get().getSlidingDrawerHandle();
    }

    /**
     * Starts a TV with tvOptions, picks it on the search screen, opens the main screen with the
     * intent that yields and taps start. It returns only once the player has logged that it is
     * playing.
     */
    private void play(String... tvOptions) throws Exception {
        startTV(tvOptions);
        open(chooseFirstTV());
        start.performClick();
        waitFor(() -> logged("playing "));
    }

    /**
     * Any log line under the player's tag that contains text matches.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("LibVLC").stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Message of the latest alert dialog; this needs a dialog to have been shown.
     */
    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theStartButtonPlaysTheTVsEncryptedStreamWithItsKey() throws Exception {
        // Port 8600 must show up both in the played URL and in the player options; the two key
        // options follow from the four key parts and must change along with bitwiseOperations.
        play("--rtsp-port", "8600", "--key", "00000001,00000002,00000003,00000004");
        assertTrue(logged("playing rtsp://127.0.0.1:8600/live.ts"));
        assertTrue(logged("--rtsp-port=8600, --ts-csa2-ck=0000000180000000, --ts-csa-ck=C000000040000000]"));
        // While playing, the start button is hidden and the drawer is locked.
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertFalse(drawer.isEnabled());
    }

    @Test
    public void anMB100TVGetsTheFixedSecondKeyOption() throws Exception {
        // For the MB100 model the second key option is the fixed /decrypt, while the first keeps
        // the value it has in the test above.
        play("--model", "MB100", "--key", "00000001,00000002,00000003,00000004");
        assertTrue(logged("--ts-csa2-ck=0000000180000000, --ts-csa-ck=/decrypt]"));
    }

    @Test
    public void aStreamWithAnotherCountOfKeyPartsGetsAZeroKey() throws Exception {
        // With two key parts instead of four the stream still plays, on 8554, the port used when
        // no --rtsp-port is given.
        play("--key", "00000001,00000002");
        assertTrue(logged("playing rtsp://127.0.0.1:8554/live.ts"));
        assertTrue(logged("--ts-csa2-ck=0000000000000000, --ts-csa-ck=0000000000000000]"));
    }

    @Test
    public void aTVThatRefusesShowsTheDialogOfItsStatus() throws Exception {
        // The TV refuses with a status: that status's dialog shows, and the button stays visible
        // and clickable with no playback.
        startTV("--error", "NO_USB_CONNECTED");
        open(chooseFirstTV());
        start.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(fragment.getString(R.string.start_follow_tv_error_no_usb), dialogMessage());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertTrue(start.isClickable());
        assertFalse(logged("playing"));
    }

    @Test
    public void aStartThatFailsShowsTheErrorAndCanBeRetried() throws Exception {
        // An empty RTSP port makes the start fail after the TV has accepted, so the fragment shows
        // the generic error and sends STOP_FOLLOW_TV. The retry then runs against a closed TV and
        // must give the same error with isFollowTVActive still false.
        startTV("--rtsp-port", "");
        open(chooseFirstTV());
        start.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(fragment.getString(R.string.start_follow_tv_error), dialogMessage());
        assertTrue(start.isShown() && start.isClickable());
        waitFor(() -> printed(tvs.get(0), "command STOP_FOLLOW_TV"));

        tvs.get(0).close();
        // Kept so waitFor can tell the retry's dialog from the earlier one, which has the same
        // message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(fragment.getString(R.string.start_follow_tv_error), dialogMessage());
        assertTrue(start.isClickable());
        assertFalse(fragment.isFollowTVActive);
    }

    @Test
    public void eachStatusGetsItsDialog() {
        // A DemoTV set on the communicator skips discovery, and an empty intent is enough because
        // the communicator already holds the TV.
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        open(new Intent());
        // Indexed by status ordinal, so the entries follow the declaration order of
        // StartFollowTVErrorStatus. A 0 marks a status that shows no dialog; for it the test
        // checks that the latest dialog stays the same object.
        int[] messages = { 0, R.string.start_follow_tv_error_web, R.string.start_follow_tv_error_no_usb,
                R.string.start_follow_tv_error_dvr_module, R.string.start_follow_tv_error_follow_tv_disabled,
                R.string.start_follow_tv_error_dlna_disabled, R.string.not_start_encription, R.string.not_support_HD_content,
                R.string.usb_no_space_error, R.string.usb_need_format_error, R.string.start_follow_tv_error_dual_view,
                R.string.start_follow_tv_error, R.string.start_follow_tv_error_action_not_allowed,
                R.string.start_follow_tv_error_recording_encrypted, R.string.start_follow_tv_error_media_player_running,
                R.string.start_follow_tv_error_unsupported_source, R.string.not_support_HD_content };
        for (StartFollowTVErrorStatus status : StartFollowTVErrorStatus.values()) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            fragment.followTVStatusHandle(status);
            if (messages[status.ordinal()] == 0) {
                assertSame(status.name(), before, ShadowAlertDialog.getLatestAlertDialog());
            } else {
                assertEquals(status.name(), fragment.getString(messages[status.ordinal()]), dialogMessage());
            }
        }
    }

    @Test
    public void demoOfflineAndCustomChannelTVsAreRefused() throws Exception {
        VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
        communicator.setTV(new DemoTV());
        open(new Intent());
        start.performClick();
        assertEquals(fragment.getString(R.string.not_start_follow_tv_demo_mode), dialogMessage());

        // A TV built from this bare response counts as offline, which gives the offline dialog; it
        // is marked online below so the channel source check is reached.
        communicator.setTV(communicator.createTVFromResponse("name=Polaroid\ncommandPort=1\n", "127.0.0.1"));
        open(new Intent());
        start.performClick();
        assertEquals(fragment.getString(R.string.start_followtv_offline_mode_error), dialogMessage());

        communicator.getTV().setOnline(true);
        // The static flag is reset right after the click and before the assertion, so a failed
        // assertion cannot leave it set for other tests.
        ChannelSourceHandler.usingSatelliteChannels = true;
        open(new Intent());
        start.performClick();
        ChannelSourceHandler.usingSatelliteChannels = false;
        // A literal rather than a resource string, so the dialog must match it word for word.
        assertEquals("Follow TV is not available with custom channels. Go to Settings > Channel source and choose TV.", dialogMessage());
        assertFalse(logged("playing"));
    }

    @Test
    public void autoFollowTVStartsByItselfOnAnOnlineTV() throws Exception {
        startTV();
        // Written before open so the fragment sees the preference when it starts; playback begins
        // without a click, on the default port.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("auto_follow_tv", true).commit();
        open(chooseFirstTV());
        waitFor(() -> logged("playing rtsp://127.0.0.1:8554/live.ts"));
        assertTrue(logged("--rtsp-port=8554, --grayscale]"));
    }

    @Test
    public void leavingTheScreenStopsFollowTV() throws Exception {
        play();
        // Pausing releases the player and unlocks the drawer at once; STOP_FOLLOW_TV reaches the
        // TV asynchronously, hence waitFor.
        controller.pause();
        assertTrue(logged("released"));
        assertTrue(drawer.isEnabled());
        waitFor(() -> printed(tvs.get(0), "command STOP_FOLLOW_TV"));
    }

    @Test
    public void theTVsStopEventStopsThePlayer() throws Exception {
        play();
        // Waits until the fragment has asked for the TV's events before stop is typed.
        waitFor(() -> printed(tvs.get(0), "command EVENTS"));
        tvs.get(0).type("stop");
        waitFor(() -> logged("released"));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertTrue(drawer.isEnabled());
    }

    @Test
    public void aTapInTheMiddleClosesOrTogglesTheDrawer() {
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        open(new Intent());
        // On a closed drawer each tap on this view flips the drawer between disabled and enabled:
        // the first tap disables, the second enables.
        View middle = controller.get().findViewById(R.id.invisible);
        middle.performClick();
        assertFalse(drawer.isEnabled());
        middle.performClick();
        assertTrue(drawer.isEnabled());

        SlidingDrawer slidingDrawer = controller.get().findViewById(R.id.slidingDrawer);
        // While the drawer is open a tap neither disables it nor stops the opening; a later tap
        // closes it. idleFor gives each animation 2 s to finish.
        slidingDrawer.animateOpen();
        middle.performClick();
        assertTrue(drawer.isEnabled());
        shadowOf(slidingDrawer.getHandler().getLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(drawer.isOpen());
        middle.performClick();
        shadowOf(slidingDrawer.getHandler().getLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(drawer.isOpen());
        assertTrue(drawer.isEnabled());
    }

    @Test
    public void aLayoutChangeOfTheVideoFrameResizesTheSurfaces() throws Exception {
        play();
        // Laying out the frame at 100 x 50 triggers its layout listener, which logs the new window
        // size.
        controller.get().findViewById(R.id.video_surface_frame).layout(0, 0, 100, 50);
        shadowOf(controller.get().getMainLooper()).idle();
        assertTrue(logged("window size "));
    }

    @Test
    public void theKeyPartIsRotatedRightByTwoBits() {
        // No activity is needed. Rotating right by two bits moves the low two bits to the top:
        // 00000001 becomes 40000000, 00000004 becomes 00000001, and 80000002 becomes a0000000
        // because its low bits 10 move to the top.
        FollowmeTVFragment fragment = new FollowmeTVFragment();
        assertEquals("40000000", fragment.bitwiseOperations("00000001"));
        assertEquals("00000001", fragment.bitwiseOperations("00000004"));
        assertEquals("a0000000", fragment.bitwiseOperations("80000002"));
    }
}
