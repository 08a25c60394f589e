// Plain stand-in for the ad service: a banner saying "Ad" over the root activity's content.
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Vector;

public class bfgAdsController {
	
	private Activity mActivity;
	private TextView mBanner;
	private boolean mShowAds = true;
	// Classes on top of the game that keep the banner hidden until they resume it.
	private Vector<Class<?>> mPausedBy = new Vector<Class<?>>();
	
	public bfgAdsController() {
	}
	
	/**
	 * Only builds the banner; orientation and adsOrigin are unused here, and nothing is attached
	 * until start, which needs this call first.
	 */
	public void initWithActivity(Activity activity, int orientation, int adsOrigin) {
		mActivity = activity;
		
		mBanner = new TextView(activity);
		mBanner.setText("Ad");
		mBanner.setGravity(Gravity.CENTER);
		mBanner.setTextColor(Color.WHITE);
		mBanner.setBackgroundColor(Color.DKGRAY);
	}
	
	public void start() {
		FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
		// 50 density-independent pixels in pixels, e.g. 50 × 2.0 = 100 px at density 2; the cast
		// drops any fraction.
		int height = (int) (50 * mActivity.getResources().getDisplayMetrics().density);
		content.addView(mBanner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height,
				Gravity.BOTTOM));
		// Applies the current flags at once, since hideAds or pause may have run before the banner
		// was attached.
		updateVisibility();
	}
	
	public void destroy() {
		if (mBanner != null && mBanner.getParent() != null) {
			((ViewGroup) mBanner.getParent()).removeView(mBanner);
		}
		mBanner = null;
		mActivity = null;
	}
	
	public void showAds() {
		mShowAds = true;
		updateVisibility();
	}
	
	public void hideAds() {
		mShowAds = false;
		updateVisibility();
	}
	
	public void pause(Class<?> theClass) {
		// A Vector keeps duplicates: a class paused twice is listed twice, and each resume removes
		// one entry, so it needs two resumes.
		mPausedBy.add(theClass);
		updateVisibility();
	}
	
	public void resume(Class<?> theClass) {
		mPausedBy.remove(theClass);
		updateVisibility();
	}
	
	private void updateVisibility() {
		if (mBanner != null) {
			// Shown only while ads are on and no class holds it paused.
			mBanner.setVisibility((mShowAds && mPausedBy.isEmpty()) ? View.VISIBLE : View.GONE);
		}
	}
}
