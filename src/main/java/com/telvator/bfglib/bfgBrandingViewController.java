/*
 * Builds a black full-screen layout with the branding image from the manager's zip centred in it,
 * and puts itself in bfgManager's brandingController field. complete finishes the activity once
 * and then queues a completion notification on the default center; pressing Back takes the same
 * path.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Branding screen shown at the game's start, until the game stops branding (or the user backs out
 * of it).
 */
public class bfgBrandingViewController extends bfgActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// stopBranding reaches the shown screen through the manager.
		bfgManager.sharedInstance().brandingController = this;
		
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		
		ImageView brandingImage = new ImageView(this);
		brandingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap image = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().gdnZipFile(), "bfgbranding.png");
		// With no image in the zip, the screen stays plain black.
		if (image != null) {
			brandingImage.setImageBitmap(image);
		}
		layout.addView(brandingImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		setContentView(layout);
	}
	
	@Override
	public void onBackPressed() {
		complete();
	}
	
	public void complete() {
		// Guards against a second call, e.g. Back after the game has already ended branding, so
		// the completion is posted only once.
		if (isFinishing()) {
			return;
		}
		finish();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null) {
			nc.postNotification(NSNotification.notificationWithName("BFGBRANDING_NOTIFICATION_COMPLETED", null), 0L);
		}
	}
}
