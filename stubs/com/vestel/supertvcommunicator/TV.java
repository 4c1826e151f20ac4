/*
 * Stand-in for the TV library's TV class (the library can't be had here): a TV as its discovery
 * answer describes it, in lines of key=value (name, mac, model, compatible, commandPort, rtspPort,
 * rtspOverHttp).
 */
package com.vestel.supertvcommunicator;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class TV {

    /** What the TV's keyboard is doing, as the TV reports it. */
    public enum KeyboardState { SHOWN, HIDDEN }

    static final String SAVED_TV = "saved_tv";

    private final String rawStringResponse;
    private final String ipAddress;
    private final Properties info = new Properties();
    private boolean online;
    private boolean selected;
    private boolean autoConnect;

    TV(String rawStringResponse, String ipAddress) {
        this.rawStringResponse = rawStringResponse;
        this.ipAddress = ipAddress;
        try {
            if (rawStringResponse != null) {
                info.load(new StringReader(rawStringResponse));
            }
        } catch (IOException e) {
            // A StringReader does not fail.
        }
    }

    public String getName() {
        return info.getProperty("name", "");
    }

    public String getMacAddress() {
        return info.getProperty("mac");
    }

    /** The MAC address as DLNA names it: hex digits only, upper case. */
    public String getMacAddressDLNAFormat() {
        return getMacAddress() == null ? null : getMacAddress().replace(":", "").toUpperCase();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getRawStringResponse() {
        return rawStringResponse;
    }

    String getModel() {
        return info.getProperty("model", "");
    }

    /** The port the TV takes commands on; 0 for an old TV whose info has none. */
    int getCommandPort() {
        return Integer.parseInt(info.getProperty("commandPort", "0"));
    }

    public int getRtspPort() {
        return Integer.parseInt(info.getProperty("rtspPort", "0"));
    }

    public boolean isRtspOverHttp() {
        return Boolean.parseBoolean(info.getProperty("rtspOverHttp"));
    }

    public boolean isMilaTiaCompatible() {
        return Boolean.parseBoolean(info.getProperty("compatible"));
    }

    public boolean isInDemoMode() {
        return false;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /** Stores this TV, so that VSSuperTVCommunicator.getSavedTV finds it on the next start. */
    public void saveTV(Context context) {
        context.getSharedPreferences(SAVED_TV, Context.MODE_PRIVATE).edit()
                .putString("raw", rawStringResponse).putString("ip", ipAddress).apply();
    }
}
