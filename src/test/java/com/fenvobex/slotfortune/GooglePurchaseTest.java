/*
 * Runs Google Play purchases through `SlotsFortune` and `IapRouter` against the Play Store held by
 * `Device`. Each test makes a fresh RSA key pair, signs purchase JSON with the private half, and
 * has the native key getter return the public half. The checks cover paid delivery with
 * consumption, an unpaid purchase, forged signatures, a purchase the store does not list as owned,
 * a leftover consumed at start, and setup without Play services.
 */
package com.fenvobex.slotfortune;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.Device;
import stubs.PlayStore;
import stubs.ShadowJniBridgeCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play purchases, from SlotsFortune started with the store shipped: google. */
public class GooglePurchaseTest extends GameTest {
    /**
     * This exact string is both signed and sent to native code, so changing it changes the
     * signature and the expected calls.
     */
    private static final String PURCHASE = "{\"orderId\":\"order-1\",\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\"}";

    /** The game's key pair at Play: the native side hands out the public half. */
    private PrivateKey playKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // `NO_WRAP` keeps the key on one line; the helper's DEFAULT decode accepts that form.
        ShadowJniBridgeCtrl.publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        return keys.getPrivate();
    }

    private static String sign(PrivateKey key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** Test code alone pays: the purchase screen answers with the purchase. */
    private void payOnPurchaseScreen(String signature) throws InterruptedException {
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature);
        // 10001 is the request code the router used for the purchase screen, as the first test
        // asserts.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);
        settle();
    }

    private static List<String> delivered(String signature) {
        return Arrays.asList("sendIapString[" + PURCHASE + ", " + signature + ", coins_100]", "BuyStatus[true]");
    }

    @Test
    public void paidPurchaseIsConsumedAndDelivered() throws Exception {
        String signature = sign(playKey(), PURCHASE);
        start();
        IapRouter.purchase("coins_100");
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The paid answer alone fails without this owned entry, and the store's list is empty
        // afterwards, so the purchase was consumed.
        Device.playStore.ownedPurchases.add(new String[] {PURCHASE, signature});
        payOnPurchaseScreen(signature);
        assertEquals(delivered(signature), ShadowJniBridgeCtrl.calls);
        assertTrue(Device.playStore.ownedPurchases.isEmpty());
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        start();
        IapRouter.purchase("coins_100");
        // While the purchase screen is open, the router refuses a result under another request
        // code.
        assertFalse(IapRouter.handleActivityResult(64206, Activity.RESULT_CANCELED, null));
        PlayStore.answerPurchaseScreen(activity);
        settle();
        assertPurchaseFailed();
    }

    @Test
    public void purchaseWithForeignSignatureFails() throws Exception {
        playKey();
        // Signed with a second, unrelated key, so the check against the published public key
        // fails.
        String forged = sign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), PURCHASE);
        start();
        IapRouter.purchase("coins_100");
        Device.playStore.ownedPurchases.add(new String[] {PURCHASE, forged});
        payOnPurchaseScreen(forged);
        assertPurchaseFailed();
    }

    @Test
    public void paidPurchaseTheStoreDoesNotOwnFails() throws Exception {
        String signature = sign(playKey(), PURCHASE);
        start();
        IapRouter.purchase("coins_100");
        payOnPurchaseScreen(signature);
        assertPurchaseFailed();
    }

    @Test
    public void leftoverPurchaseIsConsumedAtStart() throws Exception {
        String signature = sign(playKey(), PURCHASE);
        Device.playStore.ownedPurchases.add(new String[] {PURCHASE, signature});
        start();
        // Starting alone delivers a purchase still owned at Play and then consumes it.
        assertEquals(delivered(signature), ShadowJniBridgeCtrl.calls);
        assertTrue(Device.playStore.ownedPurchases.isEmpty());
    }

    @Test
    public void setupNeedsPlayServices() throws Exception {
        start();
        assertTrue(IapRouter.isSetupDone());

        // Removing Play services makes the next start's setup fail, and results for the purchase
        // code are then refused.
        shadowOf(activity.getPackageManager()).deletePackage(Device.PLAY_SERVICES);
        start();
        assertFalse(IapRouter.isSetupDone());
        assertFalse(IapRouter.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
    }
}
