/*
 * Runs Google Play in-app billing through IabHelper and hands finished purchases to native code.
 * The constructor skips setup when Play services are missing, invalid or disabled; otherwise setup
 * starts and, on success, queries inventory and consumes every purchase still owned. A purchase
 * goes from launchPurchaseFlow to purchaseListener, which consumes it; consumeFinishedListener
 * then passes receipt JSON, signature and product id to native code on the GL thread. Failures
 * report BuyStatus(false) and send a message to SlotsFortune's buy-failed handler; after dispose
 * nulls iabHelper, listeners stop at their null check.
 */
package com.fenvobex.slotfortune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenvobex.slotfortune.util.IabHelper;
import com.fenvobex.slotfortune.util.IabResult;
import com.fenvobex.slotfortune.util.Inventory;
import com.fenvobex.slotfortune.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleIapHelper {

    private IabHelper iabHelper;
    private Context context;
    private Activity activity;
    /**
     * Set only by the setup callback; stays false when setup fails or was never started because
     * Play services are unavailable.
     */
    private boolean setupDone = false;

    public GoogleIapHelper(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
        // Only these three statuses stop setup; any other status falls through and setup proceeds.
        int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_DISABLED:
                return;
        }
        // The public key IabHelper uses to check purchase signatures comes from native code.
        iabHelper = new IabHelper(context, JniBridgeCtrl.getBase64EncodedPublicKey());
        startSetup();

    }

    /**
     * Asynchronous: isSetupDone stays false until the callback runs. On success the inventory
     * query consumes purchases left owned from an earlier run, which delivers them to native code
     * now.
     */
    public void startSetup()
    {
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    setupDone = false;
                    return;
                }
                setupDone = true;
                try {
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    LogUtil.debug("GoogleIapHelper", "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Releases the helper and nulls the field, which the listeners test so results arriving later
     * are dropped.
     */
    public void dispose()
    {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper =  null;
        }
    }

    public  boolean isSetupDone()
    {
        return setupDone;
    }

    /**
     * False when the helper was never created or was disposed, so the caller can treat the result
     * as not handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (iabHelper == null)
            return false;
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 10001 is the request code the purchase result carries back into handleActivityResult. While
     * another async operation runs the launch is refused with only a log line; native code is not
     * told.
     */
    public void purchase(String productId)
    {
        try {
            iabHelper.launchPurchaseFlow(activity, productId, 10001, purchaseListener);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            LogUtil.debug("GoogleIapHelper", "Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Last step of every purchase: native code gets the receipt only after consumption succeeds.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtil.debug("GoogleIapHelper", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isSuccess()) {
                // Captured for the GL-thread runnable, which calls sendIapString before
                // BuyStatus(true).
                final String originalJson = purchase.getOriginalJson();
                final String signature = purchase.getSignature();
                final String productId = purchase.getProductId();
                LogUtil.debug("GoogleIapHelper", "mOriginalJson  "+ purchase.getOriginalJson() +", mSignature "+purchase.getSignature());
                LogUtil.debug("GoogleIapHelper", "Consumption successful. Provisioning.");

                LogUtil.debug("GoogleIapHelper", "===============jni!!!!!!!!!!!!==========Consumption successful1");

                ((Cocos2dxActivity)activity).runOnGLThread(new Runnable() {

                    public void run() {
                        JniBridgeCtrl.sendIapString(originalJson, signature, productId);
                        JniBridgeCtrl.BuyStatus(true);
                    }
                });

                LogUtil.debug("GoogleIapHelper", "===============jni!!!!!!!!!!!!==========Consumption successful1");

            } else {
                ((Cocos2dxActivity)activity).runOnGLThread(new Runnable() {

                    public void run() {
                        JniBridgeCtrl.BuyStatus(false);
                    }
                });
                // The message carries no data; its arrival alone signals the failure to the
                // activity's handler.
                Message message = SlotsFortune.mBuyFailedHandler.obtainMessage();
                SlotsFortune.mBuyFailedHandler.sendMessage(message);
                LogUtil.debug("GoogleIapHelper", "Error while consuming: " + result);
            }
            LogUtil.debug("GoogleIapHelper", "End consumption flow.");
        }
    };

    /**
     * With IabHelper allowing one async operation at a time, a consume refused because another is
     * running leaves that purchase owned until a later inventory query.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {


        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            LogUtil.debug("GoogleIapHelper", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            LogUtil.debug("GoogleIapHelper", "Query inventory was successful.");

            // Consume every purchase still owned.
            for(Purchase purchase : inventory.getAllPurchases()){
                try {
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
            LogUtil.debug("GoogleIapHelper", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Failure reports false to native code and the failure handler; success reports nothing yet,
     * since native code is told only after consumption.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (iabHelper == null) return;

            if (result.isFailure()) {
                LogUtil.error("GoogleIapHelper", "Error purchasing: " + result);
                ((Cocos2dxActivity)activity).runOnGLThread(new Runnable() {

                    public void run() {
                        JniBridgeCtrl.BuyStatus(false);
                    }
                });
                Message message = SlotsFortune.mBuyFailedHandler.obtainMessage();
                SlotsFortune.mBuyFailedHandler.sendMessage(message);
                return;
            }
            LogUtil.debug("GoogleIapHelper", "Purchase is: " + purchase.getDescription());

            try {
                iabHelper.consumeAsync(purchase,consumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                LogUtil.debug("GoogleIapHelper", "Error consuming " + purchase.getDescription()
                        + " Another async operation in progress");
            }
        }
    };

}
