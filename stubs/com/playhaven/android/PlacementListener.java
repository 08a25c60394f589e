// Stands in for the PlayHaven SDK: what a placement tells its listener.
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.PlayHavenView;

public interface PlacementListener {

    void contentLoaded(Placement placement);

    void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle data);

    void contentFailed(Placement placement, PlayHavenException e);
}
