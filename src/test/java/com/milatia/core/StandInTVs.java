package com.milatia.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.milatia.core.main.SearchActivity;
import com.vestel.milatia.R;

import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInTV;

/**
 * Starts stand-in TVs in-process on loopback for a test, points the discovery setting at them and
 * closes them after the test.
 */
public abstract class StandInTVs {

    protected final List<StandInTV> tvs = new ArrayList<StandInTV>();
    private String discovery = "";

    /** A stand-in TV on 127.0.0.1, or on the --ip given, sharing the first TV's discovery port. */
    protected StandInTV startTV(String... args) throws Exception {
        List<String> options = new ArrayList<String>(List.of(args));
        options.add("--port");
        options.add(tvs.isEmpty() ? "0" : String.valueOf(tvs.get(0).getDiscoveryPort()));
        StandInTV tv = new StandInTV(options.toArray(new String[0]));
        tvs.add(tv);
        discovery += "," + (options.contains("--ip") ? options.get(options.indexOf("--ip") + 1) : "127.0.0.1") + ":" + tv.getDiscoveryPort();
        System.setProperty("milatia.discovery", discovery.substring(1));
        return tv;
    }

    /** From the launcher, with auto connection off, the first TV listed is chosen: the intent of the screen it opens. */
    protected static Intent chooseFirstTV() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("autoconnection_pref", false).commit();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.tvSearchList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        return shadowOf(search).getNextStartedActivityForResult().intent;
    }

    /** No TV answers the search. */
    protected void noTV() throws Exception {
        startTV().close();
    }

    @After
    public void closeTVs() throws Exception {
        VSSuperTVCommunicator.getInstance().setTV(null);
        for (StandInTV tv : tvs) {
            tv.close();
        }
    }

    /** Runs the main thread until condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether tv printed a line holding text. */
    protected static boolean printed(StandInTV tv, String text) {
        return tv.printed.stream().anyMatch(line -> line.contains(text));
    }
}
