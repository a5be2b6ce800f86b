/*
 * Handles purchases through Amazon's service. The constructor registers the listener, `purchase`
 * sends a request, and the listener gets the response. A failure sends `BuyStatus(false)` to
 * native code on the GL thread and posts to the main-thread failure handler. A success keeps the
 * receipt, then sends its JSON, the user id and the SKU, followed by `BuyStatus(true)`, on the GL
 * thread. `release` marks the kept receipt fulfilled, and `dispose` makes the listener ignore
 * later responses.
 */
package com.fenvobex.slotfortune;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Buys through Amazon's in-app purchasing. The outcome goes to native code on the GL thread; the
 * receipt of a successful purchase is kept until the game has granted the item and calls release.
 */
public class AmazonIapHelper {

    private Context context;
    private Activity activity;
    /**
     * Holds the receipt of the most recent successful response until `release` reports it
     * fulfilled.
     */
    private Receipt receipt;
    /**
     * Only `dispose` sets this, and nothing resets it, so one `dispose` silences the listener for
     * the life of this object.
     */
    private boolean disposed = false;

    public AmazonIapHelper(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
        // Purchase responses come back only through this listener, so it is registered once,
        // before any `purchase` call can be made on this object.
        PurchasingService.registerListener(context, purchasingListener);
    }

    public void purchase(String productId)
    {
        PurchasingService.purchase(productId);
    }

    public void release()
    {
        if (receipt != null) {
            // The receipt is nulled after notifying, so a second `release` with no new purchase in
            // between does nothing.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            receipt = null;
        }
    }

    public void dispose()
    {
        disposed = true;
    }

    private PurchasingListener purchasingListener = new PurchasingListener() {
        @Override
        public void onPurchaseResponse(PurchaseResponse response)
        {
            // Ignores responses that arrive after dispose.
            if (disposed) return;

            // Every status other than SUCCESSFUL takes this branch and reports failure to both
            // native code and the player.
            if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
                LogUtil.error("AmazonIapHelper", "Error purchasing: " + response.getRequestStatus());
                ((Cocos2dxActivity)activity).runOnGLThread(new Runnable() {

                    public void run() {
                        JniBridgeCtrl.BuyStatus(false);
                    }
                });
                // `SlotsFortune`'s handler runs on the main looper and shows the purchase-failed
                // toast.
                Message message = SlotsFortune.mBuyFailedHandler.obtainMessage();
                SlotsFortune.mBuyFailedHandler.sendMessage(message);
                return;
            }
            receipt = response.getReceipt();
            // These values are read on the listener's thread and captured as finals for the
            // runnable that later runs on the GL thread.
            final String receiptJson = receipt.toJSON().toString();
            final String userId = response.getUserData().getUserId();
            final String sku = receipt.getSku();
            ((Cocos2dxActivity)activity).runOnGLThread(new Runnable() {

                public void run() {
                    // The bridge's second parameter is named signature; on this path it carries
                    // the Amazon user id.
                    JniBridgeCtrl.sendIapString(receiptJson, userId, sku);
                    JniBridgeCtrl.BuyStatus(true);
                }
            });
        }
    };
}
