/*
 * Checks MediaActivity: the storage permission asked before each media button opens its picker,
 * and picked images, videos and audio tracks both shown on screen and fetched by the TV's
 * renderer. It also checks the alert when no renderer is found, the choice of the renderer at the
 * TV's address, and rebuilding the TV from saved state. What the TV fetched is read from the lines
 * it printed. MediaActivity's static selectedDevice and rendererController and
 * MusicPlayerFragment's static play list outlive one screen, so leave destroys each activity after
 * its test.
 */
package com.milatia.core.main;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.milatia.core.StandInTVs;
import com.milatia.core.dlna.MusicPlayerFragment;
import com.vestel.http.MediaServerServiceImpl;
import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.DemoTV;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest extends StandInTVs {

    private final VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
    private ActivityController<MediaActivity> controller;
    private MediaActivity media;

    private void open(Bundle state) {
        controller = Robolectric.buildActivity(MediaActivity.class);
        // Permission is granted after setup so later taps go straight to the picker; the
        // permission test builds its own activity and so does not get it.
        media = (state == null ? controller.setup() : controller.setup(state)).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * chooseFirstTV sets the communicator's TV; the media screen then finds its renderer
     * asynchronously, hence the wait on selectedDevice.
     */
    private void openOnTheTV() throws Exception {
        chooseFirstTV();
        open(null);
        waitFor(() -> MediaActivity.selectedDevice != null);
    }

    @After
    public void leave() {
        // Null when a test has already destroyed the activity itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    private Fragment shown() {
        return media.getFragmentManager().findFragmentById(R.id.mediaLayout);
    }

    /** What Back does on a device (Robolectric's onBackPressed only finishes). */
    private void back() {
        // Pops the fragment that covers the media buttons.
        media.getFragmentManager().popBackStackImmediate();
    }

    private static Uri file(String name, byte[] content) throws Exception {
        // A new temporary directory on each call, so files of the same name never collide.
        File file = new File(Files.createTempDirectory("media").toFile(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** Taps a media button and answers the picker it starts with uri, or cancels it for null. */
    private void pick(int button, Uri uri) {
        media.findViewById(button).performClick();
        Intent picker = shadowOf(media).getNextStartedActivityForResult().intent;
        // The result arrives while the activity is paused, as when a picker returns, and resume
        // then runs the activity on.
        controller.pause();
        shadowOf(media).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        controller.resume();
    }

    @Test
    public void theMediaButtonsAskForStorageAccessFirst() {
        controller = Robolectric.buildActivity(MediaActivity.class).setup();
        media = controller.get();
        media.findViewById(R.id.images).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(media).getLastRequestedPermission();
        assertEquals(R.id.images, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Drains the queue so the null check below sees only what the denied and empty results
        // start.
        shadowOf(media).getNextStartedActivity();
        // Neither a denial nor an empty result array starts a picker.
        media.onRequestPermissionsResult(R.id.images, request.requestedPermissions, new int[] { PERMISSION_DENIED });
        media.onRequestPermissionsResult(R.id.images, request.requestedPermissions, new int[0]);
        assertNull(shadowOf(media).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        media.onRequestPermissionsResult(R.id.images, request.requestedPermissions, new int[] { PERMISSION_GRANTED });
        assertEquals("image/*", shadowOf(media).getNextStartedActivityForResult().intent.getType());
        // With the permission held, the videos button opens its picker at once.
        media.findViewById(R.id.videos).performClick();
        assertEquals("video/*", shadowOf(media).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void aPickedImageAndVideoShowAndReachTheTV() throws Exception {
        startTV();
        openOnTheTV();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2 x 2 PNG, so the ImageView gets a decodable image; the TV's line checks that it
        // fetched exactly png.size() bytes as image/png.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        pick(R.id.images, file("photo.png", png.toByteArray()));
        assertTrue(shown().getView() instanceof ImageView);
        waitFor(() -> printed(tvs.get(0), "photo.png: " + png.size() + " bytes, image/png"));

        back();
        // Only the name and length matter here, so 1000 zero bytes are enough.
        pick(R.id.videos, file("clip.mp4", new byte[1000]));
        assertTrue(shown().getView() instanceof VideoView);
        waitFor(() -> printed(tvs.get(0), "clip.mp4: 1000 bytes, video/mp4"));
    }

    @Test
    public void aCancelledPickShowsNothingAndNoRendererGetsAnAlert() throws Exception {
        // No TV is started or chosen, so no renderer is ever found.
        open(null);
        pick(R.id.images, null);
        assertNull(shown());

        // Kept to show that the pick with no renderer calls refresh, which replaces the renderer
        // controller.
        Object searching = MediaActivity.rendererController;
        pick(R.id.images, file("photo.jpg", new byte[1000]));
        assertEquals(media.getString(R.string.no_renderer_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNotSame(searching, MediaActivity.rendererController);
    }

    @Test
    public void audioTracksTappedInTurnPlayOnTheTVUntilTheScreenIsLeft() throws Exception {
        startTV();
        openOnTheTV();
        // Each track is inserted with 1000 bytes; the list is sorted by title, so rows 0 and 1 are
        // one and two.
        for (String title : new String[] { "one", "two" }) {
            ContentValues track = new ContentValues();
            track.put(MediaStore.Audio.Media.TITLE, title);
            track.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            track.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            try (OutputStream out = media.getContentResolver().openOutputStream(
                    media.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track))) {
                out.write(new byte[1000]);
            }
        }
        media.findViewById(R.id.audios).performClick();
        shadowOf(media.getMainLooper()).idle();
        ListView tracks = (ListView) shown().getView();
        shadowOf(tracks).performItemClick(0);
        shadowOf(tracks).performItemClick(1);
        assertEquals(2, MusicPlayerFragment.selectedPlayList.size());
        // Two distinct matching lines mean both tracks were fetched, whatever their order or
        // repeats.
        waitFor(() -> tvs.get(0).printed.stream().filter(line -> line.matches("fetched .*: 1000 bytes, audio/mpeg")).distinct().count() == 2);

        back();
        assertNull(shown());
        // Destroying the activity empties the static play list and stops MediaServerServiceImpl.
        controller.destroy();
        // Cleared so leave does not destroy the activity a second time.
        controller = null;
        assertTrue(MusicPlayerFragment.selectedPlayList.isEmpty());
        assertEquals(MediaServerServiceImpl.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void onlyTheRendererOnTheTVsAddressIsSelected() throws Exception {
        startTV();
        startTV("--ip", "127.0.0.2", "--name", "Polaroid Other");
        openOnTheTV();
        String address = communicator.getTV().getIpAddress();
        // Both renderers are described before the check, so choosing the wrong one was possible.
        waitFor(() -> tvs.stream().allMatch(tv -> printed(tv, "sent the renderer description")));
        shadowOf(media.getMainLooper()).idle();
        assertEquals(address, MediaActivity.selectedDevice.getDevice().getIdentity().getDescriptorURL().getHost());

        // Closing the TV whose renderer was selected must make the activity drop it.
        tvs.get(address.equals("127.0.0.1") ? 0 : 1).close();
        waitFor(() -> MediaActivity.selectedDevice == null);
    }

    @Test
    public void aRecreatedScreenRebuildsItsTV() throws Exception {
        startTV("--name", "Polaroid Kitchen");
        chooseFirstTV();
        open(null);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).destroy();

        // The communicator is cleared, so only the saved state can bring the TV back.
        communicator.setTV(null);
        open(state);
        assertEquals("Polaroid Kitchen", communicator.getTV().getName());
        controller.destroy();

        communicator.setTV(null);
        open(null);
        // With no state and no TV, the communicator falls back to a DemoTV.
        assertTrue(communicator.getTV() instanceof DemoTV);
        controller.destroy();

        communicator.setTV(null);
        // State that holds only a name makes the activity finish and start SearchActivity.
        state.putString("RAW_TV_INFO_STRING", "name=Polaroid Old\n");
        open(state);
        assertTrue(media.isFinishing());
        assertEquals(SearchActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
    }
}
