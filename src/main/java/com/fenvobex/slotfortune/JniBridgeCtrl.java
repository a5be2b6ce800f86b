package com.fenvobex.slotfortune;

/**
 * The game's bridge to its native C++ side: each method is implemented in the game's native
 * library.
 */
public class JniBridgeCtrl {
    public static native String getBase64EncodedPublicKey();

    public static native void sendIapString(String purchaseData, String signature, String productId);

    public static native void BuyStatus(boolean success);

    public static native void setUserData(String name, String userId, String accessToken);

    public static native void facebookLoginStatus(boolean loggedIn);

    public static native void facebookLogOutStatus(boolean loggedIn);

    public static native void facebookInviteFriendsStatus(boolean sent);

    public static native void facebookSendGiftStatus(boolean sent);
}
