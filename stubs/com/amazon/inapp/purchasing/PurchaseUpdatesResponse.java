// Stands in for Amazon's in-app purchasing library (v1): the purchases the store knows of.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    private final Set<Receipt> mReceipts;

    public PurchaseUpdatesResponse(Set<Receipt> receipts) {
        mReceipts = receipts;
    }

    public Set<Receipt> getReceipts() {
        return mReceipts;
    }
}
