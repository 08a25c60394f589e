package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Close button at the top right corner of the windowed dashboard.
 */
public class bfgpromodashboardCloseButton extends ImageButton {
	
	private Bitmap mImage;
	
	public bfgpromodashboardCloseButton(Context context, ZipLoaderVM resources) {
		super(context);
		
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);
		
		mImage = bfgUtils.loadImageFromZipFile(resources, "bfgpromodashboard_close.png");
		if (mImage != null) {
			setImageBitmap(mImage);
			// Sized to the image's pixels, so it is not scaled.
			setLayoutParams(new RelativeLayout.LayoutParams(mImage.getWidth(), mImage.getHeight()));
		} else {
			setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void getDimensions(int[] dimensions) {
		// Without the image, both are 0 until the button has been laid out.
		dimensions[0] = (mImage != null) ? mImage.getWidth() : getWidth();
		dimensions[1] = (mImage != null) ? mImage.getHeight() : getHeight();
	}
	
	// Places the button at the top right corner of the frame, given the frame's distance from the
	// top and the right of the screen.
	public void positionButton(int top, int right) {
		// The margins count only together with the top and right alignment rules; setting the
		// parameters again triggers a new layout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.setMargins(0, top, right, 0);
		setLayoutParams(params);
	}
}
