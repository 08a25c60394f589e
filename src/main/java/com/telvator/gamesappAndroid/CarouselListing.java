package com.telvator.gamesappAndroid;

import org.json.JSONObject;

/**
 * One entry of the carousel feed: the banner image and the URL it opens. It is a GameListing so
 * the listing adapters can hold it.
 */
public class CarouselListing extends GameListing {
    private String mCarouselImageUrl = "";
    private String mCarouselUrl = "";

    /**
     * optString gives "" for a missing key. A null content throws NullPointerException.
     */
    public CarouselListing(JSONObject content) {
        mCarouselImageUrl = content.optString("imageUrl");
        mCarouselUrl = content.optString("url");
    }

    public String getCarouselImageUrl() {
        return mCarouselImageUrl;
    }

    public String getCarouselUrl() {
        return mCarouselUrl;
    }
}
