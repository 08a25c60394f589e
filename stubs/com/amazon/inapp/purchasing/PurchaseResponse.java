// Stands in for Amazon's in-app purchasing library (v1): the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    /**
     * Only two outcomes here, where the library's status can also report an invalid SKU or an item
     * the user already owns.
     */
    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final PurchaseRequestStatus mStatus;

    public PurchaseResponse(PurchaseRequestStatus status) {
        mStatus = status;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }
}
