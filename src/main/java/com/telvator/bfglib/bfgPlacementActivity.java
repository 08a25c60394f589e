/*
 * The placement sits in a static field that onCreate reads, so initWithPlacement must run before
 * the activity starts, and it applies to every instance created after it. The PlayHaven view
 * reports dismissal or failure back here, and both finish the activity. When the activity is
 * destroyed for good, a closed notification carrying the placement tag is queued.
 */
package com.telvator.bfglib;

import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;

import java.util.Hashtable;

/**
 * Shows the content of a loaded PlayHaven placement; initWithPlacement names the placement before
 * the activity is shown.
 */
public class bfgPlacementActivity extends bfgActivity implements PlayHavenListener {
	
	private static Placement z_placement = null;
	
	public static void initWithPlacement(Placement placement) {
		z_placement = placement;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PlayHavenView view = new PlayHavenView(this, z_placement);
		view.setPlayHavenListener(this);
		setContentView(view);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Only when finishing, so destruction for a configuration change posts nothing.
		if (isFinishing()) {
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if (nc != null) {
				Hashtable<String, Object> notificationDictionary = new Hashtable<String, Object>();
				notificationDictionary.put(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY, z_placement.getPlacementTag());
				nc.postNotification(NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED, notificationDictionary), 0L);
			}
		}
	}
	
	public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data) {
		finish();
	}
	
	public void viewFailed(PlayHavenView view, PlayHavenException exception) {
		// A failed view closes like a dismissed one, so the closed notification is posted either
		// way.
		finish();
	}
}
