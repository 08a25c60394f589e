// Stands in for the PlayHaven SDK: a named placement whose content is loaded before it is shown.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Placement {

    private String mPlacementTag;
    private PlacementListener mListener;
    private String mContent;

    public Placement(String placementTag) {
        mPlacementTag = placementTag;
    }

    public String getPlacementTag() {
        return mPlacementTag;
    }

    public void setListener(PlacementListener listener) {
        mListener = listener;
    }

    public PlacementListener getListener() {
        return mListener;
    }

    /**
     * Loads the placement's content (a short text naming it) and tells the listener on the main
     * thread; without PlayHaven.configure the load fails.
     */
    public void preload(Context context) {
        final PlayHavenException failure = PlayHaven.isConfigured() ? null : new PlayHavenException("PlayHaven is not configured");
        if (failure == null) {
            // The content is made up locally here, where the SDK fetches it from its server.
            mContent = context.getPackageName() + ": " + mPlacementTag;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (failure == null) {
                    mListener.contentLoaded(Placement.this);
                } else {
                    mListener.contentFailed(Placement.this, failure);
                }
            }
        });
    }

    public String getContent() {
        return mContent;
    }
}
