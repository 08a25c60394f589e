// Stands in for Amazon's in-app purchasing library (v1): one purchase the store knows of.
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String mSku;

    public Receipt(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
