package com.amazon.device.iap.model;

/** Stand-in for Amazon's answer to a purchase. */
public class PurchaseResponse {
    /**
     * Only two statuses here; Amazon's RequestStatus also has INVALID_SKU, ALREADY_PURCHASED and
     * NOT_SUPPORTED.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
