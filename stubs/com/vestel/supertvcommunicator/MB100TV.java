/*
 * Stand-in for the TV library's MB100TV (the library can't be had here): a TV whose info names the
 * MB100 model.
 */
package com.vestel.supertvcommunicator;

public class MB100TV extends TV {

    MB100TV(String rawStringResponse, String ipAddress) {
        super(rawStringResponse, ipAddress);
    }
}
