/*
 * Hosts the cocos2d-x game and wires platform services into its lifecycle. onCreate copies the
 * certificate bundle before the framework's own setup, then initializes helpers, handles any
 * launch deep link and creates the default notification channel. Each lifecycle callback is
 * forwarded to MiamiLifeCycleHandler after the superclass runs. onNewIntent repeats the deep-link
 * handling for a new intent, opens a local notification when its extras are present and hands the
 * intent to the Firebase forwarding service. onDestroy tears down helpers and then ends the
 * process.
 */
package jp.co.cyberagent.miami;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.MessageForwardingService;
import com.sytalin.kumano.social.facebook.Facebook;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.provider.CacheContentProvider;
import jp.co.cyberagent.miami.ui.MiamiLocalNotification;
import jp.co.cyberagent.miami.util.LayoutUtil;
import jp.valrotra.gpgs.GooglePlayGameServicesBridge;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; if the copy fails, getCertFilePath keeps returning an empty
        // string.
        MiamiHelper.copyCertFileToStorage(this);
        super.onCreate(savedInstanceState);
        ClayHelper.init(this);

        Uri adjustDeeplink = getIntent().getData();
        // Adjust is told about the launch URI even when it is null; only a non-null URI is passed
        // on, as a string, to native deep-link handling.
        Adjust.appWillOpenUrl(adjustDeeplink, getApplicationContext());

        if (adjustDeeplink != null) {
            MiamiHelper.processDeepLink(adjustDeeplink.toString());
        }

        LayoutUtil.init(getResources().getDisplayMetrics());
        MiamiHelper.init(this);
        MiamiLifeCycleHandler.getInstance().onCreate();
        CacheContentProvider.init(this);

        // mFrameLayout is inherited from the superclass; a fixed id lets other code find the
        // game's root view, for example through MiamiHelper.getViewById.
        if (mFrameLayout != null) {
            mFrameLayout.setId(R.id.cocos_content_root_view);
        }
        CacheContentProvider.init(this);

        NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        // Create channel to show notifications.
        String channelId  = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MiamiLifeCycleHandler.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MiamiLifeCycleHandler.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiamiLifeCycleHandler.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiamiLifeCycleHandler.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MiamiLifeCycleHandler.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MiamiLifeCycleHandler.getInstance().onDestroy();
        ClayHelper.destroy();
        // The purchase activity exists only once Base is set up.
        if (Base.isSetup()) {
            Bridge.clearGamePurchaseActivity();
        }
        // Ends the process after the lifecycle listeners, ClayHelper and the game purchase
        // activity have been torn down, so nothing from this process outlives the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google Play Games results are routed only after Base is set up, while Facebook receives
        // every result.
        if (Base.isSetup()) {
            GooglePlayGameServicesBridge.handleActivityResult(requestCode, resultCode, data);
        }
        Facebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent instead of the one that first launched
        // the activity.
        setIntent(intent);

        Uri adjustDeeplink = intent.getData();
        Adjust.appWillOpenUrl(adjustDeeplink, getApplicationContext());

        if (adjustDeeplink != null) {
            MiamiHelper.processDeepLink(adjustDeeplink.toString());
        }

        String notificationId = intent.getStringExtra("notification_id");
        String uri = intent.getStringExtra("uri");
        // A local notification is opened only when both extras are present and non-empty.
        if (notificationId != null && !notificationId.isEmpty() && uri != null && !uri.isEmpty()) {
            MiamiLocalNotification.onOpenNotification(notificationId, uri);
        }

        // The intent's extras and data are re-sent as a RECEIVE action so the Firebase
        // MessageForwardingService processes them as an incoming message.
        Intent messagingIntent = new Intent(this, MessageForwardingService.class);
        messagingIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        messagingIntent.putExtras(intent);
        messagingIntent.setData(intent.getData());

        MessageForwardingService.enqueueWork(this, messagingIntent);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(8,8,8,8,16,8);
        MiamiHelper.setGLSurfaceView(glSurfaceView);
        return glSurfaceView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
