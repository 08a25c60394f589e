/*
 * Shows the deal that bfgpromodashboardWeeklyDealManager reports as active. setup rebuilds the
 * children. It hides the view when there is no deal; otherwise it adds an image and a caption, and
 * the controller receives clicks on both. onRearrangeViews positions the caption for the current
 * orientation. dealClicked opens the deal's URL through bfgManager. preDestroy and destroy detach
 * the listeners and drop the references, so later calls do nothing. setup has to run before
 * dealClicked can do anything.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the active weekly deal; a click on the deal's image or caption goes to the controller,
 * which hands it back to dealClicked.
 */
public class bfgpromodashboardWeeklyView extends RelativeLayout {
	
	/**
	 * These ids let the caption's RelativeLayout rules refer to the image. They also let the
	 * shared click listener tell which of the two views was clicked.
	 */
	static final int DEAL_IMAGE_ID = 4100;
	static final int DEAL_TEXT_ID = 4101;
	
	private bfgpromodashboardWeeklyDealManager mDealManager;
	private bfgpromodashboardWeeklyDeal mDeal;
	private ImageView mDealImage;
	private TextView mDealText;
	
	public bfgpromodashboardWeeklyView(Context context) {
		super(context);
	}
	
	public void setup(ZipLoaderVM resources, ZipLoaderVM gameSpecific, bfgpromodashboardViewController controller) {
		removeAllViews();
		
		// A new manager is made on each setup, so every setup asks again which deal is active.
		mDealManager = new bfgpromodashboardWeeklyDealManager();
		mDeal = mDealManager.getActiveDeal();
		// With no active deal the view takes no space, and dealClicked stays inert because mDeal
		// is null.
		if (mDeal == null) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		
		Context context = getContext();
		
		// A deal may bring its own image in the game's zip; otherwise the standard one is shown.
		Bitmap image = bfgUtils.loadImageFromZipFile(gameSpecific, "weekly_" + mDeal.symbolicname + ".png");
		if (image == null) {
			image = bfgUtils.loadImageFromZipFile(resources, "weekly_default.png");
		}
		mDealImage = new ImageView(context);
		mDealImage.setId(DEAL_IMAGE_ID);
		mDealImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mDealImage.setContentDescription(mDeal.symbolicname);
		// When neither zip has a usable image, the ImageView stays empty but is still added and
		// still clickable.
		if (image != null) {
			mDealImage.setImageBitmap(image);
		}
		mDealImage.setOnClickListener(controller);
		addView(mDealImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		mDealText = new TextView(context);
		mDealText.setId(DEAL_TEXT_ID);
		mDealText.setText(bfgStrings.stringFromKey("bfgpromodashboard/weekly_deal"));
		mDealText.setTextColor(Color.WHITE);
		mDealText.setOnClickListener(controller);
		addView(mDealText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		// Called once here so the caption's first placement already matches the current
		// orientation.
		onRearrangeViews();
	}
	
	public void setMargins(int left, int top) {
		// The cast needs the parent to have given this view MarginLayoutParams. Only the left and
		// top margins are set; the right and bottom margins become 0. setLayoutParams is needed so
		// the change triggers a new layout.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		params.setMargins(left, top, 0, 0);
		setLayoutParams(params);
	}
	
	public void onRearrangeViews() {
		// mDealText is null before any setup that found a deal, and after destroy; in those cases
		// only a layout pass is requested.
		if (mDealText != null) {
			// The caption goes under the image in landscape and beside it in portrait.
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// New params on every call, so a rule from the other orientation (such as RIGHT_OF
			// after a turn to landscape) does not stay behind.
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (landscape) {
				textParams.addRule(RelativeLayout.BELOW, DEAL_IMAGE_ID);
			} else {
				textParams.addRule(RelativeLayout.RIGHT_OF, DEAL_IMAGE_ID);
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			mDealText.setLayoutParams(textParams);
		}
		requestLayout();
	}
	
	public void dealClicked() {
		if (mDeal != null) {
			bfgManager.sharedInstance().navigateToURL(mDeal.url, false);
		}
	}
	
	// Called before the dashboard goes away: clicks that arrive while it closes are ignored.
	public void preDestroy() {
		if (mDealImage != null) {
			mDealImage.setOnClickListener(null);
		}
		if (mDealText != null) {
			mDealText.setOnClickListener(null);
		}
	}
	
	public void destroy() {
		// Listeners are removed first, so no click can reach dealClicked while the children are
		// being torn down.
		preDestroy();
		removeAllViews();
		// With these cleared, dealClicked and onRearrangeViews do nothing after destroy.
		mDealImage = null;
		mDealText = null;
		mDeal = null;
		mDealManager = null;
	}
}
