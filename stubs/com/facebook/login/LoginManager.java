/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.login.LoginManager): starts a login in
 * FacebookActivity (request code 0xface), checks that read and publish permissions are not mixed up,
 * as the SDK does, and turns the activity's result into the current token and the registered
 * callback's answer.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    private static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage")
                || permission.equals("ads_management") || permission.equals("create_event")
                || permission.equals("rsvp_event"));
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookSdk.getCallbackRequestCodeOffset(),
                (resultCode, data) -> {
                    if (resultCode != Activity.RESULT_OK) {
                        callback.onCancel();
                        return true;
                    }
                    String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
                    if (token == null) {
                        callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
                        return true;
                    }
                    ArrayList<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
                    Set<String> permissions = new HashSet<>();
                    if (granted != null) {
                        permissions.addAll(granted);
                    }
                    AccessToken accessToken = new AccessToken(token,
                            data.getStringExtra(FacebookActivity.EXTRA_USER_ID), permissions);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                    return true;
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // A null collection throws NullPointerException in this loop; the real SDK skips the check
        // when permissions is null.
        for (String permission : permissions) {
            if (isPublishPermission(permission)) {
                throw new FacebookException(String.format(
                        "Cannot pass a publish or manage permission (%s) to a request for read authorization", permission));
            }
        }
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : permissions) {
            if (!isPublishPermission(permission)) {
                throw new FacebookException(String.format(
                        "Cannot pass a read permission (%s) to a request for publish authorization", permission));
            }
        }
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        FacebookSdk.getApplicationContext();
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_LOGIN)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, FacebookSdk.getCallbackRequestCodeOffset());
    }

    public void logOut() {
        // Clears only the token; the real SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
