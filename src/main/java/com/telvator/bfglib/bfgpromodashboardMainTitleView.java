/*
 * Builds the dashboard's title column each time start runs: an optional logo from the
 * game-specific zip, a localized title below it, and below that a row of three buttons whose
 * clicks go to the controller. The views are placed by RelativeLayout rules that point at fixed
 * ids. onRearrangeViews turns the button row vertical or horizontal by orientation; before start
 * it only requests a layout.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The game's title and the Continue, More Games and Main Menu buttons of the dashboard.
 */
public class bfgpromodashboardMainTitleView extends bfgpromodashboardBaseView {
	
	/**
	 * Fixed ids let the BELOW rules refer to sibling views within this layout.
	 */
	private static final int TITLE_IMAGE_ID = 8192;
	private static final int TITLE_TEXT_ID = 8193;
	static final int BUTTON_CONTINUE_ID = 8194;
	static final int BUTTON_MOREGAMES_ID = 8195;
	static final int BUTTON_MAINMENU_ID = 8196;
	
	private ImageView mTitleImage;
	private TextView mTitleText;
	private LinearLayout mButtons;
	
	public bfgpromodashboardMainTitleView(Context context) {
		super(context);
	}
	
	@Override
	public void start(ZipLoaderVM resources, ZipLoaderVM gameSpecific, bfgpromodashboardViewController controller) {
		// The superclass start must run first, because it stores mResourcesZipFile and
		// mController, which createButton reads.
		super.start(resources, gameSpecific, controller);
		
		Context context = getContext();
		// Clearing first lets start run again without doubling the views.
		removeAllViews();
		
		mTitleImage = new ImageView(context);
		mTitleImage.setId(TITLE_IMAGE_ID);
		mTitleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap logo = bfgUtils.loadImageFromZipFile(gameSpecific, "maintitle_logo.png");
		if (logo != null) {
			mTitleImage.setImageBitmap(logo);
		} else {
			// With no logo the image is GONE, and the title text placed BELOW it is laid out as if
			// the image were absent.
			mTitleImage.setVisibility(GONE);
		}
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(mTitleImage, imageParams);
		
		mTitleText = new TextView(context);
		mTitleText.setId(TITLE_TEXT_ID);
		// stringFromKey gives the key back when no strings file holds it, so the raw key then
		// shows as the title.
		mTitleText.setText(bfgStrings.stringFromKey("bfgpromodashboard_maintitle/title"));
		mTitleText.setTextColor(Color.WHITE);
		mTitleText.setTextSize(22);
		mTitleText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.BELOW, TITLE_IMAGE_ID);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(mTitleText, textParams);
		
		mButtons = new LinearLayout(context);
		mButtons.setGravity(Gravity.CENTER);
		mButtons.addView(createButton(BUTTON_CONTINUE_ID, "bfgpromodashboard/continue"));
		mButtons.addView(createButton(BUTTON_MOREGAMES_ID, "bfgpromodashboard/moregames"));
		mButtons.addView(createButton(BUTTON_MAINMENU_ID, "bfgpromodashboard/mainmenu"));
		RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonsParams.addRule(RelativeLayout.BELOW, TITLE_TEXT_ID);
		buttonsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(mButtons, buttonsParams);
		
		onRearrangeViews();
	}
	
	private Button createButton(int id, String key) {
		Button button = new Button(getContext());
		button.setId(id);
		button.setText(bfgStrings.stringFromKey(key));
		button.setTextColor(Color.WHITE);
		// Small enough, with no minimum width, for the three buttons to fit side by side in the
		// title's width on a phone.
		button.setTextSize(12);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		// Without the zip image the button keeps its platform background. A nine-patch is used
		// when the image carries its chunk; otherwise it stretches as a plain bitmap.
		Drawable background = bfgUtils.loadNinePatchFromZip(mResourcesZipFile, "bfgpromodashboard_button.9.png");
		if (background != null) {
			button.setBackgroundDrawable(background);
		}
		// Only the side padding is narrowed, to 4 pixels; top and bottom keep what the background
		// set above gave, so this call must come after it.
		button.setPadding(4, button.getPaddingTop(), 4, button.getPaddingBottom());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(3, 3, 3, 3);
		button.setLayoutParams(params);
		// All three buttons share the controller as their click listener, and only the ids set
		// above tell them apart.
		button.setOnClickListener(mController);
		return button;
	}
	
	@Override
	public void onRearrangeViews() {
		// mButtons stays null until start has run, so an earlier rearrange only requests a layout.
		if (mButtons != null) {
			// Buttons are stacked beside the weekly view in landscape and side by side above it in
			// portrait.
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			mButtons.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
		super.onRearrangeViews();
	}
}
