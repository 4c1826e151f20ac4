/*
 * Stand-in for the DLNA library's VSRendererControllerListener (the library can't be had here):
 * renderers coming and going, and the outcome of each action. Calls arrive on the main thread.
 */
package com.vestel.vsdlna;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public interface VSRendererControllerListener {

    void deviceAdded(VSDevice device);

    void deviceRemoved(VSDevice device);

    void setAVTransportActionPerformed();

    void playActionPerformed();

    void pauseActionPerformed();

    void stopActionPerformed();

    void muteActionPerformed();

    void seekActionPerformed();

    void getPositionInfoActionPerformed();

    void actionFailed(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg);
}
