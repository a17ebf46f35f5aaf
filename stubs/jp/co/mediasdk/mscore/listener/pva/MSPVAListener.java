/*
 * Stand-in for the CA Reward MediaSDK (jp.co.mediasdk.mscore.listener.pva.MSPVAListener): receives
 * the SDK's messages about rewarded video ads (PVA).
 */
package jp.co.mediasdk.mscore.listener.pva;

public interface MSPVAListener {
    void onPVAMessage(String message);
}
