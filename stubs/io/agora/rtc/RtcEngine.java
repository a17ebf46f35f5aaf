/*
 * Stand-in for the Agora RTC SDK 3.x voice engine (io.agora.rtc.RtcEngine), which needs Agora's
 * native libraries and servers. It keeps one engine per process and plays a session in which the
 * local user is alone: joining, leaving, switching channel, role changes and account registration
 * change its state and report the engine's events to the handler on an event thread of the engine's
 * own, as a real engine does; the volume indication reports the (silent) local user. Audio settings
 * are checked for their documented ranges and answered with the engine's codes (0, or a negative
 * error code).
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import io.agora.rtc.internal.EncryptionConfig;
import io.agora.rtc.models.ChannelMediaOptions;
import io.agora.rtc.models.ClientRoleOptions;
import io.agora.rtc.models.UserInfo;
import io.agora.rtc.video.ChannelMediaRelayConfiguration;

public class RtcEngine {
    // error codes (returned negated)
    private static final int ERR_INVALID_ARGUMENT = 2;
    private static final int ERR_REFUSED = 5;
    private static final int ERR_JOIN_CHANNEL_REJECTED = 17;
    // channel profiles and client roles
    private static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    private static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    private static final int CHANNEL_PROFILE_GAME = 2;
    private static final int CLIENT_ROLE_BROADCASTER = 1;
    private static final int CLIENT_ROLE_AUDIENCE = 2;
    // connection states and the reasons of their changes
    private static final int CONNECTION_STATE_DISCONNECTED = 1;
    private static final int CONNECTION_STATE_CONNECTING = 2;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_CONNECTING = 0;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    private static final String CHANNEL_NAME_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !#$%&()+-:;<=.>?@[]^_{}|~,";

    private static RtcEngine sEngine;

    private final IRtcEngineEventHandler handler;
    private final HandlerThread eventThread;
    private final Handler events;
    private final Random random = new Random();

    private int channelProfile = CHANNEL_PROFILE_COMMUNICATION;
    private int clientRole = CLIENT_ROLE_BROADCASTER;
    private int connectionState = CONNECTION_STATE_DISCONNECTED;
    private String channel;
    private int localUid;
    private long joinedAt;
    private final Map<String, Integer> accounts = new HashMap<>();
    private boolean relaying;
    private boolean defaultToSpeaker;
    private Boolean speakerphone;
    private int volumeInterval;
    private Runnable volumeReport;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
        eventThread = new HandlerThread("RtcEngineEvents");
        eventThread.start();
        events = new Handler(eventThread.getLooper());
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new Exception("RtcEngine.create needs a context and an app id");
        }
        if (sEngine == null) {
            sEngine = new RtcEngine(handler);
        }
        return sEngine;
    }

    /** Releases the engine; events already posted are still delivered. */
    public static synchronized void destroy() {
        if (sEngine != null) {
            sEngine.stopVolumeReport();
            sEngine.eventThread.quitSafely();
            sEngine = null;
        }
    }

    private void post(Runnable event) {
        if (handler != null) {
            events.post(event);
        }
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    private static boolean isValidChannelName(String name) {
        if (name == null || name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 64) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (CHANNEL_NAME_CHARS.indexOf(name.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private int newUid() {
        return random.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * The token and optionalInfo are ignored and no server is contacted in this stub, unlike the
     * Agora SDK, whose engine has the token checked by Agora's servers when it joins.
     */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (!isValidChannelName(channelName)) {
            return -ERR_INVALID_ARGUMENT;
        }
        if (connectionState != CONNECTION_STATE_DISCONNECTED) {
            return -ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        localUid = optionalUid != 0 ? optionalUid : newUid();
        joinedAt = SystemClock.elapsedRealtime();
        connectionState = CONNECTION_STATE_CONNECTED;
        final String joined = channel;
        final int uid = localUid;
        post(() -> {
            handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTING, CONNECTION_CHANGED_CONNECTING);
            handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
            handler.onJoinChannelSuccess(joined, uid, elapsed());
        });
        startVolumeReport();
        return 0;
    }

    /**
     * The media options are ignored in this stub, whereas the Agora SDK applies their
     * auto-subscribe settings to the join.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid,
            ChannelMediaOptions options) {
        return joinChannel(token, channelName, optionalInfo, optionalUid);
    }

    private IRtcEngineEventHandler.RtcStats stats() {
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = elapsed() / 1000;
        stats.users = 1;
        return stats;
    }

    public synchronized int leaveChannel() {
        if (connectionState == CONNECTION_STATE_DISCONNECTED) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = stats();
        connectionState = CONNECTION_STATE_DISCONNECTED;
        channel = null;
        relaying = false;
        stopVolumeReport();
        post(() -> {
            handler.onLeaveChannel(stats);
            handler.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGED_LEAVE_CHANNEL);
        });
        return 0;
    }

    public synchronized int setChannelProfile(int profile) {
        if (profile != CHANNEL_PROFILE_COMMUNICATION && profile != CHANNEL_PROFILE_LIVE_BROADCASTING
                && profile != CHANNEL_PROFILE_GAME) {
            return -ERR_INVALID_ARGUMENT;
        }
        if (connectionState != CONNECTION_STATE_DISCONNECTED) {
            return -ERR_REFUSED;
        }
        channelProfile = profile;
        // a live broadcast starts everyone as audience; in the other profiles everyone speaks
        clientRole = profile == CHANNEL_PROFILE_LIVE_BROADCASTING ? CLIENT_ROLE_AUDIENCE : CLIENT_ROLE_BROADCASTER;
        return 0;
    }

    public synchronized int setClientRole(int role) {
        if (role != CLIENT_ROLE_BROADCASTER && role != CLIENT_ROLE_AUDIENCE) {
            return -ERR_INVALID_ARGUMENT;
        }
        final int oldRole = clientRole;
        clientRole = role;
        if (connectionState == CONNECTION_STATE_CONNECTED && oldRole != role) {
            post(() -> handler.onClientRoleChanged(oldRole, role));
        }
        return 0;
    }

    /**
     * The options are dropped in this stub, whereas the Agora SDK applies the audience latency
     * level they carry.
     */
    public int setClientRole(int role, ClientRoleOptions options) {
        return setClientRole(role);
    }

    public synchronized int registerLocalUserAccount(String appId, String userAccount) {
        if (appId == null || appId.isEmpty() || userAccount == null || userAccount.isEmpty()
                || userAccount.getBytes(StandardCharsets.UTF_8).length > 255) {
            return -ERR_INVALID_ARGUMENT;
        }
        Integer known = accounts.get(userAccount);
        final int uid = known != null ? known : newUid();
        accounts.put(userAccount, uid);
        post(() -> handler.onLocalUserRegistered(uid, userAccount));
        return 0;
    }

    public synchronized int getUserInfoByUserAccount(String userAccount, UserInfo userInfo) {
        Integer uid = accounts.get(userAccount);
        if (uid == null || userInfo == null) {
            return -ERR_INVALID_ARGUMENT;
        }
        userInfo.uid = uid;
        userInfo.userAccount = userAccount;
        return 0;
    }

    public synchronized int getUserInfoByUid(int uid, UserInfo userInfo) {
        for (Map.Entry<String, Integer> entry : accounts.entrySet()) {
            if (entry.getValue() == uid && userInfo != null) {
                userInfo.uid = uid;
                userInfo.userAccount = entry.getKey();
                return 0;
            }
        }
        return -ERR_INVALID_ARGUMENT;
    }

    /** Only an audience member of a live broadcast that is in a channel can switch. */
    public synchronized int switchChannel(String token, String channelName) {
        if (!isValidChannelName(channelName)) {
            return -ERR_INVALID_ARGUMENT;
        }
        if (connectionState != CONNECTION_STATE_CONNECTED || channelProfile != CHANNEL_PROFILE_LIVE_BROADCASTING
                || clientRole != CLIENT_ROLE_AUDIENCE) {
            return -ERR_REFUSED;
        }
        final IRtcEngineEventHandler.RtcStats stats = stats();
        channel = channelName;
        joinedAt = SystemClock.elapsedRealtime();
        final int uid = localUid;
        post(() -> {
            handler.onLeaveChannel(stats);
            handler.onJoinChannelSuccess(channelName, uid, elapsed());
        });
        return 0;
    }

    public int switchChannel(String token, String channelName, ChannelMediaOptions options) {
        return switchChannel(token, channelName);
    }

    /**
     * Only the token's presence is checked in this stub, unlike the Agora SDK, which hands the new
     * token to Agora's servers.
     */
    public synchronized int renewToken(String token) {
        if (token == null || token.isEmpty()) {
            return -ERR_INVALID_ARGUMENT;
        }
        return connectionState == CONNECTION_STATE_DISCONNECTED ? -ERR_REFUSED : 0;
    }

    public synchronized int getConnectionState() {
        return connectionState;
    }

    /** Relaying needs a host of a live broadcast in a channel. */
    public synchronized int startChannelMediaRelay(ChannelMediaRelayConfiguration configuration) {
        if (configuration == null) {
            return -ERR_INVALID_ARGUMENT;
        }
        if (connectionState != CONNECTION_STATE_CONNECTED || channelProfile != CHANNEL_PROFILE_LIVE_BROADCASTING
                || clientRole != CLIENT_ROLE_BROADCASTER) {
            return -ERR_REFUSED;
        }
        relaying = true;
        return 0;
    }

    public synchronized int updateChannelMediaRelay(ChannelMediaRelayConfiguration configuration) {
        if (configuration == null) {
            return -ERR_INVALID_ARGUMENT;
        }
        return relaying ? 0 : -ERR_REFUSED;
    }

    public synchronized int stopChannelMediaRelay() {
        relaying = false;
        return 0;
    }

    public int setCloudProxy(int proxyType) {
        return proxyType >= 0 && proxyType <= 2 ? 0 : -ERR_INVALID_ARGUMENT;
    }

    /**
     * enableAudio and disableAudio change nothing in this stub, unlike the Agora SDK, where they
     * start or stop the engine's audio module.
     */
    public int enableAudio() {
        return 0;
    }

    public int disableAudio() {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return profile >= 0 && profile <= 6 && scenario >= 0 && scenario <= 8 ? 0 : -ERR_INVALID_ARGUMENT;
    }

    private static int inRange(int value, int min, int max) {
        return value >= min && value <= max ? 0 : -ERR_INVALID_ARGUMENT;
    }

    public int adjustRecordingSignalVolume(int volume) {
        return inRange(volume, 0, 400);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return inRange(volume, 0, 400);
    }

    /** interval <= 0 turns the reports off; otherwise the local user is reported every interval ms in a channel. */
    public synchronized int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        stopVolumeReport();
        volumeInterval = interval;
        if (connectionState == CONNECTION_STATE_CONNECTED) {
            startVolumeReport();
        }
        return 0;
    }

    private void startVolumeReport() {
        if (volumeInterval <= 0 || handler == null) {
            return;
        }
        final int interval = volumeInterval;
        volumeReport = new Runnable() {
            @Override
            public void run() {
                IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
                // nothing is captured, so the local user is silent
                local.uid = 0;
                local.channelId = channel;
                handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] { local }, 0);
                events.postDelayed(this, interval);
            }
        };
        events.postDelayed(volumeReport, interval);
    }

    private void stopVolumeReport() {
        if (volumeReport != null) {
            events.removeCallbacks(volumeReport);
            volumeReport = null;
        }
    }

    /**
     * The enable and mute calls here have no effect in this stub, while the Agora SDK starts or
     * stops sending or receiving the streams they name.
     */
    public int enableLocalAudio(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return inRange(volume, 0, 100);
    }

    public synchronized int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        this.defaultToSpeaker = defaultToSpeaker;
        return 0;
    }

    public synchronized int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public synchronized boolean isSpeakerphoneEnabled() {
        return speakerphone != null ? speakerphone : defaultToSpeaker;
    }

    public int enableInEarMonitoring(boolean enabled) {
        return 0;
    }

    public int setInEarMonitoringVolume(int volume) {
        return inRange(volume, 0, 100);
    }

    public int setLocalVoicePitch(double pitch) {
        return pitch >= 0.5 && pitch <= 2.0 ? 0 : -ERR_INVALID_ARGUMENT;
    }

    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        return inRange(bandFrequency, 0, 9) == 0 ? inRange(bandGain, -15, 15) : -ERR_INVALID_ARGUMENT;
    }

    /**
     * value is neither checked nor used in this stub, whereas the Agora SDK applies it to the
     * chosen reverb setting.
     */
    public int setLocalVoiceReverb(int reverbKey, int value) {
        return inRange(reverbKey, 0, 4);
    }

    /**
     * The voice-effect, beautifier and denoise calls accept any argument and change nothing in
     * this stub, unlike the Agora SDK, which applies them to the captured voice.
     */
    public int setVoiceBeautifierPreset(int preset) {
        return 0;
    }

    public int setAudioEffectPreset(int preset) {
        return 0;
    }

    public int setAudioEffectParameters(int preset, int param1, int param2) {
        return 0;
    }

    public int setVoiceBeautifierParameters(int preset, int param1, int param2) {
        return 0;
    }

    public int enableDeepLearningDenoise(boolean enabled) {
        return 0;
    }

    public int enableSoundPositionIndication(boolean enabled) {
        return 0;
    }

    public int setRemoteVoicePosition(int uid, double pan, double gain) {
        return pan >= -1.0 && pan <= 1.0 && gain >= 0.0 && gain <= 100.0 ? 0 : -ERR_INVALID_ARGUMENT;
    }

    /**
     * Only the key's presence is checked and nothing is encrypted in this stub, unlike the Agora
     * SDK, which encrypts the media stream with that key.
     */
    public int enableEncryption(boolean enabled, EncryptionConfig config) {
        if (enabled && (config == null || config.encryptionKey == null || config.encryptionKey.isEmpty())) {
            return -ERR_INVALID_ARGUMENT;
        }
        return 0;
    }
}
