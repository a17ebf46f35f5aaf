/*
 * Declares the JNI entry points that EventListener calls from the GL thread to pass SDK events to
 * native code. Each method is implemented in a native library, so calling one before that library
 * is loaded and the symbol registered throws UnsatisfiedLinkError.
 */
package jp.co.cyberagent.miami.agora;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.models.UserInfo;

public class NativeCall {

    public static native void onWarning(int warn);
    public static native void onError(int error);
    /**
     * Named onApiCallExecute, and the native symbol must match this exact name.
     */
    public static native void onApiCallExecute(int error, String api, String result);
    public static native void onJoinChannelSuccess(String channel, int uid, int elapsed);
    public static native void onRejoinChannelSuccess(String channel, int uid, int elapsed);
    /**
     * SDK objects such as RtcStats, UserInfo and AudioVolumeInfo arrays cross JNI as Java
     * references, so native code reads their fields through JNI.
     */
    public static native void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);
    public static native void onLocalUserRegistered(int uid, String userAccount);
    public static native void onUserInfoUpdated(int uid, UserInfo userInfo);
    public static native void onClientRoleChanged(int oldRole, int newRole);
    public static native void onUserJoined(int uid, int elapsed);
    public static native void onUserOffline(int uid, int reason);
    public static native void onConnectionStateChanged(int state, int reason);
    public static native void onNetworkTypeChanged(int type);
    public static native void onConnectionLost();
    public static native void onTokenPrivilegeWillExpire(String token);
    public static native void onRequestToken();
    public static native void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);
    public static native void onActiveSpeaker(int uid);
    public static native void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);
}
