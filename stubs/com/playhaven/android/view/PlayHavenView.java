// Stands in for the PlayHaven SDK: shows a loaded placement's content; a tap on it closes it.
package com.playhaven.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHavenException;

/**
 * A TextView showing the content as text, where the SDK's view renders the placement's web
 * content.
 */
public class PlayHavenView extends TextView implements View.OnClickListener {

    public enum DismissType { SelfClose }

    private Placement mPlacement;
    private PlayHavenListener mListener;

    public PlayHavenView(Context context, Placement placement) {
        super(context);
        mPlacement = placement;
        setGravity(Gravity.CENTER);
        if (placement != null && placement.getContent() != null) {
            setText(placement.getContent());
        }
        setOnClickListener(this);
    }

    public void setPlayHavenListener(PlayHavenListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if ((mPlacement == null || mPlacement.getContent() == null) && mListener != null) {
            mListener.viewFailed(this, new PlayHavenException("the placement has no content loaded"));
        }
    }

    @Override
    public void onClick(View v) {
        if (mPlacement != null && mPlacement.getListener() != null) {
            mPlacement.getListener().contentDismissed(mPlacement, DismissType.SelfClose, null);
        }
        if (mListener != null) {
            mListener.viewDismissed(this, DismissType.SelfClose, null);
        }
    }
}
