package com.milatia.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.vestel.milatia.R;
import com.vestel.supertvcommunicator.TV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host here, Robolectric (the README's start command; the tests leave it
 * out): launches the manifest's launcher activity, lets it search at the discovery setting and
 * prints what the search screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.vestel.milatia");
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View progress = launcher.findViewById(R.id.refreshProgressBar);
        StandInTVs.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        ListView list = launcher.findViewById(R.id.tvSearchList);
        System.out.println("The search screen lists " + list.getCount() + " TV(s):");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + ((TV) list.getItemAtPosition(i)).getName());
        }
    }
}
