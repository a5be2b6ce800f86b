/*
 * Parses Play's purchase JSON once, in the constructor. It keeps the raw text, which is needed to
 * check the signature again, and the fields the billing helper reads. A malformed string throws
 * `JSONException`.
 */
package com.fenvobex.slotfortune.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Play reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mProductId;
    private final String mOrderId;
    private final String mToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
        // `optString` gives an empty string instead of null when a key is missing, so a purchase
        // without a token still builds.
        mProductId = json.optString("productId");
        mOrderId = json.optString("orderId");
        mToken = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getToken() {
        return mToken;
    }

    public String getDescription() {
        return mProductId + " (order " + mOrderId + ")";
    }
}
