/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookActivity): the activity the SDK
 * opens for login and for the share dialog, which would talk to the Facebook app or site. The device
 * has no Facebook account unless a test sets one (setDeviceAccount): without one, every login or
 * share ends cancelled. With one, a login grants the asked permissions (plus those the current token
 * of that user already has) under a new token, and a share is posted, answering its post id.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_ACTION = "com.facebook.action";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_POST_ID = "com.facebook.post_id";

    private static String sDeviceAccount;
    private static int sPosts;

    /** Test hook of the stand-in: the user id of the Facebook account on the device (null: none). */
    public static synchronized void setDeviceAccount(String userId) {
        sDeviceAccount = userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account;
        synchronized (FacebookActivity.class) {
            account = sDeviceAccount;
        }
        Intent request = getIntent();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else if (ACTION_LOGIN.equals(request.getStringExtra(EXTRA_ACTION))) {
            ArrayList<String> granted = new ArrayList<>();
            ArrayList<String> asked = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
            if (asked != null) {
                granted.addAll(asked);
            }
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null && account.equals(current.getUserId())) {
                granted.addAll(current.getPermissions());
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString())
                    .putExtra(EXTRA_USER_ID, account)
                    .putStringArrayListExtra(EXTRA_PERMISSIONS, granted));
        } else {
            int post;
            synchronized (FacebookActivity.class) {
                post = ++sPosts;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_POST_ID, account + "_" + post));
        }
        finish();
    }
}
