package com.telvator.bfglib;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Left side (or top, in portrait) of a dashboard: the main title of the dashboard or the More
 * Games view. start() is called once both zip files are loaded; the controller handles the clicks
 * of the buttons a subclass creates.
 */
public class bfgpromodashboardBaseView extends RelativeLayout {
	
	protected ZipLoaderVM mResourcesZipFile;
	protected ZipLoaderVM mGameSpecificZipFile;
	protected bfgpromodashboardViewController mController;
	
	public bfgpromodashboardBaseView(Context context) {
		super(context);
	}
	
	/**
	 * Subclasses call this first, so the zip files and controller are set before they build their
	 * views.
	 */
	public void start(ZipLoaderVM resources, ZipLoaderVM gameSpecific, bfgpromodashboardViewController controller) {
		mResourcesZipFile = resources;
		mGameSpecificZipFile = gameSpecific;
		mController = controller;
	}
	
	/**
	 * Subclasses adapt to the orientation, then call this to lay out again.
	 */
	public void onRearrangeViews() {
		requestLayout();
	}
}
