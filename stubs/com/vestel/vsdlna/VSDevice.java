/*
 * Stand-in for the DLNA library's VSDevice (the library can't be had here): a media renderer found
 * on the network, with the control URL of its AVTransport service.
 */
package com.vestel.vsdlna;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.net.URL;

public class VSDevice {

    private final RemoteDevice device;
    final URL avTransportControlURL;

    VSDevice(RemoteDevice device, URL avTransportControlURL) {
        this.device = device;
        this.avTransportControlURL = avTransportControlURL;
    }

    public RemoteDevice getDevice() {
        return device;
    }
}
