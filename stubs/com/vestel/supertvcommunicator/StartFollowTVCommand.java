/*
 * Stand-in for the TV library's StartFollowTVCommand (the library can't be had here). The TV
 * answers "OK <stream URL>", or "ERROR <status>" when it refuses.
 */
package com.vestel.supertvcommunicator;

public abstract class StartFollowTVCommand extends BaseCommand {

    /** Why the TV refused to start follow TV. */
    public enum StartFollowTVErrorStatus {
        FOLLOWTV_STOPPED, WEB_BROWSER_RUNNING, NO_USB_CONNECTED, DVR_MODULE_ERROR, FOLLOWTV_DISABLED,
        DLNA_DISABLED, CHANNEL_ENCRYPTED, CHANNEL_HD, NO_USB_SPACE, USB_NEEDS_FORMAT, DUAL_VIEW_ACTIVE,
        START_FAILED, ACTION_NOT_ALLOWED, RECORDING_ENCRYPTED, MEDIA_PLAYER_RUNNING, UNSUPPORTED_SOURCE,
        FOLLOW_TV_RTSP_HD_CONTENT
    }

    /** The stream to play, or null with the reason the TV refused. */
    public static class StartFollowTVResponse {
        public String streamUrl;
        public StartFollowTVErrorStatus errorStatus;
    }

    public StartFollowTVCommand() {
        super("START_FOLLOW_TV");
    }

    protected abstract void onResponseReady(StartFollowTVResponse response);

    @Override
    void onAnswer(String answer) {
        StartFollowTVResponse response = new StartFollowTVResponse();
        if (answer.startsWith("OK ")) {
            response.streamUrl = answer.substring(3);
        } else {
            response.errorStatus = StartFollowTVErrorStatus.START_FAILED;
            for (StartFollowTVErrorStatus status : StartFollowTVErrorStatus.values()) {
                if (answer.equals("ERROR " + status)) {
                    response.errorStatus = status;
                }
            }
        }
        onResponseReady(response);
    }
}
