/*
 * Checks the Amazon route through `IapRouter` once the game has started. An unpaid purchase ends
 * in failure for both native code and the player. A response fed straight to the registered
 * listener reaches native code and is marked fulfilled on release. Once disposed, nothing reaches
 * native code and no toast appears.
 */
package com.fenvobex.slotfortune;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowJniBridgeCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Amazon purchases: SlotsFortune with the store that the Amazon build names. */
public class AmazonPurchaseTest extends GameTest {
    @Override
    protected void start() throws InterruptedException {
        super.start();
        // Re-initialises the router for Amazon after the activity has already set it up from its
        // own iap_store value.
        IapRouter.init(activity, activity, "amazon");
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        start();
        IapRouter.purchase("coins_100");
        settle();
        assertPurchaseFailed();
    }

    @Test
    public void paidPurchaseIsDeliveredAndFulfilledOnRelease() throws Exception {
        start();
        Receipt receipt = new Receipt("receipt-1", "coins_100");
        // Calls the registered listener directly, as Amazon would after payment, with a receipt
        // and a user.
        PurchasingService.getListener().onPurchaseResponse(new PurchaseResponse(
                PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, new UserData("amazon-user")));
        settle();
        assertEquals(Arrays.asList("sendIapString[" + receipt.toJSON() + ", amazon-user, coins_100]", "BuyStatus[true]"),
                ShadowJniBridgeCtrl.calls);
        IapRouter.releaseAmazon();
        assertTrue(PurchasingService.getFulfilledReceiptIds().contains("receipt-1"));
    }

    @Test
    public void readyAtOnceAndSilentAfterDispose() throws Exception {
        start();
        assertTrue(IapRouter.isSetupDone());
        assertTrue(IapRouter.handleActivityResult(10001, Activity.RESULT_OK, null));
        IapRouter.purchase("coins_100");
        // Disposing before settle means any response the purchase draws arrives after dispose and
        // must be ignored.
        IapRouter.dispose();
        settle();
        assertEquals(Arrays.asList(), ShadowJniBridgeCtrl.calls);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
