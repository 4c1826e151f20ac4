/*
 * Drives the app from the launcher intent through the whole start. One TV that answers discovery
 * shows in the search list. Choosing it and confirming the dialog opens CoreMainActivity with that
 * TV set on the communicator. Its media share button then opens MediaActivity. Robolectric builds
 * each activity from the intent the one before it started.
 */
package com.milatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.milatia.core.fragment.FollowmeTVFragment;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.main.MediaActivity;
import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTVs {

    @Test
    public void launcherListsTheTVAndLeadsToFollowTVAndTheMediaScreen() throws Exception {
        startTV("--name", "Polaroid Living Room");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.vestel.milatia");
        // The class is read from the manifest's launch intent, so the test follows whichever
        // activity the package declares as its entry.
        Activity search = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView list = search.findViewById(R.id.tvSearchList);
        // Discovery answers off the main thread; waitFor idles the main looper until the row
        // appears, for at most 10 s.
        waitFor(() -> list.getAdapter().getCount() == 1);

        shadowOf(list).performItemClick(0);
        // The tap alone starts nothing: the main screen is started only once the dialog's positive
        // button is pressed.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent main = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(CoreMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Polaroid Living Room", VSSuperTVCommunicator.getInstance().getTV().getName());

        CoreMainActivity core = Robolectric.buildActivity(CoreMainActivity.class, main).setup().get();
        // assertNotNull is given null unless the container holds a FollowmeTVFragment, so this
        // checks the fragment's type.
        assertNotNull(core.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FollowmeTVFragment ? core : null);
        assertNotNull(core.getSlidingDrawerHandle());
        core.findViewById(R.id.mediaShareButton).performClick();
        Intent media = shadowOf(core).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        Robolectric.buildActivity(MediaActivity.class, media).setup();
    }
}
