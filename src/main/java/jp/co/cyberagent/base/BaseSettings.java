/*
 * Shared settings object that Base creates and BaseInitializer fills in. Debug mode and
 * environment are fixed at construction. The user agent, advertising ID and tracking flag are
 * written during initialization. The getters delegate to whichever auth or Parrot plugins Base
 * wired in, and return null when a plugin is absent.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.plugin.AmebaAuthInterface;
import jp.co.cyberagent.base.plugin.DekaAuthInterface;
import jp.co.cyberagent.base.plugin.ParrotInterface;

/**
 * BaseSDKの各種設定を管理するクラスです。
 */
public class BaseSettings {

    final boolean mIsDebug;
    final Base.Environment mEnvironment;
    /**
     * Null or false until BaseInitializer.onBgThread has set them.
     */
    String mAdvertisingId;
    boolean mIsAdTrackingEnabled;
    /**
     * Holds the raw WebView agent after the UI phase and the extended agent after the background
     * phase.
     */
    String mUserAgent;
    /**
     * Suffix from the builder's addUserAgent, inserted between the WebView agent and the fixed
     * suffix.
     */
    String mAppUserAgent;

    /**
     * Set by the Base constructor, never afterwards.
     */
    DekaAuthInterface mDekaAuth;
    AmebaAuthInterface mAmebaAuth;
    ParrotInterface mParrot;

    BaseSettings(boolean isDebug, Base.Environment environment) {
        mIsDebug = isDebug;
        mEnvironment = environment;
    }

    @Override
    public String toString() {
        // Leaves out the advertising ID and login data.
        return new StringBuilder(300)
                .append("BaseSettings:{")
                .append("isDebug=").append(mIsDebug)
                .append(", environment=").append(mEnvironment)
                .append(", userAgent=").append(mUserAgent)
                .append("}")
                .toString();
    }

    /**
     * ログインユーザーのDEKAID(DEKA_USER_ID)を返します。
     * <p>{@link DekaAuthInterface#getLoginUserId()}の結果を返します。
     *
     * @return ログインユーザーのDEKAID(DEKA_USER_ID)
     */
    public String getLoginDekaUserId() {
        return mDekaAuth == null ? null : mDekaAuth.getLoginUserId();
    }

    /**
     * Returns current login user's Ameba ID.
     *
     * @return Ameba ID
     */
    public String getLoginAmebaId() {
        return mAmebaAuth == null ? null : mAmebaAuth.getLoginAmebaId();
    }

    /**
     * Returns current app id.
     *
     * @return App ID
     */
    public String getParrotAppId() {
        return mParrot == null ? null : mParrot.getAppId();
    }

    /**
     * Returns current device id.
     *
     * @return Device Id
     */
    public String getParrotDeviceId() {
        return mParrot == null ? null : mParrot.getDeviceId();
    }
}
