/*
 * Static entry point that cannot be instantiated. It forwards sign-in, activity results, server
 * auth code requests and connection control to one shared GooglePlayGamesServicesHelper, created
 * when the class is initialized. Every method except signIn checks the helper for null first, and
 * isConnected reports false in that case.
 */
package jp.valrotra.gpgs;

import android.content.Intent;

public class GooglePlayGameServicesBridge {
    private static GooglePlayGamesServicesHelper helper = new GooglePlayGamesServicesHelper();

    private GooglePlayGameServicesBridge() {
    }

    public static void signIn() {
        // Sign-in is skipped while already connected, so repeated calls do not start a second
        // connection attempt.
        if (!helper.isConnected()) {
            helper.signIn();
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper != null) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void getServerAuthCode(String serverClientId) {
        if (helper != null) {
            helper.getServerAuthCode(serverClientId);
        }
    }

    public static boolean isConnected() {
        return helper != null ? helper.isConnected() : false;
    }

    public static void reconnect() {
        if (helper != null) {
            helper.reconnect();
        }
    }

    public static void disconnect() {
        if (helper != null) {
            helper.disconnect();
        }
    }
}
