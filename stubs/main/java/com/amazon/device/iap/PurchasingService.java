package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Amazon's in-app purchasing SDK and store. Every purchase is answered unpaid
 * (FAILED), later on the main looper, through the registered listener; the receipts the app
 * reports fulfilled are recorded.
 */
public final class PurchasingService {
    private static PurchasingListener sListener;
    private static final List<String> sFulfilledReceiptIds = new ArrayList<String>();

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void purchase(String sku) {
        final PurchasingListener listener = sListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, null));
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        sFulfilledReceiptIds.add(receiptId);
    }

    /** The listener the app registered, for a test to answer a purchase. */
    public static PurchasingListener getListener() {
        return sListener;
    }

    public static List<String> getFulfilledReceiptIds() {
        return sFulfilledReceiptIds;
    }
}
