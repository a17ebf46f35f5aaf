/*
 * Bridges native code to the Facebook SDK for login and link sharing, reporting each outcome
 * through nativeCallback with the caller's id and a 0/1 status. setActivity must come before
 * onCreate, which initializes the SDK and creates the shared callback manager that login and the
 * share dialog register with. SDK results arrive only when the host forwards them to
 * onActivityResult. All state is static, so one activity and one callback manager serve every
 * caller.
 */
package com.sytalin.kumano.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

public class Facebook {

    /**
     * Host activity used for SDK setup, event logging, login and the share dialog.
     */
    private static Activity activity;
    /**
     * Created in onCreate and used by login, the share dialog and onActivityResult.
     */
    private static CallbackManager callbackManager;

    /**
     * Status sent to nativeCallback: 0 means finished; 1 means cancelled, failed, or no token or
     * post id came back.
     */
    private static int CALLBACK_COMPLETED = 0;
    private static int CALLBACK_NOT_COMPLETED = 1;

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Reads the activity's application context, so setActivity must run first.
     */
    public static void onCreate(Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Paired with onPause to mark the app active or inactive for SDK event logging.
     */
    public static void onResume() {
        AppEventsLogger.activateApp(activity);
    }

    public static void onPause() {
        AppEventsLogger.deactivateApp(activity);
    }

    public static void onSaveInstanceState(Bundle outState) {

    }

    public static void onStop() {

    }

    public static void onDestroy() {
    }

    /**
     * The host activity forwards all its results here, so the login and dialog callbacks fire.
     * Before onCreate there is no Facebook request to answer.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Success counts only when an access token came back.
     */
    private static class FacebookLoginCallback implements FacebookCallback<LoginResult> {

        private int callbackId;

        FacebookLoginCallback(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            if (loginResult.getAccessToken() != null) {
                nativeCallback(callbackId, CALLBACK_COMPLETED);
            } else {
                nativeCallback(callbackId, CALLBACK_NOT_COMPLETED);
            }
        }

        @Override
        public void onCancel() {
            nativeCallback(callbackId, CALLBACK_NOT_COMPLETED);
        }

        @Override
        public void onError(FacebookException error) {
            nativeCallback(callbackId, CALLBACK_NOT_COMPLETED);
        }
    }

    /**
     * Starts a login only if some requested permission is not yet granted; otherwise it reports
     * completion at once without any UI. The callback is registered on every call, before that
     * check.
     */
    public static void login(String permissionString, final boolean isPublish, final int callbackId) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(callbackId));

        // Limit 0 drops trailing empty strings, so "a;b;" yields just a and b.
        final List<String> permissions = Arrays.asList(permissionString.split(";", 0));
        if (!hasPermissions(permissions)) {
            if (isPublish) {
                LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
            } else {
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
            }
        } else {
            nativeCallback(callbackId, CALLBACK_COMPLETED);
        }
    }

    /**
     * True only if every listed permission is granted; an empty list gives true.
     */
    private static boolean hasPermissions(List<String> permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no current access token, no permission counts as granted.
     */
    private static boolean hasPermission(String permission) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(permission);
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * A share counts as complete only when a post id comes back.
     */
    private static class FacebookSharerCallback implements FacebookCallback<Sharer.Result> {
        private int callbackId;

        FacebookSharerCallback(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            if (result.getPostId() != null) {
                nativeCallback(callbackId, CALLBACK_COMPLETED);
            } else {
                nativeCallback(callbackId, CALLBACK_NOT_COMPLETED);
            }
        }

        @Override
        public void onCancel() {
            nativeCallback(callbackId, CALLBACK_NOT_COMPLETED);
        }

        @Override
        public void onError(FacebookException error) {
            nativeCallback(callbackId, CALLBACK_NOT_COMPLETED);
        }
    }

    /**
     * Posts directly through ShareApi with no dialog and no callbackManager; the outcome arrives
     * asynchronously.
     */
    public static void share(String urlString, String quote, String message, final int callbackId) {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(urlString))
                .setQuote(quote)
                .build();

        ShareApi shareApi = new ShareApi(shareLinkContent);
        shareApi.setMessage(message);
        shareApi.share(new FacebookSharerCallback(callbackId));
    }

    /**
     * The result reaches the callback only after onActivityResult forwards it to callbackManager.
     */
    public static void shareWithDialog(String urlString, String quote, final int callbackId) {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(urlString))
                .setQuote(quote)
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookSharerCallback(callbackId));

        shareDialog.show(shareLinkContent);
    }

    /**
     * Receives the caller's id and CALLBACK_COMPLETED or CALLBACK_NOT_COMPLETED.
     */
    private static native void nativeCallback(int callbackId, int result);
}
