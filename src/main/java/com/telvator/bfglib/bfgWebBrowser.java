package com.telvator.bfglib;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * In-app browser of the SDK: shows the start page given to initWithStartPage, with a close button.
 */
public class bfgWebBrowser extends bfgActivity {
	
	/**
	 * Static, so initWithStartPage must be called before the activity starts; the values stay for
	 * later launches.
	 */
	private static String z_startPage = null;
	private static ZipLoaderVM z_zipFile = null;
	
	private WebView mWebView;
	
	public static void initWithStartPage(String url, ZipLoaderVM zipFile) {
		z_startPage = url;
		z_zipFile = zipFile;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout layout = new RelativeLayout(this);
		
		mWebView = new WebView(this);
		// Links open in this browser, not in another app.
		mWebView.setWebViewClient(new WebViewClient());
		layout.addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		bfgpromodashboardCloseButton closeButton = new bfgpromodashboardCloseButton(this, z_zipFile);
		// The cast holds because the button's constructor sets RelativeLayout parameters.
		RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(closeButton, closeParams);
		
		setContentView(layout);
		
		// Runs again on re-creation, so the start page is loaded anew, not the page last shown. A
		// null start page leaves the view blank.
		if (z_startPage != null) {
			mWebView.loadUrl(z_startPage);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		
		// Closed by the close button or a back press, not by a configuration change.
		if (isFinishing() && bfgManager.sharedInstance() != null) {
			bfgManager.sharedInstance().removeWebBrowser();
		}
	}
}
