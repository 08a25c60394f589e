// Stands in for the PlayHaven SDK: reports a purchase and its outcome.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

import com.playhaven.android.data.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTrackingRequest {

    private static final List<Purchase> sSent = new ArrayList<Purchase>();

    private Purchase mPurchase;

    public PurchaseTrackingRequest(Purchase purchase) {
        mPurchase = purchase;
    }

    /**
     * Kept in memory here, where the SDK sends it to its server.
     */
    public void send(Context context) {
        synchronized (sSent) {
            sSent.add(mPurchase);
        }
        Log.i("PlayHaven", "purchase " + mPurchase.getSKU() + " tracked as " + mPurchase.getResult());
    }

    /** The purchases sent so far, oldest first. */
    public static List<Purchase> getSent() {
        synchronized (sSent) {
            return new ArrayList<Purchase>(sSent);
        }
    }
}
