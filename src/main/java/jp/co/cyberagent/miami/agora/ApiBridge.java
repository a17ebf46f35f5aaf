/*
 * Wraps one static RtcEngine so the Cocos2d-x side can drive it through the singleton returned by
 * getObject. init creates the engine with the current Cocos2d-x activity and the shared
 * EventListener, so engine callbacks travel back to native code through that listener. Every other
 * method forwards straight to the engine and returns its result unchanged. Calling any of them
 * before a successful init, or after destroy, throws NullPointerException because mRtcEngine is
 * null. destroy clears the field, so a later init builds a fresh engine.
 */
package jp.co.cyberagent.miami.agora;

import android.app.Activity;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.EncryptionConfig;
import io.agora.rtc.models.ChannelMediaOptions;
import io.agora.rtc.models.ClientRoleOptions;
import io.agora.rtc.models.UserInfo;
import io.agora.rtc.video.ChannelMediaRelayConfiguration;

import org.cocos2dx.lib.Cocos2dxHelper;

import jp.co.cyberagent.miami.logger.LoggerFactory;

public class ApiBridge {

    /**
     * Returned as a plain Object by getObject, so the caller only reaches the methods by
     * reflection or JNI.
     */
    private static final ApiBridge instatnce = new ApiBridge();
    /**
     * Static, so every caller shares one engine and init's null check applies process-wide.
     */
    private static RtcEngine mRtcEngine;

    public static Object getObject() {
        return instatnce;
    }

    /**
     * Does nothing once an engine exists, so a different appId is ignored until destroy runs. Any
     * exception from create is logged and leaves mRtcEngine null, and the next wrapper call then
     * throws NullPointerException.
     */
    public void init(String appId) {
        if (mRtcEngine != null) {
            return;
        }
        Activity activity = Cocos2dxHelper.getActivity();
        try {
            mRtcEngine = RtcEngine.create(activity, appId, EventListener.getInstance());
        } catch (Exception e)
        {
            LoggerFactory.getGeneral(ApiBridge.class).error("RtcEngine.create failed: " + e);
        }
    }

    public void destroy() {
        // Runs before RtcEngine.destroy and dereferences mRtcEngine, so calling destroy when init
        // never succeeded throws NullPointerException and skips the rest.
        leaveChannel();
        RtcEngine.destroy();
        // Clearing the field reopens init's guard so a new engine can be created.
        mRtcEngine = null;
    }

    // The channel comes first here, the token second.
    public int joinChannel(String channel, String token, int uid) {
        // The engine gets token first and channel second; the third argument is passed as null.
        return mRtcEngine.joinChannel(token, channel, null, uid);
    }

    /**
     * Unlike the three-argument overload, this one takes the token first, matching the engine's
     * order.
     */
    public int joinChannel(String token, String channel, int uid,
            ChannelMediaOptions options) {
        return mRtcEngine.joinChannel(token, channel, null, uid, options);
    }

    public int leaveChannel() {
        return mRtcEngine.leaveChannel();
    }

    public int setChannelProfile(int profile) {
        return mRtcEngine.setChannelProfile(profile);
    }

    public int setClientRole(int role) {
        return mRtcEngine.setClientRole(role);
    }

    public int setClientRole(int role, ClientRoleOptions options) {
        return mRtcEngine.setClientRole(role, options);
    }

    /**
     * Takes the appId again instead of reusing the one given to init, so the two must be kept
     * consistent by the caller.
     */
    public int registerLocalUserAccount(String appId, String userAccount) {
        return mRtcEngine.registerLocalUserAccount(appId, userAccount);
    }

    public UserInfo getUserInfoByUserAccount(String userAccount) {
        // The engine's return code is dropped, so a failed lookup still returns this freshly
        // constructed, unfilled UserInfo.
        UserInfo userInfo = new UserInfo();
        mRtcEngine.getUserInfoByUserAccount(userAccount, userInfo);
        return userInfo;
    }

    public UserInfo getUserInfoByUid(int uid) {
        // Same pattern as the account lookup: the caller cannot tell an unknown uid from a filled
        // result.
        UserInfo userInfo = new UserInfo();
        mRtcEngine.getUserInfoByUid(uid, userInfo);
        return userInfo;
    }

    public int switchChannel(String token, String channel) {
        return mRtcEngine.switchChannel(token, channel);
    }

    public int switchChannel(String token, String channel, ChannelMediaOptions options) {
        return mRtcEngine.switchChannel(token, channel, options);
    }

    public int renewToken(String token) {
        return mRtcEngine.renewToken(token);
    }

    public int getConnectionState() {
        return mRtcEngine.getConnectionState();
    }

    public int startChannelMediaRelay(ChannelMediaRelayConfiguration configuration) {
        return mRtcEngine.startChannelMediaRelay(configuration);
    }

    public int updateChannelMediaRelay(ChannelMediaRelayConfiguration configuration) {
        return mRtcEngine.updateChannelMediaRelay(configuration);
    }

    public int stopChannelMediaRelay() {
        return mRtcEngine.stopChannelMediaRelay();
    }

    public int setCloudProxy(int type) {
        return mRtcEngine.setCloudProxy(type);
    }

    public int enableAudio() {
        return mRtcEngine.enableAudio();
    }

    public int disableAudio() {
        return mRtcEngine.disableAudio();
    }

    public int setAudioProfile(int profile, int scenario) {
        return mRtcEngine.setAudioProfile(profile, scenario);
    }

    public int adjustRecordingSignalVolume(int volume) {
        return mRtcEngine.adjustRecordingSignalVolume(volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return mRtcEngine.adjustPlaybackSignalVolume(volume);
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean report_vad) {
        return mRtcEngine.enableAudioVolumeIndication(interval, smooth, report_vad);
    }

    public int enableLocalAudio(boolean enabled) {
        return mRtcEngine.enableLocalAudio(enabled);
    }

    public int muteLocalAudioStream(boolean muted) {
        return mRtcEngine.muteLocalAudioStream(muted);
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return mRtcEngine.muteRemoteAudioStream(uid, muted);
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return mRtcEngine.muteAllRemoteAudioStreams(muted);
    }

    public int setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        return mRtcEngine.setDefaultMuteAllRemoteAudioStreams(muted);
    }

    public int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return mRtcEngine.adjustUserPlaybackSignalVolume(uid, volume);
    }

    public int setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeaker) {
        // The engine method is spelled setDefaultAudioRoutetoSpeakerphone; only the wrapper name
        // uses a capital T.
        return mRtcEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
    }

    public int setEnableSpeakerphone(boolean speaker) {
        return mRtcEngine.setEnableSpeakerphone(speaker);
    }

    public boolean isSpeakerphoneEnabled() {
        return mRtcEngine.isSpeakerphoneEnabled();
    }

    public int enableInEarMonitoring(boolean enabled) {
        return mRtcEngine.enableInEarMonitoring(enabled);
    }

    public int setInEarMonitoringVolume(int volume) {
        return mRtcEngine.setInEarMonitoringVolume(volume);
    }

    public int setLocalVoicePitch(double pitch) {
        return mRtcEngine.setLocalVoicePitch(pitch);
    }

    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        return mRtcEngine.setLocalVoiceEqualization(bandFrequency, bandGain);
    }

    public int setLocalVoiceReverb(int reverbKey, int value) {
        return mRtcEngine.setLocalVoiceReverb(reverbKey, value);
    }

    public int setVoiceBeautifierPreset(int preset) {
        return mRtcEngine.setVoiceBeautifierPreset(preset);
    }

    public int setAudioEffectPreset(int preset) {
        return mRtcEngine.setAudioEffectPreset(preset);
    }

    public int setAudioEffectParameters(int preset, int param1, int param2) {
        return mRtcEngine.setAudioEffectParameters(preset, param1, param2);
    }

    public int setVoiceBeautifierParameters(int preset, int param1, int param2) {
        return mRtcEngine.setVoiceBeautifierParameters(preset, param1, param2);
    }

    public int enableDeepLearningDenoise(boolean enable) {
        return mRtcEngine.enableDeepLearningDenoise(enable);
    }

    public int enableSoundPositionIndication(boolean enabled) {
        return mRtcEngine.enableSoundPositionIndication(enabled);
    }

    public int setRemoteVoicePosition(int uid, double pan, double gain) {
        return mRtcEngine.setRemoteVoicePosition(uid, pan, gain);
    }

    /**
     * EncryptionConfig comes from the SDK's internal package, so callers must build it with that
     * type.
     */
    public int enableEncryption(boolean enabled, EncryptionConfig config) {
        return mRtcEngine.enableEncryption(enabled, config);
    }
}
