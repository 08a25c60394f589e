// Stands in for Amazon's in-app purchasing library (v1): a store that answers unpaid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {

    private static BasePurchasingObserver sObserver;
    private static final Map<String, Item> sItems = new HashMap<String, Item>();
    private static int sRequestCount = 0;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    /** For tests only: a product the store describes (it describes none unless added). */
    public static void addItem(Item item) {
        sItems.put(item.getSku(), item);
    }

    public static String initiatePurchaseRequest(String sku) {
        final BasePurchasingObserver observer = sObserver;
        // Every purchase request is answered FAILED in this stub, whereas Amazon's store lets the
        // user buy and answers SUCCESSFUL.
        final PurchaseResponse response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED);
        answer(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
        return nextRequestId();
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final BasePurchasingObserver observer = sObserver;
        Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            if (sItems.containsKey(sku)) {
                items.put(sku, sItems.get(sku));
            }
        }
        final ItemDataResponse response = new ItemDataResponse(items);
        answer(new Runnable() {
            public void run() {
                observer.onItemDataResponse(response);
            }
        });
        return nextRequestId();
    }

    /**
     * The offset is ignored and no receipts are ever returned here, unlike Amazon's store, which
     * reports the user's purchases.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final BasePurchasingObserver observer = sObserver;
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(new HashSet<Receipt>());
        answer(new Runnable() {
            public void run() {
                observer.onPurchaseUpdatesResponse(response);
            }
        });
        return nextRequestId();
    }

    private static void answer(Runnable runnable) {
        if (sObserver != null) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++sRequestCount);
    }
}
