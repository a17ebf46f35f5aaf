/*
 * Each test builds an SdkRig, hands its activity to the Facebook bridge, and records every
 * nativeCallback as "callbackId:result" in SdkRig.natives through a shadow. facebookScreenAnswers
 * runs the screen the bridge launched and feeds its result back to the rig's activity, so a login
 * or dialog share completes only after that call. finish clears the device account and the current
 * AccessToken so tests never share a session.
 */
package com.sytalin.kumano.social.facebook;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Set;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.SdkRig;

/**
 * Facebook login, logout and share as the game drives them; the Facebook screens' answers come
 * back through MainActivity.onActivityResult and reach the game's nativeCallback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.ShadowFacebook.class)
public class FacebookTest {

    @Implements(Facebook.class)
    public static class ShadowFacebook {
        @Implementation
        protected static void nativeCallback(int callbackId, int result) {
            natives.add(callbackId + ":" + result);
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        rig = new SdkRig();
        // the game hands its activity to the bridge at start
        Facebook.setActivity(rig.activity);
        Facebook.onCreate(null);
    }

    @After
    public void finish() {
        FacebookActivity.setDeviceAccount(null);
        AccessToken.setCurrentAccessToken(null);
        rig.close();
    }

    /** Lets the Facebook screen the bridge opened answer, and hands its result to MainActivity. */
    private void facebookScreenAnswers() {
        ShadowActivity.IntentForResult opened = shadowOf(rig.activity).getNextStartedActivityForResult();
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, opened.intent).setup().get();
        shadowOf(rig.activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Test
    public void loginWithReadAndPublishPermissions() {
        // No device account is set yet, so this screen returns without a login, and the game gets
        // result 1, where the later successful calls report 0.
        Facebook.login("email;public_profile", false, 1);
        facebookScreenAnswers();

        FacebookActivity.setDeviceAccount("fb-user-1");
        Facebook.login("email;public_profile", false, 2);
        facebookScreenAnswers();
        // permissions already granted: no screen
        Facebook.login("email", false, 3);
        assertNull(shadowOf(rig.activity).getNextStartedActivityForResult());
        // Requesting a publish permission with the publish flag opens a new screen even though a
        // session exists; afterwards the token holds all three permissions.
        Facebook.login("publish_actions", true, 4);
        facebookScreenAnswers();

        // Entries appear in the order the results arrived, which here matches the call order.
        assertEquals(List.of("1:1", "2:0", "3:0", "4:0"), natives);
        assertEquals(Set.of("email", "public_profile", "publish_actions"),
                AccessToken.getCurrentAccessToken().getPermissions());
    }

    @Test
    public void shareNeedsAPublishLoginAndLogoutEndsIt() {
        FacebookActivity.setDeviceAccount("fb-user-1");
        // Before any publish login, sharing answers 1 for this callback.
        Facebook.share("https://example.com/stage/3", "cleared!", "come play", 1);
        Facebook.login("publish_actions", true, 2);
        facebookScreenAnswers();
        Facebook.share("https://example.com/stage/3", "cleared!", "come play", 3);
        // The dialog share opens its own screen, and the following call answers it.
        Facebook.shareWithDialog("https://example.com/stage/3", "cleared!", 4);
        facebookScreenAnswers();
        Facebook.logout();
        Facebook.share("https://example.com/stage/3", "cleared!", "come play", 5);
        // Waits until all five results have been recorded before comparing them.
        GameThread.await(() -> natives.size() == 5);

        assertEquals(List.of("1:1", "2:0", "3:0", "4:0", "5:1"), natives);
    }
}
