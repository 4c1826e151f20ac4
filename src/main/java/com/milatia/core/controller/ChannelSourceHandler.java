package com.milatia.core.controller;

/**
 * Where the TV's channel list comes from.
 */
public class ChannelSourceHandler {

    /** True while the TV uses a customized satellite channel list, which follow TV can't stream over plain RTSP. */
    public static boolean usingSatelliteChannels = false;
}
