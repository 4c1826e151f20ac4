/*
 * Stand-in for the DLNA library's VSRendererStatusListener (the library can't be had here): what
 * the selected renderer reports of its state.
 */
package com.vestel.vsdlna;

public interface VSRendererStatusListener {

    void volumeChanged();

    void currentVolumeReceived(int volume);

    void statusChanged(String message);

    void transitioningState();
}
