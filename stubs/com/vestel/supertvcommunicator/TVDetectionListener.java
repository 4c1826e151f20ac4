/*
 * Stand-in for the TV library's TVDetectionListener (the library can't be had here). Each call
 * arrives on the main thread.
 */
package com.vestel.supertvcommunicator;

public interface TVDetectionListener {

    void onTvDetectionStarted();

    /** A TV answered the search; it is online. */
    int onTVFound(TV tv);

    /** The search ended: its time ran out (true) or it was stopped. */
    void onTvDetectionStopped(boolean hasTimedOut);
}
