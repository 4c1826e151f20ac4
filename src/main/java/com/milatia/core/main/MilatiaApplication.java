package com.milatia.core.main;

import android.app.Application;

import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

/**
 * The app's start: the TV communicator knows the app's context before the first screen asks it
 * whether the network is reachable.
 */
public class MilatiaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		VSSuperTVCommunicator.getInstance().init(this);
	}
}
