/*
 * Fills the layout's background with a fixed top-to-bottom gradient set once in the constructor,
 * so any children added later are drawn over it.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

/**
 * Background of the dashboard frame when no background image is available.
 */
public class GradientRelativeLayout extends RelativeLayout {

	private static final int kTopColor = 0xFF2A4F8C;
	private static final int kBottomColor = 0xFF0B1A33;

	public GradientRelativeLayout(Context context) {
		super(context);
		
		// Both colors are opaque ARGB (alpha 0xFF): kTopColor at the top edge, blending into
		// kBottomColor at the bottom.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { kTopColor, kBottomColor });
		setBackgroundDrawable(gradient);
	}
}
