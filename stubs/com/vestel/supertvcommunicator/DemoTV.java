/*
 * Stand-in for the TV library's DemoTV (the library can't be had here): a TV that is not there,
 * used in demo mode. It has no address, so commands to it fail.
 */
package com.vestel.supertvcommunicator;

public class DemoTV extends TV {

    public DemoTV() {
        super(null, null);
    }

    @Override
    public boolean isInDemoMode() {
        return true;
    }
}
