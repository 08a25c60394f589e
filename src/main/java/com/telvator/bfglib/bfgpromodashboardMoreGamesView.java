/*
 * Builds the More Games page of the promo dashboard. Each start clears this view and stacks a
 * title, a body text and an e-mail button in a vertical column, centred inside this
 * RelativeLayout. Texts come from bfgStrings keys. The button's nine-patch background comes from
 * the resources zip, and the button keeps its stock background when that load returns null. The
 * controller is the button's click listener.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title of the More Games dashboard, with the button that e-mails the game's link to a friend.
 */
public class bfgpromodashboardMoreGamesView extends bfgpromodashboardBaseView {
	
	/**
	 * Id set on the e-mail button. The controller listens to more than one view, so getId on the
	 * clicked View is how this button can be told apart.
	 */
	static final int BUTTON_EMAIL_ID = 16385;
	
	public bfgpromodashboardMoreGamesView(Context context) {
		super(context);
	}
	
	@Override
	public void start(ZipLoaderVM resources, ZipLoaderVM gameSpecific, bfgpromodashboardViewController controller) {
		super.start(resources, gameSpecific, controller);
		
		Context context = getContext();
		// Without this, a second start would add a second column beside the first one.
		removeAllViews();
		
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView title = new TextView(context);
		title.setText(bfgStrings.stringFromKey("bfgpromodashboard/moregames_title"));
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);
		content.addView(title);
		
		TextView text = new TextView(context);
		text.setText(bfgStrings.stringFromKey("bfgpromodashboard/moregames_text"));
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		content.addView(text);
		
		Button email = new Button(context);
		email.setId(BUTTON_EMAIL_ID);
		email.setText(bfgStrings.stringFromKey("bfgpromodashboard/moregames_email"));
		email.setTextColor(Color.WHITE);
		Drawable background = bfgUtils.loadNinePatchFromZip(resources, "bfgpromodashboard_button.9.png");
		// A null result, for example when the zip has no such entry, leaves the platform's default
		// button look in place.
		if (background != null) {
			email.setBackgroundDrawable(background);
		}
		email.setOnClickListener(controller);
		content.addView(email);
		
		// A full-width column lets the centred texts centre across the whole view.
		// CENTER_IN_PARENT with a wrapped height also centres the column vertically.
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(content, contentParams);
	}
}
