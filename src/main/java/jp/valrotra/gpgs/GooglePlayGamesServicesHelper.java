/*
 * Wraps a GoogleApiClient for the Games API and reports sign-in and server auth code outcomes to
 * native code through the onNative methods. signIn builds the client once and then connects. The
 * connection callbacks then do one of three things: report success; start a resolution flow, whose
 * result must be passed back through onActivityResult; or show an error dialog and report failure.
 * The resolvingError flag is shared between onConnectionFailed and onActivityResult, so only one
 * resolution runs at a time. getServerAuthCode requires a connected client and waits for the code
 * on a background thread.
 */
package jp.valrotra.gpgs;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;

import java.lang.ref.WeakReference;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;

public class GooglePlayGamesServicesHelper
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final MiamiLogger log = LoggerFactory.getGeneral(GooglePlayGamesServicesHelper.class);

    private GoogleApiClient mGoogleApiClient;

    /**
     * 重複ログイン回避用フラグ
     */
    private boolean resolvingError = false;

    /**
     * Held weakly so the helper does not keep the Activity alive; get() returns null once that
     * Activity has been collected.
     */
    private WeakReference<Activity> activity;

    /**
     * Request code used for both the resolution intent and the error dialog; onActivityResult
     * ignores every other code.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    public GooglePlayGamesServicesHelper() {
        // Captures whichever Activity ClayHelper returns at construction time; a later Activity is
        // never picked up.
        activity = new WeakReference<Activity>(ClayHelper.getActivity());
    }

    @Override
    public void onConnected(Bundle bundle) {
        log.debug("onConnected");
        // Clearing the flag lets a later failure start a new resolution.
        resolvingError = false;
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onNativeSuccessSignIn();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        log.warning("onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // While a resolution is pending, further failures are dropped. onActivityResult clears the
        // flag when the resolution returns.
        if (resolvingError) {
            return;
        } else {
            if (connectionResult.hasResolution()) {
                try {
                    // Set before the resolution starts, so a failure callback that arrives in the
                    // meantime is ignored.
                    resolvingError = true;
                    connectionResult.startResolutionForResult(this.activity.get(), REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    log.error("startResolutionForResult error: " + e.toString());
                    // No resolution is pending after all, so the retry's failure is handled.
                    resolvingError = false;
                    // The retry reports back through onConnected or onConnectionFailed.
                    mGoogleApiClient.connect();
                }
            } else {
                // With no resolution available, the user sees the Play services error dialog and
                // native code gets the error code at once. resolvingError stays false, so the next
                // failure is handled normally.
                GoogleApiAvailability.getInstance().showErrorDialogFragment(activity.get(), connectionResult.getErrorCode(), REQUEST_RESOLVE_ERROR);

                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to "unknown" so native code never receives a null message.
                        String errorMessage = connectionResult.getErrorMessage() != null ? connectionResult.getErrorMessage() : "unknown";
                        onNativeFailureSignIn(connectionResult.getErrorCode(), errorMessage);
                    }
                });
            }
        }
    }

    private void createGoogleApiClient() {
        // The client is built at most once, and later signIn calls reuse it.
        if (mGoogleApiClient != null) {
            return;
        }

        // Registers this object for both the connection success and the failure callbacks, and
        // requests the Games API with its games scope.
        mGoogleApiClient = new GoogleApiClient.Builder(this.activity.get())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    public void signIn() {
        log.debug("signIn");
        createGoogleApiClient();
        // reconnect does nothing if the client is already connecting or connected.
        reconnect();
    }

    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        log.debug("onActivityResult: request=" + requestCode + " result=" + resultCode);
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Cleared whatever the result code, so the next connection failure may start a new
            // resolution.
            resolvingError = false;

            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK means the user resolved the problem, so the connection is retried. Any
                // other result code is passed to native code as the failure code.
                reconnect();
            } else {
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onNativeFailureSignIn(resultCode, "Failed to resolve");
                    }
                });
            }
        }
    }

    public void getServerAuthCode(String serverClientId) {
        if (!isConnected()) {
            // When not connected, this reports failure code 4 instead of requesting a code.
            callbackSignInRequired();
            return;
        }

        log.debug("getServerAuthCode : " + serverClientId);
        final PendingResult<Games.GetServerAuthCodeResult> pendingResult = Games.getGamesServerAuthCode(mGoogleApiClient, serverClientId);

        new AsyncTask<Void, Void, Games.GetServerAuthCodeResult>() {
            @SafeVarargs
            @Override
            protected final Games.GetServerAuthCodeResult doInBackground(Void... params) {
                // await() blocks, which is why it runs in doInBackground rather than on the UI
                // thread.
                return pendingResult.await();
            }

            @Override
            protected void onPostExecute(final Games.GetServerAuthCodeResult result) {
                // onPostExecute runs on the UI thread. Both branches move to the GL thread before
                // calling native code.
                if (result.getStatus().isSuccess()) {
                    final String authServerCode = result.getCode();
                    log.debug("auth code received");
                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onNativeSuccessGetAuthCode(authServerCode);
                        }
                    });
                } else {
                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onNativeFailureGetAuthCode(result.getStatus().getStatusCode(), result.getStatus().getStatusMessage());
                        }
                    });
                }
            }
        }.execute();
    }

    public void reconnect() {
        log.warning("reconnect");
        // The guard stops connect from being called while an attempt is in progress or a
        // connection exists. A null client, before signIn has run, makes this a no-op.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    public boolean isConnected() {
        // Stays false until signIn has created the client.
        return mGoogleApiClient != null ? mGoogleApiClient.isConnected() : false;
    }

    public void disconnect() {
        log.debug("disconnect");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Reports the sign-in requirement through the auth code failure callback, not the sign-in one.
     */
    public void callbackSignInRequired() {
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // 4: サインインが必要
                onNativeFailureGetAuthCode(4, "Need sign in to use getServerAuthCode");
            }
        });
    }

    /**
     * These native callbacks are called only from Runnables this class posts to the GL thread.
     */
    private native void onNativeSuccessSignIn();

    private native void onNativeFailureSignIn(int code, String message);

    private native void onNativeSuccessGetAuthCode(String code);

    private native void onNativeFailureGetAuthCode(int code, String message);
}
