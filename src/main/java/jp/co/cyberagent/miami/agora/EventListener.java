/*
 * Receives RtcEngine callbacks through one shared instance that ApiBridge passes to
 * RtcEngine.create. Each override posts a Runnable with Cocos2dxHelper.runOnGLThread, and that
 * Runnable calls the NativeCall method of the same meaning with the same arguments. Native code
 * therefore sees every event on the Cocos2d-x GL thread rather than on the thread the SDK called
 * from, and only after that thread drains its queue. Callbacks not overridden here keep the base
 * class behaviour and never reach native code.
 */
package jp.co.cyberagent.miami.agora;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.models.UserInfo;

import org.cocos2dx.lib.Cocos2dxHelper;

public class EventListener extends IRtcEngineEventHandler {

    /**
     * Created eagerly at class load; with the private constructor this is the only instance.
     */
    private static final EventListener sInstance = new EventListener();

    public static EventListener getInstance() {
        return sInstance;
    }

    private EventListener() {}

    @Override
    public void onWarning(int warn) {
        // The anonymous Runnable captures warn, which is legal because the parameter is
        // effectively final even without the final keyword.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onWarning(warn);
            }
        });
    }

    @Override
    public void onError(int error) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onError(error);
            }
        });
    }

    @Override
    public void onApiCallExecuted(final int error, final String api, final String result) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The native method is named onApiCallExecute, without the trailing d of the SDK
                // callback.
                NativeCall.onApiCallExecute(error, api, result);
            }
        });
    }

    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onJoinChannelSuccess(channel, uid, elapsed);
            }
        });
    }

    @Override
    public void onRejoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onRejoinChannelSuccess(channel, uid, elapsed);
            }
        });
    }

    @Override
    public void onLeaveChannel(final RtcStats stats) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The same RtcStats reference is handed over when the Runnable runs; no snapshot
                // is taken on the callback thread.
                NativeCall.onLeaveChannel(stats);
            }
        });
    }

    @Override
    public void onLocalUserRegistered(final int uid, final String userAccount) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onLocalUserRegistered(uid, userAccount);
            }
        });
    }

    @Override
    public void onUserInfoUpdated(final int uid, final UserInfo userInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // userInfo is likewise passed by reference and read later, on the GL thread.
                NativeCall.onUserInfoUpdated(uid, userInfo);
            }
        });
    }

    @Override
    public void onClientRoleChanged(final int oldRole, final int newRole) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onClientRoleChanged(oldRole, newRole);
            }
        });
    }

    @Override
    public void onUserJoined(final int uid, final int elapsed) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onUserJoined(uid, elapsed);
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, final int reason) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onUserOffline(uid, reason);
            }
        });
    }

    @Override
    public void onConnectionStateChanged(final int state, final int reason) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onConnectionStateChanged(state, reason);
            }
        });
    }

    @Override
    public void onNetworkTypeChanged(final int type) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onNetworkTypeChanged(type);
            }
        });
    }

    @Override
    public void onConnectionLost() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // This event has no arguments, so the Runnable captures nothing.
                NativeCall.onConnectionLost();
            }
        });
    }

    @Override
    public void onTokenPrivilegeWillExpire(final String token) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onTokenPrivilegeWillExpire(token);
            }
        });
    }

    @Override
    public void onRequestToken() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onRequestToken();
            }
        });
    }

    @Override
    public void onAudioVolumeIndication(final AudioVolumeInfo[] speakers, final int totalVolume) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The speakers array reference is passed as received; its contents are read
                // whenever the GL thread runs this Runnable.
                NativeCall.onAudioVolumeIndication(speakers, totalVolume);
            }
        });
    }

    @Override
    public void onActiveSpeaker(final int uid) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeCall.onActiveSpeaker(uid);
            }
        });
    }

    @Override
    public void onRemoteAudioStateChanged(final int uid, final int state, final int reason, final int elapsed) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // All four ints are captured as copied values, so later SDK calls cannot change
                // what native code receives.
                NativeCall.onRemoteAudioStateChanged(uid, state, reason, elapsed);
            }
        });
    }
}
