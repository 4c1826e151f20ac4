/*
 * Stand-in for the TV library's StopFollowTVCommand (the library can't be had here): tells the TV
 * to stop follow TV.
 */
package com.vestel.supertvcommunicator;

public abstract class StopFollowTVCommand extends BaseCommand {

    public StopFollowTVCommand() {
        super("STOP_FOLLOW_TV");
    }
}
