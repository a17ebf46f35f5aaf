/*
 * Stand-in for the Firebase C++ SDK's MessageForwardingService, which hands intents carrying
 * messages on to the game's native Firebase messaging (not here). It runs the queued work like the
 * real JobIntentService and logs what a message would have carried.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class MessageForwardingService extends JobIntentService {
    private static final String TAG = "FIREBASE_MSG_FWDR";
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, MessageForwardingService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "forwarding " + intent.getAction() + " " + intent.getExtras());
    }
}
