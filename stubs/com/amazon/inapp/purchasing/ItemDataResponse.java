// Stands in for Amazon's in-app purchasing library (v1): the products the store describes.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {

    private final Map<String, Item> mItemData;

    public ItemDataResponse(Map<String, Item> itemData) {
        mItemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
