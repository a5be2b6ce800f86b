package com.amazon.device.iap.model;

/** Stand-in for Amazon's fulfillment result. */
public enum FulfillmentResult {
    FULFILLED
}
