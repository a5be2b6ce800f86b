package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;

/**
 * Stand-in for Amazon's in-app purchasing listener: only the purchase response.
 */
public interface PurchasingListener {
    void onPurchaseResponse(PurchaseResponse response);
}
