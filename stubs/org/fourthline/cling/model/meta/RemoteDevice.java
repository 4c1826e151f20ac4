/*
 * Stand-in for the UPnP library's RemoteDevice (that library is not served): a device found on the
 * network.
 */
package org.fourthline.cling.model.meta;

public class RemoteDevice {

    private final RemoteDeviceIdentity identity;

    public RemoteDevice(RemoteDeviceIdentity identity) {
        this.identity = identity;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }
}
