/*
 * A dashboard variant for the more-games screen. It puts its own title view in place before the
 * base class builds the layout, and it forces windowed mode at start-up. A back press only closes
 * this screen. When the screen is destroyed it notifies the manager, and its email button opens a
 * mail chooser.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.view.View;

public class bfgpromodashboardMoreGamesViewController extends bfgpromodashboardViewController {
	
	protected static final int MOREGAMESVIEW_ID = 4000;
	
	protected void createViews() {
		// This must be assigned before super.createViews(), because the base class only builds its
		// default title view when mMainTitle is still null.
		mMainTitle = new bfgpromodashboardMoreGamesView(this);
		super.createViews();
	}
	
	protected void onInitDashboard() {
		bfgManager.sharedInstance().setWindowed(true);
		bfgReporting.sharedInstance().logDataIncrement(18);
	}
	
	public void onStart() {
		super.onStart();
		
		// This is set after super.onStart() because the base onStart resets the flag to false.
		// With it true, onBackPressed skips closeAllActivities.
		this.onlyDismissDashboard = true;
	}
	
	public void onDestroy() {
		super.onDestroy();
		bfgManager.sharedInstance().sendMoreGamesClosedMessage();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case bfgpromodashboardMoreGamesView.BUTTON_EMAIL_ID:
			bfgReporting.sharedInstance().logDataIncrement(29);
			displayMoreGamesMail();
			break;
		default:
			super.onClick(v);
		}
	}
	
	private void displayMoreGamesMail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String caption = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtitle");
		String emailAddress = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailaddress");
		String bfgAppName = bfgUtils.lastPartOfBundleIdentifier();
		String bodyText = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtext");
		// Any format specifiers in the template get the app name and then the id, in that order.
		// The literal placeholder tokens are replaced afterwards, so the template can use either
		// form.
		String fullText = String.format(bodyText, bfgAppName, bfgUtils.bfgUDID());
		fullText = fullText.replace("VAR_GAME_ID", bfgAppName);
		fullText = fullText.replace("VAR_UDID", bfgUtils.bfgUDID());
		
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
				emailAddress
		});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
		emailIntent.putExtra(Intent.EXTRA_TEXT, fullText);
		startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 1001);
	}


}
