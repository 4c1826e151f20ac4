/*
 * Stand-in for the UPnP library's RemoteDeviceIdentity (that library is not served): where a
 * device found on the network describes itself.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity {

    private final URL descriptorURL;

    public RemoteDeviceIdentity(URL descriptorURL) {
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
