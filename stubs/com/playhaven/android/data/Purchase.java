// Stands in for the PlayHaven SDK: a purchase and its outcome, as purchase tracking reports it.
package com.playhaven.android.data;

public class Purchase {

    public enum Result { Bought, Error, Cancelled, Owned }

    private String mSKU;
    private double mPrice;
    private String mStore;
    private String mCurrency;
    private int mQuantity;
    private Result mResult;

    public void setSKU(String sku) {
        mSKU = sku;
    }

    public String getSKU() {
        return mSKU;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setStore(String store) {
        mStore = store;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public void setResult(Result result) {
        mResult = result;
    }

    public Result getResult() {
        return mResult;
    }
}
