/*
 * Keeps the image loader's bitmaps in an LRU map keyed by URL. The size limit is in bytes, so the
 * constructor's maxSize and getCacheSize must both be byte counts.
 */
package com.telvator.gamesappAndroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the image loader's bitmaps, sized in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes the bitmap takes up. For example, 400 × 300 ARGB_8888 is 1600 row bytes × 300 =
        // 480,000.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * Room for three screens of ARGB_8888 pixels.
     */
    public static int getCacheSize(Context ctx) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // For a 1080 × 1920 screen this is 2,073,600 pixels × 4 = 8,294,400 bytes, so the cache
        // gets 24,883,200 bytes.
        int screenBytes = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        return screenBytes * 3;
    }
}
