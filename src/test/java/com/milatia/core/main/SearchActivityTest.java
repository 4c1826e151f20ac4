/*
 * Robolectric tests of SearchActivity's TV search screen, plus one test that drives TVListAdapter
 * directly. Each activity test starts test TVs with helpers inherited from the superclass and then
 * calls launch(), which fills the activity and list fields that listed, dialogMessage and
 * searchEnds read, so launch must run before them. Dialogs are checked through ShadowAlertDialog's
 * latest dialog. Clicks are checked through the activity started next.
 */
package com.milatia.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.milatia.core.StandInTVs;
import com.milatia.core.ui.TVListAdapter;
import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.TV;
import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends StandInTVs {

    /**
     * The application context is the one whose shared preferences hold the saved TV and the
     * auto-connection setting, so writes here are what the activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SearchActivity activity;
    private ListView list;

    /**
     * Rebinding list on each launch matters where a test launches twice, because the second launch
     * makes a new activity with its own list.
     */
    private void launch() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = activity.findViewById(R.id.tvSearchList);
    }

    /**
     * Assumes every adapter item is a TV.
     */
    private String listed(int position) {
        return ((TV) list.getAdapter().getItem(position)).getName();
    }

    /**
     * Reads the most recently created alert dialog; if no dialog was ever shown,
     * getLatestAlertDialog gives null and this throws.
     */
    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The progress bar must still be visible on entry, so call this right after launch or refresh,
     * before the search can end; it then waits until the bar leaves VISIBLE.
     */
    private void searchEnds() throws Exception {
        View progress = activity.findViewById(R.id.refreshProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    @Test
    public void listsTheTVsWhoseNameHoldsTheLiteralWhileTheProgressShows() throws Exception {
        startTV("--name", "Polaroid Kitchen", "--mac", "00:00:00:00:00:01");
        startTV("--ip", "127.0.0.2", "--name", "Hall POLAROID", "--mac", "00:00:00:00:00:02");
        startTV("--ip", "127.0.0.3", "--name", "Bedroom TV", "--mac", "00:00:00:00:00:03");
        launch();
        searchEnds();
        assertEquals(2, list.getAdapter().getCount());
        // Answers arrive in no fixed order, so this accepts the two matching names at either
        // position.
        assertTrue(listed(0).equals("Polaroid Kitchen") ? listed(1).equals("Hall POLAROID") : listed(0).equals("Hall POLAROID"));
        // The third TV, Bedroom TV, did answer, so its absence from the list comes from the name
        // match and not from a missing answer.
        assertTrue(printed(tvs.get(2), "answered the search"));
    }

    @Test
    public void anEmptySearchThatTimesOutShowsTheNoTVDialog() throws Exception {
        noTV();
        launch();
        searchEnds();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The message must match R.string.no_tv, not just any dialog.
        assertEquals(activity.getString(R.string.no_tv), dialogMessage());
    }

    @Test
    public void anIncompatibleTVGetsADialogAndOpensNothing() throws Exception {
        startTV("--name", "Polaroid Old", "--incompatible");
        launch();
        // Waits for the first listing instead of the search's end, so the tap happens while the
        // search may still run.
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        assertEquals(activity.getString(R.string.select_not_compatible_tv), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCompatibleTVAsksToConnectWhenAutoConnectionIsOn() throws Exception {
        startTV("--name", "Polaroid Kitchen");
        launch();
        waitFor(() -> list.getAdapter().getCount() == 1);
        TV tv = (TV) list.getAdapter().getItem(0);

        shadowOf(list).performItemClick(0);
        // Declining opens CoreMainActivity and sets the communicator's TV, but nothing is saved;
        // the next check proves the saved TV is still null.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CoreMainActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertSame(tv, VSSuperTVCommunicator.getInstance().getTV());
        assertNull(VSSuperTVCommunicator.getSavedTV(context));

        shadowOf(list).performItemClick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Polaroid Kitchen", VSSuperTVCommunicator.getSavedTV(context).getName());

        // commit writes synchronously, so the next click already sees auto connection off; the
        // same latest dialog afterwards proves no new question was asked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoconnection_pref", false).commit();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).performItemClick(0);
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theSavedTVIsPinnedFirstAndOpenedWhenFound() throws Exception {
        startTV("--name", "Polaroid Saved", "--mac", "00:00:00:00:00:01");
        launch();
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Clearing the communicator's TV makes the relaunch rely on the saved preferences alone.
        VSSuperTVCommunicator.getInstance().setTV(null);
        startTV("--ip", "127.0.0.2", "--name", "Polaroid Other", "--mac", "00:00:00:00:00:02");

        // getSavedTV builds a fresh TV from preferences, which starts offline.
        assertFalse(VSSuperTVCommunicator.getSavedTV(context).isOnline());
        launch();
        // The saved TV is listed at once, before any TV answers.
        assertEquals("Polaroid Saved", listed(0));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CoreMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TV opened = VSSuperTVCommunicator.getInstance().getTV();
        assertEquals("00:00:00:00:00:01", opened.getMacAddress());
        assertTrue(opened.isOnline());
        // The TV found by the search takes the saved entry's place at position 0 instead of being
        // added as a second row.
        assertSame(opened, list.getAdapter().getItem(0));
    }

    @Test
    public void refreshSearchesAgain() throws Exception {
        startTV("--name", "Polaroid Kitchen");
        launch();
        searchEnds();
        activity.findViewById(R.id.refreshButton).performClick();
        // Refresh empties the list immediately, before new answers arrive.
        assertEquals(0, list.getAdapter().getCount());
        searchEnds();
        assertEquals("Polaroid Kitchen", listed(0));
    }

    @Test
    public void anUnreachableNetworkShowsTheWifiDialogOnStartRefreshAndTap() throws Exception {
        startTV("--name", "Polaroid Kitchen");
        // With no active network, checkReachability reports false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_wifiError), dialogMessage());
        wifi.dismiss();
        activity.findViewById(R.id.refreshButton).performClick();
        // Idling the main looper runs whatever the click posted, so the dialog can be shown again.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(wifi.isShowing());
        wifi.dismiss();
        // The search still fills the list, so the tap below reaches a listed TV.
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(wifi.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // On the wifi dialog, the negative button leads to the system Wi-Fi settings.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theAdapterListsATVOnceByMacAddress() {
        ArrayList<TV> tvs = new ArrayList<TV>();
        TVListAdapter adapter = new TVListAdapter(tvs, context);
        // commandPort=1 is needed, because createTVFromResponse refuses info without a command
        // port.
        TV first = tv("name=Polaroid A\nmac=00:00:00:00:00:01\ncommandPort=1");
        adapter.add(first);
        // A second TV with the same MAC is not added; placing B at position 0 then moves first to
        // index 1, giving a count of 2.
        adapter.add(tv("name=Polaroid A again\nmac=00:00:00:00:00:01\ncommandPort=1"));
        adapter.addAtPosition(tv("name=Polaroid B\nmac=00:00:00:00:00:02\ncommandPort=1"), 0);
        assertEquals(2, adapter.getCount());
        assertSame(first, adapter.getItem(1));
        TV fresh = tv("name=Polaroid A fresh\nmac=00:00:00:00:00:01\ncommandPort=1");
        // tvs sees the new entry at index 1, so updateSavedTV replaced the matching-MAC TV in the
        // very list passed to the adapter.
        adapter.updateSavedTV(fresh);
        assertSame(fresh, tvs.get(1));
    }

    /**
     * The IOException is turned into an AssertionError, so bad test info fails the test instead of
     * forcing callers to declare it.
     */
    private static TV tv(String info) {
        try {
            return VSSuperTVCommunicator.getInstance().createTVFromResponse(info, "127.0.0.1");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
