package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Facebook's login screen, dialogs and servers: it answers what the SDK started in
 * the activity (the login, a share or a game request), and delivers the user's profile as
 * Facebook's server would.
 */
public final class FacebookServer {
    public static final String APP_ID = "000000000000000";

    private FacebookServer() {
    }

    public static AccessToken token(String userId) {
        return new AccessToken("token-" + userId, APP_ID, userId, Arrays.asList("public_profile", "user_friends"),
                null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000L), new Date());
    }

    /** The profile request for the current token answers with this user. */
    public static void deliverProfile(String userId, String name) {
        Profile.setCurrentProfile(new Profile(userId, name, null, null, name, null));
    }

    /** Logs the user in on the login screen the activity started. */
    public static void answerLogin(Activity activity, String userId) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) tokenResult.invoke(null, request, token(userId)));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, answer);
    }

    /** The user closes the login screen the activity started. */
    public static void cancelLogin(Activity activity) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
    }

    /** Answers the share or game-request dialog the activity started: with results, or cancelled if none. */
    public static void answerDialog(Activity activity, Bundle results) {
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = NativeProtocol.createProtocolResultIntent(dialog, results,
                results == null ? new FacebookOperationCanceledException() : null);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }
}
