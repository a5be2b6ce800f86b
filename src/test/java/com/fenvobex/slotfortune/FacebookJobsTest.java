/*
 * Drives `FacebookPlugin` the way the game's native code would, and checks what reaches
 * `JniBridgeCtrl` and Adjust. It covers: a cached login reported at start, a login that waits for
 * the profile, a cancelled login, the share dialog's parameters, gift and invite game requests
 * with their answers, a login attempt while logged in, and logout. Server and dialog answers come
 * from the test helpers, and the checks read the intents the SDK starts on the activity.
 */
package com.fenvobex.slotfortune;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.AdjustServer;
import stubs.FacebookServer;
import stubs.ShadowJniBridgeCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Facebook jobs, driven as the game's native code calls the Java side. */
public class FacebookJobsTest extends GameTest {
    /**
     * Adjust delivers events asynchronously, so this polls up to 100 times, 100 ms apart, which is
     * about 10 seconds, before the final assertion decides.
     */
    static void awaitAdjustEvent(String eventToken) throws InterruptedException {
        for (int i = 0; i < 100 && !AdjustServer.eventTokens().contains(eventToken); i++) {
            Thread.sleep(100);
        }
        assertTrue(AdjustServer.eventTokens().contains(eventToken));
    }

    private void start(boolean loggedIn) throws InterruptedException {
        // A logged-in start needs the SDK initialised, a current token and the delivered profile
        // before the activity is built, so the plugin finds them when it is created.
        if (loggedIn) {
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
            AccessToken.setCurrentAccessToken(FacebookServer.token("42"));
            FacebookServer.deliverProfile("42", "Ann");
        }
        start();
    }

    /** The dialog's parameters, from the activity Facebook's SDK started under requestCode. */
    private Bundle dialogParams(int requestCode) {
        // Peeking leaves the started activity queued, so the answer helpers can still act on it.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(requestCode, dialog.requestCode);
        return dialog.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
    }

    /**
     * Builds the result of a sent game request: a request id plus one `to[i]` key per recipient;
     * for example, ("11", "22") gives `to[0]`=11 and `to[1]`=22.
     */
    private static Bundle gameRequestSentTo(String... recipients) {
        Bundle results = new Bundle();
        results.putString("request", "request-1");
        for (int i = 0; i < recipients.length; i++) {
            results.putString("to[" + i + "]", recipients[i]);
        }
        return results;
    }

    @Test
    public void startReportsCachedUser() throws Exception {
        start(true);
        assertEquals(Arrays.asList("setUserData[Ann, 42, token-42]"), ShadowJniBridgeCtrl.calls);
    }

    @Test
    public void loginReportsUserOnceProfileArrives() throws Exception {
        start(false);
        activity.facebookPlugin.loginOnUiThread();
        FacebookServer.answerLogin(activity, "7");
        settle();
        // Nothing is reported while the profile is still unknown; once it arrives, user data is
        // sent first and the login status second.
        assertEquals(Arrays.asList(), ShadowJniBridgeCtrl.calls);
        FacebookServer.deliverProfile("7", "Bob");
        settle();
        assertEquals(Arrays.asList("setUserData[Bob, 7, token-7]", "facebookLoginStatus[true]"), ShadowJniBridgeCtrl.calls);
        awaitAdjustEvent("h9ekh6");
    }

    @Test
    public void cancelledLoginReportsFalse() throws Exception {
        start(false);
        activity.facebookPlugin.loginOnUiThread();
        FacebookServer.cancelLogin(activity);
        settle();
        // A cancelled login sends only the false status, with no user data.
        assertEquals(Arrays.asList("facebookLoginStatus[false]"), ShadowJniBridgeCtrl.calls);
    }

    @Test
    public void shareOpensFeedDialog() throws Exception {
        start(false);
        FacebookPlugin.shareDescription = "Big win";
        FacebookPlugin.shareImageUrl = "https://example.test/win.png";
        activity.facebookPlugin.shareLinkOnUiThread();
        Bundle params = dialogParams(64207);
        assertEquals("Slot Casino", params.getString("name"));
        assertEquals("Big win", params.getString("description"));
        assertEquals("https://example.test/win.png", params.getString("picture"));
        // The shared link is the game's Play Store page, built from its package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.fenvobex.slotfortune", params.getString("link"));
    }

    @Test
    public void giftRequestIsSentAndReported() throws Exception {
        start(false);
        activity.facebookPlugin.sendGiftRequest("coins", "11,22");
        Bundle params = dialogParams(64210);
        assertEquals("11,22", params.getString("to"));
        JSONObject data = new JSONObject(params.getString("data"));
        // The request's data carries this install's id, so it must equal what `jniGetUUID`
        // returns.
        assertEquals(activity.jniGetUUID(), data.getString("udid"));
        assertEquals("SEND", data.getString("actionType"));
        assertEquals("coins", data.getString("itemType"));
        FacebookServer.answerDialog(activity, gameRequestSentTo("11", "22"));
        settle();
        assertEquals(Arrays.asList("facebookSendGiftStatus[true]"), ShadowJniBridgeCtrl.calls);
        awaitAdjustEvent("sopdjy");

        activity.facebookPlugin.sendGiftRequest("coins", "11");
        // A null answer means the dialog closed without sending, which is reported as false in the
        // second call.
        FacebookServer.answerDialog(activity, null);
        settle();
        assertEquals("facebookSendGiftStatus[false]", ShadowJniBridgeCtrl.calls.get(1));
    }

    @Test
    public void inviteRequestIsSentAndReported() throws Exception {
        start(false);
        activity.facebookPlugin.sendInviteRequest("11");
        Bundle params = dialogParams(64210);
        assertEquals("11", params.getString("to"));
        JSONObject data = new JSONObject(params.getString("data"));
        assertEquals(activity.jniGetUUID(), data.getString("udid"));
        assertEquals("INVITE", data.getString("actionType"));
        FacebookServer.answerDialog(activity, gameRequestSentTo("11"));
        settle();
        assertEquals(Arrays.asList("facebookInviteFriendsStatus[true]"), ShadowJniBridgeCtrl.calls);
        awaitAdjustEvent("8oh08l");

        activity.facebookPlugin.sendInviteRequest("11");
        FacebookServer.answerDialog(activity, null);
        settle();
        assertEquals("facebookInviteFriendsStatus[false]", ShadowJniBridgeCtrl.calls.get(1));
    }

    @Test
    public void loginWhileLoggedInShowsAppInviteInstead() throws Exception {
        start(true);
        activity.facebookPlugin.loginOnUiThread();
        settle();
        // With a token already present, login starts no activity for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void logOutReportsLoggedOut() throws Exception {
        start(true);
        // The logout status reports false, meaning "no longer logged in", and follows the user
        // data sent at start.
        FacebookPlugin.logOutOnUiThread(0);
        settle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(Arrays.asList("setUserData[Ann, 42, token-42]", "facebookLogOutStatus[false]"), ShadowJniBridgeCtrl.calls);
    }
}
