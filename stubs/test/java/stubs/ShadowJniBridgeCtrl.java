/*
 * Device.setUp calls reset before each test, so calls and publicKey never carry over between
 * tests; record joins the name with Arrays.asList of the arguments, so BuyStatus(false) is stored
 * as "BuyStatus[false]".
 */
package stubs;

import com.fenvobex.slotfortune.JniBridgeCtrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native C++ side: records each call from Java, with its arguments, in
 * order, as "name[arg, ...]". It answers the public key with what a test set: none by default.
 */
@Implements(JniBridgeCtrl.class)
public class ShadowJniBridgeCtrl {
    public static final List<String> calls = new ArrayList<String>();
    public static String publicKey = "";

    static void reset() {
        calls.clear();
        publicKey = "";
    }

    private static void record(String name, Object... args) {
        calls.add(name + Arrays.asList(args));
    }

    @Implementation
    protected static String getBase64EncodedPublicKey() {
        return publicKey;
    }

    @Implementation
    protected static void sendIapString(String purchaseData, String signature, String productId) {
        record("sendIapString", purchaseData, signature, productId);
    }

    @Implementation
    protected static void BuyStatus(boolean success) {
        record("BuyStatus", success);
    }

    @Implementation
    protected static void setUserData(String name, String userId, String accessToken) {
        record("setUserData", name, userId, accessToken);
    }

    @Implementation
    protected static void facebookLoginStatus(boolean loggedIn) {
        record("facebookLoginStatus", loggedIn);
    }

    @Implementation
    protected static void facebookLogOutStatus(boolean loggedIn) {
        record("facebookLogOutStatus", loggedIn);
    }

    @Implementation
    protected static void facebookInviteFriendsStatus(boolean sent) {
        record("facebookInviteFriendsStatus", sent);
    }

    @Implementation
    protected static void facebookSendGiftStatus(boolean sent) {
        record("facebookSendGiftStatus", sent);
    }
}
