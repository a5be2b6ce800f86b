package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Amazon's purchase receipt. */
public class Receipt {
    /**
     * Amazon's Receipt also carries a product type and a purchase date; this stub keeps only these
     * two.
     */
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
