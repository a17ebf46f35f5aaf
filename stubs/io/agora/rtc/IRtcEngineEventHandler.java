/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc.IRtcEngineEventHandler): the engine reports its
 * events through these methods, on its own thread. All of them do nothing unless overridden.
 */
package io.agora.rtc;

import io.agora.rtc.models.UserInfo;

public abstract class IRtcEngineEventHandler {

    /** Statistics of a call, reported when the local user leaves the channel. */
    public static class RtcStats {
        /** Seconds spent in the channel. */
        public int totalDuration;
        public int users;
    }

    /** Volume of one speaker; uid 0 is the local user. */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
        public int vad;
        public String channelId;
    }

    public void onWarning(int warn) {}
    public void onError(int err) {}
    public void onApiCallExecuted(int error, String api, String result) {}
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onLeaveChannel(RtcStats stats) {}
    public void onLocalUserRegistered(int uid, String userAccount) {}
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {}
    public void onClientRoleChanged(int oldRole, int newRole) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onConnectionStateChanged(int state, int reason) {}
    public void onNetworkTypeChanged(int type) {}
    public void onConnectionLost() {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onRequestToken() {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onActiveSpeaker(int uid) {}
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
}
