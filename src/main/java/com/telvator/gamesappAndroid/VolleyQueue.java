/*
 * Keeps one shared Volley RequestQueue built on OkHttpStack and one ImageLoader on top of it, both
 * created on first use, and all adding and tag-based cancelling goes through that same queue.
 */
package com.telvator.gamesappAndroid;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyQueue {
    static RequestQueue mRequestQueue;
    static ImageLoader mImageLoader;

    public static RequestQueue getQueue(Context ctx) {
        if (mRequestQueue == null) {
            // Only the context from the first call builds the queue, and later contexts are
            // ignored.
            mRequestQueue = Volley.newRequestQueue(ctx, new OkHttpStack());
        }
        return mRequestQueue;
    }

    public static ImageLoader getImageLoader(Context ctx) {
        if (mImageLoader == null) {
            // The bitmap cache size comes from LruBitmapCache.getCacheSize for that context.
            mImageLoader = new ImageLoader(getQueue(ctx), new LruBitmapCache(LruBitmapCache.getCacheSize(ctx)));
        }
        return mImageLoader;
    }

    public static void addToRequestQueue(Context ctx, Request request) {
        getQueue(ctx).add(request);
    }
    public static void cancelAll(Context ctx, String tag) {
        getQueue(ctx).cancelAll(tag);
    }
}
