/*
 * Bridges the Facebook SDK to the Cocos2d-x game by routing SDK results back to native code. The
 * constructor initializes the SDK and wires one CallbackManager to login, the share dialog and the
 * game-request dialog. Each result reaches native code through a runnable queued on the GL thread
 * that calls JniBridgeCtrl. Login state (user id, token, loggedIn) lives in static fields shared
 * by the login callback, the profile tracker, refreshLoginState and the Adjust reporting in
 * reportLoginStatus. The UI-thread entry points and the gift and invite requests go through the
 * static instance, so a FacebookPlugin must be constructed before any of them runs, and the host
 * activity must pass its results to onActivityResult for any callback to fire.
 */
package com.fenvobex.slotfortune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin {
    /**
     * One manager is shared by login, sharing and game requests; onActivityResult feeds it, so the
     * constructor must have created it before any SDK activity returns.
     */
    private static CallbackManager callbackManager = null;
    private static ShareDialog shareDialog;
    private static FacebookPlugin instance;
    private static String facebookUserId = null;
    private static String facebookAccessToken = null;
    /**
     * volatile because SDK callbacks write it while runnables queued on the GL thread read it.
     */
    private static volatile boolean loggedIn = false;
    private static Context appContext;
    public static String shareDescription, shareImageUrl;
    private Activity activity;
    /**
     * Refreshed from ShareDialog.canShow each time shareLinkOnUiThread runs; shareLink reads it to
     * choose between the dialog and a direct post.
     */
    private static boolean canShareLink;
    /**
     * Action parked until a login grants what it needs; runPendingAction takes it after each
     * successful login.
     */
    private static PendingAction pendingAction = PendingAction.NONE;

    private GameRequestDialog gameRequestDialog;

    /**
     * runPendingAction has a case only for FACEBOOK_SHARE; NONE and POST_PHOTO fall through its
     * switch with no effect.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        FACEBOOK_SHARE,
    }

    /**
     * The order matters: instance is set first so the static entry points reach this object, and
     * the SDK and CallbackManager exist before any dialog or login callback registers on the
     * manager.
     */
    public FacebookPlugin(final Activity activity) {
        this.activity = activity;
        instance = this;
        // appContext is kept because sendGiftRequest and sendInviteRequest read the app name from
        // it.
        FacebookSdk.sdkInitialize(appContext = this.activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.v("TAG", "===========onSuccess");
                // Kept statically for the ProfileTracker runnable and for the fb_id parameter of
                // the Adjust events. Set before any runnable below is queued, which reads them.
                FacebookPlugin.facebookUserId = loginResult.getAccessToken().getUserId();
                FacebookPlugin.facebookAccessToken = loginResult.getAccessToken().getToken(); // Store accesstoken and id for later use.
                loggedIn = true;
                // The fetch is asynchronous, so the profile read next may still be null; then
                // nothing is queued here and the ProfileTracker below forwards the data once the
                // profile changes.
                Profile.fetchProfileForCurrentAccessToken();
                Profile currentProfile = Profile.getCurrentProfile();
                Log.v("TAG", "==================setUserData3333");
                if (currentProfile != null) {
                    Log.v("TAG", "==================setUserData888");
                    final String name = currentProfile.getName();
                    Log.v("TAG", "==================setUserData999");
                    Log.v("TAG", "==================setUserData4444");
                    final String uid = loginResult.getAccessToken().getUserId();
                    Log.v("TAG", "==================setUserData5555");
                    final String token = loginResult.getAccessToken().getToken();
                    Log.v("TAG", "==================setUserData6666");

                    // Queued so the JNI call runs on the GL thread; reportLoginStatus, called from
                    // there, queues its own runnable in turn.
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TAG", "==================setUserData1111");

                            JniBridgeCtrl.setUserData(name, uid, token);
                            Log.v("TAG", "==================setUserData22222");

                            reportLoginStatus(loggedIn);
                        }
                    });

                    Log.v("TAG", "==================onSuccess end");
                }
                // Runs whether or not a profile was available, so a share parked by requestAndRun
                // before a publish-permission login resumes here.
                runPendingAction();
            }

            @Override
            public void onCancel() {
                // Cancel and error both clear the flag and report false, but leave the stored id
                // and token as they were.
                loggedIn = false;
                reportLoginStatus(loggedIn);
            }

            @Override
            public void onError(FacebookException exception) {
                Log.v("Facebook", "OnError" + exception.getMessage());
                exception.printStackTrace();
                loggedIn = false;
                reportLoginStatus(loggedIn);
            }
        });

        // Track FB profile change
        ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile newProfile) {
                Log.v("TAG", "==================ProfileTracker start");
                Profile currentProfile = Profile.getCurrentProfile();
                if (currentProfile != null) {
                    // Only the name is taken from the profile; id and token are read later from
                    // the static fields on the GL thread, so they reflect the latest stored login
                    // when the runnable runs.
                    final String name = currentProfile.getName();

                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is forwarded until a login result or refreshLoginState in
                            // this process has stored both id and token.
                            if (facebookUserId == null || facebookAccessToken == null) {
                                return;
                            }
                            // An empty id or token logs the SDK out.
                            if (facebookUserId.length() == 0 || facebookAccessToken.length() == 0) {
                                Log.v("TAG", "token 已经过期，清空登陆状态");
                                LoginManager.getInstance().logOut();
                            }
                            Log.v("TAG", "==================setUserDataAAAA");

                            JniBridgeCtrl.setUserData(name, facebookUserId, facebookAccessToken);

                            Log.v("TAG", "==================setUserDataBBBB");

                            // The flag is read when the runnable runs on the GL thread, not when
                            // the profile changed.
                            reportLoginStatus(loggedIn);
                        }
                    });

                    Log.v("TAG", "==================ProfileTracker end");

                }
            }
        };

        // Share results go to the static shareCallback, which only logs them.
        shareDialog = new ShareDialog(this.activity);
        shareDialog.registerCallback(callbackManager, shareCallback);
        //At the very beginning scene, it should check the logged status
        loggedIn = refreshLoginState();

        // sendGiftRequest and sendInviteRequest register their own callbacks on this same dialog
        // before showing it.
        gameRequestDialog = new GameRequestDialog(this.activity);
        gameRequestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.i("FacebookPlugin", "Game Request Result: " + result.toString());
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JniBridgeCtrl.facebookInviteFriendsStatus(true);
                            }
                        });
                    }

                    public void onCancel() {
                        Log.d("FacebookPlugin", "Canceled");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JniBridgeCtrl.facebookInviteFriendsStatus(false);
                            }
                        });
                    }

                    public void onError(FacebookException error) {
                        Log.d("FacebookPlugin", String.format("Error: %s", error.toString()));
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JniBridgeCtrl.facebookInviteFriendsStatus(false);
                            }
                        });
                    }
                });
    }

    /**
     * Takes and clears the parked action before running it; called after each successful login and
     * directly from requestAndRun.
     */
    private void runPendingAction() {
        final PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending.
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case FACEBOOK_SHARE:
                shareLink();
                break;
        }
    }

    /**
     * Logged in only when the SDK's current token exists, carries a token string and is not
     * expired. On success it stores id and token in the static fields and, if a profile is already
     * cached, queues setUserData; callers assign the returned flag back to loggedIn.
     */
    public boolean refreshLoginState() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        loggedIn = token != null && token.getToken() != null && !token.isExpired();
        if (loggedIn) {
            Log.i("FacebookPlugin", "isLogin() :" + token);
            facebookUserId = token.getUserId();
            facebookAccessToken = token.getToken();
            Profile.fetchProfileForCurrentAccessToken();
            Profile currentProfile = Profile.getCurrentProfile();
            if (currentProfile != null) {
                final String name = currentProfile.getName();

                final String uid = token.getUserId();
                final String atoken = token.getToken();
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the GL thread after the method has returned, so clearing
                        // loggedIn here does not change the value already returned.
                        if (uid.length() == 0 || atoken.length() == 0) {
                            Log.v("TAG", "token 已经过期，清空登陆状态");
                            LoginManager.getInstance().logOut();
                            loggedIn = false;
                        } else {
                            Log.v("TAG", "==================setUserData1111");
                            JniBridgeCtrl.setUserData(name, uid, atoken);
                            Log.v("TAG", "==================setUserData22222");
                        }
                    }
                });
            }
        }
        return loggedIn;
    }

    /**
     * Callable from any thread; the login or invite starts on the activity's UI thread through the
     * static instance.
     */
    public void loginOnUiThread() {
        instance.activity.runOnUiThread(new Runnable() {
            public void run() {
                instance.loginOrShareApp();
            }
        });
    }

    /**
     * Dialog availability is recomputed on the UI thread before each share so shareLink sees the
     * current value.
     */
    public void shareLinkOnUiThread() {
        instance.activity.runOnUiThread(new Runnable() {
            public void run() {
                canShareLink = ShareDialog.canShow(ShareLinkContent.class);
                requestAndRun(PendingAction.FACEBOOK_SHARE, canShareLink);
            }
        });
    }

    /**
     * shareDescription and shareImageUrl must be set first, because a null value throws at
     * toString. When the dialog cannot show, the link is posted with the publish_actions
     * permission, or without it parked in pendingAction for the next successful login.
     */
    public void shareLink() {
        // Title and store link are fixed; only the description and image come from the public
        // static fields.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle("Slot Casino")
                .setContentDescription(shareDescription.toString())
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.fenvobex.slotfortune"))
                .setImageUrl(Uri.parse(shareImageUrl.toString())).build();

        if (canShareLink) {
            shareDialog.show(content);
        } else if (hasPermission("publish_actions")) {
            ShareApi.share(content, shareCallback);
        }else{
            pendingAction=PendingAction.FACEBOOK_SHARE;
        }
    }

    /**
     * Without a login it starts a read-permission login whose result reaches the callback
     * registered in the constructor; once logged in, the same call shows an app invite instead.
     */
    public void loginOrShareApp() {
        if (!loggedIn) {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
        } else {
            instance.activity.runOnUiThread(new Runnable() {
                public void run() {
                    String play_store_link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                    instance.showAppInvite(play_store_link, shareImageUrl);
                }
            });
        }
    }

    /**
     * After LoginManager.logOut the SDK has no current token, so refreshLoginState yields false
     * and that value is what native code receives.
     */
    public void logOut() {
        Log.i("FacebookPlugin", "Logout");
        LoginManager.getInstance().logOut();
        loggedIn = refreshLoginState();
        Log.i("FacebookPlugin", "Logout status =  " + loggedIn);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JniBridgeCtrl.facebookLogOutStatus(loggedIn);
            }
        });
    }

    /**
     * Static so native code can call it without a reference; it depends on the instance set by the
     * constructor.
     */
    public static void logOutOnUiThread(int value) {
        instance.activity.runOnUiThread(new Runnable() {
            public void run() {
                instance.logOut();
            }
        });
    }

    /**
     * Only logs; no share outcome is passed to native code.
     */
    private static FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("ShareFacebook", "Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("ShareFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("ShareFacebook", "Success!");

        }
    };

    /**
     * Parks the action first, then runs it at once when the dialog can show or the current token
     * already holds publish_actions; otherwise it asks for publish_actions and the login callback
     * resumes it. Example: with canShareLink false and no permission, FACEBOOK_SHARE is parked,
     * the login starts, and onSuccess later calls shareLink.
     */
    private void requestAndRun(PendingAction action, boolean isAlreadySharable) {
        pendingAction = action;

        if (isAlreadySharable) {
            runPendingAction();
        } else if (AccessToken.getCurrentAccessToken() != null && hasPermission("publish_actions")) {
            runPendingAction();
        } else {
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
        }
    }

    /**
     * player_ids is a comma-separated list of user ids and must not be null; pieces are used as
     * split, untrimmed, so "a, b" yields "a" and " b". split always returns at least one element,
     * so an empty string gives one empty recipient.
     */
    public void sendGiftRequest(String itemType, String player_ids) {
        String[] recipientIds = player_ids.split(",");
        if(recipientIds.length > 0)
        {
            final List<String> recipientList = Arrays.asList(recipientIds);

            // The app name comes from resources through the application context stored by the
            // constructor.
            final String message = "I sent you a gift in " + appContext.getString(R.string.app_name)+" , please get into game and receive it!";

            // The cast requires the host activity to be a SlotsFortune; its device id travels in
            // the request data as udid.
            final String udid = ((SlotsFortune)FacebookPlugin.instance.activity).jniGetUUID();
            // The request's data field carries udid, actionType SEND and the item type; the catch
            // is there because put declares JSONException.
            final JSONObject json = new JSONObject();
            try {
                json.put("udid", udid);
                json.put("actionType", "SEND");
                json.put("itemType", itemType);
            } catch(JSONException e) {
                e.printStackTrace();
            }

            // Shown on the UI thread; the outcome comes back through onActivityResult to the
            // callback the dialog holds at that time.
            FacebookPlugin.instance.activity.runOnUiThread(new Runnable() {
                public void run() {

                    GameRequestContent content = new GameRequestContent.Builder()
                            .setTitle("A Friend\u2019s Gift")
                            .setMessage(message)
                            .setData(json.toString())
                            .setRecipients(recipientList)
                            .build();

                    gameRequestDialog.show(content);
                }
            });
        }

        // Registers the gift callback on the shared dialog on every call; it reports gift status
        // to native code and, on success, sends an Adjust event.
        gameRequestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.i("FacebookPlugin", "Game Request Result: " + result.toString());
                        Log.d("###", "facebookSendGiftStatus success" );

                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("###", "facebookSendGiftStatus success" );
                                JniBridgeCtrl.facebookSendGiftStatus(true);
                            }
                        });
                        //Adjust
                        AdjustEvent adjustEvent = new AdjustEvent("sopdjy");
                        // The count of recipients the dialog returned, so three ids give "3".
                        adjustEvent.addCallbackParameter("gift_num", ""+result.getRequestRecipients().size());
                        // Whatever the static field holds; null when no login or refresh has
                        // stored an id in this process.
                        adjustEvent.addCallbackParameter("fb_id",FacebookPlugin.facebookUserId);
                        adjustEvent.addCallbackParameter("udid",((SlotsFortune)FacebookPlugin.instance.activity).jniGetUUID());
                        Log.i("FacebookPlugin", "Adjust Event:" + adjustEvent.toString());
                        Adjust.trackEvent(adjustEvent);
                    }

                    public void onCancel() {
                        Log.d("###", "Canceled");
                        Log.d("FacebookPlugin", "facebookSendGiftStatus Canceled" );
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("FacebookPlugin", "facebookSendGiftStatus Canceled" );
                                JniBridgeCtrl.facebookSendGiftStatus(false);
                            }
                        });
                    }

                    public void onError(FacebookException error) {
                        Log.d("FacebookPlugin", String.format("Error: %s", error.toString()));
                        Log.d("###", "facebookSendGiftStatus onError" );
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("###", "facebookSendGiftStatus onError" );
                                JniBridgeCtrl.facebookSendGiftStatus(false);
                            }
                        });
                    }
                });
    }

    /**
     * Checks the permission set of the SDK's current token; false when there is no token.
     */
    private boolean hasPermission(String permission) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(permission);
    }

    /**
     * Static so the profile runnable can call it from the GL thread. True queues
     * facebookLoginStatus(true) and sends the Adjust login event from the calling thread with the
     * stored user id and the device id; false only queues facebookLoginStatus(false).
     */
    public static void reportLoginStatus(boolean isLoggedIn) {
        if (isLoggedIn) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    JniBridgeCtrl.facebookLoginStatus(true);
                }
            });

            // Adjust
            AdjustEvent adjustEvent = new AdjustEvent("h9ekh6");
            adjustEvent.addCallbackParameter("fb_id", facebookUserId);
            adjustEvent.addCallbackParameter("udid", ((SlotsFortune) FacebookPlugin.instance.activity).jniGetUUID());
            Log.i("FacebookPlugin", "Adjust Event:" + adjustEvent.toString());
            Adjust.trackEvent(adjustEvent);

        } else {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    JniBridgeCtrl.facebookLoginStatus(false);
                }
            });
        }
    }

    /**
     * When AppInviteDialog cannot show, nothing is displayed and no status goes to native code.
     */
    public void showAppInvite(String strPlayStoreLink, String strImagUrl) {
        if (AppInviteDialog.canShow()) {
            String strPicUrl = "https://res.assets-host.example/SlotNewRes/SlotFortune/fbinvite/fb_invite.jpg";
            Log.v("FacebookPlugin","==========strImagUrl   === "+strPicUrl);
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://play.google.com/store/apps/details?id=com.fenvobex.slotfortune") // URL for App link
                    .setPreviewImageUrl(strPicUrl)
                    .build();
            AppInviteDialog.show(instance.activity, content);
        }
    }

    /**
     * The host activity's onActivityResult must call this; it is the only path by which login,
     * share and game-request results reach their callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same flow as sendGiftRequest, with actionType INVITE and no item type; its callback reports
     * invite status and sends an Adjust event carrying invite_num.
     */
    public void sendInviteRequest(String player_ids) {

        String[] recipientIds = player_ids.split(",");
        if(recipientIds.length > 0)
        {
            final List<String> recipientList = Arrays.asList(recipientIds);

            final String message = "Come and join " + appContext.getString(R.string.app_name)+" with lots of fun and massive bonuses NOW!";

            final String udid = ((SlotsFortune)FacebookPlugin.instance.activity).jniGetUUID();
            final JSONObject json = new JSONObject();
            try {
                json.put("udid", udid);
                json.put("actionType", "INVITE");
            } catch(JSONException e) {
                e.printStackTrace();
            }

            FacebookPlugin.instance.activity.runOnUiThread(new Runnable() {
                public void run() {

                    GameRequestContent content = new GameRequestContent.Builder()
                            .setTitle("Game Invitation")
                            .setMessage(message)
                            .setData(json.toString())
                            .setRecipients(recipientList)
                            .build();

                    gameRequestDialog.show(content);
                }
            });
        }

        gameRequestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.i("FacebookPlugin", "Game Request Result: " + result.toString());
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JniBridgeCtrl.facebookInviteFriendsStatus(true);
                            }
                        });
                        //Adjust
                        AdjustEvent adjustEvent = new AdjustEvent("8oh08l");
                        // Recipient count returned by the dialog, sent as a decimal string.
                        adjustEvent.addCallbackParameter("invite_num", ""+result.getRequestRecipients().size());
                        adjustEvent.addCallbackParameter("fb_id",FacebookPlugin.facebookUserId);
                        adjustEvent.addCallbackParameter("udid",((SlotsFortune)FacebookPlugin.instance.activity).jniGetUUID());
                        Log.i("FacebookPlugin", "Adjust Event:" + adjustEvent.toString());
                        Adjust.trackEvent(adjustEvent);
                    }

                    public void onCancel() {
                        Log.d("FacebookPlugin", "Canceled");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JniBridgeCtrl.facebookInviteFriendsStatus(false);
                            }
                        });
                    }

                    public void onError(FacebookException error) {
                        Log.d("FacebookPlugin", String.format("Error: %s", error.toString()));
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JniBridgeCtrl.facebookInviteFriendsStatus(false);
                            }
                        });
                    }
                });

    }
}
