/*
 * Stand-in for the CA Reward MediaSDK (jp.co.mediasdk.MediaSDKPVA): asks for a rewarded video ad or
 * for how many more views the placement allows. The stand-in has no ad server: see MediaSDK for its
 * answers ("no ad", a view limit of 0).
 */
package jp.co.mediasdk;

public class MediaSDKPVA {
    public static void requestAd() {
        MediaSDK.answer("requestAd", null);
    }

    public static void requestViewLimit() {
        MediaSDK.answer("requestViewLimit", 0);
    }
}
