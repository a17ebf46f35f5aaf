/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.share.ShareApi): posts through the Graph
 * API as the current user, without UI. That needs a current token holding publish_actions, as in
 * the real SDK; the stand-in has no Graph server, so a permitted share is kept in this process and
 * answered with a new post id ("<user id>_<n>"). The answer comes on the main thread.
 */
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<ShareApi> sPosted = new ArrayList<>();

    private final ShareContent shareContent;
    private String message;

    public ShareApi(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void share(final FacebookCallback<Sharer.Result> callback) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || !token.getPermissions().contains("publish_actions")) {
            MAIN.post(() -> callback.onError(new FacebookException("Insufficient permissions for sharing content via Api.")));
            return;
        }
        if (shareContent == null || shareContent.getContentUrl() == null) {
            MAIN.post(() -> callback.onError(new FacebookException("Must provide non-null content to share")));
            return;
        }
        final int number;
        synchronized (sPosted) {
            // Post ids count from 1 in the order shares succeed in this process and restart with
            // it; real post ids are given by the Graph server.
            sPosted.add(this);
            number = sPosted.size();
        }
        MAIN.post(() -> callback.onSuccess(new Sharer.Result(token.getUserId() + "_" + number)));
    }
}
