/*
 * An activity that builds the promo dashboard's view tree in code and loads its images from two
 * zip archives supplied by the manager. It lays out the title, weekly and game-icon views
 * differently for landscape and portrait, and differently again for windowed and full-screen mode.
 * onCreate runs the setup in a fixed order: init hook, read state, createViews, start the title,
 * updateViews, layoutViews, rearrangeViews, and finally the pre-draw guard. Button clicks record
 * which message is owed and finish the activity; onDestroy then sends that message to the manager.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class bfgpromodashboardViewController extends bfgActivity implements View.OnClickListener {
	
	// Message to send to the manager when the dashboard is destroyed.
	private int finalMessageToSend = 0;
	/**
	 * These are the values of finalMessageToSend. Its initial 0 matches neither case, so onDestroy
	 * sends nothing unless a click set one of these.
	 */
	private static final int continueMessage = 1;
	private static final int mainMenuMessage = 2;
	
	private static final String TAG = "bfgpromodashboardViewController";
	
	// Prepare constants:
	protected static final int ROOTLAYOUT_ID = 36888;
	/**
	 * These are fixed view ids used both as RelativeLayout rule anchors and as case labels in
	 * onClick. Case labels in one switch must be distinct constants, so these ids cannot equal the
	 * subview button ids they share the switch with.
	 */
	protected static final int CLOSEBUTTON_ID = 36886;
	protected static final int MAINTITLEVIEW_ID = 36866;
	protected static final int MAINTITLEWRAPPER_ID = 36889;
	protected static final int WEEKLYVIEW_ID = 36865;
	protected static final int GAMEICONSVIEW_ID = 36867;
	protected static final int WINDOWFRAME_ID = 36868;
	protected static final int GRADIENTVIEW_ID = 36872;
	
	protected static final int PROMOFRAME_ID = 36869;
	protected static final int CLICKCATCHERVIEW_ID = 36887;
	
	protected static final int CENTER_CONTENT_ID = 36896;
	
	protected static final int PROMOINTERIORLEFT_ID = 36882;
	protected static final int PROMOINTERIORRIGHT_ID = 36883;
	protected static final int PROMOINTERIORCENTER_ID = 36884;
	protected static final int PROMOINTERIORICONSTOP_ID = 36885;
	
	/**
	 * Padding on each side of the frame. getPadding subtracts it twice from each screen dimension.
	 */
	static final int kBorderWidth = 10;
	/**
	 * Subtracted from the title wrapper's bottom padding in landscape.
	 */
	private static final int kBottomDropShadowHeight = 14;

	/**
	 * This and the following tables are indexed by mResType, and each has four rows, so mResType
	 * must be 0 to 3. Rows 2 and 3 are identical in every table.
	 */
	protected static final int[] kTitleHeights = { 167, 296, 320, 320 };
	protected static final int[] kTitleWidths = { 232, 257, 284, 284 };

	/**
	 * Only the first column of each row is read here, as the weekly view's left margin in
	 * landscape.
	 */
	protected static final int[][] kWeeklyViewMargins = { { 3, 25, 0, 0 }, { 27, 37, 0, 0 },
			{ 32, 41, 0, 0 }, { 32, 41, 0, 0 } };

	protected static final int[] kWeeklyViewMarginTopPortrait = { 30, 25, 35, 35 };
	private static final int[][] kGameIconViewMarginsLandscape = { { 9, 0, 0, 0 }, { 32, 9, 0, 0 }, { 37, 13, 0, 0 },
		{ 37, 13, 0, 0 } };
	protected static final int[][] kGameIconViewMarginsPortrait = { { 4, 26, 0, 0 }, { 4, 11, 0, 0 }, { 4, 13, 0, 0 }, {
			4, 13, 0, 0 } };
	
	/**
	 * The dashboard's target width and height per resolution type. getPadding turns these into the
	 * space left over on the real screen.
	 */
	private static final int[][] kDesiredDimensionsLandscape = { { 642, 360 }, { 747, 421 }, { 829, 467 },
		{ 829, 467 } };
	private static final int[][] kDesiredDimensionsPortrait = { { 406, 662 }, { 463, 845 }, { 514, 863 },
		{ 514, 863 } };
	
	private RelativeLayout mRootLayoutContainer;
	private RelativeLayout mRootLayout;
	private bfgpromodashboardCloseButton mCloseButton;
	protected bfgpromodashboardBaseView mMainTitle;
	private RelativeLayout mMainTitleWrapper;
	private bfgpromodashboardWeeklyView mWeeklyView;
	private bfgpromodashboardGameIconsView mGameIconsView;
	private RelativeLayout mContentWrapper;
	private RelativeLayout mFrameImageView;
	private ImageView mBackgroundImageView;
	private GradientRelativeLayout mBackgroundGradient;
	private RelativeLayout mCenterContent;
	private boolean mIsWindowed = false;
	private boolean mLandscape = false;
	private int mResType = 0;
	private ZipLoaderVM mResourcesZipFile;
	private ZipLoaderVM mGameSpecificZipFile;
	
	protected boolean mOnlyDismissDashboard = false;
	/**
	 * This is reset to false in onStart and read by onBackPressed. A subclass that wants back to
	 * close only this screen sets it after calling super.onStart().
	 */
	protected boolean onlyDismissDashboard;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Utilities are initialised before onInitDashboard and the state reads below use them.
		bfgUtils.initialize();
		
		// This hook runs before isWindowed() is read, so the subclass's choice of windowed or
		// full-screen mode is what the fields pick up.
		onInitDashboard();
		
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		// The zips are fetched before createViews because the close button is built with
		// mResourcesZipFile.
		mResourcesZipFile = bfgManager.sharedInstance().gdnZipFile();
		mGameSpecificZipFile = bfgManager.sharedInstance().gameZipFile();
		
		this.createViews();
		
		// If either archive is missing, the continue message goes out at once and none of the
		// content setup runs. The activity stays open with its bare view tree.
		if(mResourcesZipFile == null || mGameSpecificZipFile == null) {
			bfgManager.sharedInstance().sendContinueMessage();
		} else {
			
			if(mMainTitle != null) {
				mMainTitle.start(mResourcesZipFile, mGameSpecificZipFile, this);
			}
			
			// Weekly and icon views are set up first. layoutViews then loads the background and
			// frame, and rearrangeViews positions everything for the current orientation.
			this.updateViews();
			
			this.layoutViews();
			
			this.rearrangeViews();
			
			this.preventSpuriousDraws();

		}
		
	}
	
	// Prevent the OS from drawing on the screen before we get a chance to properly size our
	// views.  (Saves a bit of drawing and makes things look nicer when the Dashboard transitions
	// either in or out.)
	private void preventSpuriousDraws() {
		// Each pre-draw compares the display's shape with mLandscape and returns false, cancelling
		// that frame, until they agree. For example, with mLandscape true and a 480x800 display,
		// drawing is held back. The listener is never removed, so the check runs on every frame.
		final bfgpromodashboardViewController controller = this;
				
		ViewTreeObserver mRootVTO = mRootLayout.getViewTreeObserver();
		mRootVTO.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				Display display = controller.getWindowManager().getDefaultDisplay(); 
		        int w = display.getWidth();  
		        int h = display.getHeight();
		        
		        return (controller.mLandscape && w > h) || (controller.mLandscape == false && h > w);
		    }
		});
		
	}
	
	
	public void onStart() {
		super.onStart();
		
		onlyDismissDashboard = false;
	}

	/**
	 * The result of getApplication() is not used.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		getApplication();
	}

	/**
	 * Removes this activity from the notification centre on every pause. The null check covers the
	 * case where no default centre exists.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null) {
			nc.removeObserver(this);
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The subviews are torn down first. The owed message is sent only after that.
		if(mWeeklyView != null) {
			mWeeklyView.destroy();
		}
		if(mGameIconsView != null) {
			mGameIconsView.destroy();
		}

		// Only clicks set finalMessageToSend, so a back press or an external finish leaves it 0
		// and no message is sent.
		switch(finalMessageToSend) {
		case continueMessage:
			// We're continuing game play:
			bfgManager.sharedInstance().sendContinueMessage();
			break;
		case mainMenuMessage:
			// We're returning the user back to the main menu:
			bfgManager.sharedInstance().sendMainMenuMessage();
		}
		
	}

	/**
	 * Only the orientation is refreshed; mResType and mIsWindowed keep their values from creation.
	 * The root is invalidated so the rearranged layout is redrawn.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		mLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        this.rearrangeViews();
        mRootLayout.invalidate();
	}
	
	protected void onInitDashboard() {
		// The dashboard is full screen the first time and windowed afterwards.
		bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());
		
		// Reads back the flag that was just set to choose the log tag.
		if ( bfgManager.sharedInstance().isWindowed() ) {
			bfgReporting.sharedInstance().logData(17, "pm");   // LOG POP MENU
		}
		else {
			bfgReporting.sharedInstance().logData(17, "fs");  //LOG FULLSCREEN
		}
	}
	
	protected void createViews() {

		// This repeats the reads done in onCreate, so the fields are also current when a subclass
		// builds its views.
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();

		mRootLayoutContainer = new RelativeLayout(this);

		mMainTitleWrapper = new RelativeLayout(this);
		mMainTitleWrapper.setId(MAINTITLEWRAPPER_ID);
		mMainTitleWrapper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		mRootLayout = new RelativeLayout(this);
		// Half-transparent black when windowed, opaque black otherwise
		mRootLayout.setBackgroundColor(mIsWindowed ? 0x80000000 : 0xFF000000);
		mRootLayout.setId(ROOTLAYOUT_ID);
		mRootLayout.setOnClickListener(this);
		
		mBackgroundImageView = new ImageView(this);
		mBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mBackgroundImageView.setVisibility(View.INVISIBLE);
		mRootLayout
				.addView(mBackgroundImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// Full screen Background Gradient
		mBackgroundGradient = new GradientRelativeLayout(this);
		mBackgroundGradient.setId(GRADIENTVIEW_ID);

		// Frame (including ninepatch, drop shadow and background gradient.)
		mFrameImageView = new RelativeLayout(this);
		mFrameImageView.setId(WINDOWFRAME_ID); // ninepatch + content
		mFrameImageView.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);
		
		// Inside Frame, behind main title
		mCenterContent = new RelativeLayout(this);
		mCenterContent.setId(CENTER_CONTENT_ID);
		
		// Left half, or whole contents, inside frame
		mContentWrapper = new RelativeLayout(this);

		// The default title view is created only when none is set. This is how a subclass
		// substitutes its own; the weekly and icon views follow the same pattern.
		if (mMainTitle == null) {
			mMainTitle = new bfgpromodashboardMainTitleView(this);
		}
		mMainTitle.setId(MAINTITLEVIEW_ID);

		if (mWeeklyView == null) {
			mWeeklyView = new bfgpromodashboardWeeklyView(this);
		}
		mWeeklyView.setId(WEEKLYVIEW_ID);
		mContentWrapper.addView(mWeeklyView);
		
		if ( mGameIconsView == null ) {
			mGameIconsView = new bfgpromodashboardGameIconsView(this);
		}
		mGameIconsView.setId(GAMEICONSVIEW_ID);
		mContentWrapper.addView(mGameIconsView);
		
		// Add subviews to viewhierarchy in reverse order of appearance (back to front):
		
		// (root layout)
		mRootLayoutContainer.addView(mRootLayout);

		// MainMenuView
		mRootLayout.addView(mFrameImageView);
		// Giving the frame its own listener makes it consume taps inside the dashboard.
		// WINDOWFRAME_ID matches no case in onClick, so those taps do nothing, while taps on the
		// dimmed area outside reach the root and close the screen.
		mFrameImageView.setOnClickListener(this);
		
		// Background Gradient
		mFrameImageView.addView(mBackgroundGradient, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// Center Content
		mCenterContent.addView(mContentWrapper, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		mFrameImageView.addView(mCenterContent, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		setContentView(mRootLayoutContainer);

		// Close button
		mCloseButton = new bfgpromodashboardCloseButton(this, mResourcesZipFile);
		mCloseButton.setId(CLOSEBUTTON_ID);
		mCloseButton.setOnClickListener(this);
		// The cast needs the close button to already carry RelativeLayout.LayoutParams before it
		// is added anywhere; otherwise addRule fails here.
		RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) mCloseButton.getLayoutParams();
		// The root layout and the close button are siblings in the container, so these rules pin
		// the button to the root's top-right corner.
		closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, ROOTLAYOUT_ID);
		closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, ROOTLAYOUT_ID);
		mCloseButton.setLayoutParams(closeButtonParams);
		mRootLayoutContainer.addView(mCloseButton, closeButtonParams);
		// The content view is set again now that the close button is in the container.
		setContentView(mRootLayoutContainer);
	}
	
	private void rearrangeViews() {
		// Load background image
		Bitmap img;
		// Windowed mode loads background-win.png, from the game zip when skinned and otherwise
		// from the resources zip. Full screen loads background.png, from the game zip when
		// resolution type 1 is met. A missing image shows the gradient instead.
		if(bfgManager.sharedInstance().isWindowed()) {
			ZipLoaderVM srcZip = mResourcesZipFile;
			if(bfgManager.sharedInstance().isSkinned()) {
				srcZip = mGameSpecificZipFile;
			}
			img = bfgUtils.loadImageFromZipFile(srcZip, "background-win.png");
		} else {
			ZipLoaderVM srcZip = mResourcesZipFile;
			if(bfgUtils.hasMinimumResolution(1)) {
				srcZip = mGameSpecificZipFile;
			}
			img = bfgUtils.loadImageFromZipFile(srcZip, "background.png");
		}

		if (img != null) {
			mBackgroundImageView.setImageBitmap(img);
			mBackgroundImageView.setVisibility(View.VISIBLE);
			if(mBackgroundGradient != null) {
				mBackgroundGradient.setVisibility(View.INVISIBLE);
			}
		} else {
			mBackgroundImageView.setVisibility(View.INVISIBLE);
			if(mBackgroundGradient != null) {
				mBackgroundGradient.setVisibility(View.VISIBLE);
			}
		}
		
		// Example: landscape, resType 0 (642x360) on an 800x480 screen gives {69, 50, 69, 50}.
		// Windowed, the title wrapper then gets top 25 and bottom 25-14=11; full screen, it gets
		// 50 and 36. Portrait leaves the wrapper's padding as it was.
		int[] padding;
		if(mLandscape) {
			padding = getPadding( kDesiredDimensionsLandscape[mResType][0], kDesiredDimensionsLandscape[mResType][1] );
			// Leave a little extra room for the drop shadow in landscape:
			if(mIsWindowed) {
				mMainTitleWrapper.setPadding(0, padding[1]/2, 0, padding[1] / 2 - kBottomDropShadowHeight);
			} else {
				mMainTitleWrapper.setPadding(0, padding[1], 0, padding[1] - kBottomDropShadowHeight);
			}
		} else {
			padding = getPadding( kDesiredDimensionsPortrait[mResType][0], kDesiredDimensionsPortrait[mResType][1] );
		}
		
		// Windowed mode uses half the spare space, so the frame floats centred over the dimmed
		// root. The close button is placed using the halved top and right values. Full screen
		// drops the root padding, applies the full horizontal padding inside, and hides the close
		// button.
		if(mIsWindowed) {
			mRootLayout.setPadding(padding[0] / 2, padding[1] / 2, padding[2] / 2, padding[3] / 2);
			mCenterContent.setPadding(padding[0] / 2, 0, padding[2] / 2, 0);
			mCloseButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams closeBtnParams = (RelativeLayout.LayoutParams) mCloseButton.getLayoutParams();
			int[] closeButtonDims = new int[2];
			mCloseButton.getDimensions(closeButtonDims);
			mCloseButton.positionButton(padding[1] / 2, padding[2] / 2);
			mCloseButton.setLayoutParams(closeBtnParams);
		} else {
			mRootLayout.setPadding(0, 0, 0, 0);
			mCenterContent.setPadding(padding[0], 0, padding[2], 0);
			mCloseButton.setVisibility(View.INVISIBLE);
		}
		
		if(mLandscape) {
			// Lay out the dash in landscape mode:
			
			// Position the right side (Weekly view)
			RelativeLayout.LayoutParams weeklyViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// In landscape the title sits inside mMainTitleWrapper, so the right-hand views anchor
			// to the wrapper's id, which is their sibling in mContentWrapper.
			weeklyViewParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			mWeeklyView.setLayoutParams(weeklyViewParams);
			if(mIsWindowed) {
				mWeeklyView.setMargins( kWeeklyViewMargins[mResType][0], padding[1] / 2 );
			} else {
				mWeeklyView.setMargins( kWeeklyViewMargins[mResType][0], padding[1] );
			}
			
			RelativeLayout.LayoutParams gameIconParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			gameIconParams.setMargins( kGameIconViewMarginsLandscape[mResType][0], kGameIconViewMarginsLandscape[mResType][1], 0, 0);
			gameIconParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			gameIconParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(gameIconParams);
			
			// Position the left side (Main Title)
			RelativeLayout.LayoutParams mainTitleParams = new RelativeLayout.LayoutParams(kTitleWidths[mResType],
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mMainTitle.setLayoutParams(mainTitleParams);
			// A view may have only one parent, and addView throws if it already has one. The title
			// is detached first because each rotation moves it between the wrapper and the content
			// wrapper.
			if(mMainTitle.getParent() != null) {
				((ViewGroup) mMainTitle.getParent()).removeView(mMainTitle);
			}
			mMainTitleWrapper.addView(mMainTitle);
			// findViewById searches the content wrapper's subtree, so the wrapper is added only
			// once across repeated rearranges.
			if(mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) == null) {
				mContentWrapper.addView(mMainTitleWrapper);
			}
		} else {
			// Lay out the dash in portrait mode:
			
			// Position the right side:
			
			RelativeLayout.LayoutParams weeklyViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// In portrait the title is a direct child of mContentWrapper, so the weekly view
			// anchors to the title's own id.
			weeklyViewParams.addRule(RelativeLayout.BELOW, MAINTITLEVIEW_ID);
			mWeeklyView.setLayoutParams(weeklyViewParams);
			mWeeklyView.setMargins(0, kWeeklyViewMarginTopPortrait[mResType]);
			
			
			RelativeLayout.LayoutParams gameIconParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			gameIconParams.setMargins( kGameIconViewMarginsPortrait[mResType][0], kGameIconViewMarginsPortrait[mResType][1], 0, 0);
			gameIconParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(gameIconParams);
			
			// Position the left side:
			
			RelativeLayout.LayoutParams mainTitleParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, kTitleHeights[mResType]);
			mMainTitle.setLayoutParams(mainTitleParams);
			if(mMainTitle.getParent() != null) {
				((ViewGroup) mMainTitle.getParent()).removeView(mMainTitle);
			}
			mContentWrapper.addView(mMainTitle);
			
			// The landscape wrapper is dropped here so it is not left in the content wrapper next
			// to the detached title.
			if(mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) != null) {
				mContentWrapper.removeView(mMainTitleWrapper);
			}
			
			// Only portrait resets these params. After rotating back to landscape, the content
			// wrapper keeps the vertical centring set here.
			RelativeLayout.LayoutParams contentWrapperParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentWrapperParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mContentWrapper.setLayoutParams(contentWrapperParams);
		}
        //flag all subviews for rearrange
        mGameIconsView.onRearrangeViews();
        mMainTitle.onRearrangeViews();
        mWeeklyView.onRearrangeViews();
        mRootLayout.requestLayout();
	}
	
	private void updateViews() {
		if ( mWeeklyView != null ) {
			// The weekly view needs both archives.
			mWeeklyView.setup( mResourcesZipFile, mGameSpecificZipFile, this);		
		}   
		if ( mGameIconsView != null ) {
			mGameIconsView.start();
		}
	}
	
	private void loadBackground() {
		// Load background image
		Bitmap img;
		if(bfgManager.sharedInstance().isWindowed()) {
			ZipLoaderVM srcZip = mResourcesZipFile;
			if(bfgManager.sharedInstance().isSkinned()) {
				srcZip = mGameSpecificZipFile;
			}
			img = bfgUtils.loadImageFromZipFile(srcZip, "background-win.png");
		} else {
			ZipLoaderVM srcZip = mResourcesZipFile;
			if(bfgUtils.hasMinimumResolution(1)) {
				srcZip = mGameSpecificZipFile;
			}
			img = bfgUtils.loadImageFromZipFile(srcZip, "background.png");
		}

		if (mBackgroundImageView != null) {
			if (img != null) {
				mBackgroundImageView.setImageBitmap(img);
				mBackgroundImageView.setVisibility(View.VISIBLE);
				if(mBackgroundGradient != null) {
					mBackgroundGradient.setVisibility(View.INVISIBLE);
				}
			} else {
				mBackgroundImageView.setVisibility(View.INVISIBLE);
				if(mBackgroundGradient != null) {
					mBackgroundGradient.setVisibility(View.VISIBLE);
				}
			}
		}
		
		if(mFrameImageView != null) {
			int frameVisibility = View.INVISIBLE;
			Drawable drawable = null;
			// The frame nine-patch always comes from the resources zip. Without it the whole
			// frame, with its gradient and content, stays invisible.
			drawable = bfgUtils.loadNinePatchFromZip(mResourcesZipFile,
					"promodashboard_frame.9.png");
			if (drawable != null) {
				frameVisibility = View.VISIBLE;
				mFrameImageView.setBackgroundDrawable(drawable);
				// Setting a nine-patch background replaces the view's padding with the drawable's
				// own, so the border padding is applied again afterwards.
				mFrameImageView.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);
			}
			mFrameImageView.setVisibility(frameVisibility);
		}
	}

	private void layoutViews() {
		// Only the background and frame are loaded here; positioning is left to rearrangeViews.
		this.loadBackground();
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() finishes the activity, and finalMessageToSend stays 0, so no
		// continue or main-menu message is sent for a back press.
		super.onBackPressed();
		
		// Tell the Weekly View it is about to be destroyed:
		if(mWeeklyView != null) {
			mWeeklyView.preDestroy();
		}
		
		if(onlyDismissDashboard == false) {
			// Close all activities unless only the dashboard should be dismissed.
			bfgManager.closeAllActivities();
		}
	}
	
	public void onClick(View v) {
		
		// Without this check, a second tap during finishing would set the message and call finish
		// and activityFinished again.
		if(this.isFinishing()) {
			// Ignore extra clicks while finishing
			return;
		}
		
		Log.d(TAG, String.format("Clicked: %d", v.getId()));
		
		switch (v.getId()) {
		// Tapping the close button, the dimmed background, continue, or more games all resume
		// play.
		case CLOSEBUTTON_ID:
		case ROOTLAYOUT_ID:
		case bfgpromodashboardMainTitleView.BUTTON_CONTINUE_ID:
		case bfgpromodashboardMainTitleView.BUTTON_MOREGAMES_ID:
			// We're continuing game play:
			finalMessageToSend = continueMessage;
			finish();
			bfgManager.activityFinished(this);
			break;
		case bfgpromodashboardMainTitleView.BUTTON_MAINMENU_ID:
			// We're returning the user to the main menu:
			finalMessageToSend = mainMenuMessage;
			finish();
			bfgManager.activityFinished(this);
			// The main-menu count is logged only after the activity is marked finished.
			bfgReporting.sharedInstance().logDataIncrement(23);
			break;
		case bfgpromodashboardWeeklyView.DEAL_IMAGE_ID:
		case bfgpromodashboardWeeklyView.DEAL_TEXT_ID:
			// The two deal ids share one handler, so tapping either the image or the text opens
			// the same deal.
			mWeeklyView.dealClicked();
			break;			
		}
	}
	
	/**
	 * Screen size comes from the manager's parent activity, not from this one. If there is none,
	 * both sizes stay 0 and the returned padding is negative.
	 */
	public int[] getPadding(int desiredWidth, int desiredHeight) {
		Activity activity = bfgManager.getParentViewController();
		
		int mScreenPixelWidth = 0;
		int mScreenPixelHeight = 0;
		
		if (activity != null) {
			WindowManager wm = activity.getWindowManager();
			Display display = wm.getDefaultDisplay();

			int orientation = activity.getResources().getConfiguration().orientation;

			// Width is taken as the longer side in landscape and the shorter side otherwise,
			// whatever order the display reports.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mScreenPixelWidth = Math.max(display.getHeight(), display.getWidth());
				mScreenPixelHeight = Math.min(display.getHeight(), display.getWidth());
			} else {
				mScreenPixelWidth = Math.min(display.getHeight(), display.getWidth());
				mScreenPixelHeight = Math.max(display.getHeight(), display.getWidth());
			}
		}

		int targetWidth = desiredWidth;
		int targetHeight = desiredHeight;

		// For fullscreen dashes, we really just want to keep the frame at 10
		// px from top, bottom, left and right ...
		int paddingInnerWidth = mScreenPixelWidth - (targetWidth + 2 * kBorderWidth);
		// A screen smaller than the target plus borders gives negative values, which are passed on
		// unchanged.
		int paddingInnerHeight = mScreenPixelHeight - (targetHeight + 2 * kBorderWidth);

		// The result is {left, top, right, bottom}, with left equal to right and top equal to
		// bottom. Integer halving drops an odd pixel, so an inner width of 139 gives 69 on each
		// side.
		return new int[] { paddingInnerWidth / 2, paddingInnerHeight / 2, paddingInnerWidth / 2,
				paddingInnerHeight / 2 };
	}

}
