/*
 * Stand-in for the TV library's StatusListener (the library can't be had here): the events a TV
 * sends, each delivered on the main thread.
 */
package com.vestel.supertvcommunicator;

public interface StatusListener {

    void onFollowMeTVStopped();

    void onRecordingListChanged();

    void onOpenBrowserStateChanged(boolean browserOpen);

    void onTVShutDown();

    void onKeyboardStatusReceived(TV.KeyboardState state);

    void onReminderListChanged();

    void onChannelListChanged();

    void onPortalStateChanged(boolean portalInFront);
}
