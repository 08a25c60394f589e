package com.telvator.bfglib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of game icons under the weekly deal: gameicon_1.png, gameicon_2.png, ... from the
 * dashboard's resources zip, as many as it holds.
 */
public class bfgpromodashboardGameIconsView extends LinearLayout {
	
	/**
	 * Right margin in pixels, after every icon including the last.
	 */
	private static final int kIconSpacing = 8;
	
	public bfgpromodashboardGameIconsView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}
	
	public void start() {
		// Cleared first, so calling start() again does not duplicate the icons.
		removeAllViews();
		
		ZipLoaderVM zip = bfgManager.sharedInstance().gdnZipFile();
		int index = 1;
		Bitmap icon = bfgUtils.loadImageFromZipFile(zip, "gameicon_" + index + ".png");
		// Stops at the first missing index: with icons 1, 2 and 4, only 1 and 2 show. A null zip
		// file means no icons.
		while (icon != null) {
			ImageView iconView = new ImageView(getContext());
			iconView.setImageBitmap(icon);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, kIconSpacing, 0);
			addView(iconView, params);
			
			index++;
			icon = bfgUtils.loadImageFromZipFile(zip, "gameicon_" + index + ".png");
		}
		
		onRearrangeViews();
	}
	
	public void onRearrangeViews() {
		// Left aligned beside the title in landscape, centred under it in portrait.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setGravity(landscape ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
		requestLayout();
	}
	
	public void destroy() {
		removeAllViews();
	}
}
