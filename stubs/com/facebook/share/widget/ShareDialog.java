/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.share.widget.ShareDialog): shows the share
 * dialog in FacebookActivity (request code 0xface + 1) and hands its result to the registered
 * callback: a post id, or cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    private static int requestCode() {
        return FacebookSdk.getCallbackRequestCodeOffset() + 1;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode(), (resultCode, data) -> {
            // Every result other than OK counts as a cancel; the real dialog can also report
            // failures through onError.
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_POST_ID)));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void show(ShareContent content) {
        FacebookSdk.getApplicationContext();
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE)
                .putExtra(Intent.EXTRA_TEXT, content.getContentUrl() == null ? null : content.getContentUrl().toString());
        activity.startActivityForResult(intent, requestCode());
    }
}
